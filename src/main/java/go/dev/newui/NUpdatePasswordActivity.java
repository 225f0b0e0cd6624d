/*
 * Lets the user change their password: after the layout is shown full-screen, init binds the
 * toolbar, header and three password fields. A tap on update gathers the field texts into a map
 * and passes it to UserProcess.updatePassword with a callback. The callback reads a boolean
 * "result"; on true the screen reports RESULT_OK and closes with a toast, on false it stays open
 * silently.
 */
package go.dev.newui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NUpdatePasswordActivity extends BaseActivity {
    private Toolbar tToolbar;
    private EditText editOldPassword;
    private EditText editNewPassword;
    private EditText editNewAgainPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Remove notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_nupdate_password);
        // Must follow setContentView, since findViewById only finds views in the inflated layout
        // and would otherwise return null.
        init();
    }

    private void init()
    {
        this.setCurrentBackButton(findViewById(R.id.btnBack));
        tToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(tToolbar);
        TextView txtHeader=(TextView) findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.password_update_title));
        editOldPassword=(EditText)findViewById(R.id.editOldPassword);
        editNewPassword=(EditText)findViewById(R.id.editNewPassword);
        editNewAgainPassword=(EditText)findViewById(R.id.editNewAgainPassword);
    }

    public void onUpdateClick(View v)
    {
        updatePassword();
    }

    private void updatePassword()
    {
        // Each field's text goes unchanged under the keys old, new and new2.
        Map<String,String> map=new HashMap<>();
        map.put("old",editOldPassword.getText().toString());
        map.put("new",editNewPassword.getText().toString());
        map.put("new2",editNewAgainPassword.getText().toString());
        UserProcess.updatePassword(map,new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
               try {
                   // getBoolean throws JSONException when result is absent or not a boolean; that
                   // case is only logged and the screen stays open.
                   boolean result=arg.getBoolean("result");
                   if(result)
                   {
                      // Set before finish so the calling activity receives RESULT_OK.
                      setResult(Activity.RESULT_OK);
                       finish();
                       toast(getString(R.string.password_updated));
                   }

               }
               catch (JSONException e)
               {
                   AppUtil.printError(e);
               }
            }
        });
    }
}
