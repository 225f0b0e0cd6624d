package go.dev.newui.utility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lordetra.cheeky.BuildConfig;

import go.dev.newui.callback.CallBackWithArgument;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide session state shared by the screens and ServiceOperator.
 */
public class AppControl {
    /**
     * The activity in front; BaseActivity sets it on create and resume.
     */
    public static Activity ActiveActivity;

    public static String Token = "";
    public static String PushToken = "";
    public static String CurrentLanguage = "";
    public static String VersionInfo = BuildConfig.VERSION_NAME;
    public static String ApplicationServer = AppParameters.APP_NEW_SERVICE_TAG;

    /**
     * Handlers by errorcode that replace the default message box of ServiceOperator.
     */
    public static Map<String, CallBackWithArgument<JSONObject>> CustomizedErrors = new HashMap<>();

    /**
     * A /call/update reply kept after a maxTimeout close, applied once by the purchase screen.
     */
    public static JSONObject showRatePopup;
    public static boolean isShowAfterRatePopup = false;

    private static String deviceID;

    public static boolean IsInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * ANDROID_ID of the device, read once.
     */
    public static String GetDeviceID() {
        if (deviceID == null && ActiveActivity != null) {
            deviceID = Settings.Secure.getString(ActiveActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceID == null ? "" : deviceID;
    }

    public static String getVersionCode() {
        return String.valueOf(BuildConfig.VERSION_CODE);
    }
}
