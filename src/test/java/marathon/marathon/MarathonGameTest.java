/*
 * Tests the marathon game screen under Robolectric, using the backend as set up by Backend.use and
 * Backend.signUp. Tests reach a MarathonActivity in one of three ways: through the diamonds
 * message screen, from the main screen's marathon tab, or by building it from an intent. They then
 * answer by working out the arithmetic question, force timers to expire, and read the views and
 * dialogs that follow. setUp and tearDown reset the static SwipeButton.swipeCounter and
 * Billing.paid so no test sees another's values. Any activity passed through game() has its timers
 * cancelled after the test.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import billing.Billing;
import marathon.marathon.swipebtn.SwipeButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import libs.mjn.prettydialog.PrettyDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/** Job 17: the marathon: answer and rank, next question, timeouts, diamond skip and sale, report, resume, win. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class MarathonGameTest {

    /**
     * Backend setting passed to Backend.use by every test except
     * marathonTimeRunningOutEndsTheGame, which sets its own start value.
     */
    private static final String RUNNING = "MARATHON_START=-1";

    @Before
    public void setUp() {
        Start.registerMedia();
        // swipeCounter is static, so a count left by an earlier test in the same JVM would carry
        // into this one.
        SwipeButton.swipeCounter = 0;
    }

    @After
    public void tearDown() {
        // Only activities registered through game() are stopped; one built directly and never
        // wrapped in game() keeps its timers.
        stop(games);
        SwipeButton.swipeCounter = 0;
        // outOfDiamondsBuysThenSkips sets this static flag to true, and without the reset later
        // purchases would go through without it.
        Billing.paid = false;
    }

    /**
     * Filled by game() and read only by tearDown; it is never cleared, because each test gets a
     * new instance.
     */
    private final List<Activity> games = new ArrayList<>();

    /**
     * Cancels the two Timer fields of each game so their tasks stop firing once the test is over.
     * Any activity that is not a MarathonActivity is cast to FiveActivity, so passing another type
     * throws ClassCastException.
     */
    static void stop(List<Activity> games) {
        for (Activity game : games) {
            Timer[] timers = game instanceof MarathonActivity
                    ? new Timer[] {((MarathonActivity) game).timer, ((MarathonActivity) game).marathonTimer}
                    : new Timer[] {((FiveActivity) game).timer, ((FiveActivity) game).showSwipeTimer};
            // Either timer may still be null if the screen never started it, hence the null check.
            for (Timer timer : timers) {
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
    }

    /**
     * Registers the activity for tearDown and returns it cast to whatever type the caller assigns
     * it to. The cast is unchecked, so a wrong type only fails later, where the value is used.
     */
    private <T extends Activity> T game(Activity game) {
        games.add(game);
        return (T) game;
    }

    /**
     * Reads the question as three space-separated tokens "a op b", computes the result, and
     * returns the first of the four answer buttons whose text matches it (right true) or differs
     * from it (right false). For example, "7 - 3" gives "4".
     */
    static SwipeButton item(Activity game, boolean right) {
        String[] q = Ui.text(game, R.id.txtQuestion).split(" ");
        int a = Integer.parseInt(q[0]), b = Integer.parseInt(q[2]);
        // Any operator other than "+" or "-" is treated as multiplication.
        String result = String.valueOf(q[1].equals("+") ? a + b : q[1].equals("-") ? a - b : a * b);
        for (int id : new int[] {R.id.swbItemA, R.id.swbItemB, R.id.swbItemC, R.id.swbItemD}) {
            SwipeButton button = game.findViewById(id);
            // The answer label is the button's child at index 1. Comparing the match with `right`
            // lets one loop find either a correct or a wrong answer.
            if (((TextView) button.getChildAt(1)).getText().toString().equals(result) == right) {
                return button;
            }
        }
        // No button fits, for example when all four show the correct result and a wrong one is
        // asked for.
        throw new AssertionError("no such answer");
    }

    static void swipe(View button) {
        // Waits until the view has been given a width, so the swipe acts on a laid-out view.
        Ui.waitUntil(() -> button.getWidth() > 0);
        Ui.swipe(button);
    }

    /**
     * Returns the texts of the last PrettyDialog among the shown dialogs, one per line, or an
     * empty string if there is none. Unlike PhoneLoginTest.dialog, it neither waits, filters by
     * visibility, nor dismisses.
     */
    static String dialog() {
        StringBuilder texts = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof PrettyDialog) {
                // Clearing the buffer for each PrettyDialog means only the last one's texts
                // survive.
                texts.setLength(0);
                collect(d.getWindow().getDecorView(), texts);
            }
        }
        return texts.toString();
    }

    /**
     * Depth-first walk that writes a node's own text before its children's.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        // For a view that is not a ViewGroup the condition fails at once, so leaves run the loop
        // zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void waitForQuestion(Activity game, int n) {
        // Exact match against the counter's full text, including its leading space, so waiting for
        // 1 does not accept 10.
        Ui.waitUntil(() -> Ui.text(game, R.id.txtQuestionCounter).equals(" سوال " + n));
    }

    /**
     * Opens the diamonds message screen for group 1 with no questions yet, presses its go button,
     * registers the MarathonActivity it starts, and returns once question 1 is showing.
     */
    private MarathonActivity fromDiamondsMessage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiamondsMessageBeforeMarathonActivity.class)
                .putExtra("countOfQuestions", 0).putExtra("image", "sum.png").putExtra("group_id", 1);
        Activity message = Robolectric.buildActivity(DiamondsMessageBeforeMarathonActivity.class, intent).setup().get();
        Ui.click(message, R.id.btnGotoMarathon);
        MarathonActivity game = game(Ui.next());
        waitForQuestion(game, 1);
        return game;
    }

    /**
     * Builds the request body by concatenation, so `more` must start with a comma. For example,
     * user "u" with ",\"group_id\":2" gives {"userName":"u","group_id":2}.
     */
    private static JSONObject post(String path, String user, String more) {
        return Backend.post("api/User/" + path, "{\"userName\":\"" + user + "\"" + more + "}");
    }

    @Test
    public void answerShowsRankAndNextQuestion() {
        Backend.use(RUNNING, "MARATHON_WINNERS=11");
        // A different, earlier user joins the marathon first. This is why the current player's
        // rank starts at 2 and the rank expected after answering is 1.
        post("checkUserStartedToNightMarathon", Backend.signUp(), ",\"group_id\":2");
        // The second sign-up is the user the screen plays as.
        Backend.signUp();
        MarathonActivity game = fromDiamondsMessage();
        assertEquals("5", Ui.text(game, R.id.txtNumOfDiamonds));
        assertEquals("2", Ui.text(game, R.id.txtUserRank));
        assertEquals("1", Ui.text(game, R.id.txtUserRankAfterAnswerThisQuestion));
        // A correct answer opens the next-question form, and the rank shown on question 2 has
        // moved to 1 while the diamond count stays at 5.
        swipe(item(game, true));
        Ui.waitUntil(() -> shown(game, R.id.nextQuestionForm));
        Ui.click(game, R.id.btnNextQuestion);
        waitForQuestion(game, 2);
        assertEquals("1", Ui.text(game, R.id.txtUserRank));
        assertEquals("5", Ui.text(game, R.id.txtNumOfDiamonds));
    }

    @Test
    public void wrongAnswerThenTimeoutThenDiamondSkip() {
        Backend.use(RUNNING, "MARATHON_WINNERS=12");
        Backend.signUp();
        MarathonActivity game = fromDiamondsMessage();
        swipe(item(game, false));
        Ui.waitUntil(() -> shown(game, R.id.countDownTimer));
        // Setting the remaining time to zero ends the question timer without waiting for it.
        game.timerTime = 0;
        Ui.waitUntil(() -> shown(game, R.id.twoSwipesView));
        assertEquals("پایان 15 ثانیه", Ui.text(game, R.id.txtDialogTitle));
        // The skip that costs a diamond moves to question 2 and lowers the count from 5 to 4.
        swipe(game.findViewById(R.id.swbNextQuestionAndDecrementDiamond));
        waitForQuestion(game, 2);
        assertEquals("4", Ui.text(game, R.id.txtNumOfDiamonds));
    }

    @Test
    public void pastQuestionEightyTwoDiamondsCannotSkip() {
        Backend.use(RUNNING, "MARATHON_WINNERS=12");
        Backend.signUp();
        MarathonActivity game = fromDiamondsMessage();
        // Sets the counter and diamond count directly, then expires the timer. With counter 81 and
        // 2 diamonds, the skip button is expected to stay INVISIBLE.
        game.questionCounter = 81;
        game.numOfDiamonds = 2;
        game.timerTime = 0;
        Ui.waitUntil(() -> shown(game, R.id.twoSwipesView));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.swbNextQuestionAndDecrementDiamond).getVisibility());
    }

    @Test
    public void leavingAfterAFailedQuestionRequestReturnsToMain() {
        Backend.use(RUNNING, "MARATHON_WINNERS=12");
        String user = Backend.signUp();
        // Starting the marathon and fetching a question straight from the backend makes the new
        // screen open with its resume prompt.
        post("checkUserStartedToNightMarathon", user, ",\"group_id\":1");
        post("requestQuestionForMarathon", user, ",\"questionStatus\":1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarathonActivity.class)
                .putExtra("group_id", 1).putExtra("image", "sum.png").putExtra("title", "جمع").putExtra("countOfQuestions", 1);
        MarathonActivity game = game(Robolectric.buildActivity(MarathonActivity.class, intent).setup().get());
        Ui.waitUntil(() -> shown(game, R.id.marathonContinueMessage));
        // Appending a path segment to the server address makes the continue request fail, which
        // the screen reports with a toast.
        System.setProperty("marathon.server", System.getProperty("marathon.server") + "missing/");
        Ui.click(game, R.id.btnContinue);
        Ui.waitUntil(() -> "خطای اینترنت".equals(ShadowToast.getTextOfLatestToast()));
        game.onBackPressed();
        // Confirms leaving in the exit dialog by its button text. The screen must then start
        // MainActivity and finish.
        MainActivityTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "بله خارج میشوم");
        assertEquals(MainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void resumeOffersLeaveOrContinue() {
        Backend.use(RUNNING, "MARATHON_WINNERS=12");
        String user = Backend.signUp();
        // This user already has a marathon under way, so the tab opens MarathonActivity with its
        // resume prompt rather than the speciality list.
        post("checkUserStartedToNightMarathon", user, ",\"group_id\":3");
        post("requestQuestionForMarathon", user, ",\"questionStatus\":1");
        MainActivity main = MainActivityTest.main();
        Ui.click(main, R.id.btnMarathon);
        MarathonActivity game = game(Ui.next());
        Ui.waitUntil(() -> shown(game, R.id.marathonContinueMessage));
        // Declining returns to the main screen, and the marathon is still open for the user on the
        // next visit.
        Ui.click(game, R.id.btnDoNotContinue);
        main = MainActivityTest.homeShown((MainActivity) Ui.next());
        Ui.click(main, R.id.btnMarathon);
        MarathonActivity again = game(Ui.next());
        Ui.waitUntil(() -> shown(again, R.id.marathonContinueMessage));
        // Continuing shows the restart choice with the diamond skip still available and all 5
        // diamonds.
        Ui.click(again, R.id.btnContinue);
        Ui.waitUntil(() -> shown(again, R.id.twoSwipesView));
        assertEquals("شروع مجدد", Ui.text(again, R.id.txtDialogTitle));
        assertTrue(shown(again, R.id.swbNextQuestionAndDecrementDiamond));
        assertEquals("5", Ui.text(again, R.id.txtNumOfDiamonds));
    }

    @Test
    public void outOfDiamondsBuysThenSkips() throws Exception {
        Backend.use(RUNNING, "MARATHON_WINNERS=12");
        String user = Backend.signUp();
        post("checkUserStartedToNightMarathon", user, ",\"group_id\":1");
        JSONObject answer = post("requestQuestionForMarathon", user, ",\"questionStatus\":1");
        // Each request sends answer 0 for the question id returned by the previous response,
        // chaining the five answers. The last response reports 0 diamonds.
        for (int i = 0; i < 5; i++) {
            answer = post("requestQuestionForMarathon", user, ",\"questionStatus\":1,\"answer\":0,\"lastQuestion_id\":"
                    + answer.getJSONObject("question").getLong("id"));
        }
        assertEquals(0, answer.getInt("numOfDiamonds"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarathonActivity.class)
                .putExtra("group_id", 1).putExtra("image", "sum.png").putExtra("title", "جمع").putExtra("countOfQuestions", 6);
        MarathonActivity game = game(Robolectric.buildActivity(MarathonActivity.class, intent).setup().get());
        Ui.waitUntil(() -> shown(game, R.id.marathonContinueMessage));
        Ui.click(game, R.id.btnContinue);
        Ui.waitUntil(() -> shown(game, R.id.twoSwipesView));
        // With no diamonds, the skip is hidden and only buying is possible.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.swbNextQuestionAndDecrementDiamond).getVisibility());
        swipe(game.findViewById(R.id.swbBuyDiamonds));
        // The buy swipe starts the shop for a result and passes the current question number, 6,
        // taken from countOfQuestions.
        ShadowActivity.IntentForResult sale = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(6, sale.intent.getIntExtra("questionCounter", 0));
        Activity shop = Start.launch(sale.intent);
        // Set before the pack is clicked so the purchase succeeds.
        Billing.paid = true;
        Ui.click(shop, R.id.btnPack5);
        Ui.waitUntil(shop::isFinishing);
        // Hands the shop's result back to the game, as Android would when the shop finishes. The
        // game then moves to question 7 and shows 4 diamonds after the purchase and the skip.
        shadowOf(game).receiveResult(sale.intent, shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
        waitForQuestion(game, 7);
        assertEquals("4", Ui.text(game, R.id.txtNumOfDiamonds));
    }

    @Test
    public void wrongQuestionReportIsSentOnce() {
        Backend.use(RUNNING, "MARATHON_WINNERS=12");
        Backend.signUp();
        MarathonActivity game = fromDiamondsMessage();
        // The first report is confirmed and hides the button. A second click on the hidden button
        // must produce the already-reported message instead.
        Ui.click(game, R.id.btnWrongQuestionReport);
        Ui.waitUntil(() -> dialog().contains("گزارش شما ثبت شد، با تشکر"));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.btnWrongQuestionReport).getVisibility());
        Ui.click(game, R.id.btnWrongQuestionReport);
        Ui.waitUntil(() -> dialog().contains("این سوال را قبلا گزارش کرده اید"));
    }

    @Test
    public void finishingTheMarathonOpensChampionPageWithAward() {
        // With a single question, one correct answer ends the marathon, and the next-question
        // button opens the champion page with rank 1 and the ribbons shown.
        Backend.use(RUNNING, "MARATHON_QUESTIONS=1", "MARATHON_WINNERS=13");
        Backend.signUp();
        MarathonActivity game = fromDiamondsMessage();
        swipe(item(game, true));
        Ui.waitUntil(() -> shown(game, R.id.nextQuestionForm));
        Ui.click(game, R.id.btnNextQuestion);
        Activity champion = Ui.next();
        assertTrue(champion instanceof MarathonChampionPageActivity);
        assertEquals(" تبریک شما برنده 300 هزار تومان شدید ", Ui.text(champion, R.id.txtMessage));
        assertEquals("رتبه من : 1", Ui.text(champion, R.id.txtMyRank));
        assertTrue(shown(champion, R.id.ribbons));
    }

    @Test
    public void marathonTimeRunningOutEndsTheGame() {
        // No timer field is forced here. The test relies on the marathon's own clock running out
        // while question 1 is open and waits for the end screen through Start.next.
        Backend.use("MARATHON_START=+0", "MARATHON_MINUTES=0.24");
        Backend.signUp();
        fromDiamondsMessage();
        Activity end = Start.next(30000);
        assertTrue(end instanceof MarathonMessageActivity);
        assertEquals("زمان بازی به پایان رسید", Ui.text(end, R.id.txtMessage));
    }
}
