/*
 * Serves as the common parent for the app's screens. It applies the saved locale, sets a white
 * status bar with dark icons, and registers each screen as the static `instance` and
 * `AppControl.ActiveActivity` when it is created and again on every resume. On resume it also adds
 * the screen to `ActivityTail`, and `onDestroy` removes it. Unless a subclass turns the check off,
 * `onResume` matches up the login token held in `AppControl.Token` with the one in `NUserData`, or
 * sends the user to the splash screen when both are empty. It also offers shared helpers for
 * starting screens, checking permissions through a stored callback, refreshing message and
 * notification counts, and starting calls.
 */
package go.dev.newui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.fragments.BaseFragment;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.ActivityTail;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.CallProcess;
import go.dev.newui.services.ConfigProcess;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.LocaleManager;
import go.dev.newui.utility.OpenTokConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Request code for `checkPermission`; `onRequestPermissionsResult` ignores results with any
     * other code.
     */
    private static final int PERMISSIONS_REQUEST = 0;
    /**
     * When a screen started with this code returns `RESULT_OK`, `onActivityResult` calls
     * `onBackPressed`, so this screen steps back as well.
     */
    public static final int TURN_USER_LIST_REQUEST_CODE = 99;
    public static final int TURN_USER_LIST_SEARCH_CODE = 90;

    private View currentBackButton;
    private boolean isNecessaryToken;

    public boolean isItGoAfterRate = false;

    public static String TAG = "Cheeky";
    /**
     * Points at the screen most recently created or resumed. `toast`, the count updates and the
     * call callback go through it, so they act on whichever screen held it last.
     */
    public static BaseActivity instance;
    /**
     * Set by `checkPermission` and run later by `onRequestPermissionsResult`; a second request
     * made before the first result replaces it.
     */
    private CallBack onPermissionGranted;


    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before anything else so that resources resolve in the locale
        // chosen by `LocaleManager`.
        super.attachBaseContext(LocaleManager.setLocale(base));
        Log.d("BASE_ACTIVITY", "attachBaseContext");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light-status-bar flag needs API 23. Without it, the white bar would show white
        // icons.
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setTitle("");

        instance = BaseActivity.this;
        // The token check is on by default. A screen that must open without a login turns it off
        // in its own `onResume` before calling `super.onResume`.
        this.isNecessaryToken = true;

        AppControl.ActiveActivity = this;
    }

    public boolean isNecessaryToken() {
        return isNecessaryToken;
    }

    public void setNecessaryTokenInClass(boolean necessaryToken) {
        isNecessaryToken = necessaryToken;
    }

    public void startActivity(Class<?> targetClass) {
        Intent intent = new Intent(this, targetClass);
        startActivity(intent);
    }

    public void startActivity(Class<?> targetClass, Bundle bundle) {
        Intent intent = new Intent(this, targetClass);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void startActivityForCall(Class<?> targetClass, String callType) {
        Intent intent = new Intent(this, targetClass);
        intent.putExtra("call_type", callType);
        startActivity(intent);
    }

    public void setCurrentBackButton(View currentBackButton) {
        this.currentBackButton = currentBackButton;
        // This activity becomes the listener for the back view. A subclass that overrides
        // `onClick` without calling super loses this finish behaviour.
        this.currentBackButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == currentBackButton) {
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for every other request code are passed to `BaseFragment.instance` when one is
        // set, so a fragment receives results for screens started through its activity.
        if (requestCode == TURN_USER_LIST_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                onBackPressed();
            }
        } else {
            if (BaseFragment.instance != null)
                BaseFragment.instance.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        // One-shot flag: when it is set, the next resume shows the after-rating message once and
        // clears the flag.
        if (isItGoAfterRate) {
            isItGoAfterRate = false;
            NDialog.show(getString(R.string.message_after_rate_app), NDialog.DialogTypeMultiOptions.OK, null);
        }

        // If both tokens are empty, go to the splash screen and close the tracked screens. If only
        // `AppControl.Token` is empty, copy the stored token into it. If only the stored token is
        // empty, copy `AppControl.Token` into it. If both are set, nothing changes.
        if (isNecessaryToken()) {
            if (StringUtils.isEmpty(NUserData.getInstance().getAuth().getToken()) && StringUtils.isEmpty(AppControl.Token)) {
                startActivity(NSplashActivity.class);
                ActivityTail.getInstance().closeAllinTail();
            } else if (StringUtils.isEmpty(AppControl.Token) && StringUtils.isEmpty(NUserData.getInstance().getAuth().getToken()) == false) {
                AppControl.Token = NUserData.getInstance().getAuth().getToken();
            } else if (StringUtils.isEmpty(AppControl.Token) == false && StringUtils.isEmpty(NUserData.getInstance().getAuth().getToken())) {
                NUserData.getInstance().getAuth().setToken(AppControl.Token);
            }
        }

        // This is set again on resume so that `instance` follows the screen in front when the user
        // returns to an earlier screen.
        instance = BaseActivity.this;
        AppControl.ActiveActivity = this;

        ActivityTail.getInstance().addToTail(BaseActivity.this);
        super.onResume();
    }

    /**
     * Gives the enclosing class's name for a nested class and the class's own name otherwise.
     */
    private String getClassName() {
        String _enclosingClass = getClass().getEnclosingClass() == null ? "" : getClass().getEnclosingClass().getName();

        return StringUtils.defaultIfEmpty(_enclosingClass, getClass().getName());
    }

    @Override
    protected void onDestroy() {
        ActivityTail.getInstance().removeFromTail(BaseActivity.this);
        super.onDestroy();
    }

    public void checkPermission(String permission, CallBack onPermissionGranted) {

        // The callback is stored before the check because, when the permission is missing, it runs
        // only later from the result handler.
        this.onPermissionGranted = onPermissionGranted;
        if ((ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)) {
            this.onPermissionGranted.Invoke();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // The array is empty when the request is interrupted. Only the first entry is
                // checked because exactly one permission is requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted.Invoke();
                }
        }
    }

    public void toast(String txt) {
        Toast.makeText(instance, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Allows only one message-count request at a time. It becomes true again only when the reply
     * callback runs.
     */
    boolean isFinishMessageRequest = true;

    public void addToCountOfMessage() {
        if (BaseActivity.instance == null) {
            return;
        }

        if (!isFinishMessageRequest) {
            return;
        }
        isFinishMessageRequest = false;


        // The request runs on the main thread; when the caller is already on it, the runnable runs
        // at once.
        BaseActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfigProcess.getMessageCount(new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject arg) {
                        isFinishMessageRequest = true;
                        NUserData.getInstance().loadUserInfo(arg);
                        if (BaseActivity.instance instanceof NMainActivity) {
                            ((NMainActivity) BaseActivity.instance).updateToolbarViews();
                        }
                    }
                });
            }
        });
    }

    public void addToCountOfNotification() {
        if (BaseActivity.instance == null) {
            return;
        }
        // Counts locally with no server call: a count of 3 becomes 4, then the main screen's
        // toolbar is refreshed if that screen is `instance`.
        int notificationCount = NUserData.getInstance().getCount().getNotification();
        NUserData.getInstance().getCount().setNotification(++notificationCount);
        BaseActivity activity = BaseActivity.instance;
        if (activity instanceof NMainActivity) {
            ((NMainActivity) activity).updateToolbarViews();
        }
    }

    public void showRateUsPopup() {
    }

    /**
     * Opens `NPrivacyActivity` with the type, url and title extras for the terms page;
     * `openPrivacy` does the same for the privacy page.
     */
    public void openTermOfUse() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "terms");
        bundle.putString("url", NewServiceList.termsOfUse);
        bundle.putString("title", getString(R.string.terms_of_use));


        startActivity(go.dev.newui.NPrivacyActivity.class, bundle);
    }

    public void openPrivacy() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "privacy");
        bundle.putString("url", NewServiceList.privacy);
        bundle.putString("title", getString(R.string.privacy_policy));

        startActivity(go.dev.newui.NPrivacyActivity.class, bundle);
    }

    /**
     * A null user is ignored. Otherwise the method logs the click, sends the user id to
     * `CallProcess.callToUser`, and in the reply copies the `callInfo` session id, token and key
     * into `OpenTokConfig`, along with the other user's id, name and photo.
     */
    public void callToUser(NUser user, String callType) {

        if (user == null) {
            return;
        }

        AnalyticsController.getInstance().sendActionToFirebase("call_button_click", "userId", user.id);

        Map<String, String> parameter = new HashMap<>();

        parameter.put("id", user.id);
        CallProcess.callToUser(parameter, callType, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject response) {
                try {
                    JSONObject jCallInfo = response.getJSONObject("callInfo");
                    System.out.println("Cheeky : " + jCallInfo);
                    OpenTokConfig.SESSION_ID = jCallInfo.getString("session_id");
                    OpenTokConfig.TOKEN = jCallInfo.getString("call_token");
                    OpenTokConfig.CALL_KEY = jCallInfo.getString("call_key");
                    OpenTokConfig.otherUserId = user.id;
                    OpenTokConfig.otherUsername = user.name;

                    OpenTokConfig.otherUserPhoto = user.photoUrl;

                    // Any call type other than "video" opens the voice call screen. A missing key
                    // in `callInfo` throws `JSONException`, which is printed, and no call screen
                    // opens.
                    if (callType.equals("video")) {
                        BaseActivity.instance.startActivity(go.dev.newui.NVideoCallActivity.class);
                    } else {
                        BaseActivity.instance.startActivity(go.dev.newui.NVoiceCallActivity.class);
                    }
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });
    }
}
