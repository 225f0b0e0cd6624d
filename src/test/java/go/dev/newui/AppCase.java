package go.dev.newui;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: the stand-in server runs, and each test starts from a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    @BeforeClass
    public static void startStandInServer() throws Exception {
        AppHarness.startServer();
    }

    @Before
    public void resetApp() throws Exception {
        AppHarness.reset();
    }
}
