/*
 * Checks where the splash screen leads on start-up. With no stored user, it must fill MatDB's
 * lookup tables and open login. With a stored user row that holds a server token, it must open the
 * main screen and load that token into NUserData.
 */
package go.dev.newui;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import com.lordetra.cheeky.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import go.dev.newui.db.MatDB;

import static go.dev.newui.AppHarness.follow;
import static go.dev.newui.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppCase {
    @Test
    public void withoutStoredUserSplashLoadsLookupDataAndOpensLogin() {
        NSplashActivity splash = Robolectric.buildActivity(NSplashActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so follow can still take it after the
        // tables are checked.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);

        MatDB db = MatDB.getInstance(splash);
        assertFalse(db.getCountries(false).isEmpty());
        assertFalse(db.getCountriesOfNetwork(false).isEmpty());
        assertFalse(db.getInterest().isEmpty());
        assertFalse(db.getGifts().isEmpty());
        assertFalse(db.getCancellationReason().isEmpty());

        NLoginActivity login = follow(splash, NLoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnGuest).getVisibility());
    }

    @Test
    public void storedUserWithTokenOpensMainScreen() throws Exception {
        // A real guest token from the server is stored, so the splash finds a signed-in user in
        // the user table.
        JSONObject user = new JSONObject(AppHarness.post("/login/guest", "guest_id=start-test&platform=android&platformid=t&version=25")).getJSONObject("user");
        ContentValues row = new ContentValues();
        row.put("user_id", user.getJSONObject("info").getString("id"));
        row.put("nick_name", user.getJSONObject("info").getString("user_name"));
        row.put("gender", 1);
        row.put("token", user.getJSONObject("auth").getString("token"));
        MatDB.getInstance(RuntimeEnvironment.getApplication()).insertTable("user", row);

        // The row is written before the splash is built, so the splash sees the stored session at
        // start.
        NSplashActivity splash = Robolectric.buildActivity(NSplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NMainActivity.class.getName(), next.getComponent().getClassName());
        // The stored token must reach NUserData's auth.
        assertEquals(user.getJSONObject("auth").getString("token"), go.dev.newui.objects.NUserData.getInstance().getAuth().getToken());
    }
}
