/*
 * Drives the app's main screen end to end under Robolectric, against a server reached through
 * AppHarness. Static helpers create accounts by posting to the server's own endpoints. signIn
 * stores an account in the app's local database, starts the splash screen and follows the intent
 * it records to NMainActivity. Tests then click views and check both what the screen shows and
 * what the server holds, read back through the initiate and userinfo endpoints. Results appear
 * only after background work, so most checks poll with waitFor until a condition holds or its time
 * limit runs out, and settle gives posted work a short pause after clicks.
 */
package go.dev.newui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import go.dev.newui.db.MatDB;
import go.dev.newui.fragments.NMenuFragment;
import go.dev.newui.fragments.NMessageFragment;
import go.dev.newui.fragments.NNotificationFragment;
import go.dev.newui.fragments.NUserListFragment;
import go.dev.newui.utility.MyPreference;

import static go.dev.newui.AppHarness.follow;
import static go.dev.newui.AppHarness.post;
import static go.dev.newui.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and what it opens: tabs, user list, rows, search, profiles, menu, own profile, album, password. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest extends AppCase {
    /** The age of the test users, born 1990-05-05. */
    static final String AGE = String.valueOf(java.time.Period.between(java.time.LocalDate.of(1990, 5, 5), java.time.LocalDate.now()).getYears());

    // ---- users of the stand-in server, made through its own endpoints

    /** A guest account; its name is "Guest " + the first four letters of tag. */
    static JSONObject guest(String tag) throws Exception {
        // Appending System.nanoTime() makes each guest_id unique, so repeated calls with one tag,
        // such as the 99 "Fan" guests below, each create a new account. Only the "user" block of
        // the reply is returned; it holds the "info" and "auth" blocks the other helpers read.
        return new JSONObject(post("/login/guest", "guest_id=" + tag + "-" + System.nanoTime())).getJSONObject("user");
    }

    /** A guest with a completed profile (man, 1990-05-05, wants both), so it is listed. */
    static JSONObject user(String tag, String profile) throws Exception {
        // The profile text is appended after the fixed fields, so an empty profile leaves a
        // trailing "&", and a key such as "gender=2" comes a second time, after gender=1, in the
        // same body.
        return call(guest(tag), "/profile/update/info", "gender=1&interest_gender=3&birthdate=1990-05-05&" + profile).getJSONObject("user");
    }

    /**
     * Every authenticated request passes through here. The token from the user's "auth" block is
     * added as the last form field, so an empty body becomes "&token=…" and any fields of the
     * caller stay first. The reply is parsed as one JSON object.
     */
    static JSONObject call(JSONObject u, String path, String body) throws Exception {
        return new JSONObject(post(path, body + "&token=" + u.getJSONObject("auth").getString("token")));
    }

    /**
     * The server-side id from the "info" block; tests use it as a request parameter and compare it
     * with the userID extras of started intents.
     */
    static String id(JSONObject u) throws Exception {
        return u.getJSONObject("info").getString("id");
    }

    /** What the server now holds about u: its own user block. */
    static JSONObject state(JSONObject u) throws Exception {
        // Tests read its "counts", "finance", "notification", "status" and "info" blocks to
        // confirm that a click in the app reached the server.
        return call(u, "/service/initiate", "").getJSONObject("user");
    }

    /** How viewer u sees user id on the server. */
    static JSONObject seen(JSONObject u, String id) throws Exception {
        // Flags such as is_friend, is_liked, is_blocked and is_available_notification come back as
        // the strings "0" and "1", which is why tests compare them with equals.
        return call(u, "/userinfo", "id=" + id).getJSONObject("userInfo");
    }

    // ---- the app

    /** Stores the user as the sign-in does and starts the app from its launcher; returns the main screen it opens. */
    static ActivityController<NMainActivity> signIn(JSONObject u, Intent launch) throws Exception {
        // The row carries the fields the app reads for a signed-in user: id, nickname, a gender
        // fixed at 1, and the token. It must be in the "user" table before the splash screen is
        // built, or the splash has no user to go on with.
        ContentValues row = new ContentValues();
        row.put("user_id", id(u));
        row.put("nick_name", u.getJSONObject("info").getString("user_name"));
        row.put("gender", 1);
        row.put("token", u.getJSONObject("auth").getString("token"));
        MatDB.getInstance(RuntimeEnvironment.getApplication()).insertTable("user", row);
        // setup() runs create, start and resume. Robolectric records the activity the splash
        // starts instead of launching it, which is why the next lines read it from the shadow.
        NSplashActivity splash = Robolectric.buildActivity(NSplashActivity.class, launch).setup().get();
        // Polls for up to 20 seconds, because the splash starts the next screen only after its own
        // work is done. peek leaves the intent queued for the get on the next line.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The test fails here if the splash routed anywhere other than the main screen.
        assertEquals(NMainActivity.class.getName(), next.getComponent().getClassName());
        // Built from the splash's own outgoing intent, so whatever the splash passed along, for
        // example a profile id from a push or a link, reaches the main screen.
        ActivityController<NMainActivity> c = Robolectric.buildActivity(NMainActivity.class, next).setup();
        // Returning earlier would let a test read a main screen whose user data is not loaded yet.
        // NUserDataLoaded is the signal used for this.
        waitFor(() -> NUserDataLoaded(), 10000);
        return c;
    }

    static boolean NUserDataLoaded() {
        // True once the NUserData singleton's info holds a list option. signIn polls this after
        // building the main screen.
        return go.dev.newui.objects.NUserData.getInstance().getInfo().getListOption() != null;
    }

    /** The list order the user chose last time: newest first. */
    static void newestFirst() {
        // Must run before signIn so that the main screen finds "sortNew" under "filter_key" when
        // it first loads the list. The tests that call it expect newly made users near the top.
        MyPreference.getInstance().setString(RuntimeEnvironment.getApplication(), "filter_key", "sortNew");
    }

    static Fragment tab(NMainActivity m) {
        // The fragment currently in the content frame; tests tell the shown tab by its class. This
        // uses the platform fragment manager, not the support library one.
        return m.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String text(View v, int id) {
        // A missing view id makes t null and the next line throws, so callers must pass ids that
        // exist in v.
        TextView t = v.findViewById(id);
        // A view that is not VISIBLE gives null rather than its text, so assertNull(text(…))
        // checks that a badge or label is hidden, not merely empty.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String str(int id, Object... args) {
        // Expected texts are formatted from the app's own string resources with args, e.g. the
        // favourite toast with "Guest Rowo".
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The bound row of the user list whose name starts with name, or null. */
    static View row(NMainActivity m, String name) {
        // Runs pending main-looper work first, so rows bound by the latest adapter change exist
        // before the children are scanned.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView list = m.findViewById(R.id.recycler_view);
        // Only attached child views are searched, so a user scrolled off screen counts as absent
        // even though the adapter still holds it.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.txtName);
            // Matches up to the comma of the "Name, age" text. Name "Guest Rowo" matches "Guest
            // Rowo, " + AGE, while "Guest Mut" would not match "Guest Mute, …", because "Guest
            // Mut," is not its prefix.
            if (t != null && t.getText().toString().startsWith(name + ",")) return list.getChildAt(i);
        }
        return null;
    }

    static View waitRow(NMainActivity m, String name) {
        // Waits up to ten seconds, then looks the row up once more, since the lambda keeps nothing
        // it found.
        waitFor(() -> row(m, name) != null, 10000);
        return row(m, name);
    }

    static String top(NMainActivity m) {
        // Uses the holder at adapter position 0, not the first child, so it gives the first entry
        // of the list only while that entry is bound, and null otherwise.
        RecyclerView.ViewHolder h = ((RecyclerView) m.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0);
        return h == null ? null : text(h.itemView, R.id.txtName);
    }

    static int count(NMainActivity m) {
        // Counts adapter items, including unbound ones, unlike row() which sees only attached
        // views.
        return ((RecyclerView) m.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    static int icon(View v, int id) {
        // Robolectric's shadow drawable remembers the resource id it was inflated from, so icon
        // states are compared as R.mipmap ids, not as pixels.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void settle() {
        // Waits until 300 ms of wall-clock time have passed, through waitFor with 2000 as its
        // upper limit. Clicks are followed by this so that work they posted has time to run.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end, 2000);
    }

    /** A finger tap on the view, down and up at its centre. */
    static void tap(View v) {
        // The down and up events share the down time t, and the up is stamped 50 ms later. A view
        // reads this as a short tap, not a long press. x and y are in the view's own coordinates,
        // here its centre.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // The events go straight to the view's touch handling, unlike performClick, so a switch
        // changes state the way it does under a finger.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Clicks the item of the latest list dialog (filter dialog, bottom dialog) at position. */
    static void pick(int listId, int position) {
        // Takes the newest dialog Robolectric recorded, so it has to be called right after the
        // click that opened the list dialog.
        ListView l = ShadowDialog.getLatestDialog().findViewById(listId);
        // When the row at position is not a laid-out child, null is passed as the clicked view.
        // position also serves as the item id.
        l.performItemClick(l.getChildCount() > position ? l.getChildAt(position) : null, position, position);
        settle();
    }

    /** Answers the latest question dialog (NDialog) with its confirm button; returns its message. */
    static String confirm() {
        // Relies on the NDialog layout ids txtMessage and btnConfirm. A dialog without them makes
        // this throw before anything is clicked.
        Dialog d = ShadowDialog.getLatestDialog();
        // The message is read before the click, while the dialog's views are still in the state
        // the test wants to report.
        String message = ((TextView) d.findViewById(R.id.txtMessage)).getText().toString();
        d.findViewById(R.id.btnConfirm).performClick();
        settle();
        return message;
    }

    static String started(Activity a) {
        // Takes the next recorded start off the queue, so each call sees a different intent.
        // Everything up to the last dot is dropped, e.g. both ".NMessageActivity" and
        // "go.dev.newui.NMessageActivity" give "NMessageActivity". Returns null when nothing was
        // started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    /** Picks the first gift (Rose, 5 coins) in the open gift panel of the screen and sends it. */
    static void sendRose(View screen) {
        // The panel is looked up by its root id inside the given window view. Its grid appears
        // later, so the wait is for the grid view to exist, not for the panel.
        View panel = screen.findViewById(R.id.root);
        waitFor(() -> panel.findViewById(R.id.gridView) != null, 5000);
        ((GridView) panel.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        // The grid click above passes no view and position 0, which selects the first gift before
        // send is pressed.
        panel.findViewById(R.id.btnSend).performClick();
    }

    // ---- 1. main screen

    @Test
    public void tabsSwapAndReloadBadgesFollowTheServerAndBackReturnsToTheListThenAsks() throws Exception {
        // me receives the messages and friend requests below. friend also gives the user list a
        // known row to wait for.
        JSONObject me = user("Tabs", ""), friend = user("Tabf", "");
        // Three messages from friend, which the message badge is expected to show as "3".
        for (int i = 0; i < 3; i++) call(friend, "/message/send", "id=" + id(me) + "&content=hi");
        // Each add comes from a fresh guest. With 99 of them the notification badge is expected to
        // read "99+".
        for (int i = 0; i < 99; i++) call(guest("Fan"), "/relation/addFriend", "id=" + id(me));
        newestFirst();
        // Launching with the message action is expected to open the messages tab first, not the
        // user list.
        NMainActivity main = signIn(me, new Intent("com.cheeky.action.message")).get();
        waitFor(() -> tab(main) instanceof NMessageFragment, 5000);
        // Badges fill only after their counts arrive, so the notify badge is polled. The message
        // badge is checked once that one is in.
        waitFor(() -> "99+".equals(text(main, R.id.txtCountNotify)), 10000);
        assertEquals("3", text(main, R.id.txtCountMessage));

        main.findViewById(R.id.menuItemNotify).performClick();
        settle();
        assertTrue(tab(main) instanceof NNotificationFragment);
        main.findViewById(R.id.menuItemUser).performClick();
        settle();
        Fragment list = tab(main);
        assertTrue(list instanceof NUserListFragment);
        waitRow(main, "Guest Tabf");
        // A user made after the list loaded shows up only if the next tap reloads from the server.
        user("Tabl", "");
        main.findViewById(R.id.menuItemUser).performClick();   // a second tap reloads the same list
        waitRow(main, "Guest Tabl");
        // The reload keeps the same fragment instance instead of replacing it.
        assertSame(list, tab(main));

        main.findViewById(R.id.menuItemMenu).performClick();
        settle();
        assertTrue(tab(main) instanceof NMenuFragment);
        // Back from the menu tab returns to the user list and does not close the screen.
        main.onBackPressed();
        settle();
        assertTrue(tab(main) instanceof NUserListFragment);
        // Back on the user list opens a question instead of leaving. confirm() returns its
        // message, and answering it finishes the activity.
        main.onBackPressed();
        assertEquals(str(R.string.askIfYouWant), confirm());
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushAndDeepLinkOpenTheProfileOverTheUserList() throws Exception {
        JSONObject me = user("Push", ""), other = user("Pusho", "");
        // The userID extra names whose profile should open.
        Intent tap = new Intent("com.cheeky.action.available").putExtra("userID", id(other));   // a tray notification's
        // Checks the manifest routes this action to the splash screen, so a notification tap takes
        // the same sign-in path as the launcher.
        assertEquals(NSplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        NMainActivity main = signIn(me, tap).get();
        // The main screen starts the profile for that id at once. The user list then settles in
        // its content frame underneath.
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(NProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(other), profile.getStringExtra("userID"));
        waitFor(() -> tab(main) instanceof NUserListFragment, 5000);

        // A view link whose last path segment is the user id. The same profile start and user list
        // tab are expected as for the push.
        NMainActivity linked = signIn(me, new Intent(Intent.ACTION_VIEW, Uri.parse("https://cheeky.example/user/" + id(other)))).get();
        assertEquals(id(other), shadowOf(linked).getNextStartedActivity().getStringExtra("userID"));
        assertTrue(tab(linked) instanceof NUserListFragment);
    }

    // ---- 2. user list

    @Test
    public void listPagesByFortyOnScrollAndPullToRefreshStartsAgain() throws Exception {
        // 41 other users plus me give more than one page at 40 per page. The first load holds
        // exactly 40. Scrolling to position 39, the last of them, must load page 2 and raise the
        // count past 40.
        for (int i = 0; i < 41; i++) user("Page", "");
        JSONObject me = user("Pager", "");
        newestFirst();
        NMainActivity main = signIn(me, new Intent()).get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor(() -> count(main) == 40, 10000);
        list.scrollToPosition(39);
        waitFor(() -> count(main) > 40, 10000);
        list.scrollToPosition(20);   // back up a little, as a reader does before pulling
        settle();

        // Two pulls before the first reply is in, then a scroll to the end shows the second page.
        SwipeRefreshLayout.OnRefreshListener refresh = AppHarness.refreshListener(main.findViewById(R.id.swipeContainer));
        // Two refreshes in a row with no reply in between. The list must end at one first page of
        // 40 items, not two pages stacked.
        refresh.onRefresh();
        refresh.onRefresh();
        waitFor(() -> count(main) == 40, 10000);
        Thread.sleep(500);   // the other reply is in by now
        list.scrollToPosition(39);
        waitFor(() -> count(main) > 40, 10000);
        // Reads the fragment's private userList field by reflection, to compare ids of loaded
        // users.
        java.lang.reflect.Field users = NUserListFragment.class.getDeclaredField("userList");
        users.setAccessible(true);
        // Page 2, asked of the server with the same sorter and limit, must start with the user at
        // index 40, the first item after page 1. A repeated or skipped page would put another id
        // there.
        assertEquals(call(me, "/userlist", "sorter=sortNew&page=2&limit=40").getJSONArray("usersList").getJSONObject(0).getString("id"),
                ((java.util.List<go.dev.newui.models.NUser>) users.get(tab(main))).get(40).id);
    }

    @Test
    public void filterDialogShowsFavouritesPopularAndNewAndTheRadiosSortByCameraOrMicrophone() throws Exception {
        // fav becomes me's favourite. mute turns mobile voice off and gets two likes. Mutx keeps
        // its settings and has no likes.
        JSONObject fav = user("Favo", ""), mute = user("Mute", ""), me = user("Filt", "");
        user("Mutx", "");
        // The settings endpoint with action=0 turns the named setting, here mobile voice, off for
        // mute.
        call(mute, "/settings", "type=mobile_voice&action=0");
        // Two likes from two fresh guests make mute the more liked of the two "Guest Mut" users.
        for (int i = 0; i < 2; i++) call(guest("Lkr"), "/relation/addLike", "id=" + id(mute));
        call(me, "/relation/addFriend", "id=" + id(fav));
        NMainActivity main = signIn(me, new Intent()).get();
        main.findViewById(R.id.btnFilter).performClick();
        // Position 0 of the filter dialog opens the search screen for result.
        pick(R.id.filterListView, 0);
        NSearchActivity search = search(main);
        ((EditText) search.findViewById(R.id.editText)).setText("Guest Mut");
        search.searchByName(null);
        result(main, search);
        // The name "Guest Mut" matches both Mute and Mutx, hence a count of 2.
        waitFor(() -> count(main) == 2 && ("Guest Mute, " + AGE).equals(top(main)), 10000);   // popular: the most liked first
        main.findViewById(R.id.radioBtnMic).performClick();
        waitFor(() -> ("Guest Mutx, " + AGE).equals(top(main)), 10000);   // microphone: voice-available first
        // Switching back to the camera radio is expected to put Mute on top again.
        main.findViewById(R.id.radioBtnCam).performClick();
        waitFor(() -> ("Guest Mute, " + AGE).equals(top(main)), 10000);

        main.findViewById(R.id.btnFilter).performClick();
        // Titles are built through the adapter's getView, so they are checked whether or not the
        // rows are laid out.
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.filterListView);
        assertEquals(str(R.string.userlist_filter_search), text(rows.getAdapter().getView(0, null, rows), R.id.txtFilterTitle));
        // The "(1)" is the number of favourites, one after me added fav.
        assertEquals(str(R.string.userlist_filter_favorite) + " (1)", text(rows.getAdapter().getView(1, null, rows), R.id.txtFilterTitle));
        pick(R.id.filterListView, 1);
        waitFor(() -> count(main) == 1 && row(main, "Guest Favo") != null, 10000);
        // The camera radio is disabled while favourites are shown.
        assertFalse(main.findViewById(R.id.radioBtnCam).isEnabled());

        // The row's favourite button removes fav. The wait lasts until the server reports
        // is_friend as "0".
        row(main, "Guest Favo").findViewById(R.id.btnFavorite).performClick();
        waitFor(() -> { try { return seen(me, id(fav)).getString("is_friend").equals("0"); } catch (Exception e) { return false; } }, 5000);
        main.findViewById(R.id.menuItemUser).performClick();
        // Reloading favourites after the removal gives no rows and the empty-favourites text.
        waitFor(() -> count(main) == 0, 10000);
        assertEquals(str(R.string.userlist_favorite_not_found), text(main, R.id.txtEmptyData));

        main.findViewById(R.id.btnFilter).performClick();
        // Position 3 of the filter dialog is the newest sort.
        pick(R.id.filterListView, 3);
        waitFor(() -> ("Guest Mutx, " + AGE).equals(top(main)), 10000);   // new: the newest listed user first
        // In the newest sort the microphone radio is disabled, and the empty label is hidden
        // because the list has rows.
        assertFalse(main.findViewById(R.id.radioBtnMic).isEnabled());
        assertNull(text(main, R.id.txtEmptyData));
    }

    // ---- 3. row actions

    @Test
    public void rowActionsLikeFavouriteNotifyGiftMessageCallAndProfileChangesComeBack() throws Exception {
        JSONObject me = user("Rows", ""), away = user("Rowf", ""), other = user("Rowo", "");
        // With mobile video off, away's row is expected to show the notify-me area.
        call(away, "/settings", "type=mobile_video&action=0");
        newestFirst();
        NMainActivity main = signIn(me, new Intent()).get();
        View row = waitRow(main, "Guest Rowo");
        // The row is found again before each later click, because a click can rebind the list and
        // replace the row view.
        row.findViewById(R.id.btnLike).performClick();
        row(main, "Guest Rowo").findViewById(R.id.btnFavorite).performClick();
        assertEquals(str(R.string.profile_add_favorite_message, "Guest Rowo"), ShadowToast.getTextOfLatestToast());
        // The like icon turns full at once, before the server has answered.
        assertEquals(R.mipmap.ic_like_full, icon(row(main, "Guest Rowo"), R.id.btnLike));
        View awayRow = waitRow(main, "Guest Rowf");
        assertEquals(View.VISIBLE, awayRow.findViewById(R.id.layoutNotifyMe).getVisibility());
        awayRow.findViewById(R.id.checkNotifyMe).performClick();
        assertEquals(str(R.string.profile_add_notify_message), ShadowToast.getTextOfLatestToast());
        // One poll until the server holds all three changes: like and favourite on other, and the
        // availability notification on away.
        waitFor(() -> { try {
            JSONObject o = seen(me, id(other));
            return o.getString("is_liked").equals("1") && o.getString("is_friend").equals("1")
                    && seen(me, id(away)).getString("is_available_notification").equals("1");
        } catch (Exception e) { return false; } }, 5000);

        // The gift button shows the gift panel on the main screen itself.
        row(main, "Guest Rowo").findViewById(R.id.btnGift).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.root).getVisibility());
        sendRose(main.getWindow().getDecorView());
        // The starting credit of 20 minus the Rose's 5 coins leaves 15. Both the label on screen
        // and the server's finance block must show it.
        waitFor(() -> "15".equals(text(main, R.id.txtJeton)), 10000);
        assertEquals("15", state(me).getJSONObject("finance").getString("credit"));

        row(main, "Guest Rowo").findViewById(R.id.btnMessage).performClick();
        // The message button starts the message screen.
        assertEquals("NMessageActivity", started(main));
        shadowOf(main).clearNextStartedActivities();   // the random-call intro of the first main screen
        row(main, "Guest Rowo").findViewById(R.id.btnCamera).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        assertEquals("NVideoCallActivity", started(main));

        // Clicking the card starts the profile for result, with the user's id as extra.
        row(main, "Guest Rowo").findViewById(R.id.card_view).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(id(other), open.intent.getStringExtra("userID"));
        NProfileActivity profile = Robolectric.buildActivity(NProfileActivity.class, open.intent).setup().get();
        waitFor(() -> profile.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
        profile.findViewById(R.id.btnFavorite).performClick();
        profile.onBackPressed();
        // Points the static BaseActivity.instance at main again before the result is handed to it.
        BaseActivity.instance = main;
        shadowOf(main).receiveResult(open.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        // The row had the favourite set. The profile's click turned it off, and the returned
        // result alone must switch the row to the empty icon.
        assertEquals(R.mipmap.ic_list_fav_empty, icon(row(main, "Guest Rowo"), R.id.btnFavorite));
    }

    // ---- 4. search

    @Test
    public void searchByNameNeedsThreeLettersAndReloadsTheListWithTheName() throws Exception {
        JSONObject me = user("Srch", "");
        user("Sana", "");
        NMainActivity main = signIn(me, new Intent()).get();
        main.findViewById(R.id.btnFilter).performClick();
        pick(R.id.filterListView, 0);
        NSearchActivity search = search(main);
        ((EditText) search.findViewById(R.id.editText)).setText("Gu");
        search.searchByName(null);
        assertEquals(str(R.string.search_alert_less_than_3_character), ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        ((EditText) search.findViewById(R.id.editText)).setText("Guest Sana");
        search.searchByName(null);
        // Delivering the result reloads the list with only that name.
        result(main, search);
        waitFor(() -> count(main) == 1 && row(main, "Guest Sana") != null, 10000);

        main.findViewById(R.id.btnFilter).performClick();
        pick(R.id.filterListView, 0);
        search = search(main);
        ((EditText) search.findViewById(R.id.editText)).setText("Nobody Zq");
        search.searchByName(null);
        result(main, search);
        waitFor(() -> count(main) == 0, 10000);
        assertEquals(str(R.string.result_not_found), text(main, R.id.txtEmptyData));
    }

    static NSearchActivity search(NMainActivity main) {
        // Takes the next for-result start and checks request code 90. The search screen is then
        // built from that same intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult i = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(90, i.requestCode);
        return Robolectric.buildActivity(NSearchActivity.class, i.intent).setup().get();
    }

    static void result(NMainActivity main, NSearchActivity search) {
        // The search screen must have finished itself before its result code and data are handed
        // to main.
        assertTrue(search.isFinishing());
        BaseActivity.instance = main;
        // A fresh intent naming NSearchActivity stands for the request, since only the result code
        // and data are read back.
        shadowOf(main).receiveResult(new Intent(main, NSearchActivity.class), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        settle();
    }

    @Test
    public void searchByGenderAgeAndCountryFiltersOnTheServer() throws Exception {
        JSONObject me = user("Crit", "");
        // gender=2 follows the fixed gender=1 in the body. The test expects this user among the
        // female results.
        user("Crif", "gender=2");
        newestFirst();
        NMainActivity main = signIn(me, new Intent()).get();
        main.findViewById(R.id.menuItemMenu).performClick();
        settle();
        // The menu's search card opens the same search screen, with the same request code checked
        // by search().
        main.findViewById(R.id.layoutSearch).performClick();
        NSearchActivity search = search(main);
        // "Both" is the preselected gender.
        assertTrue(((android.widget.RadioButton) search.findViewById(R.id.checkBoth)).isChecked());
        search.findViewById(R.id.checkFemale).performClick();
        search.searchByAge(null);
        result(main, search);
        waitRow(main, "Guest Crif");
        // Only gender was chosen. The saved list option keeps the country value 999.
        assertEquals("999", state(me).getJSONObject("info").getJSONObject("listOption").getString("country_id"));
        assertNull(row(main, "Mert"));

        main.findViewById(R.id.btnFilter).performClick();
        pick(R.id.filterListView, 0);
        NSearchActivity again = search(main);
        // The reopened search screen shows the female choice saved by the last search.
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.checkFemale)).isChecked());
        // Computed the same way as AGE, from a fixed birth date. Setting the range's min and max
        // to this one age lets only that age pass.
        int emily = java.time.Period.between(java.time.LocalDate.of(1998, 1, 20), java.time.LocalDate.now()).getYears();
        ((go.dev.newui.objects.RangeSeekBar) again.findViewById(R.id.seekBar)).setSelectedMinValue(emily);
        ((go.dev.newui.objects.RangeSeekBar) again.findViewById(R.id.seekBar)).setSelectedMaxValue(emily);
        again.findViewById(R.id.btnOpenCountry).performClick();
        settle();
        // The country list is the second child of the alert dialog's custom view. Item 0 is the
        // "all" entry.
        ListView countries = (ListView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
        assertEquals(str(R.string.record_tab_all), countries.getAdapter().getItem(0).toString());
        int us = 0;
        while (!countries.getAdapter().getItem(us).toString().contains("United States")) us++;
        // The country is clicked by the position found from its text, with no view passed.
        countries.performItemClick(null, us, us);
        settle();
        again.searchByAge(null);
        result(main, again);
        waitRow(main, "Emily");
        JSONObject saved = state(me).getJSONObject("info").getJSONObject("listOption");
        // The four saved values are compared as one string, e.g. "1 2 26 26" when that age is 26.
        assertEquals("1 2 " + emily + " " + emily, saved.getString("country_id") + " " + saved.getInt("gender") + " " + saved.getInt("minage") + " " + saved.getInt("maxage"));
        assertNull(row(main, "Guest Crif"));
    }

    // ---- 5. profile

    @Test
    public void profileShowsTheUserAndItsActionsReachTheServer() throws Exception {
        // other gets an about text and interests 1, 3 and 5, which the profile must show as three
        // grid items.
        JSONObject me = user("Prov", ""), other = user("Prof", "content=Hello there&interests=1,3,5");
        NMainActivity main = signIn(me, new Intent()).get();
        NProfileActivity p = Robolectric.buildActivity(NProfileActivity.class, new Intent().putExtra("userID", id(other))).setup().get();
        waitFor(() -> ("Guest Prof, " + AGE).equals(text(p, R.id.txtHeader)), 10000);
        assertEquals("Hello there", text(p, R.id.txtAboutMe));
        // The zodiac follows from the fixed birthday that user() gives every account.
        assertEquals("Taurus", text(p, R.id.txtZodiacName));
        assertEquals(3, ((GridView) p.findViewById(R.id.gridViewInterest)).getAdapter().getCount());
        assertEquals(R.mipmap.ic_list_online, icon(p.getWindow().getDecorView(), R.id.liveLayout));

        ViewGroup pictures = p.findViewById(R.id.layout_pictures);
        int before = pictures.getChildCount();
        p.findViewById(R.id.btnLike).performClick();
        // The like adds one child view to the pictures layout.
        assertEquals(before + 1, pictures.getChildCount());   // the big heart
        p.findViewById(R.id.btnFavorite).performClick();
        assertEquals(str(R.string.profile_add_favorite_message, "Guest Prof"), ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.btnBlock).performClick();
        // Position 1 of the block dialog blocks the user.
        pick(R.id.listView, 1);
        // friend count 1 comes from the favourite just added. The blocked and liked flags must
        // also reach the server.
        waitFor(() -> { try { return state(me).getJSONObject("counts").getInt("friend") == 1 && seen(me, id(other)).getString("is_blocked").equals("1")
                && seen(me, id(other)).getString("is_liked").equals("1"); } catch (Exception e) { return false; } }, 5000);
        p.findViewById(R.id.btnBlock).performClick();
        // Once the user is blocked, the second entry of the same dialog reads as removing the
        // block.
        assertEquals(str(R.string.profile_remove_blocking), ((TextView) ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).getAdapter().getView(1, null, null)).getText().toString());
        pick(R.id.listView, 1);
        p.findViewById(R.id.btnBlock).performClick();
        // Position 0 reports the user. Success is shown by a toast, and the server writes the
        // reported id to its log file, read from the working directory.
        pick(R.id.listView, 0);
        waitFor(() -> str(R.string.help_send_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(new String(Files.readAllBytes(Paths.get("target/stand-in-server.log"))).contains("reported user: " + id(other)));
        // Picking position 1 a second time lifted the block.
        assertEquals("0", seen(me, id(other)).getString("is_blocked"));

        p.findViewById(R.id.btnGift).performClick();
        sendRose(p.getWindow().getDecorView());
        waitFor(() -> str(R.string.gift_sent).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The same 20 minus 5 coins as from the list row.
        assertEquals("15", state(me).getJSONObject("finance").getString("credit"));
        p.findViewById(R.id.btnMessage).performClick();
        assertEquals("NMessageActivity", started(p));
        shadowOf(p).clearNextStartedActivities();   // the random-call intro of the first main screen
        p.findViewById(R.id.btnCamera).performClick();
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null, 10000);
        assertEquals("NVideoCallActivity", started(p));

        // A fixed id the server knows, whose profile is expected to show the notify-me area.
        NProfileActivity emily = Robolectric.buildActivity(NProfileActivity.class, new Intent().putExtra("userID", "1003")).setup().get();
        waitFor(() -> emily.findViewById(R.id.layoutNotifyMe).getVisibility() == View.VISIBLE, 10000);
        emily.findViewById(R.id.checkNotifyMe).performClick();
        assertEquals(str(R.string.profile_add_notify_message), ShadowToast.getTextOfLatestToast());
        // Checking notify-me is expected to set the availability notification flag on the server.
        waitFor(() -> { try { return seen(me, "1003").getString("is_available_notification").equals("1"); } catch (Exception e) { return false; } }, 5000);
    }

    @Test
    public void ownProfileHidesTheActionsOneWithoutZodiacShowsAndAnUnknownUserCloses() throws Exception {
        JSONObject me = user("Ownp", "");
        signIn(me, new Intent());
        NProfileActivity own = Robolectric.buildActivity(NProfileActivity.class, new Intent().putExtra("userID", id(me))).setup().get();
        waitFor(() -> ("Guest Ownp, " + AGE).equals(text(own, R.id.txtHeader)), 10000);
        // On one's own profile the like, favourite, gift and block buttons are gone, and message
        // is disabled.
        for (int b : new int[]{R.id.btnLike, R.id.btnFavorite, R.id.btnGift, R.id.btnBlock})
            assertEquals(View.GONE, own.findViewById(b).getVisibility());
        assertFalse(own.findViewById(R.id.btnMessage).isEnabled());

        JSONObject young = guest("Nobd");   // no birthday yet, so no zodiac
        NProfileActivity plain = Robolectric.buildActivity(NProfileActivity.class, new Intent().putExtra("userID", id(young))).setup().get();
        waitFor(() -> plain.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 10000);
        // A guest without a completed profile has no birthday, so the zodiac area is hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.layoutAreaOfZodiac).getVisibility());

        NProfileActivity nobody = Robolectric.buildActivity(NProfileActivity.class, new Intent().putExtra("userID", "987654")).setup().get();
        // An id the server does not know leads to a question dialog. confirm() answers it, and the
        // screen finishes.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage) != null, 10000);
        assertEquals(str(R.string.user_not_found), confirm());
        assertTrue(nobody.isFinishing());
    }

    // ---- 6. menu

    @Test
    public void menuSwitchesPostOnlyWhatTheUserFlipsAndTheCardsOpenTheirScreens() throws Exception {
        JSONObject me = user("Menu", "");
        NMainActivity main = signIn(me, new Intent()).get();
        // Changed on the server after sign-in. The menu must show it off, and flipping other
        // switches must not send it back on.
        call(me, "/settings", "type=notification_missedcall&action=0");   // changed on another phone meanwhile
        main.findViewById(R.id.menuItemMenu).performClick();
        settle();
        assertEquals("Guest Menu", text(main, R.id.txtName));
        // Every new account starts with a credit of 20.
        assertEquals("20", text(main, R.id.txtCredit));
        // Both switches are flipped with a real tap, and a single poll waits for both changes on
        // the server.
        tap(main.findViewById(R.id.swNotifyMessage));
        tap(main.findViewById(R.id.swListing));
        waitFor(() -> { try {
            JSONObject s = state(me);
            return s.getJSONObject("notification").getString("notification_message").equals("0") && s.getJSONObject("status").getString("is_listed").equals("0");
        } catch (Exception e) { return false; } }, 5000);
        // The missed-call setting stays at "0", showing that only the flipped switches were
        // posted.
        assertEquals("0", state(me).getJSONObject("notification").getString("notification_missedcall"));
        tap(main.findViewById(R.id.swNotifyMessage));
        waitFor(() -> { try { return state(me).getJSONObject("notification").getString("notification_message").equals("1"); } catch (Exception e) { return false; } }, 5000);

        main.findViewById(R.id.menuItemUser).performClick();
        settle();
        main.findViewById(R.id.menuItemMenu).performClick();
        settle();
        // The switches are read again after leaving the menu and coming back, so they reflect
        // stored state, not leftover view state.
        assertTrue(((android.widget.Switch) main.findViewById(R.id.swNotifyMessage)).isChecked());
        assertFalse(((android.widget.Switch) main.findViewById(R.id.swNotifyMissedCall)).isChecked());
        assertFalse(((android.widget.Switch) main.findViewById(R.id.swListing)).isChecked());

        int[] cards = {R.id.layoutRecords, R.id.layoutPurchase, R.id.layoutSearch, R.id.layoutHelp, R.id.imgProfile, R.id.layoutProfileUpdate};
        String[] screens = {"NRecordsActivity", "NPurchaseActivity", "NSearchActivity", "NHelpActivity", "NProfileActivity", "NUpdateProfileActivity"};
        // started() takes each intent off the queue, so every step of the loop sees only the start
        // caused by its own card.
        for (int i = 0; i < cards.length; i++) {
            main.findViewById(cards[i]).performClick();
            assertEquals(screens[i], started(main));
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutLiveMode).getVisibility());
        shadowOf(main).clearNextStartedActivities();   // the random-call intro of the first main screen
        main.findViewById(R.id.layoutLiveMode).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        assertEquals("NLiveActivity", started(main));
        // The live screen needs a non-empty LIVE_ID in the configuration.
        assertFalse(go.dev.newui.utility.OpenTokConfig.LIVE_ID.isEmpty());
    }

    // ---- 7. profile editing

    @Test
    public void profileEditingSavesAboutMailBirthdayWishAndAtMostTenInterests() throws Exception {
        JSONObject me = user("Edit", "interests=1,3");
        NMainActivity main = signIn(me, new Intent()).get();
        NUpdateProfileActivity edit = Robolectric.buildActivity(NUpdateProfileActivity.class).setup().get();
        GridView chosen = edit.findViewById(R.id.gridViewInterest2);
        // The two interests from interests=1,3.
        waitFor(() -> chosen.getAdapter().getCount() == 2, 10000);
        ((EditText) edit.findViewById(R.id.editAboutMe)).setText("Likes maps");
        ((EditText) edit.findViewById(R.id.editEmail)).setText("edit@mail.example");
        EditText birthday = edit.findViewById(R.id.editBirthday);
        // Clearing first means the formatting starts from an empty field. The digits "19920317"
        // then come out as "1992/03/17".
        birthday.setText("");
        birthday.setText("19920317");
        assertEquals("1992/03/17", birthday.getText().toString());
        // The female wish is stored on the server as gender_pref 2.
        edit.findViewById(R.id.checkFemale).performClick();

        edit.findViewById(R.id.txtAreasOfInterest).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        GridView all = d.findViewById(R.id.gridViewInterest);
        // Every interest row must have an icon. Unchecked rows are clicked until the limit of ten
        // refuses more and shows a toast.
        for (int i = 0; i < all.getAdapter().getCount(); i++) {
            View row = all.getAdapter().getView(i, null, all);
            assertNotNull(((TextView) row.findViewById(R.id.txtName)).getText() + " has no icon",
                    ((ImageView) row.findViewById(R.id.imgIcon)).getDrawable());
            if (!((go.dev.newui.db.DBModel.Interest) all.getAdapter().getItem(i)).isChecked())
                row.findViewById(R.id.root).performClick();
        }
        assertEquals(str(R.string.profile_update_max_interest), ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.btnConfirm).performClick();
        // The confirm button keeps exactly ten chosen interests.
        assertEquals(10, chosen.getAdapter().getCount());

        // btnLogin saves the form. The screen finishes once the save has gone through.
        edit.findViewById(R.id.btnLogin).performClick();
        waitFor(edit::isFinishing, 10000);
        assertEquals(str(R.string.profile_update_confirm_message), ShadowToast.getTextOfLatestToast());
        JSONObject info = seen(me, id(me));
        assertEquals("Likes maps", info.getString("content"));
        assertEquals(10, info.getJSONArray("interests").length());
        JSONObject own = state(me).getJSONObject("info");
        // The birthday is sent with dashes, e.g. "1992/03/17" is stored as "1992-03-17".
        assertEquals("edit@mail.example 1992-03-17 2", own.getString("email") + " " + own.getString("birthdate") + " " + own.getInt("gender_pref"));
        // follow takes the profile screen that the editor started after saving.
        NProfileActivity shown = follow(edit, NProfileActivity.class);
        waitFor(() -> "Likes maps".equals(text(shown, R.id.txtAboutMe)), 10000);

        // A new date left unfinished is not sent: the stored birthday stays.
        NUpdateProfileActivity again = Robolectric.buildActivity(NUpdateProfileActivity.class).setup().get();
        EditText date = again.findViewById(R.id.editBirthday);
        waitFor(() -> "1992/03/17".equals(date.getText().toString()), 10000);
        date.setText("19930101");
        // "1993/01/" lacks the day, so no birthday is sent and the stored one stays.
        date.setText("1993/01/");
        again.findViewById(R.id.btnLogin).performClick();
        waitFor(again::isFinishing, 10000);
        assertEquals("1992-03-17", state(me).getJSONObject("info").getString("birthdate"));
    }

    @Test
    public void addingAnAlbumPhotoFromTheGalleryUploadsItForReview() throws Exception {
        JSONObject me = user("Phot", "");
        signIn(me, new Intent());
        NUpdateProfileActivity edit = Robolectric.buildActivity(NUpdateProfileActivity.class).setup().get();
        // The permission and mounted storage are set before the add-photo dialog is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        edit.findViewById(R.id.btnAddNewPhoto).performClick();
        // Position 1 of the bottom dialog picks from the gallery.
        pick(R.id.listView, 1);
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // An 80×60 PNG in the cache directory plays the picked picture.
        File picture = new File(edit.getCacheDir(), "picked.png");
        try (OutputStream o = new FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        // The crop activity runs for real from the crop intent, and its result is handed back to
        // the editor.
        Activity cropper = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity.class, crop.intent).setup().get();
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The pending label shows at once. The server lists the album upload as pending review and
        // its album holds one photo.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.txtPendingAlbum).getVisibility());
        waitFor(() -> { try { return seen(me, id(me)).getJSONArray("pendingTypes").toString().contains("album"); } catch (Exception e) { return false; } }, 10000);
        assertEquals(1, state(me).getJSONObject("info").getJSONArray("album").length());
    }

    // ---- 8. album

    /** Uploads a picture to the user's album as the app's upload does (multipart, token in the query). */
    static void upload(JSONObject u) throws Exception {
        // The token travels in the query string, not in the form.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.PORT + "/profile/upload/album/?token=" + u.getJSONObject("auth").getString("token")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream o = c.getOutputStream()) {
            // One part named "file", with boundary b0 and the three bytes "png" as content.
            o.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\npng\r\n--b0--\r\n".getBytes());
        }
        // Reading the response sends the request. HttpURLConnection throws an IOException here for
        // an error status, so a failed upload fails the test.
        c.getInputStream().close();
    }

    @Test
    public void albumMakesAPhotoTheProfilePhotoOrRemovesItAndClosesWhenEmpty() throws Exception {
        JSONObject me = user("Albm", "");
        // Two uploads give the album two photos.
        upload(me);
        upload(me);
        signIn(me, new Intent());
        NUpdateProfileActivity edit = Robolectric.buildActivity(NUpdateProfileActivity.class).setup().get();
        edit.findViewById(R.id.imgProfile).performClick();
        NGalleryActivity gallery = follow(edit, NGalleryActivity.class);
        RecyclerView grid = gallery.findViewById(R.id.recyclePhotoList);
        waitFor(() -> grid.getChildCount() == 2, 5000);
        // Read before any change, so the url of the second photo can be compared after it becomes
        // the profile photo.
        JSONArray album = state(me).getJSONObject("info").getJSONArray("album");

        // The second photo's menu, position 0, sets it as profile photo after a confirming
        // question.
        grid.getChildAt(1).findViewById(R.id.imgProfile).performClick();
        pick(R.id.listView, 0);
        assertEquals(str(R.string.gallery_set_as_profile_ask), confirm());
        waitFor(() -> str(R.string.gallery_set_as_profile_profile).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(album.getJSONObject(1).getString("url"), state(me).getJSONObject("info").getString("photo"));

        // Removes the first photo twice. left counts the photos that should remain, 1 and then 0.
        // n is copied because the lambda needs an effectively final value.
        for (int left = 1; left >= 0; left--) {
            grid.getChildAt(0).findViewById(R.id.imgProfile).performClick();
            pick(R.id.listView, 1);
            assertEquals(str(R.string.gallery_remove_photo_ask), confirm());
            int n = left;
            waitFor(() -> { try { return state(me).getJSONObject("info").getJSONArray("album").length() == n; } catch (Exception e) { return false; } }, 10000);
            settle();
        }
        assertEquals(str(R.string.gallery_removed), ShadowToast.getTextOfLatestToast());
        // With the last photo removed, the gallery closes itself.
        assertTrue(gallery.isFinishing());
    }

    // ---- 9. password

    @Test
    public void passwordChangeChecksTheOldOneAndTheRepeatOnTheServer() throws Exception {
        JSONObject me = user("Pasw", "");
        // Sets the first password, with an empty old one.
        call(me, "/profile/update/password", "old=&new=first1&new2=first1");
        signIn(me, new Intent());
        NUpdatePasswordActivity p = Robolectric.buildActivity(NUpdatePasswordActivity.class).setup().get();
        // Each try holds old password, new, repeat, and the message the server's answer should
        // show in an alert.
        String[][] tries = {{"wrong9", "second2", "second2", "The current password is not correct."},
                {"first1", "second2", "other3", "The new passwords do not match."}};
        for (String[] t : tries) {
            ((EditText) p.findViewById(R.id.editOldPassword)).setText(t[0]);
            ((EditText) p.findViewById(R.id.editNewPassword)).setText(t[1]);
            ((EditText) p.findViewById(R.id.editNewAgainPassword)).setText(t[2]);
            p.onUpdateClick(null);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && t[3].equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
            // Cleared so that the next try's wait cannot match the previous alert.
            ShadowAlertDialog.reset();
            assertFalse(p.isFinishing());
        }
        ((EditText) p.findViewById(R.id.editNewAgainPassword)).setText("second2");
        p.onUpdateClick(null);
        waitFor(p::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(str(R.string.password_updated), ShadowToast.getTextOfLatestToast());
        // The server now accepts second2 as the old password.
        assertTrue(call(me, "/profile/update/password", "old=second2&new=x&new2=x").getBoolean("result"));
    }

    // ---- 10. own data on resume

    @Test
    public void onResumeTheListRereadsOwnDataAndCreditAndBadgesFollow() throws Exception {
        JSONObject me = user("Rfsh", ""), friend = user("Rfsf", "");
        ActivityController<NMainActivity> c = signIn(me, new Intent());
        NMainActivity main = c.get();
        // Credit starts at 20, and the message badge is hidden because nothing is unread.
        waitFor(() -> "20".equals(text(main, R.id.txtJeton)), 10000);
        assertNull(text(main, R.id.txtCountMessage));
        call(friend, "/message/send", "id=" + id(me) + "&content=hello");
        call(me, "/gift/send", "id=" + id(friend) + "&gift_id=2&content=");   // from another phone: 10 coins
        // Pausing and resuming makes the list reread own data. The gift's 10 coins leave 10, and
        // the one message shows on the badge.
        c.pause().resume();
        waitFor(() -> "10".equals(text(main, R.id.txtJeton)) && "1".equals(text(main, R.id.txtCountMessage)), 10000);
        // The coin area starts the purchase screen.
        main.findViewById(R.id.layoutGetCoin).performClick();
        assertEquals("NPurchaseActivity", started(main));
    }
}
