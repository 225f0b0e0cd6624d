/*
 * Singleton access to one private SharedPreferences file, whose name is held in the MyPreference
 * field, with the public string constants used as keys. Each setter opens the file from the passed
 * Context and writes with commit(), so the value is stored before the call returns. Each getter
 * reads the same file and returns "" for a missing string and 0 for a missing int, unless a
 * default is passed.
 */
package go.dev.newui.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {
    public static final String LAST_APP_VERSION = "last_app_version";
    public static final String LAST_DB_VERSION = "last_db_version";
    public static final String LAST_SERVICE_VERSION = "last_service_version";
    public static final String KEY_GUEST_ID = "key_guest_id";
    public static final String CURRENT_FILTER_KEY = "filter_key";
    public static final String CURRENT_LANG ="current_lang";
    public static final String COUNT_SHORTCUT_BADGER ="count_shortcut_badger";
    /**
     * Every accessor uses this file name, so changing it makes values stored under the old name
     * unreachable.
     */
    private static final String MyPreference = "MyPrefs";
    public static final String FCM_TOKEN = "fcm_token";
    public static final String IS_APP_RATE_COMPLETED = "is_app_rate_completed";
    public static final String USER_PROFILE_IMAGE_URL = "user_profile_image_url";

    //Keep User Profile Location
    public static final String KEEP_USER_LOCATION = "keep_user_location";
    /**
     * Longitude and latitude are kept as separate keys next to KEEP_USER_LOCATION.
     */
    public static final String KEEP_USER_LOCATION_LONGITUDE = "keep_user_location_longitude";
    public static final String KEEP_USER_LOCATION_LATITUDE = "keep_user_location_latitude";

    /**
     * Created eagerly and holds no data of its own; all values live in the preferences file.
     */
    private static MyPreference ourInstance = new MyPreference();

    public static MyPreference getInstance() {
        return ourInstance;
    }

    private MyPreference() {
    }

    public void setString(Context mContext, String key, String value) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(MyPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, value);
        // commit() writes synchronously on the calling thread, unlike apply().
        editor.commit();
    }

    public String getString(Context mContext, String key) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(MyPreference, Context.MODE_PRIVATE);
        return sharedpreferences.getString(key, "");
    }

    public void setInt(Context mContext, String key, int value) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(MyPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * An absent key gives 0, so a stored 0 and a missing value read the same; a key written with
     * setString makes getInt throw ClassCastException, as SharedPreferences does on a type
     * mismatch.
     */
    public int getInt(Context mContext, String key) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(MyPreference, Context.MODE_PRIVATE);
        return sharedpreferences.getInt(key, 0);
    }

    /**
     * Same as getString(Context, String) but lets the caller choose what an absent key returns
     * instead of "".
     */
    public String getString(Context mContext, String key, String defValue) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(MyPreference, Context.MODE_PRIVATE);
        return sharedpreferences.getString(key, defValue);
    }

}
