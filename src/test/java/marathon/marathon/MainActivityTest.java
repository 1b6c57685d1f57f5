/*
 * Robolectric tests check MainActivity's four tabs and the admin welcome dialog, and the class
 * supplies static helpers that the other test classes share. main builds the activity, and
 * homeShown waits until the Home tab has its answer and its award counter has stopped. welcomed
 * also waits for the welcome dialog. tab, icon, dialogTexts and texts read the shown fragment, a
 * tab's drawable resource and the visible text of a view tree. click finds a view by its exact
 * text, clicks it and then drains the main looper.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: the main screen's tabs (icons and fragments) and the admin message dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Start.registerMedia();
        // Opening the five at every hour makes the five tab show its specialities fragment rather
        // than the closed message.
        Backend.use(FiveTabTest.OPEN);
    }

    @Test
    public void newUserSeesWelcomeMessageOfAdmin() {
        Backend.signUp();
        welcomed();
        // The dialog's visible texts are joined with line breaks in tree order: title, message,
        // then button.
        assertEquals("خوش آمدید\nعلی عزیز، به ماراتن خوش آمدید. هر شب ساعت 22:00 منتظر شما هستیم.\nبستن", dialogTexts());
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.getWindow().getDecorView(), "بستن");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tabsSwapFragmentAndActiveIcon() {
        Backend.signUp();
        AppCompatActivity main = main();
        Fragment launched = tab(main);
        assertTrue(launched instanceof HomeFragment);
        assertEquals(R.drawable.ic_home_active, icon(main, R.id.imgHomeTab));
        Ui.click(main, R.id.btnHome);
        // Tapping the tab that is already shown keeps the same fragment instance rather than
        // replacing it.
        assertSame(launched, tab(main));
        Ui.click(main, R.id.btnProfile);
        assertTrue(tab(main) instanceof ProfileFragment);
        assertEquals(R.drawable.ic_profile_active, icon(main, R.id.imgProfileTab));
        assertEquals(R.drawable.ic_home_deactive, icon(main, R.id.imgHomeTab));
        Ui.click(main, R.id.btnDiamond);
        assertTrue(tab(main) instanceof DiamondFragment);
        assertEquals(R.drawable.ic_diamond_active, icon(main, R.id.imgDiamondTab));
        assertEquals(R.drawable.ic_profile_deactive, icon(main, R.id.imgProfileTab));
        Ui.click(main, R.id.btnFive);
        // The five tab's fragment is awaited because it depends on the server's answer, while the
        // other tabs are checked right after the click.
        Ui.waitUntil(() -> tab(main) instanceof FiveFragment);
        assertEquals(R.drawable.ic_five_active, icon(main, R.id.imgFiveTab));
        assertEquals(R.drawable.ic_diamond_deactive, icon(main, R.id.imgDiamondTab));
        Ui.click(main, R.id.btnHome);
        Fragment home = tab(main);
        assertTrue(home instanceof HomeFragment);
        assertEquals(R.drawable.ic_home_active, icon(main, R.id.imgHomeTab));
        assertEquals(R.drawable.ic_five_deactive, icon(main, R.id.imgFiveTab));
        Ui.click(main, R.id.btnHome);
        assertSame(home, tab(main));
    }

    static MainActivity main() {
        return homeShown(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Waits for the Home tab shown at launch to get its answer and finish its award counter, so a test may leave it. */
    static <T extends Activity> T homeShown(T main) {
        // The cast is needed because T may be any Activity while tab takes an AppCompatActivity; a
        // non-AppCompat activity would throw ClassCastException here.
        Ui.waitUntil(() -> tab((AppCompatActivity) main) instanceof HomeFragment);
        HomeFragment home = (HomeFragment) tab((AppCompatActivity) main);
        Ui.waitUntil(() -> !home.progressDialog.isShowing() && home.timerStatus == 0);
        return main;
    }

    static AppCompatActivity welcomed() {
        AppCompatActivity main = main();
        Ui.waitUntil(() -> dialogTexts().startsWith("خوش آمدید"));
        return main;
    }

    static Fragment tab(AppCompatActivity activity) {
        // The shown tab is whichever fragment sits in the frmHolder container, or null if none has
        // been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frmHolder);
    }

    static int icon(Activity activity, int id) {
        // getCreatedFromResId gives the resource id the drawable was created from, so icons can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog has been shown or the latest one is dismissed, so
        // callers can poll with startsWith without a null check.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        // Each text is appended after a line break, so dropping the first character leaves the
        // texts joined by '\n'; a title and a button give "title\nbutton".
        return out.length() == 0 ? "" : out.substring(1);
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is invisible or gone is skipped along with its whole subtree, so hidden
        // texts never appear.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing, which keeps blank lines out of the result.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('\n').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void click(View root, String text) {
        View found = find(root, text);
        assertTrue("no " + text, found != null);
        found.performClick();
        // Idling the main looper runs whatever the click posted, such as a dismissal, before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // contentEquals needs the shown text to match exactly; the search is depth first, returns
        // the first match and ignores visibility.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
