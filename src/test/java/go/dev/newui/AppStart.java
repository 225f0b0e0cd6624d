package go.dev.newui;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: the launcher activity under Robolectric, with the stand-in
 * server running; follows the screens it opens, prints the texts of the one it reaches and writes
 * target/screens/start.png. Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHarness.startServer();
        AppHarness.reset();
        Activity screen = Robolectric.buildActivity(NSplashActivity.class).setup().get();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            AppHarness.waitFor(() -> true, 0);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                end = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(50);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppHarness.texts(screen)) System.out.println("  " + text);
        System.out.println("Screenshot: " + AppHarness.screenshot(screen, "start").getAbsolutePath());
    }
}
