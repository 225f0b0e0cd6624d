/*
 * Drives the purchase, tariff, settings, notification, end-membership, help, FAQ, terms, privacy,
 * web-page and rate screens through Robolectric against a server reached with AppHarness.post.
 * Each result is checked both on screen and in what the server stored or logged. Most tests first
 * create a guest with guest() or sign in with signIn(), which loads the reply into NUserData and
 * keeps the user JSON in user. finance() and log() then read the server's side. Because started()
 * consumes the next started-activity intent, checks after several taps must read the intents in
 * the order the taps produced them.
 */
package go.dev.newui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import go.dev.newui.db.MatDB;
import go.dev.newui.fragments.BaseFragment;
import go.dev.newui.fragments.NMenuFragment;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.ServiceOperator;

import static go.dev.newui.AppHarness.find;
import static go.dev.newui.AppHarness.follow;
import static go.dev.newui.AppHarness.launch;
import static go.dev.newui.AppHarness.post;
import static go.dev.newui.AppHarness.serverLog;
import static go.dev.newui.AppHarness.texts;
import static go.dev.newui.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase, tariffs, settings, help, the info pages, the web pages and the rating dialog, against the stand-in server. */
public class PurchaseSettingsTest extends AppCase {
    /**
     * Counts guest() calls across every test in this JVM; being static, it keeps guest ids
     * distinct even between test instances.
     */
    private static int users;
    /**
     * The user object of the last signIn reply, read later for the expected user_name.
     */
    private JSONObject user;

    @Before
    public void fresh() throws Exception {
        // This flag is static, so a value left by an earlier test in the same JVM is cleared
        // before each test.
        NDialog.isOpenRatePopup = false;
    }

    /** Signs in through the server's own endpoint and loads the reply as the login screen does. */
    private String signIn(String path, String body) throws Exception {
        // The platform fields are appended to every sign-in body, and the whole reply, not just
        // its user object, is passed to loadUserInfo.
        JSONObject reply = new JSONObject(post(path, body + "&platform=android&platformid=t&version=25"));
        NUserData.getInstance().loadUserInfo(reply);
        user = reply.getJSONObject("user");
        return user.getJSONObject("info").getString("id");
    }

    private String guest() throws Exception {
        // The nanoTime plus the incremented counter make every call send a guest_id not used
        // before in this run.
        return signIn("/login/guest", "guest_id=purchase-" + System.nanoTime() + "-" + (++users));
    }

    private JSONObject finance() throws Exception {
        // Queried afresh with the current AppControl.Token, so the result is the server's finance
        // record, independent of what NUserData holds.
        return new JSONObject(post("/service/initiate", "token=" + AppControl.Token)).getJSONObject("user").getJSONObject("finance");
    }

    private static void confirmDialog() {
        // Acts on whichever dialog opened last, so it must come right after the tap that opened
        // the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
    }

    private static void pickBottomItem(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // performItemClick gets a null view; only the position and its adapter item id reach the
        // list's item listener.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    private static String started(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // started activity, or null once none is left.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getDataString() : i.getComponent().getClassName();
    }

    /** Lets a request that should not have been sent reach the server if it had been. */
    private static void settle() {
        // The condition turns true 500 ms from now, inside the 2000 passed to waitFor, so this is
        // a fixed half-second pause before checking that nothing reached the server.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end, 2000);
    }

    private static void touchAndClick(View v) {
        // An ACTION_DOWN at (1,1) goes through the view's touch dispatch before performClick, so
        // the switch gets a touch followed by a click, as from a finger.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.performClick();
    }

    @Test
    public void nonSubscriberSeesOfferAndTappingItBuysNothing() throws Exception {
        String id = guest();
        String credit = finance().getString("credit");
        // showRatePopup is filled with a real initiate reply so that finding it null afterwards
        // shows the purchase screen cleared it on launch.
        AppControl.showRatePopup = new JSONObject(post("/service/initiate", "token=" + AppControl.Token));
        // The client credit is set to -1 so the assertion below proves the screen reloads finance
        // from the server on launch.
        NUserData.getInstance().getFinance().setCredit("-1");
        NPurchaseActivity a = launch(NPurchaseActivity.class, new Intent()).get();

        assertNull(AppControl.showRatePopup);
        assertEquals(credit, NUserData.getInstance().getFinance().getCredit());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In-app billing service is unavailable"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_sub_package).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_package).getVisibility());

        // The tap on the offer's button is expected only to be logged by the server; the checks
        // after it show no credit, subscription or purchase line changed.
        find(a.findViewById(R.id.layout_sub_package), Button.class).performClick();
        waitFor(() -> log().contains("purchase click " + id + " 1 com.cheeky.goldmembership"), 10000);
        assertFalse(a.isFinishing());
        assertEquals(credit, finance().getString("credit"));
        assertFalse(finance().getBoolean("subscription"));
        assertFalse(log().contains("purchase of com.cheeky.goldmembership by " + id));
    }

    @Test
    public void subscriberSeesPacksTapsOneAndReadsTariffs() throws Exception {
        String id = signIn("/login/email", "email=ayla@example.com&password=ayla1234");
        String credit = finance().getString("credit");
        NPurchaseActivity a = launch(NPurchaseActivity.class, new Intent()).get();
        RecyclerView grid = a.findViewById(R.id.listViewItem);
        // The packs arrive after launch, so the test waits for all four before reading the grid.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4, 10000);
        assertEquals(a.getString(R.string.purchase_title_get_coint), ((TextView) a.findViewById(R.id.txtHeader)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_package).getVisibility());

        // A RecyclerView creates no view holders until it is measured and laid out, so it gets a
        // 720 by 1000 frame first; otherwise findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1000);
        // Adapter position 1 is expected to be the pack logged as com.cheeky.coins120; tapping it
        // must leave the credit unchanged on the server and in NUserData.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgItem).performClick();
        waitFor(() -> log().contains("purchase click " + id + " 0 com.cheeky.coins120"), 10000);
        assertEquals(credit, finance().getString("credit"));
        assertEquals(credit, NUserData.getInstance().getFinance().getCredit());

        a.findViewById(R.id.txtTariff).performClick();
        NPriceListActivity prices = follow(a, NPriceListActivity.class);
        ListView rows = prices.findViewById(R.id.lstPrice);
        assertEquals(4, rows.getAdapter().getCount());
        // getView with a null convertView builds row 0 straight from the adapter, without laying
        // out the list.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Video call", ((TextView) row.findViewById(R.id.txtKey)).getText().toString());
        assertEquals("10 coin / min", ((TextView) row.findViewById(R.id.txtValue)).getText().toString());
    }

    @Test
    public void tariffScreenWithoutListCloses() throws Exception {
        // A guest is expected to get no price list, so the price screen must finish on its own.
        guest();
        NPurchaseActivity a = launch(NPurchaseActivity.class, new Intent()).get();
        a.findViewById(R.id.txtTariff).performClick();
        assertTrue(follow(a, NPriceListActivity.class).isFinishing());
    }

    @Test
    public void unsignedPurchaseGrantsNothingAndHelpSendsItAgain() throws Exception {
        String id = guest();
        NPurchaseActivity a = launch(NPurchaseActivity.class, new Intent()).get();
        // The purchase data and signature extras take the shape of a billing result; this
        // signature is expected to be refused by the server.
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"com.cheeky.coins800\",\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk+by/nobody==");
        // Request code 1 with RESULT_OK is fed straight to onActivityResult, as the billing flow
        // would return it.
        a.onActivityResult(1, Activity.RESULT_OK, result);
        waitFor(a::isFinishing, 10000);
        assertTrue(log().contains("purchase of com.cheeky.coins800 by " + id + " not granted"));
        // A refused purchase must leave the guest at the expected 20 credit, with no subscription,
        // while one row stays in the local purchase log.
        assertEquals("20", finance().getString("credit"));
        assertFalse(finance().getBoolean("subscription"));
        assertEquals(1, MatDB.getInstance(a).getPurchaseLogs(0).size());

        NHelpActivity help = launch(NHelpActivity.class, new Intent()).get();
        help.findViewById(R.id.btnCheckMyOrder).performClick();
        // split yields one more piece than matches when text follows the last one, so three pieces
        // means the refusal was logged twice: once after onActivityResult and once after the help
        // screen's check button.
        waitFor(() -> log().split("purchase of com.cheeky.coins800 by " + id + " not granted").length == 3, 10000);
        // Sending it again must neither add a local log row nor show the success toast.
        assertEquals(1, MatDB.getInstance(a).getPurchaseLogs(0).size());
        assertFalse(a.getString(R.string.purchase_success_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String log() {
        // serverLog throws a checked exception; wrapping it lets log() be used inside waitFor
        // lambdas and assertions.
        try {
            return serverLog();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void settingsRowsOpenTheirScreensAndLogoutEndsTheSession() throws Exception {
        guest();
        NSettingsActivity s = launch(NSettingsActivity.class, new Intent()).get();
        // A guest is expected to have no update-password row.
        assertEquals(View.GONE, s.findViewById(R.id.layoutUpdatePassword).getVisibility());
        s.findViewById(R.id.layoutProfileUpdate).performClick();
        assertEquals(NUpdateProfileActivity.class.getName(), started(s));
        s.findViewById(R.id.layoutNotifySettings).performClick();
        assertEquals(NNotificationSettings.class.getName(), started(s));
        s.findViewById(R.id.layoutPackageInfo).performClick();
        assertEquals(NPurchaseActivity.class.getName(), started(s));
        s.findViewById(R.id.layoutEndMembership).performClick();
        assertEquals(NEndMembership.class.getName(), started(s));
        // Without a subscription the package row opens purchase; after setSubscription(true) on
        // the client, the same row opens NPackageInfo, so the choice is read from NUserData at tap
        // time.
        NUserData.getInstance().getFinance().setSubscription(true);
        s.findViewById(R.id.layoutPackageInfo).performClick();
        assertEquals(NPackageInfo.class.getName(), started(s));

        // Kept before logout clears AppControl.Token, to check afterwards that the server rejects
        // it.
        String token = AppControl.Token;
        s.findViewById(R.id.layoutExit).performClick();
        confirmDialog();
        assertEquals(NSplashActivity.class.getName(), started(s));
        assertEquals("", AppControl.Token);
        // The server-side logout may land after the splash starts, so this polls; an exception
        // from post counts as not yet.
        waitFor(() -> {
            try {
                return post("/service/initiate", "token=" + token).contains("token_invalid");
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }

    @Test
    public void languageRowRestartsTheAppInTheChosenLanguage() throws Exception {
        guest();
        // The default locale is fixed so that the current language shows as English.
        Locale.setDefault(Locale.ENGLISH);
        NSettingsActivity s = launch(NSettingsActivity.class, new Intent()).get();
        TextView lang = s.findViewById(R.id.btnChangeLanguage);
        assertEquals("English", lang.getHint().toString());
        lang.performClick();
        // Choosing item 1 while English is current must start no activity; item 0 needs a confirm
        // and then restarts at the splash in Turkish.
        pickBottomItem(1);
        assertNull(shadowOf(s).getNextStartedActivity());

        lang.performClick();
        pickBottomItem(0);
        confirmDialog();
        NSplashActivity splash = follow(s, NSplashActivity.class);
        assertEquals("tr", splash.getResources().getConfiguration().locale.getLanguage());
        // The chosen language also reaches request parameters: ParameterStringNotToken(null) must
        // end with &lang=tr.
        assertTrue(ServiceOperator.ParameterStringNotToken(null).endsWith("&lang=tr"));
        // The default Locale and AppControl.CurrentLanguage are global, so they are put back for
        // later tests.
        Locale.setDefault(Locale.ENGLISH);
        AppControl.CurrentLanguage = "";
    }

    @Test
    public void notificationSwitchesShowStoredSettingsAndSendFlips() throws Exception {
        guest();
        // Missed-call notices are turned off on the server before launch, and the reloaded
        // initiate reply carries that into NUserData, so the screen must show that switch
        // unchecked.
        post("/settings", "type=notification_missedcall&action=0&token=" + AppControl.Token);
        NUserData.getInstance().loadUserInfo(new JSONObject(post("/service/initiate", "token=" + AppControl.Token)));
        NNotificationSettings n = launch(NNotificationSettings.class, new Intent()).get();
        Switch all = n.findViewById(R.id.swNotifyAll), like = n.findViewById(R.id.swNotifyLike);
        assertTrue(((Switch) n.findViewById(R.id.swNotifyMessage)).isChecked());
        assertFalse(((Switch) n.findViewById(R.id.swNotifyMissedCall)).isChecked());

        // Each flip is awaited in NUserData's notify settings before the next, so the two changes
        // happen in order.
        touchAndClick(like);
        waitFor(() -> !NUserData.getInstance().getNotify().isLike(), 10000);
        touchAndClick(all);
        waitFor(() -> !NUserData.getInstance().getNotify().isAll(), 10000);
        // With all notifications off, the single switches are disabled, yet gift stays stored as
        // 1: turning all off leaves the other flags as they were.
        assertFalse(like.isEnabled());
        assertFalse(((Switch) n.findViewById(R.id.swNotifyGift)).isEnabled());
        JSONObject stored = new JSONObject(post("/service/initiate", "token=" + AppControl.Token)).getJSONObject("user").getJSONObject("notification");
        assertEquals("0", stored.getString("notification_all"));
        assertEquals("0", stored.getString("notification_like"));
        assertEquals("1", stored.getString("notification_gift"));
    }

    @Test
    public void packageInfoShowsTheSubscriptionRows() throws Exception {
        guest();
        NPackageInfo p = launch(NPackageInfo.class, new Intent()).get();
        LinearLayout root = p.findViewById(R.id.root);
        // The rows are added to root after launch, so the test waits for two children before
        // reading the texts.
        waitFor(() -> root.getChildCount() == 2, 10000);
        assertTrue(texts(p).contains("Gold membership"));
        assertTrue(texts(p).contains("Send messages without spending coins."));
    }

    /** Starts the app signed out, as the splash fills mat.db's lookup tables (the cancellation reasons among them). */
    private static void loadReasons() {
        NSplashActivity splash = launch(NSplashActivity.class, new Intent()).get();
        // The splash only starts its next screen after filling the tables, so a started activity
        // marks them ready; up to 20 s is allowed.
        waitFor(() -> shadowOf(splash).getNextStartedActivity() != null, 20000);
    }

    @Test
    public void endMembershipWithOtherReasonClosesTheAccountAndLogsOut() throws Exception {
        loadReasons();
        String id = guest();
        String token = AppControl.Token;
        NEndMembership e = launch(NEndMembership.class, new Intent()).get();
        RadioGroup group = e.findViewById(R.id.radioGroup);
        // Four reasons are expected from the tables loadReasons filled; the radio button with view
        // id 99 shows the comment field, and 99 is also the reason number the server logs.
        assertEquals(4, group.getChildCount());
        group.findViewById(99).performClick();
        assertEquals(View.VISIBLE, e.findViewById(R.id.layoutComment).getVisibility());
        ((EditText) e.findViewById(R.id.editMessage)).setText("moving away");
        e.findViewById(R.id.btnContinue).performClick();
        confirmDialog();
        // Closing must end at the splash, log the reason with its comment, and make the token kept
        // earlier invalid.
        waitFor(() -> NSplashActivity.class.getName().equals(started(e)), 10000);
        assertTrue(log().contains("account " + id + " closed, reason 99 moving away"));
        assertTrue(post("/service/initiate", "token=" + token).contains("token_invalid"));
    }

    @Test
    public void endMembershipWithoutReasonDoesNothing() throws Exception {
        loadReasons();
        String id = guest();
        NEndMembership e = launch(NEndMembership.class, new Intent()).get();
        // Continue and confirm with no reason checked must send nothing; settle gives such a
        // request time to arrive before the log is read.
        e.findViewById(R.id.btnContinue).performClick();
        confirmDialog();
        settle();
        assertNull(shadowOf(e).getNextStartedActivity());
        assertFalse(log().contains("account " + id + " closed"));
        assertEquals(View.GONE, e.findViewById(R.id.layoutComment).getVisibility());
    }

    @Test
    public void helpSendsTheMessageAndOpensItsLinks() throws Exception {
        String id = guest();
        NHelpActivity h = launch(NHelpActivity.class, new Intent()).get();
        // The name shown is the user_name from the sign-in reply; a guest has no email row.
        assertEquals(user.getJSONObject("info").getString("user_name"), ((TextView) h.findViewById(R.id.txtName)).getText().toString());
        assertEquals(View.GONE, h.findViewById(R.id.txtEmail).getVisibility());

        // The list is opened again before each pick, as pickBottomItem reads the latest dialog;
        // item 0 opens the FAQ, items 1 and 2 start an activity whose type extra is terms or
        // privacy.
        h.findViewById(R.id.btnQuestionMark).performClick();
        pickBottomItem(0);
        assertEquals(NFAQActivity.class.getName(), started(h));
        h.findViewById(R.id.btnQuestionMark).performClick();
        pickBottomItem(1);
        assertEquals("terms", shadowOf(h).getNextStartedActivity().getStringExtra("type"));
        h.findViewById(R.id.btnQuestionMark).performClick();
        pickBottomItem(2);
        assertEquals("privacy", shadowOf(h).getNextStartedActivity().getStringExtra("type"));
        h.findViewById(R.id.txtEndMembership).performClick();
        assertEquals(NEndMembership.class.getName(), started(h));

        ((EditText) h.findViewById(R.id.editMessage)).setText("Coins & calls = 100% + fine");
        h.findViewById(R.id.btnSend).performClick();
        waitFor(h::isFinishing, 10000);
        assertEquals(h.getString(R.string.help_send_success), ShadowToast.getTextOfLatestToast());
        assertTrue(log().contains("contact from " + id + " : " + user.getJSONObject("info").getString("user_name") + " - Coins & calls = 100% + fine"));
    }

    @Test
    public void helpWithEmptyMessageSendsNothing() throws Exception {
        String id = guest();
        NHelpActivity h = launch(NHelpActivity.class, new Intent()).get();
        h.findViewById(R.id.btnSend).performClick();
        settle();
        // An empty message must keep the screen open and post no contact.
        assertFalse(h.isFinishing());
        assertFalse(log().contains("contact from " + id));
    }

    @Test
    public void faqShowsHeadersQuestionsAndAnswersWithoutLogin() {
        // No sign-in happens here: the FAQ must load without a token.
        NFAQActivity f = launch(NFAQActivity.class, new Intent()).get();
        LinearLayout root = f.findViewById(R.id.root);
        waitFor(() -> root.getChildCount() == 5, 10000);
        assertTrue(texts(f).contains("Account"));
        assertTrue(texts(f).contains("How do I change my password?"));
        assertTrue(texts(f).contains("Open Settings and choose Update password."));
    }

    @Test
    public void termsAndPrivacyFromLoginShowTheirText() {
        NLoginActivity login = launch(NLoginActivity.class, new Intent()).get();
        login.openTermOfUse();
        NPrivacyActivity terms = follow(login, NPrivacyActivity.class);
        // Terms and privacy open the same activity class; each time the page text is awaited, and
        // the terms page must also show the terms_of_use string.
        waitFor(() -> texts(terms).toString().contains("Be kind to other members."), 10000);
        assertTrue(texts(terms).contains(login.getString(R.string.terms_of_use)));
        login.openPrivacy();
        NPrivacyActivity privacy = follow(login, NPrivacyActivity.class);
        waitFor(() -> texts(privacy).toString().contains("We keep your profile"), 10000);
    }

    /** Calls a method of a web page's bridge as the page does: on the web view's own thread, not the main one. */
    private static void callFromPage(Object bridge, String method, String arg) throws Exception {
        // A lambda cannot assign a local, so a one-element array carries the failure out of the
        // thread.
        Throwable[] failed = {null};
        Thread page = new Thread(() -> {
            try {
                // Reflection finds the bridge method by name with one String parameter; a failure
                // inside it arrives wrapped in InvocationTargetException.
                bridge.getClass().getMethod(method, String.class).invoke(bridge, arg);
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        page.start();
        // join lets the call finish before the test goes on, and the failure is rethrown on the
        // test thread, where JUnit sees it.
        page.join();
        if (failed[0] != null) throw new AssertionError(failed[0]);
    }

    @Test
    public void webPageBridgeRatesAndClosesToMenuOrRecords() throws Exception {
        String id = guest();
        NMainActivity main = launch(NMainActivity.class, new Intent()).get();
        Bundle b = new Bundle();
        String url = NewServiceList.withdraw + "?token=" + AppControl.Token + "&forcehtml=true";
        b.putString("url", url);
        main.startActivity(NGeneralWebViewActivity.class, b);
        NGeneralWebViewActivity web = follow(main, NGeneralWebViewActivity.class);
        WebView view = web.findViewById(R.id.webView);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // post takes a path, so the URL is cut from /withdraw on; the page served for it must
        // contain the bridge call closeScreen('Logs').
        assertTrue(post(url.substring(url.indexOf("/withdraw")), "").contains("JSInterface.closeScreen('Logs')"));
        // The object the activity registered under JSInterface, the name the page's script calls.
        Object bridge = shadowOf(view).getJavascriptInterface("JSInterface");

        // Counting the pieces split at POST /service/initiate gives the initiate calls so far;
        // closeScreen('Users') must raise that count by at least one.
        int initiated = log().split("POST /service/initiate").length;
        callFromPage(bridge, "closeScreen", "Users");
        waitFor(() -> log().split("POST /service/initiate").length > initiated, 10000);
        // Logs must finish the web screen and start the records screen from main; Menu must then
        // switch BaseFragment.instance to the menu fragment.
        callFromPage(bridge, "closeScreen", "Logs");
        waitFor(web::isFinishing, 5000);
        assertEquals(NRecordsActivity.class.getName(), started(main));
        callFromPage(bridge, "closeScreen", "Menu");
        waitFor(() -> BaseFragment.instance instanceof NMenuFragment, 10000);

        // rateApp gets the stars as a string; 5 must be logged by the server and send the user to
        // this package's store page.
        callFromPage(bridge, "rateApp", "5");
        waitFor(() -> log().contains("app rated 5 by " + id), 10000);
        assertEquals("market://details?id=" + main.getPackageName(), started(main));
    }

    @Test
    public void rateDialogSendsStarsThanksAndOpensStoreForFive() throws Exception {
        String id = guest();
        NPackageInfo a = launch(NPackageInfo.class, new Intent()).get();
        boolean[] low = {false};
        NDialog.showRateUs(a, () -> low[0] = true);
        Dialog rate = ShadowDialog.getLatestDialog();
        // With no stars set, confirm must leave the dialog open.
        rate.findViewById(R.id.btnConfirm).performClick();
        assertTrue(rate.isShowing());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(3);
        rate.findViewById(R.id.btnConfirm).performClick();
        assertTrue(low[0]);
        assertEquals(a.getString(R.string.message_after_rate_app), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString());
        waitFor(() -> log().contains("app rated 3 by " + id), 10000);

        // A null callback is allowed here; five stars open the store instead of calling it.
        NDialog.showRateUs(a, null);
        rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        rate.findViewById(R.id.btnConfirm).performClick();
        assertEquals("market://details?id=" + a.getPackageName(), started(a));
        waitFor(() -> log().contains("app rated 5 by " + id), 10000);
    }
}
