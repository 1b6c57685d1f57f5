/*
 * Runs the main screen twice: the first time the welcome stays until its start button is clicked,
 * the second time it finishes by itself, and both times phone login opens next.
 */
package marathon.marathon;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11 and 27: the main screen sends a user with no login to the welcome, first launch and later. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Before
    public void setUp() {
        Start.registerMedia();
        Backend.use();
    }

    @Test
    public void firstLaunchWelcomesThenLaterLaunchGoesStraightToPhoneLogin() {
        MainActivityTest.main();
        Activity welcome = Ui.next();
        assertTrue(welcome instanceof WelcomeActivity);
        assertTrue(Start.describe(welcome).contains("خوش آمدید!"));
        Ui.click(welcome, R.id.btnStart);
        // Ui.click has already idled the main looper, so the finish can be checked here without
        // waiting.
        assertTrue(welcome.isFinishing());
        assertTrue(Ui.next() instanceof LoginWithPhoneNumberActivity);

        MainActivityTest.main();
        Activity later = Ui.next();
        // The second launch still builds the welcome, so the test checks that it closes itself and
        // not that it is skipped.
        assertTrue(later instanceof WelcomeActivity);
        assertTrue(later.isFinishing());
        assertTrue(Ui.next() instanceof LoginWithPhoneNumberActivity);
    }
}
