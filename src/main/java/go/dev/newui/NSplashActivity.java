/*
 * Runs the startup screen, which fetches remote configuration, refreshes local variables when the
 * service version changes, and then goes to the main or login screen. onCreate reads a numeric
 * user id from a deep-link URI, the intent action and a push user id, clears notifications and
 * calls init. The config callback in init stores the country and guest fields. It then either
 * calls loadVariablesOnDatabase, which hands this activity to a Variables task as its CallBack, or
 * calls Invoke directly. Invoke saves the service version, then opens the main screen with the
 * stored user when a saved token exists, or the login screen otherwise.
 */
package go.dev.newui;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.login.LoginManager;
import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.ConfigProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;
import go.dev.newui.utility.Variables;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NSplashActivity extends BaseActivity implements CallBack{
    private ImageView mLogo;
    /**
     * action and userId are forwarded to the main screen; userId stays empty when the deep link
     * has no numeric segment.
     */
    private String action = "", userId = "";
    /**
     * Set from the config response before Invoke can run; Invoke saves it as the last app version.
     */
    private String serviceVersion = "";
    MatDB matDB;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_nsplash);

        mLogo = (ImageView) findViewById(R.id.mLogo);
        View mCircle = findViewById(R.id.mCircle);
        Animation animationRotate= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clockwise_rotation_infinity);
        mCircle.setAnimation(animationRotate);

        checkDeepLinked();
        action = getIntent().getAction();
        // The push sender's id is kept in a static field, so later screens can read it.
        AppParameters.PushFromUserID = getIntent().getStringExtra("userID");

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app has posted as soon as the app opens.
        manager.cancelAll();

        AppUtil.applicationLoad(this);
        matDB = MatDB.getInstance(this);

        init();
        AppUtil.printHashKey(this);
    }

    void checkDeepLinked(){
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        System.out.println("dataDeepLink = " + data);
        if(data != null){
            // The URI text is split on "/" and each piece is tried as an int;
            // "x/profile/0042/photos" yields "42", and pieces too large for an int are skipped.
            String[] arr = data.toString().split("/");
            // The first numeric path segment is taken as the user id
            for(int i = 0; i < arr.length; i++){
                try {
                    userId = String.valueOf(Integer.parseInt(arr[i]));
                    break;
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void Invoke() {
        try {
            // The version is saved first, so the next start with the same service version skips
            // reloading variables.
            MyPreference.getInstance().setString(getApplicationContext(), "last_app_version", serviceVersion);
            DBModel.User user = matDB.getUser();
            // Restoring a session needs both a stored user row and a non-empty token; the row
            // fills the NUserData singleton before the main screen opens.
            if (user != null && !StringUtils.isEmpty(user.token)) {
                NUserData.getInstance().getInfo().setId(user.id);
                NUserData.getInstance().getInfo().setUserName(user.nickName);
                NUserData.getInstance().getInfo().setGender((byte)user.gender);
                NUserData.getInstance().getAuth().setToken(user.token);

                Intent intent = new Intent(this, NMainActivity.class);
                // The original intent action and the deep-link user id travel on to the main
                // screen.
                intent.setAction(action);
                intent.putExtra("userId", userId);

                startActivity(intent);
                finish();
            } else {
                // mLogo is shared with the login screen under the "logo" transition name.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, mLogo, "logo");
                startActivity(new Intent(this, NLoginActivity.class),options.toBundle());
                finish();
            }
        }catch (Exception e){
            e.getMessage();
        }
    }

    void init() {
        Map<String, String> params = new HashMap<>();
        // The push token is sent only when one is already known.
        if (!StringUtils.isEmpty(AppControl.PushToken)) {
            params.put("pushToken", AppControl.PushToken);
        }
        ConfigProcess.init(params,new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject object) {
                try {
                    // getInt throws when "country_id" is missing; the exception is only logged, so
                    // neither loadVariablesOnDatabase nor Invoke runs.
                    NUserData.getInstance().getInfo().setCountryId(object.getInt("country_id"));
                    if(object.has("guest_id")){
                        // A guest id is saved only if none is stored yet; later values from the
                        // server are ignored.
                        if(MyPreference.getInstance().getString(NSplashActivity.this,"key_guest_id").equals(""))
                            MyPreference.getInstance().setString(instance, "key_guest_id", object.getString("guest_id"));
                    }
                    if(object.has("guest_login"))
                        NUserData.getInstance().getOtherField().setGuestLogin(object.getBoolean("guest_login"));
                    if(object.has("no_login"))
                        NUserData.getInstance().getOtherField().setNoLogin(object.getBoolean("no_login"));

                    serviceVersion = object.getString("service_version");
                    String last_app_version = MyPreference.getInstance().getString(getApplicationContext(), "last_app_version");
                    // Variables are reloaded when no version is stored or it differs, for example
                    // stored "5" against service "6"; when they are equal, routing goes straight
                    // to Invoke.
                    if (StringUtils.isEmpty(last_app_version)) {
                        loadVariablesOnDatabase();
                        return;
                    }
                    if (!last_app_version.equals(serviceVersion)) {
                        loadVariablesOnDatabase();
                        return;
                    }
                    NSplashActivity.this.Invoke();
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });
    }
    private void loadVariablesOnDatabase(){
        // Signs out of the Facebook login session before fetching fresh variables.
        LoginManager.getInstance().logOut();
        ConfigProcess.variables(new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject object) {
                // The activity is passed both as the context and as the CallBack for the Variables
                // task.
                new Variables(NSplashActivity.this, NSplashActivity.this)
                        .setJsonObject(object)
                        .start();
            }
        });
    }

    @Override
    protected void onResume() {
        AnalyticsController.getInstance().sendScreenView(this, "Intro View");
        this.setNecessaryTokenInClass(false);
        String deviceID = AppControl.GetDeviceID();
        // The device id goes to the AppsFlyer tracker only when it is non-empty; tracking starts
        // in both cases.
        if(deviceID != null && !deviceID.isEmpty()){
            AppsFlyerLib.getInstance().setAndroidIdData(deviceID);
        }
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
        super.onResume();
    }
}
