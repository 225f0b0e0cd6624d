package go.dev.newui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetra.cheeky.R;
import com.opentok.android.Publisher;
import com.opentok.android.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Random;

import go.dev.newui.models.NMessageSession;
import go.dev.newui.objects.NUserData;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.OpenTokConfig;

import static go.dev.newui.AppHarness.follow;
import static go.dev.newui.AppHarness.launch;
import static go.dev.newui.AppHarness.texts;
import static go.dev.newui.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private static int seq = 1000 + new Random().nextInt(8000);
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayer player;

    /** A user signed in on the stand-in server: the app's own user, or the other phone. */
    static class Phone {
        final String id, token, name;

        Phone() throws Exception {
            JSONObject u = new JSONObject(AppHarness.post("/login/guest", "guest_id=" + (++seq) + "x" + System.nanoTime()
                    + "&platform=android&platformid=t&version=25")).getJSONObject("user");
            id = u.getJSONObject("info").getString("id");
            name = u.getJSONObject("info").getString("user_name");
            token = u.getJSONObject("auth").getString("token");
        }

        JSONObject post(String path, String body) throws Exception {
            return new JSONObject(AppHarness.post(path, body + "&token=" + token));
        }

        /** Makes this user the one signed in to the app. */
        Phone here() {
            AppControl.Token = token;
            NUserData.getInstance().getAuth().setToken(token);
            NUserData.getInstance().getInfo().setId(id);
            return this;
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        AppHarness.startServer();
    }

    @Before
    public void fresh() throws Exception {
        AppHarness.reset();
        OpenTokConfig.whoCall = OpenTokConfig.WhoCall.none;
        OpenTokConfig.otherUsername = OpenTokConfig.otherUserPhoto = OpenTokConfig.otherUserId = "";
        long ring = app.getAssets().openFd("call.mp3").getStartOffset(), back = app.getAssets().openFd("call_waiting.mp3").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, offset) -> offset == ring ? "call.mp3" : offset == back ? "call_waiting.mp3" : "fd");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    /** Lets the given seconds pass on the main looper's clock, one at a time (the call timers repost every second). */
    private static void idle(int seconds) {
        for (int i = 0; i < seconds; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        Dialog d = dialog();
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(R.id.txtMessage)).getText().toString();
    }

    private static void confirm() {
        dialog().findViewById(R.id.btnConfirm).performClick();
    }

    /** The other phone joins the call's OpenTok session and publishes its camera. */
    private Session otherPhoneJoins() {
        Session remote = new Session(app, "key", OpenTokConfig.SESSION_ID);
        remote.connect("remote-token");
        remote.publish(new Publisher(app));
        return remote;
    }

    /** The message screen with the other user, whose call buttons start calls. */
    private NMessageActivity chatWith(Phone other) {
        NMessageSession session = new NMessageSession();
        session.userID = other.id;
        session.userName = other.name;
        session.photoUrl = "";
        return launch(NMessageActivity.class, new Intent(app, NMessageActivity.class).putExtra("message_session", session)).get();
    }

    /** Grants the call permissions, as a user who allowed them before. */
    private void allowCalls() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** The other phone takes the ringing call: poke, accept, join the session and publish. */
    private String otherPhoneAnswers(Phone other) throws Exception {
        String key = other.post("/call/poke", "").getJSONObject("callInfo").getString("call_key");
        other.post("/call/accept", "call_key=" + key);
        otherPhoneJoins();
        other.post("/call/update", "call_key=" + key + "&action=subscribed");
        return key;
    }

    private static String ping(Phone p, String key) throws Exception {
        return p.post("/call/update", "call_key=" + key + "&action=ping&lid=0").getJSONObject("callInfo").getString("call_status");
    }

    private static void send(Activity a, String text) {
        EditText edit = a.findViewById(R.id.editMessage);
        edit.setText(text);
        ((ViewGroup) edit.getParent()).getChildAt(1).performClick();
    }

    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** What RingToneManager is playing in a loop now: the asset name, or "" when silent. */
    private String tone() {
        if (player == null || shadowOf(player).getState() != ShadowMediaPlayer.State.STARTED || !player.isLooping()) return "";
        for (String asset : new String[]{"call.mp3", "call_waiting.mp3"})
            if (shadowOf(player).getDataSource().equals(DataSource.toDataSource(asset))) return asset;
        return "?";
    }

    /** Whether the screen started an activity of the given class since the last look. */
    private static boolean started(Activity a, Class<?> cls) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (cls.getName().equals(i.getComponent().getClassName())) return true;
        return false;
    }

    private NVideoCallActivity videoCallTo(Phone other) {
        NMessageActivity chat = chatWith(other);
        shadowOf(chat).clearNextStartedActivities();
        chat.findViewById(R.id.imgVideoStatus).performClick();
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        NVideoCallActivity call = follow(chat, NVideoCallActivity.class);
        waitFor(() -> ((ViewGroup) call.findViewById(R.id.publisherview)).getChildCount() == 1, 5000);
        return call;
    }

    @Test
    public void videoCallFromChatAsksPermissionsConnectsChatsAndEnds() throws Exception {
        Phone me = new Phone().here(), other = new Phone();
        NMessageActivity chat = chatWith(other);
        chat.findViewById(R.id.imgVideoStatus).performClick();
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        NVideoCallActivity call = follow(chat, NVideoCallActivity.class);
        assertEquals("call_waiting.mp3", tone());

        String[] perms = shadowOf(call).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, perms.length);
        shadowOf(app).grantPermissions(perms);
        call.onRequestPermissionsResult(124, perms, new int[]{0, 0, 0});
        waitFor(() -> ((ViewGroup) call.findViewById(R.id.publisherview)).getChildCount() == 1, 5000);
        assertEquals(View.VISIBLE, call.findViewById(R.id.layoutCountDown).getVisibility());
        assertTrue(texts(call).contains(other.name));
        assertEquals(me.id, other.post("/call/poke", "").getJSONObject("callInfo").getJSONObject("userInfo").getString("id"));

        String key = otherPhoneAnswers(other);
        waitFor(() -> call.findViewById(R.id.layoutConnecting).getVisibility() == View.GONE, 10000);
        assertEquals(1, ((ViewGroup) call.findViewById(R.id.subscriberview)).getChildCount());
        assertEquals("", tone());

        // chat both ways
        send(call, "hello there");
        waitFor(() -> texts(call).contains("Me: hello there"), 1000);
        assertEquals("hello there", other.post("/call/update", "call_key=" + key + "&action=ping&lid=0").getJSONObject("callInfo").getString("chat"));
        other.post("/call/update", "call_key=" + key + "&action=sendText&lid=0&text=hi back");
        waitFor(() -> texts(call).contains(other.name + ": hi back"), 5000);

        // pings have answered, so the caller's remaining time counts down from max_time (20 coins, 10 a minute)
        idle(1);
        assertTrue(texts(call).contains("Time remaining  00:02:00"));
        idle(1);
        assertTrue(texts(call).contains("Time remaining  00:01:59"));

        call.findViewById(R.id.btnChangeMicrophone).performClick();
        call.findViewById(R.id.btnCloseCamera).performClick();
        assertEquals(R.mipmap.ic_call_mic_close, icon(call, R.id.btnChangeMicrophone));
        assertEquals(R.mipmap.ic_call_cam_allow, icon(call, R.id.btnCloseCamera));

        // exit asks first, then closes the call for both
        call.findViewById(R.id.btnExit).performClick();
        assertEquals(call.getString(R.string.Closing), dialogText());
        confirm();
        waitFor(call::isFinishing, 5000);
        assertEquals("stopped", ping(other, key));
    }

    @Test
    public void permanentlyDeniedPermissionShowsSettingsDialog() throws Exception {
        new Phone().here();
        NMessageActivity chat = chatWith(new Phone());
        chat.findViewById(R.id.imgVideoStatus).performClick();
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        NVideoCallActivity call = follow(chat, NVideoCallActivity.class);
        String[] perms = shadowOf(call).getLastRequestedPermission().requestedPermissions;
        shadowOf(call).clearNextStartedActivities();
        call.onRequestPermissionsResult(124, perms, new int[]{-1, -1, -1});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(call.getString(R.string.rationale_ask_again), shadowOf(settings).getMessage().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(call).getNextStartedActivity().getAction());
    }

    @Test
    public void otherSideHangingUpEndsCallWithDialog() throws Exception {
        new Phone().here();
        Phone other = new Phone();
        allowCalls();
        NVideoCallActivity call = videoCallTo(other);
        String key = otherPhoneAnswers(other);
        waitFor(() -> call.findViewById(R.id.layoutConnecting).getVisibility() == View.GONE, 10000);
        other.post("/call/update", "call_key=" + key + "&action=callClosed");
        waitFor(() -> dialogText().equals("The call has ended."), 5000);
        confirm();
        assertTrue(call.isFinishing());
    }

    @Test
    public void declinedOrUnansweredVideoCallsEndWithTheirDialogs() throws Exception {
        new Phone().here();
        Phone other = new Phone();
        allowCalls();
        NVideoCallActivity declined = videoCallTo(other);
        String key = other.post("/call/poke", "").getJSONObject("callInfo").getString("call_key");
        other.post("/call/update", "call_key=" + key + "&action=reject");
        waitFor(() -> dialogText().equals(declined.getString(R.string.closeMessageDeclined)), 5000);
        confirm();
        assertTrue(declined.isFinishing());

        NVideoCallActivity unanswered = videoCallTo(other);
        idle(57);
        assertEquals("", dialogText());
        assertTrue(((TextView) unanswered.findViewById(R.id.txtConnectingCountDown)).getText().toString().startsWith("0"));
        idle(4);
        waitFor(() -> dialogText().equals(unanswered.getString(R.string.closeMessageNoReply)), 5000);
        confirm();
        assertTrue(unanswered.isFinishing());
        assertFalse(other.post("/call/poke", "").getBoolean("result"));
        JSONObject missed = other.post("/notification/list", "").getJSONArray("notificationList").getJSONObject(0);
        assertEquals("missedcall", missed.getString("type"));
    }

    @Test
    public void reachingMaxTimeEndsCallAndLeadsToPurchase() throws Exception {
        new Phone().here();
        Phone other = new Phone();
        allowCalls();
        NVideoCallActivity call = videoCallTo(other);
        String key = otherPhoneAnswers(other);
        other.post("/call/update", "call_key=" + key + "&action=sendText&lid=0&text=hi");
        waitFor(() -> texts(call).contains(other.name + ": hi"), 10000);
        idle(120);
        waitFor(() -> dialogText().equals(call.getString(R.string.closeMessageMaxTimeOut)), 5000);
        assertEquals("stopped", ping(other, key));
        confirm();
        assertTrue(started(call, NPurchaseActivity.class));
        assertTrue(AppControl.showRatePopup.has("user"));
    }
}
