/*
 * Drives the app's sign-in and sign-up screens under Robolectric against a test server that the
 * harness reaches over HTTP, and checks both the screens they open and the account state stored on
 * the device and on the server. Most tests first prepare an account directly through the server
 * API, then build an activity, tap its views, wait for the next started activity and take it with
 * nextScreen or follow. Codes and passwords that the server would send are read back from its log
 * with logged and a regex, and last picks the newest match. Tests that type phone numbers or pick
 * countries call start first, so that the lookup data is in the local database.
 */
package go.dev.newui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.lordetra.cheeky.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.NUserData;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.MyPreference;

import static go.dev.newui.AppHarness.choose;
import static go.dev.newui.AppHarness.click;
import static go.dev.newui.AppHarness.follow;
import static go.dev.newui.AppHarness.logged;
import static go.dev.newui.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in and sign-up: guest, Facebook, Google, phone or e-mail with a code, password, profile completion, logout. */
public class LoginTest extends AppCase {
    /**
     * Every call carries the same platform, platform id and version fields, so callers pass only
     * their own form fields, already joined with '&'. The reply must be a JSON object, or the
     * constructor throws.
     */
    private static JSONObject api(String path, String params) throws Exception {
        return new JSONObject(AppHarness.post(path, params + "&platform=android&platformid=t&version=25"));
    }

    /**
     * Gives values that differ between calls, to keep accounts, tokens and numbers from clashing
     * across runs. For example, a nanoTime of 123456789012 leaves 6789012 after the modulo, and
     * adding ten million gives "16789012", eight digits for any non-negative time.
     */
    private static String unique() {
        return String.valueOf(System.nanoTime() % 10000000L + 10000000L);
    }

    /**
     * Takes the newest entry, such as the latest code the server logged. An empty list makes
     * get(-1) throw, which fails the test.
     */
    private static String last(List<String> values) {
        return values.get(values.size() - 1);
    }

    /** A guest account on the server with its profile complete; returns its guest id. */
    private static String completeGuest() throws Exception {
        String id = "guest-" + unique();
        // The guest login both creates and signs in the account, so its auth token can be used at
        // once for the profile update.
        String token = api("/login/guest", "guest_id=" + id).getJSONObject("user").getJSONObject("auth").getString("token");
        // With both the gender and the interest set, the app treats the profile as complete and
        // goes straight to the main screen rather than to profile completion.
        api("/profile/update/info", "gender=1&interest_gender=2&token=" + token);
        return id;
    }

    /** The login screen with this guest id stored, as the start screen leaves it, after a tap on the guest button. */
    private static NLoginActivity guestLogin(String guestId) {
        // The id has to be stored before the activity is built, because the guest button acts on
        // what is already in preferences.
        MyPreference.getInstance().setString(RuntimeEnvironment.getApplication(), "key_guest_id", guestId);
        NLoginActivity login = Robolectric.buildActivity(NLoginActivity.class).setup().get();
        login.findViewById(R.id.btnGuest).performClick();
        // Fails the test if the tap has not started a screen within ten seconds. The intent is
        // only peeked here, so callers can still read it with nextScreen or follow.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
        return login;
    }

    /** Runs the start screen until it moves on, and returns the screen it opens; the lookup data (countries...) is then in mat.db. */
    private static String start() {
        NSplashActivity splash = Robolectric.buildActivity(NSplashActivity.class).setup().get();
        // This wait is twice the others because the start screen loads its lookup data before it
        // moves on.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        return nextScreen(splash);
    }

    private static String nextScreen(Activity a) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // returns the screen started after it. With nothing started it returns null, and this line
        // throws.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static String message() {
        // Waits up to ten seconds because messages from the server only appear once the request
        // has returned.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void guestWithCompleteProfileIsStoredAndMainOpens() throws Exception {
        NLoginActivity login = guestLogin(completeGuest());

        // nextScreen consumes the intent, so any later check on this activity sees only screens
        // started after main.
        assertEquals(NMainActivity.class.getName(), nextScreen(login));
        assertTrue(login.isFinishing());
        DBModel.User user = MatDB.getInstance(login).getUser();
        // The token is checked in all three places the session lives: the user singleton, the
        // database row and AppControl.
        assertEquals(NUserData.getInstance().getAuth().getToken(), user.token);
        assertEquals(AppControl.Token, user.token);
    }

    @Test
    public void guestWithoutGendersCompletesProfileThenMainOpens() throws Exception {
        // A fresh guest id the server has never seen has no genders, so login stops at profile
        // completion and nothing is stored yet.
        NLoginActivity login = guestLogin("guest-" + unique());
        assertNull(MatDB.getInstance(login).getUser());
        NSelectionInterest selection = follow(login, NSelectionInterest.class);

        // While a choice is missing nothing is sent (no wait dialog).
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The first tap is made with no choice, and the second with only the own gender chosen.
        click(selection, "Complete");
        selection.findViewById(R.id.checkFemale).performClick();
        click(selection, "Complete");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        selection.findViewById(R.id.checkBothInterest).performClick();
        click(selection, "Complete");
        waitFor(() -> shadowOf(selection).peekNextStartedActivity() != null, 10000);
        assertEquals(NMainActivity.class.getName(), nextScreen(selection));
        assertTrue(login.isFinishing());
        DBModel.User user = MatDB.getInstance(selection).getUser();
        // The female choice is stored locally as gender 2, and "both" as an interest is saved on
        // the server as gender_pref 3.
        assertEquals(2, user.gender);
        JSONObject info = api("/userinfo", "id=" + user.id + "&token=" + user.token).getJSONObject("user").getJSONObject("info");
        assertEquals(3, info.getInt("gender_pref"));
    }

    @Test
    public void facebookSignInSendsTheSdkTokenAndLinksOpenTermsAndPrivacy() throws Exception {
        String fbToken = "fb" + unique();
        // The server account is made first with the same access token, so the token that the SDK
        // returns below leads to that account; its profile is completed so that main opens.
        JSONObject account = api("/login/facebook", "accessToken=" + fbToken).getJSONObject("user");
        api("/profile/update/info", "gender=2&interest_gender=1&token=" + account.getJSONObject("auth").getString("token"));
        NLoginActivity login = Robolectric.buildActivity(NLoginActivity.class).setup().get();

        // The terms and privacy intents are consumed here, so the next intent taken after the
        // Facebook tap is the SDK's own screen.
        login.findViewById(R.id.txtTermOfUse).performClick();
        Intent terms = shadowOf(login).getNextStartedActivity();
        assertEquals(NPrivacyActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("terms", terms.getStringExtra("type"));
        login.findViewById(R.id.txtPrivacyPolicies).performClick();
        assertEquals("privacy", shadowOf(login).getNextStartedActivity().getStringExtra("type"));

        login.findViewById(R.id.btnFacebook).performClick();
        Intent sdk = shadowOf(login).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", sdk.getComponent().getClassName());
        // The SDK's sign-in screen ends this way once the user has signed in: a token for the request it was given.
        Parcelable request = sdk.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // Most of the token's fields are null, and the token string is the one the server already
        // knows.
        AccessToken token = new AccessToken(fbToken, FacebookSdk.getApplicationId(), "fb-user", Arrays.asList("public_profile", "email"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        // The result factory is not public, so it is looked up by name with the request's runtime
        // class and made accessible before being invoked.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // Handing the result to the started SDK intent lets the SDK match it to its pending
        // request and pass the token to the app's callback.
        shadowOf(login).receiveResult(sdk, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));

        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
        assertEquals(NMainActivity.class.getName(), nextScreen(login));
        assertEquals(account.getJSONObject("info").getString("id"), MatDB.getInstance(login).getUser().id);
    }

    @Test
    public void googleSignInSendsTheServerAuthCode() throws Exception {
        String code = "g" + unique();
        // No profile update follows here, unlike the Facebook test, so the account stays without
        // genders.
        JSONObject account = api("/login/google", "code=" + code).getJSONObject("user");
        NLoginActivity login = Robolectric.buildActivity(NLoginActivity.class).setup().get();

        login.findViewById(R.id.btnGoogle).performClick();
        Intent sdk = shadowOf(login).getNextStartedActivity();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", sdk.getComponent().getClassName());
        // Google's sign-in screen hands back the signed-in account; its JSON form as the library keeps it.
        GoogleSignInAccount signedIn = GoogleSignInAccount.zaa(new JSONObject().put("serverAuthCode", code)
                .put("expirationTime", "0").put("grantedScopes", new JSONArray()).put("obfuscatedIdentifier", "x").toString());
        shadowOf(login).receiveResult(sdk, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", signedIn));

        // The new account has no genders yet: profile completion comes next.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
        assertEquals(NSelectionInterest.class.getName(), nextScreen(login));
        // The check reads the user singleton, since profile completion comes before the account
        // reaches the database in this flow.
        assertEquals(account.getJSONObject("info").getString("id"), NUserData.getInstance().getInfo().getId());
    }

    @Test
    public void phoneSignUpSendsTheFormAndTheServerSendsACode() throws Exception {
        // The country list loaded by start gives the default dial code and the choices offered
        // below.
        start();
        NLoginActivity login = Robolectric.buildActivity(NLoginActivity.class).setup().get();
        login.findViewById(R.id.btnRegisterPhone).performClick();
        NRegisterPhoneOrEmailActivity form = AppHarness.follow(login, NRegisterPhoneOrEmailActivity.class);
        // The dial code shown by default is checked before any country is picked.
        assertEquals("+90", text(form, R.id.btnOpenCountryCode));

        ((EditText) form.findViewById(R.id.editUsername)).setText("Deniz");
        form.findViewById(R.id.checkFemale).performClick();
        form.findViewById(R.id.btnSelectDay).performClick();
        // choose picks an entry by its text in the list that the preceding tap opened.
        choose("07");
        form.findViewById(R.id.btnSelectMonth).performClick();
        choose("05");
        form.findViewById(R.id.btnSelectYear).performClick();
        choose("1990");
        form.findViewById(R.id.btnOpenCountryCode).performClick();
        choose("Germany (+49)");
        assertEquals("+49", text(form, R.id.btnOpenCountryCode));
        String number = "15" + unique();
        ((EditText) form.findViewById(R.id.editUserPhone)).setText("00" + number);
        assertEquals(number, text(form, R.id.editUserPhone));

        form.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null, 10000);
        Intent verify = shadowOf(form).getNextStartedActivity();
        assertEquals(NVerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("phone", verify.getStringExtra("register_type"));
        assertEquals("49", verify.getStringExtra("country_id"));
        assertEquals(number, verify.getStringExtra("msisdn"));
        // Day, month and year are sent together as one year-month-day string, and gender as the
        // string form of its number.
        assertEquals("1990-05-07", verify.getStringExtra("birthdate"));
        assertEquals("2", verify.getStringExtra("gender"));
        // The plus sign is escaped because the text is a regex. This confirms that the server
        // received the number with the chosen country code.
        logged("would send to \\+49" + number + ": your code is (\\d+)");
    }

    @Test
    public void signUpScreensNeedTheirTypeAndEveryField() {
        Intent none = new Intent(RuntimeEnvironment.getApplication(), NRegisterPhoneOrEmailActivity.class);
        // Without a register_type extra, each sign-up screen finishes at once instead of showing a
        // form.
        assertTrue(AppHarness.launch(NRegisterPhoneOrEmailActivity.class, none).get().isFinishing());
        assertTrue(AppHarness.launch(NVerifyActivity.class, new Intent(none).setClass(RuntimeEnvironment.getApplication(), NVerifyActivity.class)).get().isFinishing());

        NRegisterPhoneOrEmailActivity form = AppHarness.launch(NRegisterPhoneOrEmailActivity.class, new Intent(none).putExtra("register_type", "email")).get();
        ((EditText) form.findViewById(R.id.editUsername)).setText("Ece");
        ((EditText) form.findViewById(R.id.editUserEmail)).setText("ece@example.com");
        form.findViewById(R.id.checkMale).performClick();
        // The birth date is never chosen, so the form has to reject the tap even though the name,
        // e-mail and gender are set.
        form.findViewById(R.id.btnContinue).performClick();
        assertEquals(form.getString(R.string.register_empty_field), message());
        // After the rejected tap no screen is started, and the message is the only effect.
        assertNull(shadowOf(form).peekNextStartedActivity());
    }

    @Test
    public void verificationCodeSignsInAndWrongCodeShowsServerMessage() throws Exception {
        String email = "v" + unique() + "@example.com";
        String code = "would send to " + email + ": your code is (\\d+)";
        // Registering through the API sends the first code, so the screen opened next has
        // something to verify.
        api("/register/email", "user_name=Vera&gender=2&birthdate=1991-02-03&email=" + email);
        NVerifyActivity verify = AppHarness.launch(NVerifyActivity.class, new Intent(RuntimeEnvironment.getApplication(), NVerifyActivity.class)
                .putExtra("register_type", "email").putExtra("email", email).putExtra("user_name", "Vera")
                .putExtra("gender", "2").putExtra("birthdate", "1991-02-03")).get();
        assertEquals(verify.getString(R.string.verify_title_mail), text(verify, R.id.txtMessage));
        // Exactly one code is logged, which shows that opening the screen sends none of its own.
        assertEquals(1, logged(code).size());

        verify.findViewById(R.id.txtSendAgain).performClick();
        waitFor(() -> logged(code).size() == 2, 10000);

        EditText field = verify.findViewById(R.id.editCode);
        // This wrong code is rejected by the server, and its message is shown as it stands.
        field.setText("00000");
        verify.findViewById(R.id.btnConfirm).performClick();
        assertEquals("The code is not correct.", message());

        // The newest code is used, since a second code has just been requested.
        field.setText(last(logged(code)));
        verify.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(verify).getNextStartedActivity();
        assertEquals(NSelectionInterest.class.getName(), next.getComponent().getClassName());
        // The gender given as an extra is passed on, so the selection screen can start from it.
        assertEquals("2", next.getStringExtra("selected_gender"));
        DBModel.User user = MatDB.getInstance(verify).getUser();
        assertEquals("Vera", user.nickName);
        assertEquals(email, api("/userinfo", "id=" + user.id + "&token=" + user.token).getJSONObject("user").getJSONObject("info").getString("email"));
    }

    @Test
    public void mainScreenUploadsThePendingProfilePhoto() throws Exception {
        NLoginActivity login = guestLogin(completeGuest());
        File photo = new File(login.getCacheDir(), "cropped_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small JPEG is written into the cache, under the name where the app keeps a cropped
            // photo.
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A non-empty path in this preference marks a photo as still waiting to be uploaded.
        MyPreference.getInstance().setString(login, "user_profile_image_url", photo.getAbsolutePath());

        NMainActivity main = follow(login, NMainActivity.class);
        // The main screen empties the preference once the upload is done, which makes it the
        // signal to stop waiting.
        waitFor(() -> MyPreference.getInstance().getString(main, "user_profile_image_url").isEmpty(), 10000);
        DBModel.User user = MatDB.getInstance(main).getUser();
        JSONObject info = api("/userinfo", "id=" + user.id + "&token=" + user.token).getJSONObject("userInfo");
        assertEquals("album", info.getJSONArray("pendingTypes").getString(0));
        // The byte count the server logs must equal the file's length, so the whole file was sent.
        assertEquals(String.valueOf(photo.length()), last(logged("album photo \\d+ of " + user.id + " stored, (\\d+) bytes")));
    }

    @Test
    public void passwordLoginByPhoneOpensMainAndWrongPasswordShowsServerMessage() throws Exception {
        start();
        String number = "5" + unique();
        api("/register/phone", "user_name=Pia&gender=2&birthdate=1992-01-01&country_id=90&msisdn=" + number);
        // Verifying the phone also makes the server log a password for the account, and that
        // password is read on the next line.
        api("/verify/phone", "country_id=90&msisdn=" + number + "&code=" + last(logged("to \\+90" + number + ": your code is (\\d+)")));
        String password = last(logged("to \\+90" + number + ": your password is (\\d+)"));
        NLoginActivity login = Robolectric.buildActivity(NLoginActivity.class).setup().get();
        login.findViewById(R.id.btnAlreadyMember).performClick();
        NAlreadyMemberActivity member = AppHarness.follow(login, NAlreadyMemberActivity.class);

        EditText loginId = member.findViewById(R.id.editUserLoginID);
        // The leading trunk zero is dropped from the field. Input that looks like a phone number
        // shows the country button with the default code.
        loginId.setText("0" + number);
        assertEquals(number, loginId.getText().toString());
        assertEquals(View.VISIBLE, member.findViewById(R.id.btnOpenCountryCode).getVisibility());
        assertEquals("+90", text(member, R.id.btnOpenCountryCode));
        EditText passwordField = member.findViewById(R.id.editPassword);
        // The first attempt uses a password that cannot match, and the server's message must be
        // shown.
        passwordField.setText("x" + password);
        member.findViewById(R.id.btnLogin).performClick();
        assertEquals("The login details are not correct.", message());

        passwordField.setText(password);
        member.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shadowOf(member).peekNextStartedActivity() != null, 10000);
        assertEquals(NMainActivity.class.getName(), nextScreen(member));
        assertEquals("Pia", MatDB.getInstance(member).getUser().nickName);
    }

    @Test
    public void forgottenPasswordReturnsTheLoginIdAndTheNewPasswordSignsInByEmail() throws Exception {
        start();
        String email = "f" + unique() + "@example.com";
        api("/register/email", "user_name=Fatma&gender=2&birthdate=1990-01-01&email=" + email);
        api("/verify/email", "email=" + email + "&code=" + last(logged("to " + email + ": your code is (\\d+)")));
        NAlreadyMemberActivity member = Robolectric.buildActivity(NAlreadyMemberActivity.class).setup().get();

        member.findViewById(R.id.txtForgotPassword).performClick();
        Intent asked = shadowOf(member).getNextStartedActivity();
        // The forgot-password screen is built from the exact intent that was started, so its
        // result can later go back to that request.
        NForgotPassword forgot = Robolectric.buildActivity(NForgotPassword.class, asked).setup().get();
        forgot.findViewById(R.id.btnSend).performClick();
        // A tap with an empty field has to show the empty-field message before anything is sent.
        assertEquals(forgot.getString(R.string.register_empty_field), message());

        ((EditText) forgot.findViewById(R.id.editUserLoginID)).setText(email);
        forgot.findViewById(R.id.btnSend).performClick();
        waitFor(forgot::isFinishing, 10000);
        // Two passwords are now logged: one from verification and one from the reset.
        assertEquals(2, logged("to " + email + ": your password is (\\d+)").size());

        // Feeding the forgot screen's result code and intent back to the login screen fills in the
        // id and shows the notice that a mail was sent.
        shadowOf(member).receiveResult(asked, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
        assertEquals(email, text(member, R.id.editUserLoginID));
        assertEquals(member.getString(R.string.verify_title_mail), text(member, R.id.txtReturnForgotPass));
        assertEquals(View.VISIBLE, member.findViewById(R.id.txtReturnForgotPass).getVisibility());

        // An e-mail needs no country, even where the start could not tell this phone's; the
        // session token stays out of the device's log.
        NUserData.getInstance().getInfo().setCountryId(0);
        NAlreadyMemberActivity again = Robolectric.buildActivity(NAlreadyMemberActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.editUserLoginID)).setText(email);
        ((EditText) again.findViewById(R.id.editPassword)).setText(last(logged("to " + email + ": your password is (\\d+)")));
        java.io.PrintStream console = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        // Standard output is captured during the login, so its printed text can be searched for
        // the token.
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            again.findViewById(R.id.btnLogin).performClick();
            waitFor(() -> shadowOf(again).peekNextStartedActivity() != null, 10000);
        } finally {
            // Restoring in finally keeps System.out working for later tests even when the wait
            // fails.
            System.setOut(console);
        }
        assertEquals(NMainActivity.class.getName(), nextScreen(again));
        String token = MatDB.getInstance(again).getUser().token;
        assertFalse(printed.toString().contains(token));
        // The Android log kept by ShadowLog is checked as well, entry by entry.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs())
            assertFalse(String.valueOf(item.msg).contains(token));
    }

    @Test
    public void logoutFromTheMenusSettingsEndsTheSessionAndTheNextStartShowsLogin() throws Exception {
        NLoginActivity login = guestLogin(completeGuest());
        NMainActivity main = follow(login, NMainActivity.class);
        DBModel.User user = MatDB.getInstance(login).getUser();
        main.findViewById(R.id.menuItemMenu).performClick();
        // The settings entry only exists after the menu opens, so the test waits for the view.
        waitFor(() -> main.findViewById(R.id.layoutSettings) != null, 5000);
        // Intents started earlier are cleared, so follow reaches the settings screen rather than
        // an older one.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.layoutSettings).performClick();
        NSettingsActivity settings = follow(main, NSettingsActivity.class);

        settings.findViewById(R.id.layoutExit).performClick();
        // The exit asks for confirmation, and the confirm button is found in the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertEquals(NSplashActivity.class.getName(), nextScreen(settings));
        assertTrue(settings.isFinishing());
        assertEquals("", AppControl.Token);
        assertEquals("", NUserData.getInstance().getAuth().getToken());
        assertNull(MatDB.getInstance(settings).getUser());
        // The server may end the session after the local logout, so the test polls until it
        // rejects the old token. Checked exceptions are rethrown as AssertionError because the
        // condition cannot throw them.
        waitFor(() -> {
            try {
                return "token_invalid".equals(api("/userinfo", "id=" + user.id + "&token=" + user.token).optString("errorcode"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);

        // With no stored user, the start screen now leads to login.
        assertEquals(NLoginActivity.class.getName(), start());
    }

    @Test
    public void screenThatNeedsATokenSendsAUserWithoutOneToTheStart() {
        // The screen is built with no stored token, so setup itself redirects to the start screen.
        NUpdatePasswordActivity screen = Robolectric.buildActivity(NUpdatePasswordActivity.class).setup().get();
        assertEquals(NSplashActivity.class.getName(), nextScreen(screen));
    }
}
