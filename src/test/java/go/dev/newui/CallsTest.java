/*
 * Drives the app's call, live-mode, push and chat screens under Robolectric against the server
 * that AppHarness.post reaches, with each Phone a separate signed-in user. A test makes one Phone
 * the app's own user with here(), then plays the remote side with another Phone: it posts call
 * actions such as poke, accept and update, and it publishes into the same OpenTok session the app
 * joined. It then checks screens, dialogs, icons, tones and what the server reports. fresh()
 * clears the static OpenTokConfig call state before each test and hooks MediaPlayer creation, so
 * that tone() can name the looping asset. Timers advance through idle() on the main looper's
 * clock, while waitFor and runTasksUntil poll for replies that arrive asynchronously.
 */
package go.dev.newui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetra.cheeky.R;
import com.opentok.android.Publisher;
import com.opentok.android.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import go.dev.fcm.ClearNotificationService;
import go.dev.fcm.MyFirebaseMessagingService;
import go.dev.newui.db.CacheUtil;
import go.dev.newui.db.MatDB;

import go.dev.newui.models.NMessageSession;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.RingToneManager;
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

public class CallsTest extends AppCase {
    /**
     * Static, so every Phone in the JVM draws from one counter; the random start keeps guest ids
     * apart between runs, and the nanoTime suffix keeps them apart within one.
     */
    private static int seq = 1000 + new Random().nextInt(8000);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The most recently created MediaPlayer, set by the create listener in fresh(); a later tone
     * replaces it, and tests keep their own reference when they need an earlier player.
     */
    private MediaPlayer player;
    /**
     * Set only by pushesReach, so deliver must follow a pushesReach in the same test.
     */
    private MyFirebaseMessagingService fcm;

    /** A user signed in on the stand-in server: the app's own user, or the other phone. */
    static class Phone {
        /**
         * id and name come from the login reply's user.info object, and token from user.auth.
         */
        final String id, token, name;

        Phone() throws Exception {
            // Each Phone logs in as a new guest. With seq at 1234, the guest_id becomes "1235x"
            // followed by the current nanoTime, and the other fields complete the form-encoded
            // body.
            JSONObject u = new JSONObject(AppHarness.post("/login/guest", "guest_id=" + (++seq) + "x" + System.nanoTime()
                    + "&platform=android&platformid=t&version=25")).getJSONObject("user");
            id = u.getJSONObject("info").getString("id");
            name = u.getJSONObject("info").getString("user_name");
            token = u.getJSONObject("auth").getString("token");
        }

        /**
         * Appends this user's token, so the server treats the request as this user's. With an
         * empty body, as in poke, the body becomes just "&token=…". Checked exceptions are
         * rethrown unchecked so the method can be called from inside waitFor's lambdas.
         */
        JSONObject post(String path, String body) {
            try {
                return new JSONObject(AppHarness.post(path, body + "&token=" + token));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        String photo() throws Exception {
            // The photo value the server keeps for this user; the tests compare it with what
            // pushes and call screens carry.
            return post("/userinfo", "id=" + id).getJSONObject("userInfo").getString("photo");
        }

        /** Makes this user the one signed in to the app. */
        Phone here() {
            // The token goes into both AppControl and NUserData, and the id into NUserData, so the
            // app's requests go out as this user; returning this allows new Phone().here().
            AppControl.Token = token;
            NUserData.getInstance().getAuth().setToken(token);
            NUserData.getInstance().getInfo().setId(id);
            return this;
        }
    }

    @Before
    public void fresh() throws Exception {
        OpenTokConfig.whoCall = OpenTokConfig.WhoCall.none;
        // These fields are static and outlive each test, so a call left over from an earlier test
        // would otherwise leak its key, name, photo and id into the next one.
        OpenTokConfig.CALL_KEY = OpenTokConfig.otherUsername = OpenTokConfig.otherUserPhoto = OpenTokConfig.otherUserId = "";
        // Each asset's start offset identifies its descriptor, because the transform below
        // receives only a descriptor and an offset.
        long ring = app.getAssets().openFd("call.mp3").getStartOffset(), back = app.getAssets().openFd("call_waiting.mp3").getStartOffset();
        // Maps the two tone assets back to their names, so that a player's DataSource equals
        // DataSource.toDataSource("call.mp3"). Any other descriptor becomes the single source
        // "fd".
        DataSource.setFileDescriptorTransform((fd, offset) -> offset == ring ? "call.mp3" : offset == back ? "call_waiting.mp3" : "fd");
        // Every source is given a duration of 600000 ms and no preparation delay, so a tone starts
        // at once and does not run out during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    /** Lets the given seconds pass on the main looper's clock, one at a time (the call timers repost every second). */
    private static void idle(int seconds) {
        // idle(120) therefore makes 120 separate one-second steps on the shadow main looper.
        for (int i = 0; i < seconds; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper a task at a time, not to idle, until the condition holds or the time is up. */
    private static void runTasksUntil(java.util.function.BooleanSupplier done, long timeoutMs) {
        // The condition is checked before each task and only one queued task runs per pass. When
        // the queue is idle the loop only spins on the wall clock, and it returns quietly at the
        // timeout, so callers assert afterwards.
        for (long end = System.currentTimeMillis() + timeoutMs; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static Dialog dialog() {
        // This is the latest dialog in the process, which may belong to an earlier screen;
        // dialogText therefore also checks isShowing.
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        Dialog d = dialog();
        // Gives "" when no dialog exists or it has been dismissed, so a waitFor comparing against
        // a message keeps polling; a shown dialog must hold a txtMessage view.
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(R.id.txtMessage)).getText().toString();
    }

    private static void confirm() {
        // Clicks the latest dialog's confirm button; it throws if no dialog has been shown yet.
        dialog().findViewById(R.id.btnConfirm).performClick();
    }

    /** The other phone joins the call's OpenTok session and publishes its camera. */
    private Session otherPhoneJoins() {
        // Uses the session id the app stored in OpenTokConfig.SESSION_ID, so the app's own session
        // sees the published stream; the key and token are fixed literals.
        Session remote = new Session(app, "key", OpenTokConfig.SESSION_ID);
        remote.connect("remote-token");
        remote.publish(new Publisher(app));
        return remote;
    }

    /** The message screen with the other user, whose call buttons start calls. */
    private NMessageActivity chatWith(Phone other) {
        // The chat screen takes the other user through the "message_session" extra; an empty
        // photoUrl leaves out the photo.
        NMessageSession session = new NMessageSession();
        session.userID = other.id;
        session.userName = other.name;
        session.photoUrl = "";
        return launch(NMessageActivity.class, new Intent(app, NMessageActivity.class).putExtra("message_session", session)).get();
    }

    /** Grants the call permissions, as a user who allowed them before. */
    private void allowCalls() {
        // Without this grant the call screen asks for the permissions and waits for an answer, as
        // the first two tests show.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** The other phone takes the ringing call: poke, accept, join the session and publish. */
    private String otherPhoneAnswers(Phone other) throws Exception {
        // A poke from the callee returns the call waiting for it. The steps keep this order:
        // accept, join the session and publish, and only then report "subscribed".
        String key = other.post("/call/poke", "").getJSONObject("callInfo").getString("call_key");
        other.post("/call/accept", "call_key=" + key);
        otherPhoneJoins();
        other.post("/call/update", "call_key=" + key + "&action=subscribed");
        return key;
    }

    private static String ping(Phone p, String key) throws Exception {
        // A ping with lid=0 returns the call's status as the server holds it, for example
        // "stopped" after a hang-up or "running" while the call is held.
        return p.post("/call/update", "call_key=" + key + "&action=ping&lid=0").getJSONObject("callInfo").getString("call_status");
    }

    private static void send(Activity a, String text) {
        // The send button is taken as the second child of the edit field's parent, so this helper
        // depends on that layout order.
        EditText edit = a.findViewById(R.id.editMessage);
        edit.setText(text);
        ((ViewGroup) edit.getParent()).getChildAt(1).performClick();
    }

    private static int icon(Activity a, int id) {
        // The resource id the ImageView's drawable was created from, for comparing with R.mipmap
        // and R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** What RingToneManager is playing in a loop now: the asset name, or "" when silent. */
    private String tone() {
        // Gives "" with no player, a player that is not started, or one that is not looping; a
        // looping player on any other source gives "?".
        if (player == null || shadowOf(player).getState() != ShadowMediaPlayer.State.STARTED || !player.isLooping()) return "";
        for (String asset : new String[]{"call.mp3", "call_waiting.mp3"})
            if (shadowOf(player).getDataSource().equals(DataSource.toDataSource(asset))) return asset;
        return "?";
    }

    /** Whether the screen started an activity of the given class since the last look. */
    private static boolean started(Activity a, Class<?> cls) {
        // Consumes started intents until one matches. Intents taken before the match are lost, and
        // those after it stay queued, so checking the same class twice needs two starts.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (cls.getName().equals(i.getComponent().getClassName())) return true;
        return false;
    }

    /** Calls the other user with the chat screen's video or voice button; the call screen is up and connected. */
    private <T extends Activity> ActivityController<T> callFromChat(Phone other, int button, Class<T> screen) {
        NMessageActivity chat = chatWith(other);
        // Cleared first, so the wait below sees only the intent that the button click starts.
        shadowOf(chat).clearNextStartedActivities();
        chat.findViewById(button).performClick();
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        // The call screen is built from the chat's own intent, so it gets the same extras the app
        // put in.
        ActivityController<T> call = Robolectric.buildActivity(screen, shadowOf(chat).getNextStartedActivity()).setup();
        // The call screen enables its microphone button only once its session is up; that is the
        // connected state the helper promises.
        waitFor(() -> call.get().findViewById(R.id.btnChangeMicrophone).isEnabled(), 5000);
        return call;
    }

    private NVideoCallActivity videoCallTo(Phone other) {
        // imgVideoStatus is the chat's video button, and imgVoiceStatus its voice button.
        return callFromChat(other, R.id.imgVideoStatus, NVideoCallActivity.class).get();
    }

    private static void connected(Activity call) {
        // Passes on GONE as well as INVISIBLE: any state in which the connecting overlay no longer
        // shows.
        waitFor(() -> call.findViewById(R.id.layoutConnecting).getVisibility() != View.VISIBLE, 10000);
    }

    /** The gift panel's grid, once its page is there. */
    private static GridView gifts(Activity a) {
        GridView grid = a.findViewById(R.id.gridView);
        // An empty stand-alone grid has no children, so getChildCount() waits keep polling instead
        // of failing on null before the panel's page is built.
        return grid != null ? grid : new GridView(a);
    }

    /** The splash screen fills mat.db's gift table from the server. */
    private void loadGifts() {
        NSplashActivity splash = launch(NSplashActivity.class, new Intent(app, NSplashActivity.class)).get();
        // The splash screen starts its next screen once its loading is done, so the gift table is
        // filled by then.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        // The gift tests rely on these four gifts, priced 5, 10, 20 and 50 coins.
        assertEquals(4, MatDB.getInstance(app).getGifts().size());
    }

    /** FCM gives the app's receiver a push token; the main screen's requests then hand it to the server. */
    private ActivityController<NMainActivity> pushesReach(Phone me) {
        // The token "fcm-" + id lets deliver find this phone's pushes by their "to" field in the
        // server log.
        fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        fcm.onNewToken("fcm-" + me.id);
        ActivityController<NMainActivity> main = launch(NMainActivity.class, new Intent(app, NMainActivity.class));
        // The list option is filled once the main screen's requests have returned, and those
        // requests hand the push token to the server.
        waitFor(() -> NUserData.getInstance().getInfo().getListOption() != null, 10000);
        // Clears what the main screen started, so ring() finds the call screen as the next started
        // activity.
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    /** FCM's part: the push that the server logged last for this phone's token, handed to the app's receiver. */
    private void deliver(Phone me) throws Exception {
        // The capture group holds the JSON after "push "; the last match is the newest push. With
        // no match the index becomes -1 and the call throws.
        List<String> pushes = AppHarness.logged("^push (\\{\"to\": \"fcm-" + me.id + "\".*)");
        JSONObject data = new JSONObject(pushes.get(pushes.size() - 1)).getJSONObject("data");
        Map<String, String> map = new HashMap<>();
        // RemoteMessage carries string data, so every value is read with getString, which also
        // turns numbers into text.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, data.getString(key));
        }
        fcm.onMessageReceived(new RemoteMessage(map));
    }

    /** The other phone calls this one; its push starts the ringing screen, which is created and not yet resumed. */
    private ActivityController<NCallActivity> ring(Phone me, Phone other, String type) throws Exception {
        // Starting the call makes the server push to me; the app's receiver starts NCallActivity,
        // which is taken from the application's started intents.
        other.post("/call/initiate/" + type, "id=" + me.id);
        deliver(me);
        // Only create() runs, so tests can inspect the intent and the screen before start and
        // resume.
        return Robolectric.buildActivity(NCallActivity.class, shadowOf(app).getNextStartedActivity()).create();
    }

    @Test
    public void videoCallFromChatAsksPermissionsConnectsChatsAndEnds() throws Exception {
        Phone me = new Phone().here(), other = new Phone();
        NMessageActivity chat = chatWith(other);
        chat.findViewById(R.id.imgVideoStatus).performClick();
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        NVideoCallActivity call = follow(chat, NVideoCallActivity.class);
        // Until the permissions are answered, the caller already hears the waiting tone.
        assertEquals("call_waiting.mp3", tone());

        // the gift panel opens before the session has connected, and Back closes it again
        call.findViewById(R.id.btnSendGift).performClick();
        // root is the gift panel; it shows even though the session is not yet connected.
        assertEquals(View.VISIBLE, call.findViewById(R.id.root).getVisibility());
        call.onBackPressed();
        assertEquals(View.GONE, call.findViewById(R.id.root).getVisibility());

        // The screen asked for exactly three permissions at once.
        String[] perms = shadowOf(call).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, perms.length);
        shadowOf(app).grantPermissions(perms);
        // 124 is the request code the test uses for the screen's request, and 0 is
        // PackageManager.PERMISSION_GRANTED for each of the three.
        call.onRequestPermissionsResult(124, perms, new int[]{0, 0, 0});
        // The publisher view receives exactly one child, the local camera view, once the grant
        // lets the session publish.
        waitFor(() -> ((ViewGroup) call.findViewById(R.id.publisherview)).getChildCount() == 1, 5000);
        // An outgoing call shows the countdown for the unanswered wait; an incoming one hides it.
        assertEquals(View.VISIBLE, call.findViewById(R.id.layoutCountDown).getVisibility());
        assertTrue(texts(call).contains(other.name));
        // The server has the pending call addressed from me to the other phone.
        assertEquals(me.id, other.post("/call/poke", "").getJSONObject("callInfo").getJSONObject("userInfo").getString("id"));

        String key = otherPhoneAnswers(other);
        waitFor(() -> call.findViewById(R.id.layoutConnecting).getVisibility() == View.GONE, 10000);
        assertEquals(1, ((ViewGroup) call.findViewById(R.id.subscriberview)).getChildCount());
        // The waiting tone stops once the other side's stream is shown.
        assertEquals("", tone());

        // chat both ways
        send(call, "hello there");
        waitFor(() -> texts(call).contains("Me: hello there"), 1000);
        // The other side's ping returns the latest chat line in callInfo.chat.
        assertEquals("hello there", other.post("/call/update", "call_key=" + key + "&action=ping&lid=0").getJSONObject("callInfo").getString("chat"));
        other.post("/call/update", "call_key=" + key + "&action=sendText&lid=0&text=hi back");
        waitFor(() -> texts(call).contains(other.name + ": hi back"), 5000);

        // pings have answered, so the caller's remaining time counts down from max_time (20 coins, 10 a minute)
        idle(1);
        // 20 coins at 10 per minute is 2 minutes, shown as 00:02:00 on the first tick and 00:01:59
        // one tick later.
        assertTrue(texts(call).contains("Time remaining  00:02:00"));
        idle(1);
        assertTrue(texts(call).contains("Time remaining  00:01:59"));

        call.findViewById(R.id.btnChangeMicrophone).performClick();
        call.findViewById(R.id.btnCloseCamera).performClick();
        // After one click each, the microphone shows its closed icon and the camera button shows
        // its allow icon.
        assertEquals(R.mipmap.ic_call_mic_close, icon(call, R.id.btnChangeMicrophone));
        assertEquals(R.mipmap.ic_call_cam_allow, icon(call, R.id.btnCloseCamera));

        // exit asks first, then closes the call for both
        call.findViewById(R.id.btnExit).performClick();
        // Exit first asks with the Closing message and ends nothing until confirmed.
        assertEquals(call.getString(R.string.Closing), dialogText());
        confirm();
        waitFor(call::isFinishing, 5000);
        // After confirming, the server reports the call as stopped to the other side.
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
        // -1 is PackageManager.PERMISSION_DENIED for each permission; the screen then shows its
        // ask-again rationale in an AlertDialog.
        call.onRequestPermissionsResult(124, perms, new int[]{-1, -1, -1});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(call.getString(R.string.rationale_ask_again), shadowOf(settings).getMessage().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper; idle runs it before the started activity
        // is checked.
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
        // The other side closes the call through the server, not by leaving the session.
        other.post("/call/update", "call_key=" + key + "&action=callClosed");
        waitFor(() -> dialogText().equals("The call has ended."), 5000);
        confirm();
        assertTrue(call.isFinishing());
        // the ended call has left its session: a stream published there later does not reach it
        otherPhoneJoins();
        shadowOf(Looper.getMainLooper()).idle();
        // The subscriber view stays empty although a new stream was published into the same
        // session id.
        assertEquals(0, ((ViewGroup) call.findViewById(R.id.subscriberview)).getChildCount());
    }

    @Test
    public void declinedOrUnansweredVideoCallsEndWithTheirDialogs() throws Exception {
        new Phone().here();
        Phone other = new Phone();
        allowCalls();
        NVideoCallActivity declined = videoCallTo(other);
        String key = other.post("/call/poke", "").getJSONObject("callInfo").getString("call_key");
        // A reject from the callee reaches the caller as the declined message.
        other.post("/call/update", "call_key=" + key + "&action=reject");
        waitFor(() -> dialogText().equals(declined.getString(R.string.closeMessageDeclined)), 5000);
        confirm();
        assertTrue(declined.isFinishing());

        NVideoCallActivity unanswered = videoCallTo(other);
        // No dialog appears after 57 seconds, and the countdown text starts with "0", so the end
        // of the wait falls between 57 and 61 idled seconds.
        idle(57);
        assertEquals("", dialogText());
        assertTrue(((TextView) unanswered.findViewById(R.id.txtConnectingCountDown)).getText().toString().startsWith("0"));
        idle(4);
        waitFor(() -> dialogText().equals(unanswered.getString(R.string.closeMessageNoReply)), 5000);
        confirm();
        assertTrue(unanswered.isFinishing());
        // After the no-reply end there is no pending call for the other phone, and the server has
        // filed a missed call at the head of its notification list.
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
        // A chat line from the other side arriving shows the pings have answered, so the remaining
        // time is counting.
        other.post("/call/update", "call_key=" + key + "&action=sendText&lid=0&text=hi");
        waitFor(() -> texts(call).contains(other.name + ": hi"), 10000);
        // 120 one-second ticks use up 20 coins at 10 per minute.
        idle(120);
        waitFor(() -> dialogText().equals(call.getString(R.string.closeMessageMaxTimeOut)), 5000);
        assertEquals("stopped", ping(other, key));
        confirm();
        // Confirming the max-time dialog opens the purchase screen and leaves the rate popup's
        // data holding a "user".
        assertTrue(started(call, NPurchaseActivity.class));
        assertTrue(AppControl.showRatePopup.has("user"));
    }

    @Test
    public void voiceCallShowsCardTogglesFavouriteAndNotifiesInBackground() throws Exception {
        Phone me = new Phone().here(), other = new Phone();
        // Location and birthdate give the call card its text; the server derives the age shown
        // from the birthdate.
        other.post("/profile/update/info", "location=Izmir&birthdate=1990-05-05");
        // A friend shows with the full favourite icon, and clicking it removes the friendship on
        // the server.
        me.post("/relation/addFriend", "id=" + other.id);
        String age = other.post("/userinfo", "id=" + other.id).getJSONObject("userInfo").getString("age");
        allowCalls();
        loadGifts();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 4 so that both the drop to 0 and the move to the seekbar's midpoint
        // are visible.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
        ActivityController<NVoiceCallActivity> controller = callFromChat(other, R.id.imgVoiceStatus, NVoiceCallActivity.class);
        NVoiceCallActivity call = controller.get();
        waitFor(() -> texts(call).contains(other.name), 5000);
        assertTrue(texts(call).containsAll(Arrays.asList(age, "Izmir")));
        assertEquals(R.mipmap.ic_favorite_full, icon(call, R.id.btnFavorite));
        call.findViewById(R.id.btnFavorite).performClick();
        assertEquals(R.mipmap.ic_favorite, icon(call, R.id.btnFavorite));
        waitFor(() -> me.post("/userinfo", "id=" + other.id).optJSONObject("userInfo").optString("is_friend").equals("0"), 5000);

        otherPhoneAnswers(other);
        connected(call);
        ((ToggleButton) call.findViewById(R.id.btnSoundToggle)).setChecked(false);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        ((ToggleButton) call.findViewById(R.id.btnSoundToggle)).setChecked(true);
        // Turning the sound back on sets the volume to half the seekbar's maximum, not back to the
        // earlier 4.
        assertEquals(((SeekBar) call.findViewById(R.id.seekSpeaker)).getMax() / 2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        call.findViewById(R.id.btnChangeMicrophone).performClick();
        assertEquals(R.mipmap.ic_call_mic_close, icon(call, R.id.btnChangeMicrophone));

        // a gift from here has no chat line, so a toast confirms it
        call.findViewById(R.id.btnSendGift).performClick();
        // The panel's grid has all four gifts from loadGifts.
        waitFor(() -> gifts(call).getChildCount() == 4, 5000);
        GridView gifts = gifts(call);
        gifts.performItemClick(gifts.getChildAt(0), 0, 0);
        call.findViewById(R.id.btnSend).performClick();
        waitFor(() -> "Gift sent".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // in the background an ongoing notification leads back; its service clears it if the app goes
        Intent service = new Intent(app, ClearNotificationService.class);
        // Makes bindService for ClearNotificationService return that service's real binder, so the
        // app's binding goes through.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                Robolectric.setupService(ClearNotificationService.class).onBind(service));
        // Pausing the call screen posts the ongoing notification and starts the clearing service.
        controller.pause();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(ClearNotificationService.NOTIFICATION_ID) != null, 5000);
        assertEquals(ClearNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.resume();
        // Resuming cancels the notification again.
        assertEquals(null, shadowOf(notifications).getNotification(ClearNotificationService.NOTIFICATION_ID));

        // The call key is taken from OpenTokConfig, the only place this test holds it.
        other.post("/call/update", "call_key=" + OpenTokConfig.CALL_KEY + "&action=callClosed");
        waitFor(call::isFinishing, 5000);
    }

    @Test
    public void voiceCallEndsWhenItsStreamDropsAndIgnoresLaterDrops() throws Exception {
        new Phone().here();
        Phone other = new Phone();
        allowCalls();
        NVoiceCallActivity call = callFromChat(other, R.id.imgVoiceStatus, NVoiceCallActivity.class).get();
        String key = other.post("/call/poke", "").getJSONObject("callInfo").getString("call_key");
        other.post("/call/accept", "call_key=" + key);
        // The other side publishes two streams into the call's session, so the second drop comes
        // after the call has already ended.
        Session remote = new Session(app, "key", OpenTokConfig.SESSION_ID);
        remote.connect("remote-token");
        Publisher first = new Publisher(app), second = new Publisher(app);
        remote.publish(first);
        remote.publish(second);
        other.post("/call/update", "call_key=" + key + "&action=subscribed");
        connected(call);
        remote.unpublish(first);
        // Dropping the first stream alone ends the voice call.
        waitFor(() -> dialogText().equals("The call has ended."), 5000);
        remote.unpublish(second);
        // The second drop and a tick pass while the dialog is up; confirm still finds it.
        idle(1);
        confirm();
        assertTrue(call.isFinishing());
    }

    @Test
    public void incomingCallPushRingsWithTheCallerOverTheOpenScreenAndAcceptOpensCallCountingUp() throws Exception {
        Phone me = new Phone().here(), other = new Phone();
        allowCalls();
        pushesReach(me);
        // A stale name from an earlier call, which the ringing screen must replace with the pushed
        // caller's.
        OpenTokConfig.otherUsername = "An earlier caller";
        ActivityController<NCallActivity> ringing = ring(me, other, "video");
        // While the app's main screen is alive, the call screen starts without
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(0, ringing.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        NCallActivity ring = ringing.get();
        assertEquals(other.name, ((TextView) ring.findViewById(R.id.txtUserName)).getText().toString());
        // The pushed caller's photo lands in OpenTokConfig.otherUserPhoto.
        assertEquals(other.photo(), OpenTokConfig.otherUserPhoto);
        ringing.start().postCreate(null).resume().visible();
        // After resume, the ringing screen has stored the caller's id and the new call's key.
        waitFor(() -> other.id.equals(OpenTokConfig.otherUserId) && !OpenTokConfig.CALL_KEY.isEmpty(), 5000);

        ring.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> shadowOf(ring).peekNextStartedActivity() != null, 5000);
        // Accepting finishes the ringing screen as it opens the call screen.
        assertTrue(ring.isFinishing());
        NVideoCallActivity call = follow(ring, NVideoCallActivity.class);
        waitFor(() -> call.findViewById(R.id.btnChangeMicrophone).isEnabled(), 5000);
        // The callee has no unanswered countdown.
        assertEquals(View.GONE, call.findViewById(R.id.layoutCountDown).getVisibility());
        otherPhoneJoins();
        String key = OpenTokConfig.CALL_KEY;
        other.post("/call/update", "call_key=" + key + "&action=subscribed");
        other.post("/call/update", "call_key=" + key + "&action=sendText&lid=0&text=hi");
        waitFor(() -> texts(call).contains(other.name + ": hi"), 10000);
        idle(1);
        // It counts up from 00:00:00; the chat's scroll to "hi" may already have moved the clock a second on.
        TextView timer = call.findViewById(R.id.txtTimer);
        int second = Arrays.asList("00:00:00", "00:00:01").indexOf(timer.getText().toString());
        assertTrue(timer.getText().toString(), second >= 0);
        idle(1);
        // With second at 1, the clock reads 00:00:02 one tick later; with 0 it reads 00:00:01.
        assertEquals("00:00:0" + (second + 1), timer.getText().toString());

        // Back on a running call asks first, like the exit button.
        call.onBackPressed();
        confirm();
        waitFor(call::isFinishing, 5000);
        assertEquals("stopped", ping(other, key));
    }

    @Test
    public void incomingCallEndsByBackOrWhenTheCallerGivesUp() throws Exception {
        Phone me = new Phone().here(), other = new Phone();
        // The main screen is destroyed, so nothing of the app is on screen when the push arrives.
        pushesReach(me).pause().stop().destroy();
        NMainActivity.instance = null;   // the app's process has ended since; the server keeps the push token
        BaseActivity.instance = null;
        ActivityController<NCallActivity> ringing = ring(me, other, "voice");
        // With no app screen left, the call screen starts with FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, ringing.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        NCallActivity ring = ringing.start().postCreate(null).resume().visible().get();
        waitFor(() -> !OpenTokConfig.CALL_KEY.isEmpty(), 5000);
        String key = OpenTokConfig.CALL_KEY;
        // Back on the ringing screen declines the call, and with no other screen of the app it
        // starts the splash screen.
        ring.onBackPressed();
        assertTrue(ring.isFinishing());
        assertTrue(started(ring, NSplashActivity.class));
        // The caller's waiting poll sees the decline once the server has it.
        waitFor(() -> other.post("/call/update", "call_key=" + key + "&action=waiting").optJSONObject("callInfo")
                .optString("call_status").equals("declined"), 5000);

        // Cleared so the wait below sees only the second call's key.
        OpenTokConfig.CALL_KEY = "";
        ActivityController<NCallActivity> again = ring(me, other, "voice").start().postCreate(null).resume().visible();
        waitFor(() -> !OpenTokConfig.CALL_KEY.isEmpty(), 5000);
        String second = OpenTokConfig.CALL_KEY;
        // The incoming call rings with call.mp3, not the waiting tone.
        assertEquals("call.mp3", tone());
        other.post("/call/update", "call_key=" + second + "&action=callerCancelled");
        // The caller's cancel finishes the ringing screen.
        waitFor(again.get()::isFinishing, 5000);
        again.pause().stop().destroy();
        // The ring stops only once the screen is destroyed.
        assertEquals("", tone());
    }

    @Test
    public void messagePushReloadsTheOpenChatAndTellsOfAnotherChat() throws Exception {
        Phone me = new Phone().here(), other = new Phone(), third = new Phone();
        pushesReach(me);
        // The first message is sent before the chat opens, so the chat loads it from the server.
        other.post("/message/send", "id=" + me.id + "&content=first");
        NMessageActivity chat = chatWith(other);
        waitFor(() -> texts(chat).contains("first"), 5000);
        send(chat, "mine");
        // The app's own message has reached the server before the next push arrives.
        waitFor(() -> other.post("/message/get/messagelist", "id=" + me.id).toString().contains("mine"), 5000);
        other.post("/message/send", "id=" + me.id + "&content=second");
        // A push from the open chat's user reloads that chat.
        deliver(me);
        // A task at a time: with the sent message shown twice, the list's scroll to its end never stops.
        runTasksUntil(() -> texts(chat).contains("second"), 5000);
        assertTrue(texts(chat).contains("second"));
        // The reload shows the app's own message once, not twice.
        assertEquals(1, Collections.frequency(texts(chat), "mine"));
        third.post("/message/send", "id=" + me.id + "&content=elsewhere");
        // A push from a third user does not change this chat; it shows a toast instead.
        deliver(me);
        waitFor(() -> chat.getString(R.string.message_have_new_message).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(texts(chat).contains("elsewhere"));
    }

    @Test
    public void ringToneKeepsRingingUntilTheScreenIsGone() throws Exception {
        Phone me = new Phone().here(), other = new Phone();
        pushesReach(me);
        // a tone that still plays gives way to the next one: the waiting tone to the ring...
        RingToneManager.getInstance().playCallWaiting(app);
        MediaPlayer waiting = player;
        ActivityController<NCallActivity> ring = ring(me, other, "video").start().postCreate(null).resume().visible();
        // Starting the ring ends the still-playing waiting tone's player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(waiting).getState());
        assertEquals("call.mp3", tone());
        // Closing the ringtone while the ringing screen is up does not silence it, even one second
        // later.
        RingToneManager.getInstance().closeRingtone();
        idle(1);
        assertEquals("call.mp3", tone());
        ring.pause().stop().destroy();
        // Two seconds after the screen is destroyed, nothing is playing.
        idle(2);
        assertEquals("", tone());
        // ...and the ring to the waiting tone
        RingToneManager.getInstance().playCalling(app);
        MediaPlayer calling = player;
        RingToneManager.getInstance().playCallWaiting(app);
        // The waiting tone also ends a calling tone that is still playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(calling).getState());
        RingToneManager.getInstance().closeRingtone();
        // Ends the call that ring() started, as its caller, once its key is known.
        waitFor(() -> !OpenTokConfig.CALL_KEY.isEmpty(), 5000);
        other.post("/call/update", "call_key=" + OpenTokConfig.CALL_KEY + "&action=callerCancelled");
    }

    @Test
    public void randomCallFromPushedUpsellFirstMainScreensIntroAndToolbarReachesAnAvailableUser() throws Exception {
        // The two profiles' gender and interest_gender values are set crosswise, so each matches
        // the other for random calls.
        new Phone().here().post("/profile/update/info", "gender=1&interest_gender=2");
        Phone other = new Phone();
        other.post("/profile/update/info", "gender=2&interest_gender=1");
        // The other phone waits in live mode; its live_id lets endCurrent close each random call
        // and free the waiting user again.
        JSONObject waiting = other.post("/call/live", "").getJSONObject("callInfo");
        String endCurrent = "live_id=" + waiting.optString("live_id") + "&action=callClosed";

        // A random push of this kind carries the photo and the texts shown by the upsell screen.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(Map.of("type", "random",
                "call_photo", other.photo(), "call_w_1", "Meet someone new", "call_w_2", "in one tap", "call_w_button", "Get coins")));
        NRandomPlusCall plus = launch(NRandomPlusCall.class, shadowOf(app).getNextStartedActivity()).get();
        assertTrue(texts(plus).containsAll(Arrays.asList("Meet someone new", "in one tap", "Get coins")));
        // The pushed photo fills linearAdd with one child.
        assertEquals(1, ((ViewGroup) plus.findViewById(R.id.linearAdd)).getChildCount());
        // The upsell's button opens the purchase screen and closes the upsell.
        plus.findViewById(R.id.btnCallWButton).performClick();
        assertTrue(started(plus, NPurchaseActivity.class));
        assertTrue(plus.isFinishing());

        NRandomPlusCall random = launch(NRandomPlusCall.class, new Intent(app, NRandomPlusCall.class).putExtra("is_main", true)).get();
        random.findViewById(R.id.imgRandomCall).performClick();
        waitFor(random::isFinishing, 5000);
        assertTrue(started(random, NVideoCallActivity.class));
        // The random call reaches the waiting user in its own session, with me as the caller.
        assertEquals(other.id, OpenTokConfig.otherUserId);
        assertEquals(waiting.optString("session_id"), OpenTokConfig.SESSION_ID);
        assertEquals(OpenTokConfig.WhoCall.me, OpenTokConfig.whoCall);
        other.post("/call/update", endCurrent);

        // With this setting off, the main screen opens the dark info screen, and its random call
        // becomes a voice call.
        other.post("/settings", "type=mobile_video&action=0");
        shadowOf(app).clearNextStartedActivities();
        NDarkInfoActivity dark = follow(launch(NMainActivity.class, new Intent(app, NMainActivity.class)).get(), NDarkInfoActivity.class);
        // The info screen is a one-time dialog, and the flag is cleared by its showing.
        assertFalse(CacheUtil.showDialogOpen(app));
        dark.findViewById(R.id.imgRandomCall).performClick();
        waitFor(dark::isFinishing, 5000);
        assertTrue(started(dark, NVoiceCallActivity.class));
        other.post("/call/update", endCurrent);

        NMainActivity main = launch(NMainActivity.class, new Intent(app, NMainActivity.class)).get();
        // A second main launch does not open the info screen again.
        assertFalse(started(main, NDarkInfoActivity.class));
        // The toolbar's random item starts a voice call under the same setting.
        main.findViewById(R.id.menuItemRandom).performClick();
        waitFor(() -> started(main, NVoiceCallActivity.class), 5000);
        other.post("/call/update", endCurrent);
        // Ends the other phone's own live wait.
        other.post("/call/update", "call_key=" + waiting.optString("call_key") + "&action=callClosed");
    }

    /** Live mode as the menu starts it; the screen is connected and waiting. */
    private NLiveActivity liveMode(Phone me) throws Exception {
        // The same gender values as the random test, so live callers match this user.
        me.post("/profile/update/info", "gender=1&interest_gender=2");
        allowCalls();
        NMainActivity main = launch(NMainActivity.class, new Intent(app, NMainActivity.class)).get();
        main.findViewById(R.id.menuItemMenu).performClick();
        // The menu's live-mode item exists only once the menu has opened.
        waitFor(() -> main.findViewById(R.id.layoutLiveMode) != null, 5000);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.layoutLiveMode).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        NLiveActivity live = follow(main, NLiveActivity.class);
        // The live screen is connected and waiting once its microphone button is enabled.
        waitFor(() -> live.findViewById(R.id.btnChangeMicrophone).isEnabled(), 5000);
        return live;
    }

    /** A caller reaches the live user, whose waiting session the server hands out, and joins it. */
    private Session callerJoins(Phone caller, Phone live) throws Exception {
        // Calling the live user returns a key, and the server hands the caller the live user's
        // waiting session, so otherPhoneJoins uses OpenTokConfig's session id.
        String key = caller.post("/call/initiate/video", "id=" + live.id).getJSONObject("callInfo").getString("call_key");
        Session remote = otherPhoneJoins();
        // Reporting "subscribed" after joining is the step that makes the live screen ring.
        caller.post("/call/update", "call_key=" + key + "&action=subscribed");
        return remote;
    }

    @Test
    public void liveModeRingsForCallersAnswersChatsAndWaitsAgain() throws Exception {
        Phone me = new Phone().here(), caller = new Phone();
        NLiveActivity live = liveMode(me);
        Button here = live.findViewById(R.id.btnHere);

        Session first = callerJoins(caller, me);
        // btnHere is enabled while a caller rings.
        waitFor(here::isEnabled, 10000);
        assertEquals("call.mp3", tone());
        String firstKey = OpenTokConfig.CALL_KEY;
        // Eleven unanswered seconds end the ring: the button is disabled, the tone stops, and the
        // server stops the call.
        idle(11);
        waitFor(() -> !here.isEnabled(), 5000);
        assertEquals("", tone());
        assertEquals("stopped", ping(caller, firstKey));
        // The first caller leaves its session so the second call starts clean.
        first.disconnect();

        Session second = callerJoins(caller, me);
        waitFor(here::isEnabled, 10000);
        // Answering hides the button and stops the ring.
        here.performClick();
        waitFor(() -> here.getVisibility() == View.GONE, 5000);
        assertEquals("", tone());
        caller.post("/call/update", "call_key=" + OpenTokConfig.CALL_KEY + "&action=sendText&lid=0&text=hello live");
        waitFor(() -> texts(live).contains(caller.name + ": hello live"), 10000);
        send(live, "hi caller");
        // The caller's ping returns the live user's last chat line.
        assertEquals("hi caller", caller.post("/call/update", "call_key=" + OpenTokConfig.CALL_KEY + "&action=ping&lid=0")
                .getJSONObject("callInfo").getString("chat"));

        caller.post("/call/update", "call_key=" + OpenTokConfig.CALL_KEY + "&action=callClosed");
        second.disconnect();
        // After the caller hangs up, the screen goes back to waiting, with both controls still
        // usable.
        waitFor(() -> live.findViewById(R.id.layoutConnecting).getVisibility() == View.VISIBLE, 5000);
        assertTrue(live.findViewById(R.id.btnChangeMicrophone).isEnabled());
        assertTrue(live.findViewById(R.id.btnCloseCamera).isEnabled());

        live.findViewById(R.id.btnEndLiveMode).performClick();
        confirm();
        assertTrue(live.isFinishing());
        // Once live mode is ended, the server's idle reply carries no call status.
        assertEquals("", me.post("/call/update", "live_id=" + OpenTokConfig.LIVE_ID + "&action=idle").getJSONObject("callInfo").optString("call_status"));
    }

    @Test
    public void liveModeKeepsPollingAfterTheCallerHangsUp() throws Exception {
        Phone me = new Phone().here(), caller = new Phone();
        NLiveActivity live = liveMode(me);
        Session remote = callerJoins(caller, me);
        Button here = live.findViewById(R.id.btnHere);
        waitFor(here::isEnabled, 10000);
        assertEquals("running", ping(caller, OpenTokConfig.CALL_KEY));   // a held ping: the wait before the call has answered
        // the caller's stream drops while it rings, and the user answers: the ring stops
        remote.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        here.performClick();
        waitFor(() -> here.getVisibility() == View.GONE, 5000);
        assertEquals("", tone());
        caller.post("/call/update", "call_key=" + OpenTokConfig.CALL_KEY + "&action=callClosed");
        waitFor(() -> !here.isEnabled(), 5000);
        // Running live mode on another phone ends this screen's wait with the ended-call dialog.
        me.post("/call/live", "");   // live mode taken over on another phone: this screen's wait ends
        waitFor(() -> dialogText().equals("The call has ended."), 5000);
        confirm();
        assertTrue(live.isFinishing());
        // Ends the live call that the takeover left on the server.
        me.post("/call/update", "call_key=" + me.post("/call/live", "").getJSONObject("callInfo").optString("call_key") + "&action=callClosed");
    }

    /** Lets the server's replies that are still on their way arrive for the given real time. */
    private static void settle(long millis) {
        // The condition turns true only after millis, and the timeout is 5 s longer, so the wait
        // never ends early.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end, millis + 5000);
    }

    @Test
    public void liveModeClosedAsACallerJoinsOrRingsStaysClosed() throws Exception {
        Phone me = new Phone().here(), caller = new Phone();
        // closed while it takes the caller's stream: the late answer neither offers nor rings the call
        NLiveActivity joining = liveMode(me);
        callerJoins(caller, me);
        ViewGroup subscriber = joining.findViewById(R.id.subscriberview);
        // Tasks run one at a time until the caller's stream arrives, so the close happens before
        // the answer is handled.
        runTasksUntil(() -> subscriber.getChildCount() > 0, 5000);
        joining.findViewById(R.id.btnEndLiveMode).performClick();
        confirm();
        settle(1000);
        // The late answer neither enables the answer button nor rings.
        assertFalse(joining.findViewById(R.id.btnHere).isEnabled());
        assertEquals("", tone());

        // closed while a call rings: no unanswered call is reported and no wait starts afterwards
        NLiveActivity ringing = liveMode(me);
        callerJoins(caller, me);
        waitFor(((Button) ringing.findViewById(R.id.btnHere))::isEnabled, 10000);
        ringing.findViewById(R.id.btnEndLiveMode).performClick();
        confirm();
        // Idles past the eleven-second ring limit after the close, then lets late replies arrive.
        idle(11);
        settle(1500);
        assertEquals("", dialogText());
        // No no-reply dialog and no new wait: the connecting layout stays invisible.
        assertEquals(View.INVISIBLE, ringing.findViewById(R.id.layoutConnecting).getVisibility());
    }

    @Test
    public void giftsInACallMoveCreditAndShowOnBothSides() throws Exception {
        Phone me = new Phone().here(), other = new Phone();
        loadGifts();
        allowCalls();
        NVideoCallActivity call = videoCallTo(other);
        String key = otherPhoneAnswers(other);
        connected(call);

        call.findViewById(R.id.btnSendGift).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.root).getVisibility());
        waitFor(() -> gifts(call).getChildCount() == 4, 5000);
        GridView gifts = gifts(call);
        // The panel shows each gift's price.
        assertTrue(texts(call).containsAll(Arrays.asList("5", "10", "20", "50")));
        gifts.performItemClick(gifts.getChildAt(0), 0, 0);
        // Selecting the first gift shows its name and price above the send button.
        assertTrue(texts(call).contains("\"Rose\" gift 5 coins"));
        call.findViewById(R.id.btnSend).performClick();
        waitFor(() -> texts(call).contains("(Rose) sent a gift"), 5000);
        // A new guest's 20 coins minus the 5-coin Rose leave 15.
        assertEquals("15", me.post("/call/poke", "").getJSONObject("user").getJSONObject("finance").getString("credit"));
        // The gift reaches the other side through the call's chat field, which ends with these
        // characters.
        assertTrue(other.post("/call/update", "call_key=" + key + "&action=ping&lid=0").getJSONObject("callInfo").getString("chat").endsWith("|~`§1|~`§"));

        // A gift from the other side shows with its name in the chat and plays gift 2's animation.
        other.post("/gift/send", "id=" + me.id + "&gift_id=2&content=");
        waitFor(() -> texts(call).contains(other.name + ": (Heart) sent a gift"), 5000);
        assertEquals(R.drawable.gift_2, icon(call, R.id.imgAnimGift));   // the received gift's animation played
        call.findViewById(R.id.btnSendGift).performClick();
        waitFor(() -> gifts(call).getChildCount() == 4, 5000);
        // The fourth gift costs 50 coins, more than the 15 left, so sending shows the credit alert
        // and the credit stays at 15.
        gifts(call).performItemClick(gifts(call).getChildAt(3), 3, 3);
        call.findViewById(R.id.btnSend).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        assertEquals("You do not have enough credit for this gift.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("15", me.post("/call/poke", "").getJSONObject("user").getJSONObject("finance").getString("credit"));
    }
}
