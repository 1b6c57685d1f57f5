/*
 * Tests ticket buying and the check-point game screen under Robolectric. Tickets depend on
 * Billing.paid, which tearDown resets along with finishing the game. start opens the game for a
 * ticket amount and waits for the first question. answer clicks the right button or a wrong one
 * through TamrinTest.right, sets questionPrice to the rung being played and ends the countdown, so
 * tests can jump straight to a level. The tests check the ladder, the two safe points with
 * withdraw or continue, losses, and both account forms.
 */
package marathon.marathon;

import static marathon.marathon.TamrinTest.BUTTONS;
import static marathon.marathon.TamrinTest.right;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billing.Billing;

/** Job 25: tickets through billing, and the check-point game: ladder, safe points, withdraw or continue, losses, both account forms. */
@RunWith(RobolectricTestRunner.class)
public class TicketGameTest {

    /**
     * Kept so tearDown can finish it.
     */
    private GameActivity game;

    @Before
    public void setUp() {
        Start.registerMedia();
        Backend.use();
        Backend.signUp();
    }

    @After
    public void tearDown() {
        // Billing.paid is static, so it is reset for the next test.
        Billing.paid = false;
        if (game != null) {
            game.finish();
        }
    }

    private GameActivity start(int ticket) {
        game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("ticket", ticket)).setup().get();
        Ui.waitUntil(() -> Ui.text(game, R.id.txtQuestion).length() > 0);
        return game;
    }

    private void answer(boolean rightly, int level) {
        // Adding one to the right index picks a wrong answer, wrapping past the last button.
        Ui.click(game, BUTTONS[(right(game) + (rightly ? 0 : 1)) % 4]);
        // Setting questionPrice before the verdict chooses which rung the answer counts for; for
        // example, 30000 with a 30000 ticket reaches the first safe point.
        game.questionPrice = level;
        game.timerCounter = -1;
    }

    private static boolean shows(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Depth-first search of a view tree for a Button with exactly this text; it returns the first
     * match or null.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void unpaidTicketSaysSoPaidTicketStartsTheLadder() {
        Activity tickets = Robolectric.buildActivity(TicketActivity.class).setup().get();
        Ui.click(tickets, R.id.btnTicket20000);
        // With billing unpaid, the ticket only shows a toast and no game starts.
        assertEquals("پرداخت انجام نشد", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Billing.paid = true;
        Ui.click(tickets, R.id.btnTicket20000);
        game = (GameActivity) Ui.next();
        assertEquals(20000, game.getIntent().getIntExtra("ticket", 0));
        Ui.waitUntil(() -> shows(game, R.id.img11));
        // A 20000 ticket starts at rung 1 worth 2000, and rung 10 is worth the ticket itself: each
        // rung adds a tenth, so rung 2 shows 4000.
        assertEquals("1   2000", Ui.text(game, R.id.img11));
        assertEquals("2000", Ui.text(game, R.id.txtQP));
        assertEquals("10   20000", Ui.text(game, R.id.img10));
        assertTrue(!shows(game, R.id.img1) && !shows(game, R.id.img21));

        answer(true, 10000);
        Ui.waitUntil(() -> shows(game, R.id.img21));
        assertEquals("2   4000", Ui.text(game, R.id.img21));
        assertEquals("4000", Ui.text(game, R.id.txtQP));
        assertTrue(shows(game, R.id.img1) && !shows(game, R.id.img11) && shows(game, R.id.mainLayout));
    }

    @Test
    public void wrongAnswerBeforeASafePointEndsTheGame() {
        start(50000);
        // A wrong answer below any safe point shows only the loss message and the button back to
        // main.
        answer(false, 10000);
        Ui.waitUntil(() -> shows(game, R.id.message1));
        assertTrue(!shows(game, R.id.mainLayout) && !shows(game, R.id.message2) && shows(game, R.id.btnGotoMain));
        Ui.click(game, R.id.btnGotoMain);
        assertTrue(MainActivityTest.homeShown(Ui.next()) instanceof MainActivity);
    }

    @Test
    public void firstSafePointWithdrawSavesTheAccount() {
        start(30000);
        answer(true, 30000);
        Ui.waitUntil(() -> shows(game, R.id.message3));
        assertTrue(Ui.text(game, R.id.txtBarande).startsWith("شما به نقطه امن اول رسیده اید"));
        assertTrue(!shows(game, R.id.mainLayout) && !shows(game, R.id.message4));
        Ui.click(game, R.id.btnBardasht);
        // Withdraw asks for confirmation in a dialog; that dialog's button is found by its text
        // and pressed.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "برداشت").performClick();
        assertTrue(shows(game, R.id.message4) && !shows(game, R.id.message3));

        // A 4-digit account is rejected with an error toast, and the form stays up.
        Ui.type(game, R.id.etHesab, "1234");
        Ui.click(game, R.id.btnVariz);
        Ui.waitUntil(() -> "خطا مجددا تلاش کنید".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(game, R.id.message4) && !shows(game, R.id.message5));
        Ui.type(game, R.id.etHesab, "6037991234567890");
        Ui.click(game, R.id.btnVariz);
        Ui.waitUntil(() -> shows(game, R.id.message5));
        assertTrue(!shows(game, R.id.message4) && shows(game, R.id.btnGotoMain));
    }

    @Test
    public void secondSafePointContinueThenLossSavesTheSecondForm() {
        start(100000);
        // With a 100000 ticket, the 60000 rung is the second safe point.
        answer(true, 60000);
        Ui.waitUntil(() -> shows(game, R.id.message3));
        assertTrue(Ui.text(game, R.id.txtBarande).startsWith("شما به نقطه امن دوم رسیده اید"));
        Ui.click(game, R.id.btnEdame);
        assertTrue(shows(game, R.id.mainLayout) && !shows(game, R.id.message3));
        Ui.waitUntil(() -> shows(game, R.id.img91));
        // Continuing moves to rung 9, worth 90000 with this ticket.
        assertEquals("90000", Ui.text(game, R.id.txtQP));

        // Losing after the second safe point shows the second account form rather than the plain
        // loss message.
        answer(false, 80000);
        Ui.waitUntil(() -> shows(game, R.id.message2));
        assertTrue(shows(game, R.id.message6) && !shows(game, R.id.message1) && !shows(game, R.id.mainLayout));
        Ui.type(game, R.id.etHesab2, "6037991234567890");
        Ui.click(game, R.id.btnVariz2);
        Ui.waitUntil(() -> shows(game, R.id.message7));
        assertTrue(!shows(game, R.id.message6) && shows(game, R.id.btnGotoMain));
    }

    @Test
    public void rightAnswerOnTheTopRungOpensTheAccountForm() {
        start(20000);
        // 100000 is the top rung here, so a right answer goes straight to the account form.
        answer(true, 100000);
        Ui.waitUntil(() -> shows(game, R.id.message4));
        assertTrue(!shows(game, R.id.mainLayout) && !shows(game, R.id.message3) && !shows(game, R.id.message2));
    }
}
