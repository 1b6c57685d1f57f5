/*
 * Tests the practice screen under Robolectric; it asks arithmetic questions with four answers and
 * a countdown image. Helpers read which resource an image or background was created from, and they
 * work out the right answer by evaluating the question text. Tests set timerCounter to end a
 * countdown early. Every practice screen goes through open, so tearDown can finish it, wait for a
 * pending question dialog to close and cancel its timer, keeping countdowns out of later tests.
 * The start-game button is checked against the winner flag set through saveHesab.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Job 24: practice questions loop with the countdown; start game checks the check-point winner flag. */
@RunWith(RobolectricTestRunner.class)
public class TamrinTest {

    private TamrinActivity tamrin;
    /**
     * Every practice screen a test opens, kept for tearDown.
     */
    private final List<TamrinActivity> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Start.registerMedia();
        Backend.use();
    }

    @After
    public void tearDown() {
        // A question that was on its way when the screen closed still starts a countdown when it
        // comes: let it come, then stop that countdown.
        for (TamrinActivity practice : opened) {
            practice.finish();
        }
        // Waiting until no progress dialog shows lets a question still in flight arrive before its
        // timer is cancelled.
        Ui.waitUntil(() -> opened.stream().noneMatch(p -> p.progressDialog.isShowing()));
        for (TamrinActivity practice : opened) {
            practice.timer.cancel();
        }
    }

    private TamrinActivity open(TamrinActivity practice) {
        opened.add(practice);
        return practice;
    }

    /**
     * Returns the resource id the image's drawable was made from, so countdown frames can be
     * compared with R.drawable ids.
     */
    static int shown(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int background(Activity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static final int[] BUTTONS = {R.id.btnA, R.id.btnB, R.id.btnC, R.id.btnD};

    /**
     * The question reads as operand, operator, operand separated by spaces. For example, 7 - 3
     * gives 4, and the index of the answer text equal to "4" is returned, in the same order as
     * BUTTONS.
     */
    static int right(Activity a) {
        String[] q = Ui.text(a, R.id.txtQuestion).split(" ");
        int x = Integer.parseInt(q[0]), y = Integer.parseInt(q[2]);
        // Any operator other than + or - is taken as multiplication.
        int answer = q[1].equals("+") ? x + y : q[1].equals("-") ? x - y : x * y;
        int[] items = {R.id.txtAnswer1, R.id.txtAnswer2, R.id.txtAnswer3, R.id.txtAnswer4};
        for (int i = 0; i < 4; i++) {
            if (Ui.text(a, items[i]).equals(String.valueOf(answer))) {
                return i;
            }
        }
        throw new AssertionError("no right answer offered");
    }

    @Test
    public void answersAreJudgedWhenTimeRunsOutAndTheNextQuestionFollows() {
        Backend.signUp();
        Ui.click(MainActivityTest.main(), R.id.btnTamrin);
        tamrin = open((TamrinActivity) Ui.next());
        Ui.waitUntil(() -> Ui.text(tamrin, R.id.txtQuestion).length() > 0);
        // Waiting for the time11 frame makes sure the countdown is running before answering.
        Ui.waitUntil(() -> shown(tamrin, R.id.imgTime) == R.drawable.time11);
        int good = right(tamrin);
        MediaPlayer theme = tamrin.mediaPlayer;
        Ui.click(tamrin, BUTTONS[good]);
        // A chosen answer turns yellow at once and stops the theme player; the verdict waits for
        // the countdown.
        assertEquals(R.drawable.answer_itemyellow, background(tamrin, BUTTONS[good]));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(theme).getState());
        // Setting the counter to 0 lets the countdown reach the time0 frame without waiting it
        // out.
        tamrin.timerCounter = 0;
        Ui.waitUntil(() -> shown(tamrin, R.id.imgTime) == R.drawable.time0);
        Ui.waitUntil(() -> background(tamrin, BUTTONS[good]) == R.drawable.answer_item_green);
        // The next question shows with the time12 frame and the answer colors back to blue.
        Ui.waitUntil(() -> shown(tamrin, R.id.imgTime) == R.drawable.time12
                && background(tamrin, BUTTONS[good]) == R.drawable.answer_item_blue);

        // (correct + 1) % 4 is always a different button, and it wraps from the last button to the
        // first; for example, 3 gives 0.
        int correct = right(tamrin), wrong = (correct + 1) % 4;
        Ui.click(tamrin, BUTTONS[wrong]);
        tamrin.timerCounter = -1;
        Ui.waitUntil(() -> background(tamrin, BUTTONS[wrong]) == R.drawable.answer_item_red);
        // A wrong pick turns red, and the right answer is still shown green.
        assertEquals(R.drawable.answer_item_green, background(tamrin, BUTTONS[correct]));
    }

    @Test
    public void leavingBeforeTheNextQuestionAsksNoMore() {
        Backend.signUp();
        tamrin = open(Robolectric.buildActivity(TamrinActivity.class).setup().get());
        Ui.waitUntil(() -> Ui.text(tamrin, R.id.txtQuestion).length() > 0);
        tamrin.timerCounter = -1;
        Ui.waitUntil(() -> background(tamrin, BUTTONS[right(tamrin)]) == R.drawable.answer_item_green);
        // Keeps the timer of the finished question; it must be the same object after leaving,
        // meaning no new countdown was made.
        Timer ended = tamrin.timer;
        tamrin.onBackPressed();
        // 4.5 seconds leaves time for a next question to have been requested; none is, since no
        // dialog shows.
        Ui.runFor(4500);
        assertFalse(tamrin.progressDialog.isShowing());
        assertSame(ended, tamrin.timer);
    }

    @Test
    public void startGameOpensTicketsUntilTheUserHasWonToday() {
        String user = Backend.signUp();
        tamrin = open(Robolectric.buildActivity(TamrinActivity.class).setup().get());
        Ui.click(tamrin, R.id.btnStartGame);
        assertTrue(Ui.next() instanceof TicketActivity);
        assertTrue(tamrin.isFinishing());

        // Posting a payout for this user marks them as today's winner, after which start game only
        // shows a toast.
        Backend.post("api/User/saveHesab", "{\"userName\":\"" + user
                + "\",\"Amount\":6000,\"bankAccountNumber\":\"6037991234567890\"}");
        tamrin = open(Robolectric.buildActivity(TamrinActivity.class).setup().get());
        Ui.click(tamrin, R.id.btnStartGame);
        Ui.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("شما امروز برنده شده اید و تا فردا قادر به شرکت در این مسابقه نیستید",
                ShadowToast.getTextOfLatestToast());
        assertFalse(tamrin.isFinishing());
        // The application's started-activity queue is empty, so no ticket screen opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
