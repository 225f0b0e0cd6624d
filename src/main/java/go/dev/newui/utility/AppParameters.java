package go.dev.newui.utility;

public class AppParameters{
    /**
     * Base of every endpoint in NewServiceList, without a trailing slash. The system property
     * "cheeky.server" overrides the default server on this machine.
     */
    public static final String APP_NEW_SERVICE_TAG = System.getProperty("cheeky.server", "http://127.0.0.1:8180");

    /**
     * Play billing licence key handed to BillingProcessor. Left empty here.
     */
    public static final String PurchaseBase64EncodedPublicKey = "";

    /**
     * User id carried by a push intent (extra "userID").
     */
    public static String PushFromUserID;

    /**
     * Dialling code of the user's country as text, e.g. "90".
     */
    public static String defaultCountryCode;

    /**
     * Ways an account can be registered.
     */
    public enum RegisterType {
        phone,
        email
    }

    /**
     * Sign-in methods: the RegisterType values plus social providers and guest.
     */
    public enum Loginype {
        phone,
        email,
        facebook,
        google,
        twitter,
        guest
    }

    /**
     * Sent as "action" to /call/update, so each name is the wire string.
     */
    public enum CallActionTypes {
        waiting,
        ping,
        sendText,
        subscribed,
        callClosed,
        callerCancelled,
        streamDestroyed,
        maxTimeout,
        noReply,
        reject,
        idle,
        liveAccept,
        liveNotFound
    }

    /**
     * Notification types of /notification/list; each name is the server's "type" string.
     */
    public enum RecordStatusType {
        like,
        favorite,
        message,
        gift,
        missedcall,
        available
    }

}
