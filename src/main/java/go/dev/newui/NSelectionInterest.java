/*
 * Collects the user's own gender and the gender they are interested in, sends them together with
 * any kept location to the profile update service, and on success saves the signed-in user locally
 * and opens the main screen. onCreate can preselect an opposite-gender pair from a
 * "selected_gender" extra. onClickComplete checks that each radio group has a choice before it
 * builds the request.
 */
package go.dev.newui;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.objects.ActivityTail;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NSelectionInterest extends BaseActivity implements View.OnClickListener {
    private RadioButton checkMale, checkFemale, checkMaleInterest, checkFemaleInterest, checkBothInterest;
    NTextView txtTermOfUse, txtPrivacyPolicies;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nselection_interest);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        checkMale = findViewById(R.id.checkMale);
        checkFemale = findViewById(R.id.checkFemale);
        checkMaleInterest = findViewById(R.id.checkMaleInterest);
        checkFemaleInterest = findViewById(R.id.checkFemaleInterest);
        checkBothInterest = findViewById(R.id.checkBothInterest);

        txtTermOfUse = findViewById(R.id.txtTermOfUse);
        txtTermOfUse.setOnClickListener(this);
        txtPrivacyPolicies = findViewById(R.id.txtPrivacyPolicies);
        txtPrivacyPolicies.setOnClickListener(this);

        // "1" selects male with female interest, and "2" selects female with male interest. A
        // missing, empty or other value leaves every button unchecked.
        String selected_gender = getIntent().getStringExtra("selected_gender");
        if(StringUtils.isEmpty(selected_gender))
            return;
        if (selected_gender.equals("1")) {
            checkMale.setChecked(true);
            checkFemaleInterest.setChecked(true);
        } else if (selected_gender.equals("2")) {
            checkFemale.setChecked(true);
            checkMaleInterest.setChecked(true);
        }

    }

    @Override
    public void onClick(View view) {
        // Terms and privacy clicks are handled here first; every click, those included, is then
        // passed on to BaseActivity's onClick.
        if (view == txtTermOfUse)
            openTermOfUse();
        else if (view == txtPrivacyPolicies)
            openPrivacy();
        super.onClick(view);
    }

    public void onClickComplete(View view) {
        // If either group has no choice, the method returns silently with no message and sends
        // nothing.
        if(!checkMale.isChecked() && !checkFemale.isChecked())
            return;
        if(!checkMaleInterest.isChecked() && !checkFemaleInterest.isChecked() && !checkBothInterest.isChecked())
            return;

        Map<String, String> data = new HashMap<>();
        String gender = (checkMale.isChecked() ? "1" : "2");
        // Male interest gives "1", female gives "2", and otherwise "3"; for example a female user
        // interested in both sends gender "2" and interest_gender "3".
        String interest = (checkMaleInterest.isChecked() ? "1" : checkFemaleInterest.isChecked() ? "2" : "3");
        data.put("gender", gender);
        data.put("interest_gender", interest);
        String keep_location = MyPreference.getInstance().getString(this, "keep_user_location", "");
        String keep_location_latitude = MyPreference.getInstance().getString(this, "keep_user_location_latitude", "");
        String keep_location_longitude = MyPreference.getInstance().getString(this, "keep_user_location_longitude", "");
        // The location fields are sent only when a kept location name exists; latitude and
        // longitude then go as stored, even if they are empty.
        if (!StringUtils.isEmpty(keep_location)) {
            data.put("location", keep_location);
            data.put("latitude", keep_location_latitude);
            data.put("longitude", keep_location_longitude);
        }

        UserProcess.profileUpdate(data, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject jObject) {
                try {
                    // When "result" is false nothing happens and the user stays on this screen; a
                    // missing key throws and is only logged.
                    if (jObject.getBoolean("result")) {
                        NUserData.getInstance().loadUserInfo(jObject);
                        // The signed-in user is stored as after the other logins, so the next
                        // start opens the main screen.
                        NUserData user = NUserData.getInstance();
                        MatDB matDB = MatDB.getInstance(NSelectionInterest.this);
                        // The user table is cleared before the insert, so it holds only this one
                        // row.
                        matDB.resetTable("user");
                        ContentValues values = new ContentValues();
                        values.put(MatDBTables.FieldUser.user_id.toString(), user.getInfo().getId());
                        values.put(MatDBTables.FieldUser.nick_name.toString(), user.getInfo().getUserName());
                        values.put(MatDBTables.FieldUser.gender.toString(), user.getInfo().getGender());
                        values.put(MatDBTables.FieldUser.token.toString(), user.getAuth().getToken());
                        matDB.insertTable("user", values);
                        // The main screen is started before this activity and the others in
                        // ActivityTail are closed.
                        startActivity(NMainActivity.class);
                        finish();
                        ActivityTail.getInstance().closeAllinTail();
                    }
                }catch (Exception e){
                    AppUtil.printError(e);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // The flag is set before super.onResume so it is already in place when BaseActivity's
        // resume logic runs.
        setNecessaryTokenInClass(false);
        super.onResume();
    }
}
