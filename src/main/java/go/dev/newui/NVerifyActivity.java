/*
 * Collects the verification code a user received after registering by phone or by email, and
 * trades it with the server for a signed-in session. onCreate reads the register type and the
 * registration details from the launching intent and picks the prompt text by type, then init
 * wires the code field and the confirm, back and resend controls. Confirming sends the code with
 * either country id and msisdn or the email through UserProcess. A reply carrying a non-empty
 * token refills the local "user" table before the interest-selection screen opens, and resending
 * repeats the registration request with the stored details.
 */
package go.dev.newui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.objects.ActivityTail;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.AppParameters;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields filled from intent extras in onCreate are read again by both verifyRegister and
 * sendAgain, so the screen needs the same type-specific extras the registration itself used.
 */
public class NVerifyActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private ImageButton btnBack;
    private EditText editCode;
    private Button btnConfirm;
    private AppParameters.RegisterType registerType;
    /**
     * Only the fields for the chosen register type get values: phone sets countryId and msisdn,
     * email sets email, and the rest stay null.
     */
    private String countryId, msisdn, email, user_name, birthdate, gender;

    private NTextView txtMessage, txtSendAgain;
    private MatDB matDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_nverify);

        // The "register_type" extra must be the exact name of a RegisterType constant, because
        // valueOf throws IllegalArgumentException for any other string; a missing extra gives null
        // instead.
        registerType = getIntent().hasExtra("register_type") ? AppParameters.RegisterType.valueOf(getIntent().getStringExtra("register_type")) : null;
        // Without a type neither the verify request nor the resend request can be built, so the
        // screen is closed.
        if (registerType == null) finish();
        txtMessage = (NTextView) findViewById(R.id.txtMessage);

        user_name = getIntent().getStringExtra("user_name");
        gender = getIntent().getStringExtra("gender");
        birthdate = getIntent().getStringExtra("birthdate");


        // A type that is neither phone nor email fills no contact field, and the message keeps the
        // text it has from the layout.
        if (registerType == AppParameters.RegisterType.phone) {
            countryId = getIntent().getStringExtra("country_id");
            msisdn = getIntent().getStringExtra("msisdn");
            txtMessage.setText(getString(R.string.verify_title_phone));
        } else if (registerType == AppParameters.RegisterType.email) {
            email = getIntent().getStringExtra("email");
            txtMessage.setText(getString(R.string.verify_title_mail));
        }

        // Kept in a field because the verify callback writes the user row through it after the
        // network reply arrives.
        matDB = MatDB.getInstance(this);

        init();
    }

    private void init() {

        editCode = (EditText) findViewById(R.id.editCode);

        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);

        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        txtSendAgain = (NTextView) findViewById(R.id.txtSendAgain);
        txtSendAgain.setOnClickListener(this);
        txtSendAgain.addUnderLine();

        // A hardware Enter key and the keyboard's Done action both go through performClick, so
        // keyboard submission takes the same onClick path and the same empty-code check as a tap.
        editCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE))
                    btnConfirm.performClick();
                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs after the click.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by identity against the fields set in init, so a click from any
        // other view does nothing.
        if (v == btnBack) finish();
        else if (v == btnConfirm) verifyRegister();
        else if (v == txtSendAgain) sendAgain();
    }

    private void verifyRegister() {
        // Only an empty field stops the request; StringUtils.isEmpty treats " " as non-empty, so a
        // code of spaces is still sent.
        if (StringUtils.isEmpty(editCode.getText().toString())) return;

        Map<String, String> params = new HashMap<String, String>();
        if (registerType == AppParameters.RegisterType.phone) {
            params.put("country_id", countryId);
            params.put("msisdn", msisdn);
            params.put("code", editCode.getText().toString());
        } else if (registerType == AppParameters.RegisterType.email) {
            params.put("email", email);
            params.put("code", editCode.getText().toString());
        }
        // The callback runs only with a reply object, and this screen decides success solely by
        // whether that reply yields an auth token.
        UserProcess.verifyRegisterByRegisterType(registerType, params, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                // NUserData is a shared singleton, so loadUserInfo replaces the in-memory user for
                // the whole app, not just this screen.
                NUserData userData = NUserData.getInstance();
                // The table is cleared before the insert below, so a successful verification
                // leaves exactly one stored user row.
                matDB.resetTable("user");
                userData.loadUserInfo(arg);
                // An empty token leaves the user on this screen with no message, and the table
                // stays empty after the reset above.
                if (!StringUtils.isEmpty(userData.getAuth().getToken())) {
                    ContentValues values = new ContentValues();
                    try {
                        values.put(MatDBTables.FieldUser.user_id.toString(), userData.getInfo().getId());
                        values.put(MatDBTables.FieldUser.nick_name.toString(), userData.getInfo().getUserName());
                        values.put(MatDBTables.FieldUser.gender.toString(), userData.getInfo().getGender());
                        values.put(MatDBTables.FieldUser.token.toString(), userData.getAuth().getToken());

                        matDB.insertTable("user", values);


                        Intent intent = new Intent(NVerifyActivity.this, NSelectionInterest.class);
                        // The gender passed on is the one from this screen's intent, not the one
                        // in the server reply.
                        intent.putExtra("selected_gender", gender);
                        startActivity(intent);
                        // The tracked earlier screens are closed only after the next screen has
                        // been started, and only when the insert and the start threw nothing.
                        ActivityTail.getInstance().closeAllinTail();

                    } catch (Exception e) {
                        // A failure while building the row, inserting it or starting the next
                        // screen is printed and otherwise ignored, so the user stays here.
                        AppUtil.printError(e);
                    }

                }
            }
        });
    }

    /**
     * Resends the full registration request built from the stored extras; the contact fields
     * depend on registerType just as in verifyRegister.
     */
    private void sendAgain() {
        Map<String, String> params = new HashMap<>();
        params.put("user_name", user_name);
        params.put("gender", gender);
        params.put("birthdate", birthdate);

        if (registerType == AppParameters.RegisterType.phone) {
            params.put("country_id", countryId);
            params.put("msisdn", msisdn);
        } else if (registerType == AppParameters.RegisterType.email) params.put("email", email);

        UserProcess.registerUserByRegisterType(registerType, params, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                try {
                    // The boolean is read and discarded; only a missing or non-boolean "result"
                    // leads to anything, and that is a printed JSONException.
                    arg.getBoolean("result");
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // The flag is set before super.onResume(), so BaseActivity already sees it as false while
        // its own resume logic runs.
        setNecessaryTokenInClass(false);
        super.onResume();
    }
}
