/*
 * Tests the no-connection screen's try-again button by replacing the active network that
 * Robolectric's ConnectivityManager reports. With no network, the splash screen hands over to
 * NoConnectionNetworkMessageActivity. Pressing try again while offline, or with a network reported
 * as disconnected, keeps the screen and turns its text red. Restoring the original network makes
 * try again restart the splash screen and finish.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 2: the no-connection screen's try-again, without and with a network. */
@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest {

    @Before
    public void setUp() {
        Start.registerMedia();
        Backend.use();
    }

    @Test
    public void tryAgainStaysOfflineThenRestartsSplashOnceOnline() {
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored at the end.
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network is what sends the splash screen to the no-connection screen.
        shadowOf(manager).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Activity screen = Ui.next();
        assertTrue(screen instanceof NoConnectionNetworkMessageActivity);

        Ui.click(screen, R.id.btnTryAgain);
        assertEquals("اتصال برقرار نیست", Ui.text(screen, R.id.txtLoading));
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.txtLoading)).getCurrentTextColor());
        // While offline, try again starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A network that exists but is disconnected must still count as offline.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Ui.click(screen, R.id.btnTryAgain);
        assertEquals("اتصال برقرار نیست", Ui.text(screen, R.id.txtLoading));

        // With the saved network back, try again starts the splash screen again and closes this
        // one.
        shadowOf(manager).setActiveNetworkInfo(online);
        Ui.click(screen, R.id.btnTryAgain);
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
