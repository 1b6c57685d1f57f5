/*
 * Robolectric tests check MainActivity's home tab. One test runs a real, very short marathon on
 * the backend with two winners and a large award, waits until the server reports it over, and then
 * reads the award counter, champion award, winner count and winner list. Another opens help and
 * checks what the WebView loaded. The last closes a main screen while its home request hangs on a
 * silent socket, then switches tabs while the award counter runs; the diamond tab must end up
 * shown.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 12: the home tab's award counter, last night's winners and champion award (comma grouped), and help. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    @Before
    public void setUp() {
        Start.registerMedia();
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void showsLastNightWinnersAndGroupedAwards() throws Exception {
        // The marathon starts now, lasts 0.1 minutes with one question and an award of 1234567, so
        // the two winners below finish it within the 15-second poll.
        Backend.use("MARATHON_START=+0", "MARATHON_MINUTES=0.1", "MARATHON_QUESTIONS=1", "MARATHON_AWARD=1234567");
        assertEquals(1, MarathonTabTest.win(Backend.signUp()).getInt("result"));
        assertEquals(1, MarathonTabTest.win(Backend.signUp()).getInt("result"));
        long end = System.currentTimeMillis() + 15000;
        // Polls the server every 200 ms until it reports two past winners, failing once 15 seconds
        // have gone by.
        while (Backend.post("api/User/requestLastNightMarathonInfo", "{}").getInt("numOfPastMarathonWinners") < 2) {
            assertTrue("marathon did not end", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        AppCompatActivity main = MainActivityTest.main();
        View home = MainActivityTest.tab(main).getView();
        Ui.waitUntil(() -> Ui.text(main, R.id.txtMostAward).equals("1,234,567"));
        // Award fields are comma grouped, as 1234567 becomes 1,234,567, while the amounts inside
        // the winner list below are shown ungrouped.
        assertEquals("370,000", Ui.text(main, R.id.txtChampionAward));
        assertEquals("10", Ui.text(main, R.id.txtNumOFWinners));
        // With winners present, the no-winner text is kept invisible.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txtNoWinner).getVisibility());
        String list = MainActivityTest.texts(home.findViewById(R.id.rcWinnerList));
        assertEquals("رتبه 1\nعلی رضایی\nجایزه: 370000 تومان\nالماس باقی مانده: 5\n"
                + "رتبه 2\nعلی رضایی\nجایزه: 247000 تومان\nالماس باقی مانده: 5", list);
    }

    @Test
    public void helpButtonOpensHelp() {
        Backend.use();
        Backend.signUp();
        AppCompatActivity main = MainActivityTest.main();
        Ui.click(main, R.id.btnHelp);
        HelpActivity help = (HelpActivity) Ui.next();
        WebView web = help.findViewById(R.id.webHelp);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("@quiz_helpdesk"));
    }

    @Test
    public void leavingHomeBeforeItsAnswerOrCounterEndsIsSafe() throws Exception {
        Backend.use();
        Backend.signUp();
        // The main screen goes while Home's request is pending; the request then fails.
        try (ServerSocket silent = new ServerSocket(0)) {
            String server = System.getProperty("marathon.server");
            System.setProperty("marathon.server", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            ActivityController<MainActivity> gone = Robolectric.buildActivity(MainActivity.class).setup();
            Ui.waitUntil(() -> MainActivityTest.tab(gone.get()) instanceof HomeFragment);
            gone.pause().stop().destroy();
            // The real server address is restored before the socket closes, so later requests in
            // this test reach the backend again.
            System.setProperty("marathon.server", server);
        }
        // Running the looper for one second gives the failed request's callback time to arrive
        // after destroy.
        Ui.runFor(1000);

        // Another tab is tapped as soon as the answer came, while the award counter runs.
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitUntil(() -> MainActivityTest.tab(main) instanceof HomeFragment);
        HomeFragment home = (HomeFragment) MainActivityTest.tab(main);
        Ui.waitUntil(() -> !home.progressDialog.isShowing());
        Thread.sleep(250); // counter ticks wait in the main looper's queue
        main.findViewById(R.id.btnDiamond).performClick();
        // executePendingTransactions applies the tab switch at once, so the award counter's later
        // ticks meet a Home fragment that is no longer attached.
        main.getSupportFragmentManager().executePendingTransactions();
        Ui.runFor(1000);
        assertTrue(MainActivityTest.tab(main) instanceof DiamondFragment);
    }
}
