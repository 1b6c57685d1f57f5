/*
 * Robolectric tests drive diamond purchases from two places: the main screen's diamond tab and the
 * in-marathon sale activity. Both run against the test backend. The static flag Billing.paid
 * switches each purchase between unpaid and paid, and tearDown clears it after every test. An
 * unpaid purchase must show the unpaid text and leave the screen open. A paid one must show the
 * count the server returns, and a stale stored token must bring up the server's refusal instead of
 * a credit.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import billing.Billing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 22: the diamond tab and the in-marathon sale: unpaid credits nothing, paid is credited by the server. */
@RunWith(RobolectricTestRunner.class)
public class DiamondTest {

    /**
     * Expected in both the message view and the latest toast whenever a purchase runs with
     * Billing.paid false.
     */
    private static final String UNPAID = "پرداخت انجام نشد و الماسی اضافه نشد";

    @Before
    public void setUp() {
        Start.registerMedia();
        Backend.use();
    }

    @After
    public void tearDown() {
        // Billing.paid is static, so a paid state set in one test would otherwise carry into the
        // next test run in the same JVM.
        Billing.paid = false;
    }

    private static Activity sale() {
        // The sale screen is opened with a questionCounter extra of 6, the way a running marathon
        // passes it in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiamondSaleInMarathonActivity.class).putExtra("questionCounter", 6);
        return Robolectric.buildActivity(DiamondSaleInMarathonActivity.class, intent).setup().get();
    }

    @Test
    public void diamondTabUnpaidCreditsNothingPaidIsCredited() {
        Backend.signUp();
        Activity main = MainActivityTest.main();
        Ui.click(main, R.id.btnDiamond);
        Ui.click(main, R.id.btnPack10);
        assertEquals(UNPAID, Ui.text(main, R.id.txtDiamondsMessage));
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
        Billing.paid = true;
        Ui.click(main, R.id.btnPack5);
        // The paid purchase is awaited rather than asserted at once because the credit comes back
        // from the server asynchronously; the message carries the total the server reports, 10
        // here.
        Ui.waitUntil(() -> Ui.text(main, R.id.txtDiamondsMessage).equals("خرید با موفقیت انجام شد. تعداد الماس های شما: 10"));
    }

    @Test
    public void saleInMarathonAnswersResultOneOnlyWhenPaid() {
        Backend.signUp();
        Activity shop = sale();
        Ui.click(shop, R.id.btnPack20);
        assertEquals(UNPAID, Ui.text(shop, R.id.txtDiamondsMessage));
        assertFalse(shop.isFinishing());
        Billing.paid = true;
        Ui.click(shop, R.id.btnPack20);
        // After a paid purchase the sale activity finishes itself, so waiting on isFinishing
        // covers the server round trip; the result code and the result extra of 1 then tell the
        // caller the purchase went through.
        Ui.waitUntil(shop::isFinishing);
        assertEquals("خرید با موفقیت انجام شد. تعداد الماس های شما: 25", Ui.text(shop, R.id.txtDiamondsMessage));
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        assertEquals(1, shadowOf(shop).getResultIntent().getIntExtra("result", 0));
    }

    @Test
    public void purchaseTheServerRefusesShowsItsMessage() {
        Backend.signUp();
        // Overwriting the stored token with "old" after sign-up makes the server refuse the
        // purchase even though Billing.paid is true, so the server's message must appear and the
        // activity must stay open.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "old").commit();
        Billing.paid = true;
        Activity shop = sale();
        Ui.click(shop, R.id.btnPack5);
        Ui.waitUntil(() -> Ui.text(shop, R.id.txtDiamondsMessage).equals("لطفا ابتدا وارد حساب کاربری خود شوید"));
        assertFalse(shop.isFinishing());
    }
}
