/*
 * Collects a login ID, decides from its contents whether it is a phone number or an email, and
 * sends a password-reset request. Countries come from the local database and are shown in a
 * searchable dialog; a country whose code matches the app's default code is preselected. Each text
 * change reruns the phone/email check. That check drives both whether the country-code button is
 * visible and which parameters resetPassword builds. On a successful reply the activity returns
 * RESULT_OK with the entered ID and the chosen country, so the caller can prefill its own form.
 */
package go.dev.newui;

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

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.SearchableListDialog;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NForgotPassword extends BaseActivity implements View.OnClickListener {

    private MatDB matDB;
    private ImageButton btnBack;
    private Toolbar toolbar;

    private Button btnOpenCountryCode;
    private Button btnOpenCountry;
    private Button btnSend;
    SearchableListDialog searchableCountryList;
    EditText editUserLoginID;
    /**
     * First set by loadCountry when a country matches the default code, then replaced by each pick
     * in the dialog; it stays null when nothing matched and no pick was made.
     */
    DBModel.Country selectedCountry;
    /**
     * Stays null until the first text change; it is phone when the text is all digits and longer
     * than two characters, and email otherwise.
     */
    private AppParameters.RegisterType registerType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_nforgot_password);
        matDB = MatDB.getInstance(this);
        init();
    }

    private void init() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        TextView txtHeader = ((TextView) findViewById(R.id.txtHeader));
        txtHeader.setText(getString(R.string.signin_rememberpass));

        editUserLoginID = (EditText) findViewById(R.id.editUserLoginID);

        btnOpenCountry = (Button) findViewById(R.id.btnOpenCountry);
        btnOpenCountry.setOnClickListener(this);

        btnOpenCountryCode = (Button) findViewById(R.id.btnOpenCountryCode);
        btnOpenCountryCode.setOnClickListener(this);
        // Hidden until the login ID looks like a phone number; TextPhoneControl toggles it.
        btnOpenCountryCode.setVisibility(View.GONE);

        // loadCountry must run before the null check below, because it is the call that sets
        // selectedCountry to the default country.
        searchableCountryList = SearchableListDialog.newInstance(loadCountry());

        searchableCountryList.setTitle(getString(R.string.select_country));
        searchableCountryList.setPositiveButton(getString(R.string.cancel));

        // Runs only when a default country matched; otherwise both buttons keep their layout text
        // until the user picks a country.
        if (selectedCountry != null) {
            btnOpenCountry.setText(selectedCountry.name);
            btnOpenCountryCode.setText("+" + selectedCountry.code);
        }

        searchableCountryList.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                DBModel.Country country = (DBModel.Country) item;
                btnOpenCountry.setText(country.name);
                btnOpenCountryCode.setText("+" + country.code);
                selectedCountry = country;
            }
        });

        editUserLoginID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Reclassifies on every keystroke, so a digits-only ID switches to phone mode once
                // it reaches three characters.
                TextPhoneControl();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        editUserLoginID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, final int actionId, KeyEvent event) {
                // The hardware Enter key and the keyboard's Done action both submit; returning
                // false still lets the editor run its own default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    btnSend.performClick();
                }
                return false;
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == btnOpenCountry || v == btnOpenCountryCode) {
            // Both the country button and the country-code button open the same dialog.
            searchableCountryList.show(getFragmentManager(), "TAG");
        } else if (v == btnSend) {
            resetPassword();
        }
    }

    private void TextPhoneControl() {
        // Example: "053" is all digits with length 3, so it is phone; "05" is too short and "a12"
        // is not all digits, so both are email.
        if (NumberUtils.isDigits(editUserLoginID.getText().toString()) && editUserLoginID.getText().toString().length() > 2) {
            btnOpenCountryCode.setVisibility(View.VISIBLE);
            registerType = AppParameters.RegisterType.phone;
            AppUtil.removeStartAt(editUserLoginID, '0');
        } else {
            registerType = AppParameters.RegisterType.email;
            btnOpenCountryCode.setVisibility(View.GONE);
        }
    }

    private List<DBModel.Country> loadCountry() {
        try {
            List<DBModel.Country> countries = MatDB.getInstance(this).getCountries(false);

            for (DBModel.Country country : countries) {
                // The loop does not break, so if several countries share the default code, the
                // last one in the list is selected.
                if (AppParameters.defaultCountryCode != null && AppParameters.defaultCountryCode.equals(country.code)) {
                    selectedCountry = country;
                }
            }

            return countries;
        } catch (Exception e) {
            AppUtil.printError(e);
        }

        return new ArrayList<>();
    }

    private void resetPassword() {

        // Returns early when the helper reports any of these as empty. selectedCountry is checked
        // in email mode as well, so a country must be set in both modes, and registerType is still
        // null if nothing has been typed yet.
        if (AppUtil.isEmptyAnyoneWithWarning(registerType, selectedCountry, editUserLoginID.getText().toString())) {
            return;
        }

        Map<String, String> _params = new HashMap<>();

        // Phone resets send the country code plus the typed number; email resets send only the
        // typed text.
        if (registerType == AppParameters.RegisterType.phone) {
            _params.put("country_id", selectedCountry.code);
            _params.put("msisdn", editUserLoginID.getText().toString());
        } else if (registerType == AppParameters.RegisterType.email) {
            _params.put("email", editUserLoginID.getText().toString());
        }

        UserProcess.forgotPasswordByRegisterType(registerType, _params, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject value) {
                try {
                    // A false result leaves the screen open. A missing "result" key makes
                    // getBoolean throw JSONException, which is only logged.
                    if (value.getBoolean("result")) {
                        Intent intent = new Intent();
                        intent.putExtra("user_login_id", editUserLoginID.getText().toString());
                        // Country is passed as an intent extra, so it must be a type putExtra
                        // accepts.
                        intent.putExtra("selected_country", selectedCountry);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        setNecessaryTokenInClass(false);
        super.onResume();
    }
}
