package go.dev.newui.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.NSplashActivity;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.objects.ActivityTail;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.NewServiceList;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class AppUtil {
    private static final String TAG = "Cheeky";
    /**
     * Regular font of NTextView, read once from assets/fonts.
     */
    private static Typeface regularFont;

    public static void printError(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    public static void printError(String message) {
        Log.e(TAG, message);
    }

    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Id of the drawable with this name, such as "gift_7"; 0 when there is none.
     */
    public static int getDrawableByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Strips the leading characters c; the cursor goes to the end. Setting the text runs the
     * caller's TextWatcher again, which then finds nothing to strip.
     */
    public static void removeStartAt(EditText editText, char c) {
        String text = editText.getText().toString();
        int i = 0;
        while (i < text.length() && text.charAt(i) == c) i++;
        if (i > 0) {
            editText.setText(text.substring(i));
            editText.setSelection(editText.getText().length());
        }
    }

    public static boolean isEmptyAnyone(String... values) {
        for (String value : values) {
            if (value == null || value.isEmpty()) return true;
        }
        return false;
    }

    /**
     * Like isEmptyAnyone for any objects (null, or an empty string, counts as empty), and tells the
     * user to fill in every field.
     */
    public static boolean isEmptyAnyoneWithWarning(Object... values) {
        for (Object value : values) {
            if (value == null || value.toString().isEmpty()) {
                MessageBox.Show(AppControl.ActiveActivity.getString(R.string.register_empty_field));
                return true;
            }
        }
        return false;
    }

    public static void collapseKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setFontToView(Context context, TextView view) {
        if (regularFont == null)
            regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/Champagne_Regular.ttf");
        view.setTypeface(regularFont);
    }

    public static void openMarket(Context context) {
        openMarket(context, true);
    }

    /**
     * Opens the app's store page. showAfterRate asks the main screen to thank the user once on
     * return.
     */
    public static void openMarket(Context context, boolean showAfterRate) {
        AppControl.isShowAfterRatePopup = showAfterRate;
        String id = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Ends the session: tells the server (reply ignored), forgets the token, the stored user and
     * the profile, then closes every screen and starts over at the splash.
     */
    public static void logOut(Activity activity) {
        // The token goes in as a plain field, since it is cleared before the request is built.
        Map<String, String> params = new HashMap<>();
        params.put("token", AppControl.Token);
        ServiceOperator.PostNotControlNotToken(params, NewServiceList.logout, arg -> { });

        AppControl.Token = "";
        MatDB.getInstance(activity).resetTable(MatDBTables.TAG_TABLE_USER);
        NUserData.getInstance().resetData();

        activity.startActivity(new Intent(activity, NSplashActivity.class));
        ActivityTail.getInstance().closeAllinTail();
    }

    /**
     * Start-up work before the first request: the stored push token.
     */
    public static void applicationLoad(Activity activity) {
        AppControl.PushToken = MyPreference.getInstance().getString(activity, MyPreference.FCM_TOKEN);
    }

    /**
     * Logs the key hash of the signing certificate (needed for the Facebook app settings).
     */
    public static void printHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            printError(e);
        }
    }

    public static String getVersionCode() {
        return AppControl.getVersionCode();
    }

    /**
     * Digit order of a stored birthday: "YYYYMMDD" when it starts with a four-digit year (as in
     * "1990-05-17"), else "DDMMYYYY".
     */
    public static String discoverDateFormatForBirthday(String birthDate) {
        if (birthDate != null && birthDate.matches("\\d{4}\\D.*"))
            return "YYYYMMDD";
        return "DDMMYYYY";
    }

    /**
     * Restarts from the splash so that every screen is built again in the new language.
     */
    public static void onChangeLang(Activity activity) {
        activity.startActivity(new Intent(activity, NSplashActivity.class));
        ActivityTail.getInstance().closeAllinTail();
    }
}
