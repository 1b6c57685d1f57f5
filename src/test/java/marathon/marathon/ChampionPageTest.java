/*
 * Robolectric tests for MarathonChampionPageActivity and MarathonWinnersMessageActivity. They
 * start each screen with award, result and rank extras, then check its texts, the banknote images
 * added to the moneys group, the ribbon order and the deposit dialog. setUp points the app at a
 * local backend set up with one question and 60 winners. winner() drives that backend through
 * sign-up, marathon start, an answer, a card number and a saved win, to get a real award and rank.
 * Notes are identified by drawable resource id.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 18-19: the champion page and the winners message show award and rank, split the award into notes and request the deposit. */
@RunWith(RobolectricTestRunner.class)
public class ChampionPageTest {

    /**
     * NOTES and VALUES are parallel: NOTES.get(i) is the drawable for a note worth VALUES[i]. The
     * last test maps each shown note back to its value through this shared index, so the two must
     * keep the same order.
     */
    private static final List<Integer> NOTES = Arrays.asList(R.drawable.ic_1000, R.drawable.ic_5000, R.drawable.ic_10000, R.drawable.ic_50000, R.drawable.ic_100000);
    private static final int[] VALUES = {1000, 5000, 10000, 50000, 100000};

    @Before
    public void setUp() {
        Start.registerMedia();
        // Backend.use starts one backend process for each distinct combination of settings and
        // reuses it for later calls with the same combination.
        Backend.use("MARATHON_START=-1", "MARATHON_QUESTIONS=1", "MARATHON_WINNERS=60");
    }

    private static Activity champion(int award, int result, int myRank) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarathonChampionPageActivity.class)
                .putExtra("award", award).putExtra("result", result).putExtra("myRank", myRank);
        // setup() takes the activity through create, start and resume, so its views exist before
        // anything is asserted.
        return Robolectric.buildActivity(MarathonChampionPageActivity.class, intent).setup().get();
    }

    private static Activity winners(int award) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarathonWinnersMessageActivity.class).putExtra("award", award);
        return Robolectric.buildActivity(MarathonWinnersMessageActivity.class, intent).setup().get();
    }

    private static List<Integer> notes(Activity page) {
        List<Integer> notes = new ArrayList<>();
        ViewGroup moneys = page.findViewById(R.id.moneys);
        for (int i = 0; i < moneys.getChildCount(); i++) {
            // Each child of moneys is expected to be an ImageView; shadowOf exposes the resource
            // id its drawable was created from, which tells which note it is.
            notes.add(shadowOf(((ImageView) moneys.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        return notes;
    }

    private static JSONObject winner() throws Exception {
        String user = Backend.signUp();
        // This reads back the token that Backend.signUp saved in default preferences, to build the
        // request bodies.
        String token = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("token", "");
        String who = "{\"userName\":\"" + user + "\",\"token\":\"" + token + "\"";
        Backend.post("api/User/checkUserStartedToNightMarathon", who + ",\"group_id\":1}");
        Backend.post("api/User/requestQuestionForMarathon", who + ",\"questionStatus\":1}");
        Backend.post("api/User/changeBankAccountNumber", who + ",\"bankAccountNumber\":\"6037991234567890\"}");
        JSONObject win = Backend.post("api/User/saveMarathonWinner", who + "}");
        // A result of 1 confirms the user was saved as a winner, so the award and rank in win can
        // drive the pages.
        assertEquals(1, win.getInt("result"));
        return win;
    }

    @Test
    public void championPageShowsAwardRankAndNotes() {
        Activity page = champion(187000, 2, 3);
        // 187000 is shown as 187 thousand in the message.
        assertEquals(" تبریک شما برنده 187 هزار تومان شدید ", Ui.text(page, R.id.txtMessage));
        assertEquals("رتبه من : 3", Ui.text(page, R.id.txtMyRank));
        // The expected notes add up exactly: 1000+1000+5000+3×10000+50000+100000 = 187000, listed
        // from smallest to largest.
        assertEquals(Arrays.asList(R.drawable.ic_1000, R.drawable.ic_1000, R.drawable.ic_5000, R.drawable.ic_10000,
                R.drawable.ic_10000, R.drawable.ic_10000, R.drawable.ic_50000, R.drawable.ic_100000), notes(page));
    }

    @Test
    public void winningResultCutsRibbonBeforeNotesAndSmallAwardHasNone() {
        // 800 is below the smallest note of 1000, so no notes are expected, and the message shows
        // 0 thousand.
        Activity none = champion(800, 0, 0);
        Activity page = champion(5000, 1, 1);
        // Just after setup with result 1, the ribbons are visible and there are no notes yet. The
        // ribbons must be hidden by the time notes appear, so the ribbon cut comes first.
        assertEquals(View.VISIBLE, page.findViewById(R.id.ribbons).getVisibility());
        assertTrue(notes(page).isEmpty());
        Ui.waitUntil(() -> !notes(page).isEmpty());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.ribbons).getVisibility());
        // 5000 is one exact note, so a single ic_5000 is expected.
        assertEquals(Arrays.asList(R.drawable.ic_5000), notes(page));
        assertEquals(" تبریک شما برنده 0 هزار تومان شدید ", Ui.text(none, R.id.txtMessage));
        assertTrue(notes(none).isEmpty());
    }

    @Test
    public void championDepositPaysTheBalanceOrShowsWhyNot() throws Exception {
        JSONObject win = winner();
        Activity page = champion(win.getInt("award"), win.getInt("result"), win.getInt("myRank"));
        Ui.click(page, R.id.btnApplyBalance);
        // A deposit on the winner's page must end in a dialog that starts with the done text and
        // names the award amount.
        Ui.waitUntil(() -> MarathonGameTest.dialog().startsWith("انجام شد"));
        assertTrue(MarathonGameTest.dialog().contains("مبلغ " + win.getInt("award") + " تومان"));
        // A fresh user has no card number saved, so the deposit dialog must open with the notice
        // to register a card first.
        Backend.signUp();
        Activity poor = champion(0, 0, 4);
        Ui.click(poor, R.id.btnApplyBalance);
        Ui.waitUntil(() -> MarathonGameTest.dialog().startsWith("توجه\nابتدا شماره کارت خود را ثبت کنید"));
    }

    @Test
    public void winnersMessageShowsHandedInAwardAndDeposits() throws Exception {
        int award = winner().getInt("award");
        Activity page = winners(award);
        // The message shows award / 1000 with integer division, so an award of 187500 shows 187.
        assertEquals(" تبریک شما برنده " + award / 1000 + " هزار تومان شدید ", Ui.text(page, R.id.txtMessage));
        int sum = 0;
        for (int note : notes(page)) {
            sum += VALUES[NOTES.indexOf(note)];
        }
        // Notes cover only whole thousands. For 187500, award / 1000 * 1000 is 187000, which the
        // shown notes must add up to.
        assertEquals(award / 1000 * 1000, sum);
        ViewGroup moneys = page.findViewById(R.id.moneys);
        // The first note must have started an animation before the deposit button is tapped.
        Ui.waitUntil(() -> moneys.getChildAt(0).getAnimation() != null);
        Ui.click(page, R.id.btnApplyBalance);
        Ui.waitUntil(() -> MarathonGameTest.dialog().startsWith("انجام شد\nمبلغ " + award + " تومان"));
    }
}
