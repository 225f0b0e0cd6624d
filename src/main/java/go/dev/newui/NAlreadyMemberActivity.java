/*
 * Handles the sign-in screen for existing members. Each change to the login ID text decides
 * whether it is treated as a phone number (only digits, more than two characters) or an email, and
 * shows the country-code button only for a phone. Countries come from `MatDB`, the default code is
 * preselected, and a searchable dialog changes the selection. `signIn` sends the fields through
 * `UserProcess.loginUserByLoginType`; when the reply holds a user, it stores that user in the
 * local "user" table, opens the main screen and closes the tracked screens. The forgot-password
 * screen can hand back a login ID and a country to fill in.
 */
package go.dev.newui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.objects.ActivityTail;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.SearchableListDialog;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NAlreadyMemberActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;

    private ImageButton btnBack;
    private Button btnLogin;

    EditText editPassword;
    EditText editUserLoginID;
    private Button btnOpenCountry;
    private Button btnOpenCountryCode;
    private NTextView txtForgotPassword;
    private NTextView txtReturnForgotPass;
    private NTextView txtPrivacyPolicies;
    private NTextView txtTermOfUse;

    private MatDB matDB;
    private NUserData nUser;
    /**
     * Becomes true only when the user confirms in `setActivetedMembership`, and stays true for
     * later sign-ins on this screen.
     */
    private boolean isActivetedLogin;
    /**
     * Null until the login ID text first changes. While it is null, `signIn` sends neither a phone
     * number nor an email, only the password.
     */
    private AppParameters.Loginype loginype;
    SearchableListDialog searchableCountryList;
    DBModel.Country selectedCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen hides the status bar that `BaseActivity` colours.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_nalready_member);

        matDB = MatDB.getInstance(this);
        nUser = NUserData.getInstance();

        isActivetedLogin = false;

        init();

    }

    void init() {
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        TextView headerView = (TextView) findViewById(R.id.txtHeader);
        headerView.setText(getString(R.string.already_member));

        editPassword = (EditText) findViewById(R.id.editPassword);
        editUserLoginID = (EditText) findViewById(R.id.editUserLoginID);

        txtForgotPassword = (NTextView) findViewById(R.id.txtForgotPassword);
        txtForgotPassword.addUnderLine();
        txtForgotPassword.setOnClickListener(this);
        txtTermOfUse = findViewById(R.id.txtTermOfUse);
        txtTermOfUse.setOnClickListener(this);
        txtReturnForgotPass = findViewById(R.id.txtReturnForgotPass);
        txtReturnForgotPass.setVisibility(View.GONE);
        txtPrivacyPolicies = findViewById(R.id.txtPrivacyPolicies);
        txtPrivacyPolicies.setOnClickListener(this);

        btnOpenCountry = (Button) findViewById(R.id.btnOpenCountry);
        btnOpenCountry.setOnClickListener(NAlreadyMemberActivity.this);
        // Both country buttons start hidden. `TextPhoneControl` shows and hides only the code
        // button.
        btnOpenCountry.setVisibility(View.GONE);
        btnOpenCountryCode = (Button) findViewById(R.id.btnOpenCountryCode);
        btnOpenCountryCode.setOnClickListener(NAlreadyMemberActivity.this);
        btnOpenCountryCode.setVisibility(View.GONE);


        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(NAlreadyMemberActivity.this);

        // `loadCountry` runs first because it sets `selectedCountry` as a side effect, which the
        // check below relies on.
        searchableCountryList = SearchableListDialog.newInstance(loadCountry());
        searchableCountryList.setTitle(getString(R.string.select_country));
        searchableCountryList.setPositiveButton(getString(R.string.cancel));
        if (selectedCountry != null) {
            btnOpenCountry.setText(selectedCountry.name);
            btnOpenCountryCode.setText("+" + selectedCountry.code);
        }
        searchableCountryList.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            public void onSearchableItemClicked(Object item, int position) {
                DBModel.Country c = (DBModel.Country) item;
                btnOpenCountry.setText(c.name);
                btnOpenCountryCode.setText("+" + c.code);
                selectedCountry = c;
            }
        });

        // The login type is decided again on every text change.
        editUserLoginID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                TextPhoneControl();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Because `&&` binds tighter than `||`, this reads as (Enter key) or (IME done).
                // Either one triggers the same path as tapping the login button. Returning false
                // leaves the event unconsumed.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || id == EditorInfo.IME_ACTION_DONE) {
                    btnLogin.performClick();
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // This override replaces `BaseActivity.onClick`, so the back button is handled here
        // through `btnBack`.
        if (view == btnBack) {
            finish();
        } else if (view == btnOpenCountry || view == btnOpenCountryCode) {
            searchableCountryList.show(getFragmentManager(), "TAG");
        } else if (view == txtTermOfUse) {
            openTermOfUse();
        } else if (view == txtPrivacyPolicies) {
            openPrivacy();
        } else if (view == btnLogin) {
            signIn();
        } else if (view == txtForgotPassword) {
            // Request code 0 is matched in `onActivityResult`.
            startActivityForResult(new Intent(this, NForgotPassword.class), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success, the returned country and login ID are filled in, focus moves to the password
        // field, and a hint is shown whose text depends on the kind of ID.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {

                String userLoginId = data.getStringExtra("user_login_id");
                selectedCountry = (DBModel.Country) data.getSerializableExtra("selected_country");
                if (selectedCountry != null) {
                    btnOpenCountry.setText(selectedCountry.name);
                    btnOpenCountryCode.setText("+" + selectedCountry.code);
                }

                if (!StringUtils.isEmpty(userLoginId)) {
                    editUserLoginID.setText(userLoginId);
                    editPassword.requestFocus();
                    if (org.apache.commons.lang3.math.NumberUtils.isDigits(userLoginId)) {
                        txtReturnForgotPass.setText(getString(R.string.verify_title_phone));
                    } else {
                        txtReturnForgotPass.setText(getString(R.string.verify_title_mail));
                    }
                    txtReturnForgotPass.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * On confirmation, the callback turns on activation mode and runs `signIn` again.
     */
    public void setActivetedMembership() {
        NDialog.show(getString(R.string.already_member_activeted_membership), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {
                isActivetedLogin = true;
                signIn();
            }
        });
    }

    private void TextPhoneControl() {

        // For example, "12" stays an email and "123" becomes a phone number.
        // `AppUtil.removeStartAt` is then applied with '0'.
        if (org.apache.commons.lang3.math.NumberUtils.isDigits(editUserLoginID.getText().toString()) && editUserLoginID.getText().toString().length() > 2) {
            btnOpenCountryCode.setVisibility(View.VISIBLE);
            loginype = AppParameters.Loginype.phone;
            AppUtil.removeStartAt(editUserLoginID, '0');
        } else {
            btnOpenCountryCode.setVisibility(View.GONE);
            loginype = AppParameters.Loginype.email;
        }
    }


    /**
     * If several countries share the default code, the last one wins. Any exception is printed and
     * an empty list is returned, so the dialog then lists no countries.
     */
    private List<DBModel.Country> loadCountry() {
        try {
            List<DBModel.Country> countries = MatDB.getInstance(NAlreadyMemberActivity.this).getCountries(false);
            for (DBModel.Country c : countries) {
                if (AppParameters.defaultCountryCode != null) {
                    if (AppParameters.defaultCountryCode.equals(c.code)) {
                        selectedCountry = c;
                    }
                }
            }
            return countries;
        } catch (Exception e) {
            AppUtil.printError(e);
        }
        return new ArrayList<>();
    }


    public void signIn() {

        // Only a phone number needs the country; an e-mail login goes ahead without one.
        if (loginype == AppParameters.Loginype.phone && selectedCountry == null) {
            return;
        }

        // For example, phone "5551234" with country code "44" sends `msisdn=5551234`,
        // `country_id=44` and `password`. An email login sends `email` and `password`.
        Map<String, String> parameters = new HashMap<>();
        if (loginype == AppParameters.Loginype.phone) {
            parameters.put("msisdn", editUserLoginID.getText().toString());
            parameters.put("country_id", selectedCountry.code);
        } else if (loginype == AppParameters.Loginype.email) {
            parameters.put("email", editUserLoginID.getText().toString());
        }
        parameters.put("password", editPassword.getText().toString());
        if (isActivetedLogin) {
            parameters.put("login_mode", "activate");
        }
        UserProcess.loginUserByLoginType(loginype, parameters, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                // Only the reply's keys: it carries the session token.
                System.out.println("arg = " + arg.names());
                // The reply is loaded into `NUserData` and the user table is cleared before the
                // "user" key is checked. A reply without a user leaves the table empty and the
                // screen open.
                nUser.loadUserInfo(arg);
                matDB.resetTable("user");
                if (arg.has("user")) {
                    ContentValues insertData = new ContentValues();
                    try {
                        // The values are read back from `NUserData` after `loadUserInfo`, so the
                        // stored row matches the reply.
                        insertData.put(MatDBTables.FieldUser.user_id.toString(), nUser.getInfo().getId());
                        insertData.put(MatDBTables.FieldUser.nick_name.toString(), nUser.getInfo().getUserName());
                        insertData.put(MatDBTables.FieldUser.gender.toString(), nUser.getInfo().getGender());
                        insertData.put(MatDBTables.FieldUser.token.toString(), nUser.getAuth().getToken());
                        matDB.insertTable("user", insertData);
                        // The main screen is started first, then every tracked screen is closed,
                        // this one included, leaving the main screen on top.
                        startActivity(NMainActivity.class);
                        ActivityTail.getInstance().closeAllinTail();
                    } catch (Exception e) {
                        AppUtil.printError(e);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Set before `super.onResume` because the base method reads it; otherwise, with no token
        // yet, the user would be sent to the splash screen.
        setNecessaryTokenInClass(false);
        super.onResume();
    }
}
