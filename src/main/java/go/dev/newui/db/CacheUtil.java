/*
 * Keeps one boolean flag in the private pref_user preferences. setDialogOpen stores false, and
 * showDialogOpen reads the flag, so it returns true until setDialogOpen has been called once.
 */
package go.dev.newui.db;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheUtil {
    private final static String PREF_USER = "pref_user";
    private final static String PREF_DIALOG = "pref_dialog";

    public static void setDialogOpen(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
        // commit writes to disk synchronously on the calling thread; its success result is not
        // checked.
        preferences.edit().putBoolean(PREF_DIALOG, false).commit();
    }

    public static boolean showDialogOpen(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_DIALOG, true);
    }
}
