/*
 * Robolectric tests cover the five tab of the main screen and the screens it leads to. One path
 * runs through the list of four specialities and QuestionMakerInfoActivity's countdown to
 * FiveActivity. Others cover the server's message when the five is closed and the jump straight to
 * the win screen for a user who has already won today. OPEN is shared with other test classes to
 * configure a backend whose five is open from hour 0 to 24. One test points the client at a path
 * the server does not serve. It then counts the matching request lines in the backend log named by
 * marathon.test.log, to check that a closed info screen stops resending.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 13 and 14: the five tab open, closed and already won; a five speciality to its question maker and the five. */
@RunWith(RobolectricTestRunner.class)
public class FiveTabTest {

    /**
     * Backend settings for a five that is open at any hour; MainActivityTest passes the same
     * array.
     */
    static final String[] OPEN = {"FIVE_OPEN=0", "FIVE_CLOSE=24"};

    @Before
    public void setUp() {
        Start.registerMedia();
    }

    @Test
    public void openFiveSpecialityLeadsThroughQuestionMakerToFive() {
        Backend.use(OPEN);
        Backend.signUp();
        RecyclerView list = specialities();
        list.getChildAt(0).performClick();
        Activity info = Ui.next();
        assertTrue(info instanceof QuestionMakerInfoActivity);
        assertEquals("جمع", Ui.text(info, R.id.txtTitle));
        assertEquals("", Ui.text(info, R.id.txtFiveMessage));
        // Waiting for 4 and then 3 shows the countdown is running, and the explanation text is
        // checked between the two ticks.
        Ui.waitUntil(() -> Ui.text(info, R.id.txtSec).equals("4"));
        assertTrue(Ui.text(info, R.id.txtQMNameTitle).startsWith("با پاسخ به سی سوال در پنج دقیقه"));
        Ui.waitUntil(() -> Ui.text(info, R.id.txtSec).equals("3"));
        Intent[] five = new Intent[1];
        // A one-element array lets the lambda hand back the started intent, since a lambda may
        // capture only effectively final locals; polling ends once the countdown starts
        // FiveActivity.
        Ui.waitUntil(() -> (five[0] = shadowOf(info).getNextStartedActivity()) != null);
        assertEquals(FiveActivity.class.getName(), five[0].getComponent().getClassName());
        // The first speciality is group 1, passed on to the five as the group_id extra.
        assertEquals(1, five[0].getIntExtra("group_id", 0));
        assertTrue(info.isFinishing());
    }

    @Test
    public void specialityWithoutQuestionsSaysComingSoon() {
        Backend.use(OPEN);
        Backend.signUp();
        specialities().getChildAt(3).performClick();
        Activity info = Ui.next();
        assertEquals("تاریخ", Ui.text(info, R.id.txtTitle));
        Ui.waitUntil(() -> MainActivityTest.dialogTexts().startsWith("توجه\nاین تخصص  به زودی اضافه خواهد شد"));
        // An empty seconds label and no started activity show that no countdown runs for a
        // speciality without questions.
        assertEquals("", Ui.text(info, R.id.txtSec));
        assertTrue(shadowOf(info).getNextStartedActivity() == null);
    }

    @Test
    public void questionMakerStopsResendingOnceClosed() {
        Backend.use(OPEN);
        // Appending "missing/" to the server address makes every request from the info screen
        // fail, so it keeps resending, and each attempt is logged under that path.
        System.setProperty("marathon.server", System.getProperty("marathon.server") + "missing/");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionMakerInfoActivity.class)
                .putExtra("group_id", 1).putExtra("title", "جمع").putExtra("image", "sum.png").putExtra("mode", "Five");
        ActivityController<QuestionMakerInfoActivity> info =
                Robolectric.buildActivity(QuestionMakerInfoActivity.class, intent).setup();
        // At least two sends show the resend loop is running before the screen is closed.
        Ui.waitUntil(() -> sent() >= 2);
        info.get().onBackPressed();
        info.pause().stop().destroy();
        long before = sent();
        Ui.runFor(1500);
        // At most one send is allowed after the screen closes; more within 1.5 seconds of run time
        // would mean the resending continued past destroy.
        assertTrue(sent() <= before + 1);
    }

    private static long sent() {
        try {
            // Counts the backend log lines that begin with a POST to the info request under the
            // missing path; an IOException is rethrown unchecked so the helper can be called
            // inside lambdas.
            return Files.readAllLines(Paths.get(System.getProperty("marathon.test.log"))).stream()
                    .filter(line -> line.startsWith("POST /missing/api/User/requestQuestionMakerInfoFromGroupId")).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void closedFiveShowsServerMessage() {
        // With both hours at 0 the five is closed at any hour, and the tab shows the server's
        // message built from those two hours.
        Backend.use("FIVE_OPEN=0", "FIVE_CLOSE=0");
        Backend.signUp();
        AppCompatActivity main = MainActivityTest.main();
        Ui.click(main, R.id.btnFive);
        Ui.waitUntil(() -> MainActivityTest.tab(main) instanceof FiveMessageFragment);
        assertEquals("پنج تایی هر روز از ساعت 0 تا 0 باز است", Ui.text(main, R.id.txtMessage));
        assertEquals(R.drawable.ic_five_active, MainActivityTest.icon(main, R.id.imgFiveTab));
    }

    @Test
    public void todaysWinnerGoesToWinScreen() {
        Backend.use(OPEN);
        String user = Backend.signUp();
        // Requesting questions 0 to 29 directly on the backend and then saving the winner marks
        // the user as today's winner without playing the game.
        for (int i = 0; i < 30; i++) {
            Backend.post("api/User/requestQuestionForFive",
                    "{\"userName\":\"" + user + "\",\"group_id\":1,\"questionCounter\":" + i + "}");
        }
        Backend.post("api/User/saveFiveWinner", "{\"userName\":\"" + user + "\"}");
        AppCompatActivity main = MainActivityTest.main();
        Ui.click(main, R.id.btnFive);
        // For today's winner the five button opens FiveWinActivity and finishes the main screen
        // instead of showing the tab.
        assertTrue(Ui.next() instanceof FiveWinActivity);
        assertTrue(main.isFinishing());
    }

    private static RecyclerView specialities() {
        // welcomed also waits for the admin dialog; the list is then awaited until all four
        // specialities are bound, and their titles are checked in order.
        AppCompatActivity main = MainActivityTest.welcomed();
        Ui.click(main, R.id.btnFive);
        Ui.waitUntil(() -> MainActivityTest.tab(main) instanceof FiveFragment);
        RecyclerView list = main.findViewById(R.id.rcSpecialitiesList);
        Ui.waitUntil(() -> list.getChildCount() == 4);
        assertEquals("جمع\nتفریق\nضرب\nتاریخ", MainActivityTest.texts(list));
        return list;
    }
}
