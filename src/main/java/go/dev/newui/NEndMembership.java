/*
 * Lets the user pick a reason for ending membership and then deletes the account. The reasons come
 * from the local MatDB and become radio buttons. Checking a button stores its reason in
 * selectedReason and shows the comment box only for reason 99. Continue asks for confirmation
 * through NDialog; makeRequest then sends reason_id, plus the typed text for reason 99, to
 * UserProcess.deleteAccount and logs out when the reply's result is true.
 */
package go.dev.newui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.NDialog;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NEndMembership extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private Button btnContinue;
    private RadioGroup radioGroup;
    private EditText editMessage;
    private List<DBModel.CancellationReason> reasons;
    /**
     * Stays null until a radio button is checked; makeRequest does nothing while it is null.
     */
    private DBModel.CancellationReason selectedReason;
    private ImageButton btnBack;
    private LinearLayout layoutComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nend_membership);

        reasons = MatDB.getInstance(this).getCancellationReason();

        this.init();
    }

    private void init() {
        // With no stored reasons there is nothing to choose, so the screen closes.
        if (reasons.size() == 0) this.finish();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        btnContinue = (Button) findViewById(R.id.btnContinue);
        editMessage = (EditText) findViewById(R.id.editMessage);
        layoutComment = (LinearLayout) findViewById(R.id.layoutComment);
        layoutComment.setVisibility(View.GONE);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Clears whatever the layout placed in the group, so it holds only the buttons added for
        // reasons.
        radioGroup.removeAllViews();

        this.addReasonInLayout();

        btnContinue.setOnClickListener(view -> {
            // makeRequest runs only from the dialog's callback, that is, after the user confirms.
            NDialog.show(getString(R.string.end_membership_ask), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
                @Override
                public void Invoke() {
                    makeRequest();
                }
            });
        });

    }

    private void addReasonInLayout() {
        for (DBModel.CancellationReason reason : reasons) {

            LayoutInflater layoutInflater = getLayoutInflater();
            // Inflating with a root attaches the row to the group and returns the group itself, so
            // findViewById searches every row. Because each button is renamed to its reason id
            // below, the row just added holds the only button still carrying R.id.radioButton.
            // Reason ids must parse as integers, or parseInt throws NumberFormatException.
            View view = layoutInflater.inflate(R.layout.row_item_cancellation_reason, radioGroup);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.radioButton);
            radioButton.setText(reason.name);
            radioButton.setId(Integer.parseInt(reason.id));

            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // reason "99" asks for a free-text comment
                        if (reason.id.equals("99")) layoutComment.setVisibility(View.VISIBLE);
                        else layoutComment.setVisibility(View.GONE);
                        selectedReason = reason;
                    }
                }
            });

        }
    }

    private void makeRequest() {
        // Confirming without a checked reason sends nothing.
        if (selectedReason == null) return;
        Map<String, String> param = new HashMap<>();
        param.put("reason_id", selectedReason.id);
        // Comment text is sent only for reason 99, the only case where the comment box is visible.
        if (selectedReason.id.equals("99"))
            param.put("reason", editMessage.getText().toString());

        UserProcess.deleteAccount(param, new CallBackWithArgument<JSONObject>(){
            @Override
            public void Invoke(JSONObject args) {
                try {
                    // A false result or a malformed reply leaves the user on this screen; a true
                    // result logs out.
                    if (args.getBoolean("result"))
                        AppUtil.logOut(NEndMembership.this);
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == btnBack) this.finish();
    }
}
