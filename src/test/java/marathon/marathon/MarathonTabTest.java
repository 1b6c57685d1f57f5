/*
 * Tests what the main screen's marathon tab does for each state the backend reports: countdown
 * fragments before the start, a message screen when no marathon is set, the speciality list while
 * one runs, a resume intent for a player who has started, and the champion page for a winner. Each
 * test sets the backend state with Backend.use, signs up, opens MainActivity and clicks the
 * marathon tab. It then reads the fragment in the holder or the intent the tab started. The static
 * helpers play and win put a user into a marathon, or make one a winner, by posting to the backend
 * directly.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 16 and 14: the marathon tab's result codes (countdowns, speciality choice, resume, none, winner) and the marathon speciality to the diamonds message. */
@RunWith(RobolectricTestRunner.class)
public class MarathonTabTest {

    /**
     * A running marathon with a single question. Shared by the two tests that need one.
     */
    static final String[] RUNNING = {"MARATHON_START=-1", "MARATHON_QUESTIONS=1", "MARATHON_WINNERS=50"};

    @Before
    public void setUp() {
        Start.registerMedia();
    }

    @Test
    public void countdownsAndNoMarathonFollowTheServer() {
        // With the start set to +150 the tab is expected to show 2 hours and 29 minutes. The later
        // settings check the smaller cases the same way.
        Backend.use("MARATHON_START=+150", "MARATHON_MINUTES=45");
        Backend.signUp();
        AppCompatActivity main = MainActivityTest.main();
        Ui.click(main, R.id.btnMarathon);
        Ui.waitUntil(() -> MainActivityTest.tab(main) instanceof MarathonCountDownFragment
                && !Ui.text(main, R.id.txtHours).isEmpty());
        assertEquals("2", Ui.text(main, R.id.txtHours));
        assertEquals("29", Ui.text(main, R.id.txtMinutes));
        assertEquals(R.drawable.ic_marathon_active, MainActivityTest.icon(main, R.id.imgMarathonTab));

        Backend.use("MARATHON_START=+10", "MARATHON_MINUTES=45");
        // Switching to the diamond tab and back makes the marathon tab ask the backend again, so
        // the new setting is picked up.
        Ui.click(main, R.id.btnDiamond);
        Ui.click(main, R.id.btnMarathon);
        Ui.waitUntil(() -> MainActivityTest.tab(main) instanceof MarathonCountDownFragment
                && !Ui.text(main, R.id.txtHours).isEmpty());
        assertEquals("0", Ui.text(main, R.id.txtHours));
        assertEquals("9", Ui.text(main, R.id.txtMinutes));

        Backend.use("MARATHON_START=+1", "MARATHON_MINUTES=45");
        Ui.click(main, R.id.btnDiamond);
        Ui.click(main, R.id.btnMarathon);
        // This start value selects the seconds-only countdown fragment instead of the hours and
        // minutes one.
        Ui.waitUntil(() -> MainActivityTest.tab(main) instanceof MarathonCountDownSixtySecondsFragment
                && !Ui.text(main, R.id.txtSec).isEmpty());
        int sec = Integer.parseInt(Ui.text(main, R.id.txtSec));
        // Requiring more than 1 keeps the next expected value, sec - 1, above zero. Waiting for
        // that value shows the countdown is ticking.
        assertTrue(sec > 1 && sec < 60);
        Ui.waitUntil(() -> Ui.text(main, R.id.txtSec).equals(String.valueOf(sec - 1)));

        // With no marathon set, the tab starts MarathonMessageActivity instead of showing a
        // fragment.
        Backend.use("MARATHON_START=off");
        Ui.click(main, R.id.btnDiamond);
        Ui.click(main, R.id.btnMarathon);
        Activity message = Ui.next();
        assertTrue(message instanceof MarathonMessageActivity);
        assertEquals("ماراتن", Ui.text(message, R.id.txtTitle));
        assertEquals("درحال حاضر هیج اطلاعاتی برای ماراتن ثبت نشده است", Ui.text(message, R.id.txtMessage));
    }

    @Test
    public void countdownFromZeroSecondsAsksForTheMarathon() {
        Backend.use("MARATHON_START=off");
        Backend.signUp();
        MainActivity main = MainActivityTest.main();
        // A countdown created with zero hours, minutes and seconds has nothing to count, and is
        // expected to move straight on to MarathonMessageActivity.
        Bundle time = new Bundle();
        time.putInt("remainingSeconds", 0);
        time.putInt("remainingMinutes", 0);
        time.putInt("remainingHours", 0);
        MarathonCountDownFragment countDown = new MarathonCountDownFragment();
        countDown.setArguments(time);
        // Placed by hand into the fragment holder instead of through the tab, so the zero
        // arguments reach it unchanged.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frmHolder, countDown).commit();
        assertTrue(Ui.next() instanceof MarathonMessageActivity);
    }

    @Test
    public void runningMarathonOffersSpecialitiesThenDiamondsMessage() {
        Backend.use(RUNNING);
        Backend.signUp();
        AppCompatActivity main = MainActivityTest.main();
        Ui.click(main, R.id.btnMarathon);
        Ui.waitUntil(() -> MainActivityTest.tab(main) instanceof MarathonFragment);
        RecyclerView list = main.findViewById(R.id.rcSpecialitiesList);
        // Waits for all four speciality rows, then clicks the third, which leads to the info
        // screen titled with that speciality.
        Ui.waitUntil(() -> list.getChildCount() == 4);
        assertEquals("جمع\nتفریق\nضرب\nتاریخ", MainActivityTest.texts(list));
        list.getChildAt(2).performClick();
        Activity info = Ui.next();
        assertTrue(info instanceof QuestionMakerInfoActivity);
        assertEquals("ضرب", Ui.text(info, R.id.txtTitle));
        assertEquals("", Ui.text(info, R.id.txtBottomPageText));
        // The seconds text fills in before the info screen hands over to the diamonds message on
        // its own and finishes.
        Ui.waitUntil(() -> !Ui.text(info, R.id.txtSec).isEmpty());
        assertEquals("با زودتر رسیدن به خط پایان ماراتن با پاسخ به صد سوال برنده امشب ما باشید.",
                Ui.text(info, R.id.txtQMNameTitle));
        Activity diamonds = Ui.next();
        assertTrue(diamonds instanceof DiamondsMessageBeforeMarathonActivity);
        assertTrue(info.isFinishing());
        assertTrue(Ui.text(diamonds, R.id.txtMessage).startsWith("شما هر روز ۵ الماس دارید."));
        Ui.click(diamonds, R.id.btnGotoMarathon);
        // The diamonds message's button starts MarathonActivity for group 3 with that speciality's
        // image and no questions answered yet.
        Intent marathon = shadowOf(diamonds).getNextStartedActivity();
        assertEquals(MarathonActivity.class.getName(), marathon.getComponent().getClassName());
        assertEquals(3, marathon.getIntExtra("group_id", 0));
        assertEquals("times.png", marathon.getStringExtra("image"));
        assertEquals(0, marathon.getIntExtra("countOfQuestions", -1));
    }

    @Test
    public void startedPlayerResumesAndWinnerSeesChampionPage() throws Exception {
        Backend.use(RUNNING);
        String user = Backend.signUp();
        // Once play has started the user in group 1, the tab resumes MarathonActivity with that
        // group's extras and a question count of 1.
        play(user);
        AppCompatActivity main = MainActivityTest.main();
        Ui.click(main, R.id.btnMarathon);
        Intent resume = started(main);
        assertEquals(MarathonActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals(1, resume.getIntExtra("group_id", 0));
        assertEquals("sum.png", resume.getStringExtra("image"));
        assertEquals("جمع", resume.getStringExtra("title"));
        assertEquals(1, resume.getIntExtra("countOfQuestions", 0));

        // After the user is saved as a winner, the tab starts the champion page. Its award and
        // rank extras must equal the values in the server's reply, and its result extra must be 2.
        JSONObject won = Backend.post("api/User/saveMarathonWinner", "{\"userName\":\"" + user + "\"}");
        Ui.click(main, R.id.btnDiamond);
        Ui.click(main, R.id.btnMarathon);
        Intent champion = started(main);
        assertEquals(MarathonChampionPageActivity.class.getName(), champion.getComponent().getClassName());
        assertEquals(won.getInt("award"), champion.getIntExtra("award", 0));
        assertEquals(won.getInt("myRank"), champion.getIntExtra("myRank", 0));
        assertEquals(2, champion.getIntExtra("result", 0));
    }

    /**
     * Polls until the activity has started another and returns that intent. The one-element array
     * lets the lambda store the intent it found.
     */
    private static Intent started(Activity activity) {
        Intent[] intent = new Intent[1];
        Ui.waitUntil(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /**
     * Starts the user in group 1 and requests the first question, the same two steps a player
     * takes at the start of the marathon.
     */
    static void play(String user) {
        String u = "{\"userName\":\"" + user + "\",\"group_id\":1";
        Backend.post("api/User/checkUserStartedToNightMarathon", u + "}");
        Backend.post("api/User/requestQuestionForMarathon", u + ",\"questionStatus\":0,\"questionCounter\":0}");
    }

    /**
     * Plays for the user, then records them as a winner, and returns the server's reply with its
     * award and rank.
     */
    static JSONObject win(String user) {
        play(user);
        return Backend.post("api/User/saveMarathonWinner", "{\"userName\":\"" + user + "\"}");
    }
}
