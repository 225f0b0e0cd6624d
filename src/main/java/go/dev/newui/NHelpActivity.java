/*
 * Shows the user's name, email and phone, with a free-text contact form, an end-membership link, a
 * bottom sheet of FAQ, terms and privacy entries, and a button that resends stored purchases.
 * Stored purchases are read from the local database and sent one after another through a chain of
 * callbacks. Each success marks its row in the database. The bottom sheet is rebuilt in onResume,
 * so nDialog is set before any tap reaches onClick.
 */
package go.dev.newui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.SubscribeProcess;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NHelpActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private NUserData nUser;
    private TextView txtName;
    private TextView txtEmail;
    private TextView txtPhoneNumber;
    private View btnSend;
    private EditText editMessage;
    private TextView txtEndMembership;
    private Button btnCheckMyOrder;

    private NDialogBottom nDialog;
    private View btnQuestionMark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nhelp);
        init();
    }

    private void init() {
        setCurrentBackButton(findViewById(R.id.btnBack));
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.txtHeader)).setText(getString(R.string.help_title));

        txtName = (TextView) findViewById(R.id.txtName);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtPhoneNumber = (TextView) findViewById(R.id.txtPhoneNumber);
        editMessage = (EditText) findViewById(R.id.editMessage);

        btnCheckMyOrder = (Button) findViewById(R.id.btnCheckMyOrder);
        btnCheckMyOrder.setOnClickListener(this);

        txtEndMembership = (TextView) findViewById(R.id.txtEndMembership);
        txtEndMembership.setOnClickListener(this);

        btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        btnQuestionMark = findViewById(R.id.btnQuestionMark);
        btnQuestionMark.setOnClickListener(this);

        nUser = NUserData.getInstance();

        txtName.setText(nUser.getInfo().getUserName());
        // An empty email or phone hides its row instead of showing blank text.
        if (StringUtils.isEmpty(nUser.getInfo().getEmail())) {
            txtEmail.setVisibility(View.GONE);
        } else {
            txtEmail.setText(nUser.getInfo().getEmail());
        }

        if (StringUtils.isEmpty(nUser.getInfo().getPhone())) {
            txtPhoneNumber.setVisibility(View.GONE);
        } else {
            txtPhoneNumber.setText(nUser.getInfo().getPhone());
        }

    }

    @Override
    public void onClick(View v) {
        // The base class sees every click before the checks below.
        super.onClick(v);

        if (v == btnQuestionMark) {
            if (nDialog.isShowReady()) {
                nDialog.show(this);
            }
        } else if (v == btnSend) {
            makeRequest();
        } else if (v == txtEndMembership) {
            startActivity(NEndMembership.class);
        } else if (v == btnCheckMyOrder) {
            btnCheckMyOrder();
        }
    }

    private void btnCheckMyOrder() {
        try {
            List<DBModel.PurchaseLog> purchaseLogs = MatDB.getInstance(this).getPurchaseLogs(0);

            // Sending starts at index 0 only when there is something to send; with an empty list,
            // only the count is printed.
            if (purchaseLogs.size() > 0) {
                paymentPurchase(purchaseLogs, 0);
            }

            System.out.println("purchaseLogs.size(): " + purchaseLogs.size());
            System.out.println("values = ");
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }

    /**
     * Each reply starts the next send, so only one request is pending at a time. Example with 3
     * logs: call with 0, reply sets index to 1, call with 1, reply sets index to 2, call with 2,
     * reply sets index to 3, which equals the size, so the last reply decides the toast.
     */
    private void paymentPurchase(final List<DBModel.PurchaseLog> purchaseLogs, int i) {
        DBModel.PurchaseLog log = purchaseLogs.get(i);

        Map<String, String> params = new HashMap<>();
        params.put("signedData", log.purchase);
        params.put("signature", log.signature);

        // A one-element array lets the anonymous callback increment a value captured from this
        // method.
        final int[] index = {i};

        SubscribeProcess.paymentPurchase(params, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject value) {
                index[0]++;
                // optBoolean gives false for a missing key, so a bad reply leaves the row unmarked
                // and the chain still goes on.
                if (value.optBoolean("result"))
                    MatDB.getInstance(NHelpActivity.this).updatePurchaseLog(log.id, 1);

                // Send the next stored purchase, or report the result after the last one
                if (index[0] < purchaseLogs.size()) {
                    paymentPurchase(purchaseLogs, index[0]);
                } else {
                    try {
                        // Only the last reply decides the success toast; earlier failures neither
                        // stop the chain nor show anything.
                        if (value.getBoolean("result")) {
                            toast(getString(R.string.purchase_success_message));
                        }
                    } catch (Exception e) {
                        AppUtil.printError(e);
                    }
                }
            }
        });
    }

    private void makeRequest() {
        // An empty message sends nothing.
        if (StringUtils.isEmpty(editMessage.getText().toString())) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("title", nUser.getInfo().getUserName());
        params.put("email", nUser.getInfo().getEmail());
        // Removes every "+" from the phone number, for example "+12345" becomes "12345".
        params.put("phone", nUser.getInfo().getPhone().contains("+") ? nUser.getInfo().getPhone().replace("+", "") : nUser.getInfo().getPhone());
        params.put("comment", editMessage.getText().toString());

        UserProcess.contact(params, value -> {
            // The reply is loaded into the user info before its result is checked.
            nUser.loadUserInfo(value);

            try {
                if (value.getBoolean("result")) {
                    // The screen closes only on success; the toast is still shown after finish,
                    // since finish does not stop this callback.
                    finish();
                    toast(getString(R.string.help_send_success));
                }
            } catch (JSONException e) {
                AppUtil.printError(e);
            }
        });
    }

    private void loadHelpDialog() {
        nDialog = NDialogBottom.getInstance();

        nDialog.addList(new String[]{
                getString(R.string.help_faq),
                getString(R.string.help_term_of_user),
                getString(R.string.help_privacy_policies),
                getString(R.string.give_up)});

        // The last item, with id 3, matches no branch and does nothing here.
        nDialog.addOnClickItemListener((parent, view, position, id) -> {
            if (id == 0) {
                startActivity(NFAQActivity.class);
            } else if (id == 1) {
                openTermOfUse();
            } else if (id == 2) {
                openPrivacy();
            }
        });
    }

    @Override
    protected void onResume() {
        // Built before super.onResume on every resume, so the sheet's items and listener are
        // current before any click.
        loadHelpDialog();
        super.onResume();
    }
}
