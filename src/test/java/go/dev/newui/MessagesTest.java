/*
 * Robolectric tests for the messaging screens (the conversation list, a chat, the notification
 * list, the records screen and the log viewer), run against the server that AppHarness posts to.
 * Each test makes fresh guest users with guest(), seeds data by posting to the server as those
 * users with as() or send(), and signs one of them into the app with signIn() or startAs(). It
 * then drives the screens through clicks, synthetic swipes and direct calls. Results are checked
 * on screen, through adapter counts and view texts, and on the server, by fetching the same lists
 * again with the user's token. Most steps end with idle(), which advances the main looper, or a
 * waitFor() poll, so that posted work and server replies reach the views.
 */
package go.dev.newui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import go.dev.newui.fragments.BaseFragment;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.objects.NUserData;
import go.dev.newui.utility.Constants;

import static go.dev.newui.AppHarness.texts;
import static go.dev.newui.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fixes the device configuration Robolectric uses (360 by 640 dp at extra-high density, 720 by
 * 1280 px), so swipe distances and the number of rows laid out depend on a known screen size.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessagesTest extends AppCase {
    /**
     * Static counter shared by every test in the class; appended after System.nanoTime() so that
     * no two guest() calls reuse the same counter value.
     */
    private static int users;

    @Before
    public void fresh() throws Exception {
        // Clears the static reference the log viewer sets, so a viewer left from an earlier test
        // cannot satisfy the assertEquals in the log viewer test.
        Constants.logActivity = null;
    }

    /** A new guest made through the server's own sign-in; returns its reply (user.auth.token, user.info.id). */
    private static JSONObject guest() throws Exception {
        // Each call creates a new account on the server; the reply holds user.auth.token, used by
        // as(), and user.info.id, used by id().
        return new JSONObject(AppHarness.post("/login/guest", "guest_id=msg" + System.nanoTime() + (users++) + "&platform=android&platformid=t&version=25"));
    }

    /** Signs the app in with the reply of a sign-in, as the login screen does. */
    private static JSONObject signIn(JSONObject reply) {
        // Loads the reply into the NUserData singleton and hands it back, so calls can be chained
        // as signIn(guest()).
        NUserData.getInstance().loadUserInfo(reply);
        return reply;
    }

    /** Starts the app with this user stored, as after an earlier sign-in: the splash loads the lookup data (gifts) and the user. */
    private static void startAs(JSONObject u) throws Exception {
        // Writes the user into the local "user" table (id, a fixed nick "me", gender 1 and the
        // server token) so the splash finds a stored session without a sign-in screen.
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("user_id", id(u));
        row.put("nick_name", "me");
        row.put("gender", 1);
        row.put("token", u.getJSONObject("user").getJSONObject("auth").getString("token"));
        go.dev.newui.db.MatDB.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).insertTable("user", row);
        NSplashActivity splash = Robolectric.buildActivity(NSplashActivity.class).setup().get();
        // Waits up to 20 seconds until the splash has started its next activity, which marks the
        // end of its loading; the started intent is only peeked, not consumed.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
    }

    /**
     * Every reply handled here has the user id at user.info.id; a reply without that path throws a
     * JSONException.
     */
    private static String id(JSONObject u) throws Exception {
        return u.getJSONObject("user").getJSONObject("info").getString("id");
    }

    /**
     * Posts a form body as u, appending the platform fields and u's token; the text is joined
     * without URL encoding, so bodies are kept to plain words.
     */
    private static JSONObject as(JSONObject u, String path, String body) throws Exception {
        return new JSONObject(AppHarness.post(path, body + "&platform=android&platformid=t&version=25&token="
                + u.getJSONObject("user").getJSONObject("auth").getString("token")));
    }

    private static void send(JSONObject from, JSONObject to, String text) throws Exception {
        // A send the server refuses fails the test right here, because the reply then has no
        // message_id.
        assertTrue(as(from, "/message/send", "id=" + id(to) + "&content=" + text).has("message_id"));
    }

    /**
     * Launches the main screen, taps one bottom-menu item and runs work already due on the main
     * looper so the chosen tab's fragment is attached.
     */
    private static NMainActivity tab(int menuItem) {
        NMainActivity main = AppHarness.launch(NMainActivity.class, new Intent()).get();
        main.findViewById(menuItem).performClick();
        idle(0);
        return main;
    }

    private static NMessageActivity chat(JSONObject other) throws Exception {
        return chatScreen(other).get();
    }

    /**
     * The chat screen gets its peer from a NMessageSession extra holding only the other user's id,
     * a fixed name and an empty photo url; the controller is returned so tests can drive pause,
     * stop and resume.
     */
    private static ActivityController<NMessageActivity> chatScreen(JSONObject other) throws Exception {
        NMessageSession s = new NMessageSession();
        s.userID = id(other);
        s.userName = "Other";
        s.photoUrl = "";
        return AppHarness.launch(NMessageActivity.class, new Intent().putExtra("message_session", s));
    }

    private static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives an empty list while no dialog has been shown yet, so waitFor conditions can call
        // it repeatedly before the dialog appears.
        return d == null ? java.util.Collections.emptyList() : AppHarness.textsOf(d.getWindow().getDecorView());
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs everything due by then; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Expects a dialog with btnConfirm to be showing; with no dialog, getLatestDialog() gives
        // null and this line throws.
        d.findViewById(R.id.btnConfirm).performClick();
        idle(10);
    }

    /** Drags a finger from the right edge of the row to its left and lets the row settle. */
    private static void swipe(View row) {
        // Lets pending layout finish first, since the gesture coordinates below come from the
        // row's measured width and height.
        idle(100);
        long t = SystemClock.uptimeMillis();
        // Starts 10 px inside the right edge at mid-height; with a 720 px wide row the finger goes
        // down at x 710.
        float y = row.getHeight() / 2f, x = row.getWidth() - 10;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 30, y, 0));
        // Lifts at 110 ms, at the same point as the last move, so the gesture ends without a jump.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - 300, y, 0));
        // Gives the row 300 ms of looper time to finish sliding into its open position.
        idle(300);
    }

    /** Swipes the row open, taps the trash that it shows, then confirms. */
    private static void swipeDelete(View row) {
        swipe(row);
        // The trash button must be visible after the swipe; if the row did not open, the test
        // stops here rather than clicking a hidden view.
        assertTrue(row.findViewById(R.id.trash).isShown());
        row.findViewById(R.id.trash).performClick();
        confirm();
    }

    private static int count(ViewGroup list) {
        // Counts adapter items, not laid-out children, so rows scrolled off screen are included; a
        // ViewGroup that is neither a RecyclerView nor a ListView throws ClassCastException.
        return list instanceof RecyclerView ? ((RecyclerView) list).getAdapter().getItemCount() : ((ListView) list).getAdapter().getCount();
    }

    @Test
    public void conversationListShowsRowsAndReloadsAfterTheChat() throws Exception {
        JSONObject me = signIn(guest()), b = guest(), c = guest();
        send(me, c, "hi to c");
        send(b, me, "hi from b");
        ActivityController<NMainActivity> ctl = AppHarness.launch(NMainActivity.class, new Intent());
        NMainActivity main = ctl.get();
        main.findViewById(R.id.menuItemMessage).performClick();
        idle(0);
        RecyclerView list = main.findViewById(R.id.listViewMessageList);
        // Checks laid-out children, so both rows must also have been bound and placed on screen
        // within 10 seconds.
        waitFor(() -> list.getChildCount() == 2, 10000);

        // b's message to me was sent after mine to c, so b's conversation comes first: row 0 is
        // incoming and unread, row 1 is outgoing.
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("hi to c", ((TextView) second.findViewById(R.id.txtContent)).getText().toString());
        assertEquals("hi from b", ((TextView) first.findViewById(R.id.txtContent)).getText().toString());
        assertTrue(texts(main).contains(b.getJSONObject("user").getJSONObject("info").getString("user_name")));
        assertEquals(main.getResources().getColor(R.color.list_not_read_bgcolor), ((ColorDrawable) first.findViewById(R.id.front).getBackground()).getColor());
        assertEquals(R.mipmap.ic_record_income, shadowOf(((android.widget.ImageView) first.findViewById(R.id.imgType)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_record_outcome, shadowOf(((android.widget.ImageView) second.findViewById(R.id.imgType)).getDrawable()).getCreatedFromResId());

        // Opening the conversation reads it; coming back reloads the list, the row no longer unread.
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP at (5, 5) is dispatched to the row's front view; the chat that
        // follow() then finds shows that the row reacts to the up event alone.
        first.findViewById(R.id.front).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        NMessageActivity opened = AppHarness.follow(main, NMessageActivity.class);
        waitFor(() -> texts(opened).contains("hi from b"), 10000);
        // Drives the main screen through onPause and onResume, as when returning from the chat;
        // the reload that happens on resume is what the next wait sees.
        ctl.pause().resume();
        // 0xffffffff is opaque white, the background row 0 gets once its conversation is no longer
        // unread.
        waitFor(() -> ((ColorDrawable) list.getChildAt(0).findViewById(R.id.front).getBackground()).getColor() == 0xffffffff, 10000);

        // A new conversation appears on pull-to-refresh.
        JSONObject d = guest();
        send(d, me, "third");
        AppHarness.pull(main.findViewById(R.id.swipeContainer));
        waitFor(() -> list.getChildCount() == 3, 10000);
    }

    @Test
    public void deleteOneConversationThenAll() throws Exception {
        JSONObject me = signIn(guest()), b = guest(), c = guest();
        send(b, me, "from b");
        send(c, me, "from c");
        NMainActivity main = tab(R.id.menuItemMessage);
        RecyclerView list = main.findViewById(R.id.listViewMessageList);
        waitFor(() -> list.getChildCount() == 2, 10000);

        // c's message is newer than b's, so row 0 is the conversation with c.
        swipeDelete(list.getChildAt(0));
        waitFor(() -> list.getChildCount() == 1, 5000);
        waitFor(() -> sessions(me).length() == 1, 5000);
        // Confirms on the server that c's conversation was removed and b's is left.
        assertEquals(id(b), sessions(me).getJSONObject(0).getString("user_id"));

        // Opening the last remaining row is what makes the footer with btnAllDelete visible, as
        // the next assertion requires.
        swipe(list.getChildAt(0));
        View footer = main.findViewById(R.id.btnAllDelete);
        assertTrue(footer.isShown());
        footer.performClick();
        confirm();
        waitFor(() -> list.getChildCount() == 0, 5000);
        assertTrue(texts(main).contains(main.getString(R.string.message_not_found)));
        waitFor(() -> sessions(me).length() == 0, 5000);
    }

    /**
     * Wraps any failure in AssertionError, so callers, including the waitFor conditions, need no
     * throws clause and a failed request fails the test.
     */
    private static JSONArray sessions(JSONObject u) {
        try {
            return as(u, "/message/get/sessionlist", "x=1").getJSONArray("sessionList");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void chatSendsReceivesAndShowsTheReadMark() throws Exception {
        JSONObject me = signIn(guest()), b = guest();
        send(b, me, "hello me");
        ActivityController<NMessageActivity> ctl = chatScreen(b);
        NMessageActivity chat = ctl.get();
        // The sticky-header view wraps a plain ListView; its adapter holds the NMessage items read
        // by contents() and count().
        ListView bubbles = ((StickyListHeadersListView) chat.findViewById(R.id.listViewMessage)).getWrappedList();
        waitFor(() -> texts(chat).contains("hello me"), 10000);
        assertTrue(texts(chat).contains("Today"));

        ((TextView) chat.findViewById(R.id.editMessage)).setText("hello b");
        chat.sendMessage(null);
        waitFor(() -> texts(chat).contains("hello b"), 1000);
        // The edit box is emptied once the message is sent; the empty-send check further down
        // relies on this.
        assertEquals("", ((TextView) chat.findViewById(R.id.editMessage)).getText().toString());
        waitFor(() -> conversation(b, me).toString().contains("hello b"), 5000);   // b reads it here

        // The other side's reply and the read mark come with the 10-second poll.
        send(b, me, "got it");
        // Eleven seconds of looper time pass the 10-second poll at least once; the following
        // waitFor then leaves time for the poll's reply.
        idle(11000);
        // contents() reads the adapter's data rather than laid-out rows, so the message counts
        // even when its bubble is off screen.
        waitFor(() -> contents(bubbles).contains("got it"), 10000);
        // rowWith() searches only laid-out children, so the "hello b" bubble must be on screen for
        // this lookup to succeed.
        View out = rowWith(bubbles, "hello b");
        assertEquals(R.mipmap.ic_message_double_check, shadowOf(((android.widget.ImageView) out.findViewById(R.id.imgReadStatus)).getDrawable()).getCreatedFromResId());

        // Away from the chat and back: what came meanwhile arrives with the poll.
        ctl.pause().stop();
        send(b, me, "while away");
        // Runs onRestart, onStart and onResume, as when the user comes back to the chat.
        ctl.restart().resume();
        idle(11000);
        waitFor(() -> contents(bubbles).contains("while away"), 10000);

        // Empty text sends nothing.
        int shown = count(bubbles);
        // The edit box is still empty from the last send, so the adapter count must stay the same.
        chat.sendMessage(null);
        assertEquals(shown, count(bubbles));

        chat.findViewById(R.id.btnProfile).performClick();
        // getNextStartedActivity() takes the profile intent off the queue, so the peek below sees
        // only what the video button starts.
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(NProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(b), profile.getExtras().getString("userID"));
        chat.findViewById(R.id.imgVideoStatus).performClick();
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        assertEquals(NVideoCallActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    private static void top(ListView list) {
        // setSelection(0) moves the list to its first item and scrollTo clears any pixel offset,
        // so the pull below happens from the very top.
        list.setSelection(0);
        list.scrollTo(0, 0);
        idle(100);
    }

    private static List<String> contents(ListView list) {
        List<String> out = new java.util.ArrayList<>();
        // Every adapter item is cast to NMessage; an item of another type would throw
        // ClassCastException.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((go.dev.newui.models.NMessage) list.getAdapter().getItem(i)).content);
        return out;
    }

    private static View rowWith(ListView list, String text) {
        // Checks each laid-out row's texts and returns the first that contains the text.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppHarness.textsOf(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row with " + text);
    }

    private static JSONArray conversation(JSONObject u, JSONObject other) {
        try {
            // Fetches from u's side with last_message_id=0 and focus=1.
            return as(u, "/message/get/messagelist", "id=" + id(other) + "&last_message_id=0&focus=1").getJSONArray("messageList");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pullingTwiceShowsEachOlderPageOnce() throws Exception {
        JSONObject me = signIn(guest());
        // Signs a fixed e-mail account in through the server directly; only its token and id are
        // used, and the app itself stays signed in as me.
        JSONObject ayla = new JSONObject(AppHarness.post("/login/email", "email=ayla@example.com&password=ayla1234&platform=android&platformid=t&version=25"));
        for (int i = 1; i <= 90; i++) send(ayla, me, "m" + i);
        NMessageActivity chat = chat(ayla);
        ListView bubbles = ((StickyListHeadersListView) chat.findViewById(R.id.listViewMessage)).getWrappedList();
        // At least 40 messages arrive first; the two pulls below must bring older ones until all
        // 90 are shown.
        waitFor(() -> count(bubbles) >= 40, 10000);
        SwipeRefreshLayout pull = chat.findViewById(R.id.swipeContainer);
        top(bubbles);   // scrolled to the top first, as a reader would
        AppHarness.pull(pull);
        waitFor(() -> count(bubbles) >= 80, 10000);
        top(bubbles);
        AppHarness.pull(pull);
        // The refresh has stopped and pulling is turned off, the state the screen reaches once no
        // older page is left.
        waitFor(() -> !pull.isRefreshing() && !pull.isEnabled(), 10000);
        Set<Object> ids = new HashSet<>();
        for (int i = 0; i < bubbles.getAdapter().getCount(); i++) ids.add(((go.dev.newui.models.NMessage) bubbles.getAdapter().getItem(i)).id);
        // A page appended twice would push the count above 90 or leave fewer than 90 distinct ids;
        // 90 of each means every message appears exactly once.
        assertEquals(90, bubbles.getAdapter().getCount());
        assertEquals(90, ids.size());
    }

    @Test
    public void chatSendErrorsAndUnknownUser() throws Exception {
        JSONObject me = signIn(guest()), b = guest(), c = guest();
        // send() asserts each reply has a message_id, so all twenty must be accepted; the chat's
        // send below is the first the server refuses.
        for (int i = 0; i < 20; i++) send(me, c, "spend" + i);          // the credit is used up
        NMessageActivity chat = chat(b);
        ListView bubbles = ((StickyListHeadersListView) chat.findViewById(R.id.listViewMessage)).getWrappedList();
        // The call-status area appearing marks that the chat screen has loaded before typing
        // starts.
        waitFor(() -> chat.findViewById(R.id.layoutCallStatus).isShown(), 10000);
        ((TextView) chat.findViewById(R.id.editMessage)).setText("no credit");
        chat.sendMessage(null);
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        assertEquals(NPurchaseActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // The chat with b had no history, so removing the refused message's bubble brings the
        // count back to 0; the server also holds nothing for b.
        waitFor(() -> count(bubbles) == 0, 5000);
        assertEquals(0, conversation(b, me).length());

        // Another error shows the server's errormsg and takes the bubble back.
        as(b, "/relation/addBlock", "id=" + id(me));
        ((TextView) chat.findViewById(R.id.editMessage)).setText("blocked");
        chat.sendMessage(null);
        waitFor(() -> dialogTexts().contains("This user does not accept messages."), 10000);
        assertEquals(0, count(bubbles));

        // A user the server does not know: user_not_found, and OK closes the chat.
        JSONObject nobody = new JSONObject("{\"user\":{\"info\":{\"id\":\"no-such-user\"}}}");
        NMessageActivity lost = chat(nobody);
        waitFor(() -> dialogTexts().contains(lost.getString(R.string.user_not_found)), 10000);
        confirm();
        // OK on the user_not_found dialog ends the chat screen.
        assertTrue(lost.isFinishing());
    }

    @Test
    public void notificationsListOpenAndMarkRead() throws Exception {
        JSONObject me = guest(), b = guest();
        as(b, "/relation/addLike", "id=" + id(me));
        as(b, "/gift/send", "id=" + id(me) + "&gift_id=2");
        send(b, me, "hi");
        // Goes through the splash, which loads the gift lookup data, before the notification tab
        // is opened.
        startAs(me);
        NMainActivity main = tab(R.id.menuItemNotify);
        RecyclerView list = main.findViewById(R.id.listViewNotifyList);
        waitFor(() -> list.getChildCount() == 3, 10000);
        // The server list is matched as text: as long as any entry still has "new":"1", indexOf
        // returns 0 or more and the wait goes on.
        waitFor(() -> notifications(me).toString().indexOf("\"new\":\"1\"") < 0, 5000);  // opening marks all read

        // newest first: message, gift, like
        View gift = list.getChildAt(1);
        // Row 1 is the gift b sent, between the newer message and the older like.
        assertTrue(AppHarness.textsOf(gift).toString().contains("sent you a Heart."));

        gift.findViewById(R.id.llGiftContent).performClick();
        List<String> dialog = dialogTexts();
        // The dialog's texts must include the gift's name and its price with the coin word; the
        // whole list is printed on failure.
        assertTrue(dialog.toString(), dialog.contains("Heart") && dialog.contains("10 " + main.getString(R.string.coin)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUpdate).performClick();

        // Row 0 is b's message notification; clicking its content opens b's profile with the id as
        // the userID extra.
        list.getChildAt(0).findViewById(R.id.llGiftContent).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(NProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(b), profile.getStringExtra("userID"));

        // A like is locked for a user without membership: it asks to subscribe, OK opens the purchase screen.
        list.getChildAt(2).findViewById(R.id.llGiftContent).performClick();
        assertTrue(dialogTexts().contains("Become a Gold member to see who liked you."));
        confirm();
        assertEquals(NPurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static JSONArray notifications(JSONObject u) {
        try {
            // First page only, up to 20 entries.
            return as(u, "/notification/list", "page=1&limit=20").getJSONArray("notificationList");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void deleteNotificationsIncludingAnUnknownType() throws Exception {
        JSONObject me = signIn(guest()), b = guest();
        as(b, "/relation/addLike", "id=" + id(me));
        as(b, "/relation/addFriend", "id=" + id(me));
        send(b, me, "hi");
        NMainActivity main = tab(R.id.menuItemNotify);
        RecyclerView list = main.findViewById(R.id.listViewNotifyList);
        waitFor(() -> list.getChildCount() == 3, 10000);

        swipeDelete(list.getChildAt(0));
        // Both the list and the server must drop to two, so the deletion reached the server, not
        // only the adapter.
        waitFor(() -> list.getChildCount() == 2 && notifications(me).length() == 2, 5000);

        // A type this app does not know (parsed as no type) still deletes without a crash.
        java.lang.reflect.Field f = go.dev.newui.fragments.NNotificationFragment.class.getDeclaredField("notifyList");
        f.setAccessible(true);
        ((List<go.dev.newui.models.NNotification>) f.get(BaseFragment.instance)).get(0).type = null;
        swipeDelete(list.getChildAt(0));
        waitFor(() -> list.getChildCount() == 1 && notifications(me).length() == 1, 5000);

        // Opening the last row shows the btnAllDelete footer used next.
        swipe(list.getChildAt(0));
        main.findViewById(R.id.btnAllDelete).performClick();
        confirm();
        waitFor(() -> list.getChildCount() == 0 && notifications(me).length() == 0, 5000);
        assertTrue(texts(main).contains(main.getString(R.string.notif_not_found)));
    }

    @Test
    public void notificationsRefreshedTwiceQuicklyThenScrolledShowTheSecondPage() throws Exception {
        JSONObject me = signIn(guest());
        fortyFourGifts(me);   // 44 notifications, three pages
        NMainActivity main = tab(R.id.menuItemNotify);
        RecyclerView list = main.findViewById(R.id.listViewNotifyList);
        // Page size is 20, so 40 items means exactly pages one and two.
        waitFor(() -> count(list) == 40, 10000);   // the first page, and the second that its rows' layout asks for

        list.scrollToPosition(10);   // read down a little and back to the top
        idle(100);
        list.scrollToPosition(0);
        idle(100);

        // Two pulls before the first reply is in, then a scroll to the end.
        SwipeRefreshLayout.OnRefreshListener refresh = AppHarness.refreshListener(main.findViewById(R.id.swipeContainer));
        refresh.onRefresh();
        refresh.onRefresh();
        // Thread.sleep lets real time pass for the requests; idle then runs what their replies
        // posted to the main looper.
        Thread.sleep(500);   // both replies are in by now
        idle(100);
        // With one page loaded, position 10 is near its end and could ask for the next page; with
        // two pages it is in the middle.
        list.scrollToPosition(10);   // the end of one page, the middle of two
        idle(100);
        Thread.sleep(500);
        idle(100);
        // Three pages would give 44 and a page added twice would give 60; 40 means pages one and
        // two, each once.
        assertEquals(40, count(list));
        java.lang.reflect.Field items = go.dev.newui.fragments.NNotificationFragment.class.getDeclaredField("notifyList");
        items.setAccessible(true);
        // Page one fills items 0 to 19, so item 20 must be the first record of the server's page
        // two.
        assertEquals(as(me, "/notification/list", "page=2&limit=20").getJSONArray("notificationList").getJSONObject(0).getString("record_id"),
                ((List<go.dev.newui.models.NNotification>) items.get(BaseFragment.instance)).get(20).recordID);
    }

    /** Four gifts to u from each of eleven guests. */
    private static void fortyFourGifts(JSONObject u) throws Exception {
        // Eleven new guests each send four gifts, 11 × 4 = 44 entries for u.
        for (int i = 0; i < 11; i++) {
            JSONObject g = guest();
            for (int j = 0; j < 4; j++) as(g, "/gift/send", "id=" + id(u) + "&gift_id=1");
        }
    }

    private static JSONArray records(JSONObject u) {
        try {
            // Asks for up to 40 entries of every type on page one.
            return as(u, "/log/list", "type=all&page=1&limit=40").getJSONArray("logList");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void recordsShowDeleteAndWithdraw() throws Exception {
        JSONObject me = guest(), b = guest(), c = guest();
        as(b, "/gift/send", "id=" + id(me) + "&gift_id=1");
        as(c, "/gift/send", "id=" + id(me) + "&gift_id=3");
        as(me, "/gift/send", "id=" + id(b) + "&gift_id=2");
        startAs(me);
        // The initiate reply is loaded like a sign-in reply, so NUserData holds the data the
        // records screen reads, such as the revenue shown below.
        signIn(as(me, "/service/initiate", "x=1"));   // as the main screen does on resume
        ActivityController<NRecordsActivity> ctl = AppHarness.launch(NRecordsActivity.class, new Intent());
        NRecordsActivity rec = ctl.get();
        assertTrue(texts(rec).contains(rec.getString(R.string.menu_revenue) + ": 25"));
        // Page 0 of the pager holds the list checked here; listOf() expects the pager to have
        // created that child.
        ListView list = listOf(rec, 0);
        waitFor(() -> list.getChildCount() == 3, 10000);
        List<String> row = AppHarness.textsOf(list.getChildAt(0));
        // Row 0 is the newest record, the gift me sent to b.
        assertTrue(row.toString(), row.contains("Heart") && row.contains("10 / coin"));

        // Tapping the record's info area opens a profile screen.
        list.getChildAt(0).findViewById(R.id.layoutRecordInfo).performClick();
        Intent profile = shadowOf(rec).getNextStartedActivity();
        assertEquals(NProfileActivity.class.getName(), profile.getComponent().getClassName());

        // Both the list and the server must end with two records.
        swipeDelete(list.getChildAt(0));
        waitFor(() -> list.getChildCount() == 2 && records(me).length() == 2, 5000);

        rec.findViewById(R.id.txtWithdraw).performClick();
        Intent web = shadowOf(rec).getNextStartedActivity();
        assertEquals(NGeneralWebViewActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getExtras().getString("url");
        // The web view gets the withdraw page's url in its "url" extra, built on the service base
        // address; the url is printed on failure.
        assertTrue(url, url.startsWith(go.dev.newui.utility.AppParameters.APP_NEW_SERVICE_TAG + "/withdraw?"));
        // The page fetched from that url shows the same earnings as the revenue line on the
        // screen.
        assertTrue(AppHarness.get(url).contains("your earnings: <b>25 coin</b>"));

        swipe(list.getChildAt(0));
        // The footer is looked up inside pager page 0, the page whose list is being emptied.
        View footer = ((ViewGroup) rec.findViewById(R.id.viewPager)).getChildAt(0).findViewById(R.id.btnAllDelete);
        assertTrue(footer.isShown());
        footer.performClick();
        confirm();
        waitFor(() -> list.getChildCount() == 0 && records(me).length() == 0, 5000);
    }

    @Test
    public void recordsRefreshShowsEachRecordOnce() throws Exception {
        JSONObject me = signIn(guest());
        fortyFourGifts(me);   // 44 records, two pages
        NRecordsActivity rec = AppHarness.launch(NRecordsActivity.class, new Intent()).get();
        ListView list = listOf(rec, 0);
        // Limit 40, so the first request shows 40 of the 44 records.
        waitFor(() -> count(list) == 40, 10000);

        // Pull-to-refresh, and a layout pass of the list while the reply is awaited (its height changes).
        AppHarness.pull(rec.findViewById(R.id.swipeContainer));
        // Moves the list's bottom up one pixel while the refresh reply is awaited, forcing a
        // layout pass with a changed height.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
        waitFor(() -> count(list) >= 40, 10000);
        Thread.sleep(500);   // a second request's reply would be in by now
        idle(0);
        Set<String> ids = new HashSet<>();
        // Each item is cast to NRecord; 40 items with 40 distinct record ids means the refresh
        // replaced the page rather than appending it again.
        for (int i = 0; i < count(list); i++) ids.add(((go.dev.newui.models.NRecord) list.getAdapter().getItem(i)).recordID);
        assertEquals(40, count(list));
        assertEquals(40, ids.size());

        // Two pulls before the first reply is in.
        SwipeRefreshLayout.OnRefreshListener refresh = AppHarness.refreshListener(rec.findViewById(R.id.swipeContainer));
        refresh.onRefresh();
        refresh.onRefresh();
        Thread.sleep(500);
        idle(0);
        // Two refreshes in quick succession still leave exactly one page of 40.
        assertEquals(40, count(list));
    }

    private static ListView listOf(NRecordsActivity rec, int page) {
        ViewGroup pager = rec.findViewById(R.id.viewPager);
        // Takes the pager's child at the given index and finds its records list; an index the
        // pager has not created gives null and throws.
        return (ListView) pager.getChildAt(page).findViewById(R.id.listViewRecords);
    }

    @Test
    public void logViewerShowsNewEntriesOnTopAndClosesWhenEmpty() {
        NLogActivity log = Robolectric.buildActivity(NLogActivity.class, new Intent().putExtra("data", "first entry")).setup().get();
        // Starting the viewer registers it as the static Constants.logActivity.
        assertEquals(log, Constants.logActivity);
        Constants.logActivity.addLog("second entry");
        String shown = ((TextView) log.findViewById(R.id.txtData)).getText().toString();
        // addLog puts the new text before the earlier one, separated by a newline.
        assertTrue(shown, shown.startsWith("second entry\n") && shown.endsWith("first entry"));
        assertFalse(log.isFinishing());

        NLogActivity empty = Robolectric.buildActivity(NLogActivity.class, new Intent()).setup().get();
        // Started without a "data" extra, the viewer finishes at once.
        assertTrue(empty.isFinishing());
    }
}
