/*
 * Robolectric tests play the five, a timed run of questions in one group, each answered by swiping
 * an item. They run against a backend configured to keep the five open. Each game is built through
 * started, which records the activity in games so tearDown can hand every game to
 * MarathonGameTest.stop. The static SwipeButton.swipeCounter is zeroed before and after each test
 * because it would otherwise carry swipes between tests. Tests reach late states by writing the
 * activity's questionCounter and timerTime fields directly rather than answering every question.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import marathon.marathon.swipebtn.SwipeButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 15: the five advances on right answers, goes back to question 1 on a wrong one, wins on a right 30th and ends when time runs out. */
@RunWith(RobolectricTestRunner.class)
public class FiveGameTest {

    @Before
    public void setUp() {
        Start.registerMedia();
        SwipeButton.swipeCounter = 0;
        // FIVE_OPEN=0 and FIVE_CLOSE=24 open the five from hour 0 to 24, so the result does not
        // depend on when the test runs.
        Backend.use("FIVE_OPEN=0", "FIVE_CLOSE=24");
    }

    @After
    public void tearDown() {
        MarathonGameTest.stop(games);
        SwipeButton.swipeCounter = 0;
    }

    /**
     * Every activity opened through started lands here, and tearDown stops them all, so no game
     * keeps its clock or music running after its test.
     */
    private final List<Activity> games = new ArrayList<>();

    private FiveActivity five(int groupId) {
        return started(groupId).get();
    }

    private ActivityController<FiveActivity> started(int groupId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FiveActivity.class).putExtra("group_id", groupId);
        // setup() carries the activity through create, start and resume, so it has begun loading
        // its first question when this returns.
        ActivityController<FiveActivity> five = Robolectric.buildActivity(FiveActivity.class, intent).setup();
        games.add(five.get());
        return five;
    }

    /** A five in group 1 with 29 questions behind it, the last one answered right. */
    private FiveActivity atThirtiethQuestion() {
        FiveActivity five = five(1);
        waitForQuestion(five, 1);
        // Setting the counter to 29 before a right swipe makes the next question shown number 30:
        // 29 plus one right answer.
        five.questionCounter = 29;
        MarathonGameTest.swipe(MarathonGameTest.item(five, true));
        waitForQuestion(five, 30);
        return five;
    }

    private static void waitForQuestion(Activity five, int n) {
        // The counter label is a fixed prefix followed by n; polling it covers the server round
        // trip that brings each new question.
        Ui.waitUntil(() -> Ui.text(five, R.id.txtQuestionCounter).equals(" سوال " + n));
    }

    @Test
    public void rightAnswerAdvancesWrongAnswerGoesBackToQuestionOne() {
        Backend.signUp();
        FiveActivity five = five(1);
        waitForQuestion(five, 1);
        MarathonGameTest.swipe(MarathonGameTest.item(five, true));
        waitForQuestion(five, 2);
        MarathonGameTest.swipe(MarathonGameTest.item(five, false));
        waitForQuestion(five, 1);
        assertTrue(MarathonGameTest.dialog().contains("پاسخ شما اشتباه بود، به سوال اول برگشتید"));
    }

    @Test
    public void thirtiethRightAnswerOpensWinScreen() {
        String user = Backend.signUp();
        FiveActivity five = atThirtiethQuestion();
        MarathonGameTest.swipe(MarathonGameTest.item(five, true));
        assertTrue(Ui.next() instanceof FiveWinActivity);
        // Once the win is saved, the test expects checkTodayFive to answer result 2 for this user.
        assertEquals(2, Backend.post("api/User/checkTodayFive", "{\"userName\":\"" + user + "\"}").optInt("result"));
    }

    @Test
    public void wrongAnswerToThirtiethGoesBackToQuestionOne() {
        Backend.signUp();
        FiveActivity five = atThirtiethQuestion();
        MarathonGameTest.swipe(MarathonGameTest.item(five, false));
        waitForQuestion(five, 1);
        // No activity is started, so a wrong 30th answer only resets the counter and never opens
        // the win screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void failedWinnerSaveShowsErrorInsteadOfWinScreen() {
        String user = Backend.signUp();
        FiveActivity five = atThirtiethQuestion();
        // The same user starts the five afresh elsewhere, so this run can no longer be saved as a win.
        Backend.post("api/User/requestQuestionForFive", "{\"userName\":\"" + user + "\",\"group_id\":1,\"questionCounter\":0}");
        // The right 30th answer now asks the server to save a run it no longer accepts, so the
        // error dialog must appear and no activity may start.
        MarathonGameTest.swipe(MarathonGameTest.item(five, true));
        Ui.waitUntil(() -> MarathonGameTest.dialog().contains("خطایی رخ داده لطفا بعدا تلاش کنید"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void timeRunningOutEndsTheGame() {
        Backend.signUp();
        FiveActivity five = five(1);
        waitForQuestion(five, 1);
        // Dropping the remaining time to 1 lets the clock run out within the wait instead of after
        // the full game time.
        five.timerTime = 1;
        Ui.waitUntil(() -> MarathonGameTest.dialog().contains("بازی تمام شد"));
        // Closing the end dialog by its button text must start MainActivity and finish the game.
        MainActivityTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "بستن");
        assertEquals(MainActivity.class.getName(), shadowOf(five).getNextStartedActivity().getComponent().getClassName());
        assertTrue(five.isFinishing());
    }

    @Test
    public void closedScreensStopTheClockAndReleaseTheMusic() {
        Backend.signUp();
        ActivityController<FiveActivity> game = started(1);
        waitForQuestion(game.get(), 1);
        MediaPlayer music = game.get().mediaPlayer;
        // After pause, stop and destroy, the clock text must stay the same over 2.5 seconds of run
        // time, and the music player must be released, which is its END state.
        game.pause().stop().destroy();
        String clock = Ui.text(game.get(), R.id.txtSec);
        Ui.runFor(2500);
        assertEquals(clock, Ui.text(game.get(), R.id.txtSec));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

        // The win screen is checked in two steps: after stop its music is no longer playing, and
        // after destroy the player is released.
        ActivityController<FiveWinActivity> win = Robolectric.buildActivity(FiveWinActivity.class).setup();
        MediaPlayer victory = win.get().mediaPlayer;
        win.pause().stop();
        assertFalse(victory.isPlaying());
        win.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(victory).getState());
    }

    @Test
    public void groupWithoutQuestionsShowsError() {
        Backend.signUp();
        // Group 4 has no questions on the configured backend, so the game shows the error dialog
        // and leaves the question text empty.
        FiveActivity five = five(4);
        Ui.waitUntil(() -> MarathonGameTest.dialog().contains("خطایی رخ داده لطفا بعدا تلاش کنید"));
        assertEquals("", Ui.text(five, R.id.txtQuestion));
    }
}
