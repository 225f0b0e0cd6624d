package go.dev.newui.utility;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service: every screen view and event is written to the log with
 * android.util.Log, nothing is sent anywhere.
 */
public class AnalyticsController {
    private static final String TAG = "Analytics";
    private static AnalyticsController ourInstance = new AnalyticsController();

    public static AnalyticsController getInstance() {
        return ourInstance;
    }

    private AnalyticsController() {
    }

    public void sendScreenView(Activity activity, String screenName) {
        Log.i(TAG, "screen_view " + screenName + " (" + (activity == null ? "" : activity.getClass().getSimpleName()) + ")");
    }

    /**
     * An empty paramKey sends the event without a parameter.
     */
    public void sendActionToFirebase(String event, String paramKey, String paramValue) {
        if (paramKey == null || paramKey.isEmpty())
            Log.i(TAG, event);
        else
            Log.i(TAG, event + " " + paramKey + "=" + paramValue);
    }

    public void sendLoginType(String method) {
        sendActionToFirebase("login", "method", method);
    }

    public void sendCallActionToFirebase(AppParameters.CallActionTypes action, String callKey) {
        sendActionToFirebase("call_" + action, "callKey", callKey);
    }
}
