/*
 * Drives the profile tab of the main screen under Robolectric against a backend prepared with
 * MarathonTabTest.RUNNING. setUp signs up a fresh user, makes that user win through
 * MarathonTabTest.win, opens the welcomed main screen and clicks the profile button. It then waits
 * until the user name appears, so every test starts on a loaded profile. The tests compare the
 * shown stats with the won JSON, check the card-number rule before the balance payout, check that
 * the notification switch survives a tab round trip and that logout clears the stored login, and
 * read the reports list.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 20 and 21: the profile tab's info, bank account, deposit, notification switch, logout, and the marathon reports. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {

    private String user;
    /**
     * JSON returned by MarathonTabTest.win; its award and myRank values are what the balance,
     * last-rank and report rows are compared with.
     */
    private JSONObject won;
    private AppCompatActivity main;

    @Before
    public void setUp() {
        Start.registerMedia();
        Backend.use(MarathonTabTest.RUNNING);
        user = Backend.signUp();
        won = MarathonTabTest.win(user);
        main = MainActivityTest.welcomed();
        Ui.click(main, R.id.btnProfile);
        // Waiting on the user name ties each test to the profile request having answered, since
        // the other fields come from the same response.
        Ui.waitUntil(() -> Ui.text(main, R.id.txtUserName).equals(user));
    }

    @Test
    public void showsInfoAndPaysBalanceToNewBankAccount() throws Exception {
        int award = won.getInt("award");
        // The balance uses US-style grouping, so an award of 12000 is expected as 12,000, while
        // the payout dialog below uses the raw number.
        assertEquals(String.format(Locale.US, "%,d", award), Ui.text(main, R.id.txtBalance));
        assertEquals("", Ui.text(main, R.id.txtBankAccountNumber));
        // One right answer, no wrong ones and one win follow from the single winning run in setUp.
        assertEquals("1", Ui.text(main, R.id.txtCorrectAnswers));
        assertEquals("0", Ui.text(main, R.id.txtWrongAnswers));
        assertEquals(won.getString("myRank"), Ui.text(main, R.id.txtLastRank));
        assertEquals("1", Ui.text(main, R.id.txtNumberOfWins));

        // Asking for the balance before any card is stored only raises the notice to register a
        // card first.
        Ui.click(main, R.id.btnApplyBalance);
        Ui.waitUntil(() -> MainActivityTest.dialogTexts().startsWith("توجه\nابتدا شماره کارت خود را ثبت کنید"));
        Ui.click(main, R.id.btnShowChangeBankAccountNumberForm);
        View form = main.findViewById(R.id.changeAccountLayout);
        assertEquals(View.VISIBLE, form.getVisibility());
        // A 4-digit number is refused: the form stays open and the shown card number stays empty.
        Ui.type(main, R.id.etBankAccountNumber, "1234");
        Ui.click(main, R.id.btnChangeBankAccountNumber);
        Ui.waitUntil(() -> MainActivityTest.dialogTexts().startsWith("توجه\nشماره کارت باید ۱۶ رقم باشد"));
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals("", Ui.text(main, R.id.txtBankAccountNumber));
        Ui.type(main, R.id.etBankAccountNumber, "6037991234567890");
        Ui.click(main, R.id.btnChangeBankAccountNumber);
        Ui.waitUntil(() -> MainActivityTest.dialogTexts().startsWith("انجام شد\nشماره کارت شما ثبت شد"));
        assertEquals("6037991234567890", Ui.text(main, R.id.txtBankAccountNumber));
        // After a successful save the form hides and its input is cleared, so the next payout
        // request uses the stored card.
        assertEquals(View.INVISIBLE, form.getVisibility());
        assertEquals("", Ui.text(main, R.id.etBankAccountNumber));

        Ui.click(main, R.id.btnApplyBalance);
        Ui.waitUntil(() -> MainActivityTest.dialogTexts().startsWith("انجام شد\nمبلغ " + award
                + " تومان حداکثر تا ۴۸ ساعت به کارت 6037991234567890 واریز می شود"));
    }

    @Test
    public void leavingWhileTheProfileLoadsIsSafe() throws Exception {
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.homeShown(left.get());
        // The main screen goes while the profile's request is pending; the request then fails.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("marathon.server", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            Ui.click(left.get(), R.id.btnProfile);
            Ui.waitUntil(() -> MainActivityTest.tab(left.get()) instanceof ProfileFragment);
            left.pause().stop().destroy();
        }
        // Running the looper for another second lets the late failure reach the destroyed screen;
        // the test passes if nothing throws.
        Ui.runFor(1000);
    }

    @Test
    public void notificationSwitchIsSavedAndLogoutReturnsToPhoneLogin() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(((Switch) main.findViewById(R.id.swSetNotification)).isChecked());
        Ui.click(main, R.id.swSetNotification);
        // The switch writes the notification key at once; the lookup default of true means false
        // can only come from that write.
        assertFalse(preferences.getBoolean("notification", true));
        // Leaving to the diamond tab and back rebuilds the profile, showing that the switch state
        // is read back from preferences.
        Ui.click(main, R.id.btnProfile);
        Ui.click(main, R.id.btnDiamond);
        Ui.click(main, R.id.btnProfile);
        assertFalse(((Switch) main.findViewById(R.id.swSetNotification)).isChecked());

        Ui.click(main, R.id.btnExit);
        // Logout removes both the stored user name and the token, finishes the main screen and
        // opens phone login.
        assertNull(preferences.getString("userName", null));
        assertNull(preferences.getString("token", null));
        assertTrue(main.isFinishing());
        assertTrue(Ui.next() instanceof LoginWithPhoneNumberActivity);
    }

    @Test
    public void reportsButtonListsUsersMarathons() throws Exception {
        Ui.click(main, R.id.btnMyPerformanceReport);
        Activity reports = Ui.next();
        assertTrue(reports instanceof MarathonsReportsActivity);
        View list = reports.findViewById(R.id.rvMarathonReport);
        Ui.waitUntil(() -> !MainActivityTest.texts(list).isEmpty());
        String[] row = MainActivityTest.texts(list).split("\n");
        // The report card reads as six lines: date title, rank, record time, award, winner count
        // and remaining diamonds, in that order.
        assertEquals(6, row.length);
        assertTrue(row[0], row[0].matches("ماراتن \\d{4}/\\d\\d/\\d\\d"));
        assertEquals("رتبه: " + won.getInt("myRank"), row[1]);
        assertTrue(row[2], row[2].matches("رکورد: \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("جایزه: " + won.getInt("award") + " تومان", row[3]);
        assertTrue(row[4], row[4].startsWith("تعداد برندگان: "));
        assertEquals("الماس باقی مانده: 5", row[5]);
    }
}
