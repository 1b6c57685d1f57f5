/*
 * Starts the splash screen under Robolectric and checks where it routes. With no login it goes to
 * phone login, and with no active network to the no-connection screen. For a signed-up user it
 * passes through the server status check, either to the main screen or, when the backend demands a
 * newer version, to the status message screen.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 28: the splash routes to no-connection, to phone login, or through the status check to the app-status message or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void setUp() {
        Start.registerMedia();
        Backend.use();
    }

    @Test
    public void freshInstallShowsVersionThenPhoneLogin() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The version label shows 1.0 before routing.
        assertEquals("1.0", Ui.text(splash, R.id.txtAppVersion));
        assertTrue(Ui.next() instanceof LoginWithPhoneNumberActivity);
    }

    @Test
    public void noNetworkOpensNoConnectionScreen() {
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info is what makes the splash pick the no-connection screen.
        shadowOf(manager).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(Ui.next() instanceof NoConnectionNetworkMessageActivity);
    }

    @Test
    public void loggedInUserPassesStatusCheckToMain() {
        // After Backend.signUp the splash takes the status-check route instead of the phone login
        // seen on a fresh install.
        Backend.signUp();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(MainActivityTest.homeShown(Ui.next()) instanceof MainActivity);
    }

    @Test
    public void outdatedAppShowsServerStatusMessage() {
        // A minimum version code of 2 is above this build's, so the status check answers with the
        // outdated-app message.
        Backend.use("MIN_VERSION_CODE=2");
        Backend.signUp();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Activity status = Ui.next();
        assertTrue(status instanceof AppStatusMessageActivity);
        assertEquals("نسخه جدید", Ui.text(status, R.id.txtTitle));
        assertEquals("نسخه برنامه شما قدیمی است، لطفا نسخه جدید را نصب کنید.", Ui.text(status, R.id.txtMessage));
    }
}
