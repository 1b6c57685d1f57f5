/*
 * Robolectric tests open GameResultActivity with result and ticket extras and check the text and
 * image it shows. Result 1 is a win that quotes the ticket amount, and result 0 is a loss with the
 * start-again text. The go-to-main button finishes the screen and opens a MainActivity whose Home
 * tab has loaded.
 */
package marathon.marathon;

import static marathon.marathon.TamrinTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 26: the game result screen shows a win with the ticket's amount or a loss, and goes back to main. */
@RunWith(RobolectricTestRunner.class)
public class GameResultTest {

    @Before
    public void setUp() {
        Start.registerMedia();
        Backend.use();
    }

    private static Activity result(int result, int ticket) {
        return Robolectric.buildActivity(GameResultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameResultActivity.class)
                        .putExtra("result", result).putExtra("ticket", ticket)).setup().get();
    }

    @Test
    public void winShowsTheAmountAndGoesBackToMain() {
        Backend.signUp();
        // The ticket value 50000 appears exactly as given, without digit grouping, in the win
        // text.
        Activity screen = result(1, 50000);
        assertEquals("شما برنده شدید و مبلغ 50000 برنده شدید و به زودی به حساب شما واریز خواهد شد",
                Ui.text(screen, R.id.txtResult));
        assertEquals(R.drawable.ic_success, shown(screen, R.id.imgResult));
        Ui.click(screen, R.id.btnGoToMain);
        assertTrue(screen.isFinishing());
        // homeShown waits until the next activity's Home tab has loaded, so the assertion sees a
        // fully started main screen.
        assertTrue(MainActivityTest.homeShown(Ui.next()) instanceof MainActivity);
    }

    @Test
    public void lossShowsTheStartAgainMessage() {
        // This test signs no user up, so the loss screen's text and image are checked without any
        // server user.
        Activity screen = result(0, 50000);
        assertEquals("شما بازنده شدید میتوانید از اول شروع کنید", Ui.text(screen, R.id.txtResult));
        assertEquals(R.drawable.ic_error, shown(screen, R.id.imgResult));
    }
}
