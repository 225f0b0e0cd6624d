/*
 * Holds process-wide, mutable static state for a call or live session: the session, live and token
 * identifiers, the other party's id, name and photo, which side is calling, and integer status
 * fields. Any class that reads or writes these shares the same values.
 */
package go.dev.newui.utility;

public class OpenTokConfig {
    public static final String API_KEY = "YOUR_OPENTOK_API_KEY";
    public static String SESSION_ID = "";
    public static String LIVE_ID = "";
    public static String TOKEN = "";
    public static String otherUserId="";
    public static String otherUsername="";
    public static String otherUserPhoto="";
    public static int newUser=0;
    public static int lid=0;
    public static String stratus="";
    public static String CALL_KEY = "";

    public static boolean fromPush=false;

    public static boolean SUBSCRIBE_TO_SELF = false;

    public enum WhoCall{
        none,
        me,
        other
    }
    /**
     * The value is none until a call flow sets it to me or other.
     */
    public static WhoCall whoCall= WhoCall.none;
    public static int waitingCallStatus=0;
    public static int pingCallStatus=0;


}
