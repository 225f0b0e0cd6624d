/*
 * Login screen offering Facebook, Google and, when enabled, guest sign-in, plus entry points to
 * registration, existing-member login, terms and privacy. Each sign-in sends its credential map to
 * LoginProcess.loginUserByLoginType with the matching type. The reply is loaded into the shared
 * NUserData singleton and the login type goes to analytics. All three sign-ins then use the same
 * profile-and-token check to route the user onward.
 */
package go.dev.newui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.facebook.appevents.AppEventsLogger;
import com.ixvara.frameviedoview.FrameVideoView;
import com.lordetra.cheeky.R;

import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.objects.ActivityTail;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.SocialManagerActivity;
import go.dev.newui.objects.TypeWriter;
import go.dev.newui.services.LoginProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;
import go.dev.newui.utility.AppParameters;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NLoginActivity extends SocialManagerActivity implements View.OnClickListener {
    NTextView txtTermOfUse, txtPrivacyPolicies;
    TypeWriter typeWriter;
    FrameVideoView videoView;
    ImageButton btnFacebook, btnGoogle;
    LinearLayout btnGuest;
    /**
     * Database singleton; init reads the stored user from it, so it is set before init runs.
     */
    private MatDB matDB;
    /**
     * Shared user singleton that each login reply fills through loadUserInfo and that the routing
     * checks read.
     */
    private NUserData nUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_nlogin);
        matDB = MatDB.getInstance(this);
        nUser = NUserData.getInstance();
        init();
    }

    void init() {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // Logs a "Login Screen" app event each time the screen is created.
        logger.logEvent("Login Screen");
        btnGuest = findViewById(R.id.btnGuest);
        btnGuest.setOnClickListener(this);
        btnFacebook = findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(this);
        btnGoogle = findViewById(R.id.btnGoogle);
        btnGoogle.setOnClickListener(this);
        txtTermOfUse = findViewById(R.id.txtTermOfUse);
        txtTermOfUse.setOnClickListener(this);
        txtPrivacyPolicies = findViewById(R.id.txtPrivacyPolicies);
        txtPrivacyPolicies.setOnClickListener(this);
        // Sign-up and password login are reached from here.
        findViewById(R.id.btnRegisterPhone).setOnClickListener(v -> startActivity(new Intent(this, NRegisterPhoneOrEmailActivity.class).putExtra("register_type", "phone")));
        // Both register buttons open the same screen, told apart only by the register_type extra.
        findViewById(R.id.btnRegisterEmail).setOnClickListener(v -> startActivity(new Intent(this, NRegisterPhoneOrEmailActivity.class).putExtra("register_type", "email")));
        findViewById(R.id.btnAlreadyMember).setOnClickListener(v -> startActivity(NAlreadyMemberActivity.class));
        // The guest button is shown only when the shared user data's guest-login flag is on;
        // otherwise it is removed from the layout.
        btnGuest.setVisibility(NUserData.getInstance().getOtherField().isGuestLogin() ? View.VISIBLE : View.GONE);
        // The stored user row is only printed and plays no part in routing.
        DBModel.User user = matDB.getUser();
        System.out.println("user.token = " + user);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request code is handled here; every result is passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by comparing the clicked view with the stored fields; the register and
        // already-member buttons have their own listeners and never reach here.
        if (view == txtTermOfUse) {
            openTermOfUse();
        } else if (view == txtPrivacyPolicies) {
            openPrivacy();
        } else if (view == btnFacebook) {
            loginWithFacebook(loginResult -> {
                // The Facebook access token is sent to the server under the key accessToken.
                String token = loginResult.getAccessToken().getToken();
                Map<String, String> map = new HashMap<>();
                map.put("accessToken", token);
                LoginProcess.loginUserByLoginType(AppParameters.Loginype.facebook, map, object -> {
                    nUser.loadUserInfo(object);
                    AnalyticsController.getInstance().sendLoginType("facebook");
                    // After the server replies, an incomplete profile goes to NSelectionInterest.
                    // Otherwise, with a non-empty token, the user row is stored, the main screen
                    // opens, and the activities in the tail are closed.
                    if (!nUser.getAuth().isProfileComplete()) {
                        startActivity(NSelectionInterest.class);
                    } else if (!StringUtils.isEmpty(NUserData.getInstance().getAuth().getToken())) {
                        // The row holds id, user name, gender and token, keyed by the FieldUser
                        // names.
                        ContentValues contentValues = new ContentValues();
                        try {
                            contentValues.put(MatDBTables.FieldUser.user_id.toString(), nUser.getInfo().getId());
                            contentValues.put(MatDBTables.FieldUser.nick_name.toString(), nUser.getInfo().getUserName());
                            contentValues.put(MatDBTables.FieldUser.gender.toString(), nUser.getInfo().getGender());
                            contentValues.put(MatDBTables.FieldUser.token.toString(), nUser.getAuth().getToken());
                            // If building or inserting the row throws, the error is only logged
                            // and the main screen is not started, so the user stays here.
                            matDB.insertTable("user", contentValues);
                            startActivity(NMainActivity.class);
                            // Runs only after the main screen has been started, closing the
                            // screens collected in ActivityTail.
                            ActivityTail.getInstance().closeAllinTail();

                        } catch (Exception e) {
                            AppUtil.printError(e);
                        }
                    }
                });
            });
        } else if (view == btnGoogle) {
            loginWithGoogle(acct -> {
                // Defaults to empty, so if reading the account throws, the server receives an
                // empty code.
                String code = "";
                try {
                    acct.getDisplayName();
                    acct.getEmail();
                    acct.getId();
                    acct.getIdToken();
                    code = acct.getServerAuthCode();
                } catch (Exception e) {
                    AppUtil.printError(e);
                }

                Map<String, String> map = new HashMap<>();
                // The Google login sends the server auth code under the key code, not an access
                // token.
                map.put("code", code);

                LoginProcess.loginUserByLoginType(AppParameters.Loginype.google, map, object -> {
                    nUser.loadUserInfo(object);
                    AnalyticsController.getInstance().sendLoginType("google");
                    // Routes the same way as the Facebook reply.
                    if (!nUser.getAuth().isProfileComplete()) {
                        startActivity(NSelectionInterest.class);
                    } else if (!StringUtils.isEmpty(NUserData.getInstance().getAuth().getToken())) {
                        ContentValues contentValues = new ContentValues();
                        try {
                            contentValues.put(MatDBTables.FieldUser.user_id.toString(), nUser.getInfo().getId());
                            contentValues.put(MatDBTables.FieldUser.nick_name.toString(), nUser.getInfo().getUserName());
                            contentValues.put(MatDBTables.FieldUser.gender.toString(), nUser.getInfo().getGender());
                            contentValues.put(MatDBTables.FieldUser.token.toString(), nUser.getAuth().getToken());
                            matDB.insertTable("user", contentValues);

                            startActivity(NMainActivity.class);
                            ActivityTail.getInstance().closeAllinTail();
                        } catch (Exception e) {
                            AppUtil.printError(e);
                        }
                    }
                });
            });
        } else if (view == btnGuest) {
            Map<String, String> map = new HashMap<>();
            // Guest login reuses the id saved in preferences under key_guest_id.
            map.put("guest_id", MyPreference.getInstance().getString(this, "key_guest_id"));
            LoginProcess.loginUserByLoginType(AppParameters.Loginype.guest, map, object -> {
                nUser.loadUserInfo(object);
                AnalyticsController.getInstance().sendLoginType("guest");
                // Same routing as the Facebook and Google logins.
                if (!nUser.getAuth().isProfileComplete()) {
                    startActivity(NSelectionInterest.class);
                } else if (!StringUtils.isEmpty(NUserData.getInstance().getAuth().getToken())) {
                    ContentValues contentValues = new ContentValues();
                    try {
                        contentValues.put(MatDBTables.FieldUser.user_id.toString(), nUser.getInfo().getId());
                        contentValues.put(MatDBTables.FieldUser.nick_name.toString(), nUser.getInfo().getUserName());
                        contentValues.put(MatDBTables.FieldUser.gender.toString(), nUser.getInfo().getGender());
                        contentValues.put(MatDBTables.FieldUser.token.toString(), nUser.getAuth().getToken());
                        matDB.insertTable("user", contentValues);
                        startActivity(NMainActivity.class);
                        ActivityTail.getInstance().closeAllinTail();

                    } catch (Exception e) {
                        AppUtil.printError(e);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        setNecessaryTokenInClass(false);
        super.onResume();
    }
}
