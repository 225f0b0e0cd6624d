/*
 * Looks up user-facing message and button strings from resources through
 * AppControl.ActiveActivity, so each getter returns text in that activity's current locale. Every
 * getter needs ActiveActivity to be set; MessageBox calls the title and button getters only after
 * checking that it is not null.
 */
package go.dev.newui.utility;

import com.lordetra.cheeky.R;

public class NWarningMessages {

    public static String getServerError() {
        return AppControl.ActiveActivity.getString(R.string.NotifyServerError);
    }
    public static String getApplicationError() {
        return AppControl.ActiveActivity.getString(R.string.NotifyApplicationError);
    }
    public static String getServerResultError() {
        return AppControl.ActiveActivity.getString(R.string.NotifyServerResultError);
    }
    /**
     * The title is used by both dialog forms in MessageBox.
     */
    public static String getMessageTitle() {
        return AppControl.ActiveActivity.getString(R.string.NotifyMessageTitle);
    }
    public static String getInternetConnectionAvaible() {
        return AppControl.ActiveActivity.getString(R.string.NotifyInternetConnectionAvaible);
    }
    public static String getInternetConnectionError() {
        return AppControl.ActiveActivity.getString(R.string.NotifyInternetConnectionError);
    }
    public static String getWaitMessage() {
        return AppControl.ActiveActivity.getString(R.string.NotifyWaitMessage);
    }
    public static String getInternetConnectionWait() {
        return AppControl.ActiveActivity.getString(R.string.NotifyInternetConnectionWait);
    }
    /**
     * The label of the single button in MessageBox's one-callback dialog.
     */
    public static String getInputOkay() {
        return AppControl.ActiveActivity.getString(R.string.input_okey);
    }
    public static String getInputCancel() {
        return AppControl.ActiveActivity.getString(R.string.input_cancel);
    }
    /**
     * Yes and No label the positive and negative buttons of MessageBox's two-callback dialog.
     */
    public static String getInputYes() {
        return AppControl.ActiveActivity.getString(R.string.input_yes);
    }
    public static String getInputNo() {
        return AppControl.ActiveActivity.getString(R.string.input_no);
    }
    public static String getNotFoundData() {
        return AppControl.ActiveActivity.getString(R.string.NotifyNotFoundData);
    }

}
