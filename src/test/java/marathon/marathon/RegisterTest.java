/*
 * Exercises the registration screen under Robolectric against the default backend. The tests reach
 * the screen from the login screen or by building it directly. They wait for the state spinner to
 * fill from the server, pick a state so the city spinner fills, type into the fields in FIELDS
 * order and press register. They check the local validation dialog, which lists every failing rule
 * at once, the server's error list, and that only a successful registration stores the login.
 */
package marathon.marathon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: full registration (states and cities from the server, field rules, server errors, success). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Order matches the arguments of fill: name, last name, user name, password, confirmation,
     * email, phone, age and presenter user name. fill may pass fewer values than this, but not
     * more.
     */
    private static final int[] FIELDS = {R.id.etName, R.id.etLastName, R.id.etUserName, R.id.etPassword,
            R.id.etConfirmPassword, R.id.etEmail, R.id.etPhoneNumber, R.id.etAge, R.id.etPresenterUserName};
    /**
     * Read at the end of tests to show whether a login was stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Start.registerMedia();
        Backend.use();
    }

    @Test
    public void registrationFromLoginListsPlacesAndSavesLogin() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Ui.click(login, R.id.btnRegister);
        Activity register = Ui.next();
        assertTrue(register instanceof RegisterActivity);
        Spinner states = open(register);
        // Position 0 is the placeholder row, so the six rows that open waits for are the
        // placeholder plus five states.
        assertEquals("انتخاب نشده", states.getItemAtPosition(0));
        assertEquals("اصفهان", states.getItemAtPosition(2));
        assertEquals("آذربایجان شرقی", states.getItemAtPosition(5));
        Spinner cities = pick(register, 2);
        // Picking the state at position 2 yields four city rows, placeholder included.
        assertEquals(4, cities.getCount());
        assertEquals("کاشان", cities.getItemAtPosition(2));
        select(register, R.id.spnCity, 2);
        String phone = Backend.newPhone(), userName = "r" + phone;
        fill(register, "سارا", "کریمی", userName, "secret1", "secret1", userName + "@test.ir", phone, "25", "");
        register.findViewById(R.id.rbWoman).performClick();
        register.findViewById(R.id.cbAcceptTerms).performClick();
        Ui.click(register, R.id.btnRegister);
        PhoneLoginTest.assertLoggedIn(register, userName);
    }

    @Test
    public void fieldRulesAreCheckedBeforeSending() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        open(register);
        // With the terms box unticked, only the terms check is reported; the field rules are
        // listed only after the box is ticked.
        Ui.click(register, R.id.btnRegister);
        assertTrue(PhoneLoginTest.dialog().contains("شما قوانین و مقررات را قبول نکرده اید"));
        register.findViewById(R.id.cbAcceptTerms).performClick();
        Ui.click(register, R.id.btnRegister);
        // Every empty field fails at once, and the messages come in field order, ending in a blank
        // line and the close button text.
        assertEquals("توجه\nنام خودرا وارد نمایید\nنام خانوادگی خودرا وارد نمایید\nنام کاربری خودرا وارد نمایید\n"
                + "رمز ورود خودرا وارد نمایید\nقالب ایمیل شما صحیح نیست\nاستان محل سکونت خودرا وارد نمایید\n"
                + "شهر محل سکونت خودرا وارد نمایید\nشماره تلفن همراه باید 11 رقم باشد\nجنسیت خودرا انتخاب نمایید\n"
                + "حداقل سن 10 سال می باشد\n\nبستن", PhoneLoginTest.dialog());
        pick(register, 1);
        // Each value sits just past a limit: one-letter names, a 3-letter user name, a 5-character
        // password, a malformed email, a phone not starting with 09, and age 9.
        fill(register, "س", "ک", "abc", "12345", "12345", "a@b", "08123456789", "9", "");
        register.findViewById(R.id.rbMan).performClick();
        Ui.click(register, R.id.btnRegister);
        // The state is now set, so the city message is the only place rule left, and gender no
        // longer appears because a radio button was picked.
        assertEquals("توجه\nنام حداقل باید 2 حرف باشد\nنام خانوادگی حداقل باید 2 حرف باشد\n"
                + "نام کاربری حداقل باید 4 حرف باشد\nرمز ورود حداقل باید 6 نویسه باشد\nقالب ایمیل شما صحیح نیست\n"
                + "شهر محل سکونت خودرا وارد نمایید\nشماره تلفن همراه باید با 09 شروع شود\nحداقل سن 10 سال می باشد\n\nبستن",
                PhoneLoginTest.dialog());
        select(register, R.id.spnCity, 1);
        // Every single-field rule now passes at its lowest value (2-letter names, 4-letter user
        // name, 6-character password, age 10), leaving only the mismatched confirmation.
        fill(register, "سارا", "کریمی", "abcd", "123456", "123457", "a@b.ir", "09123456789", "10", "");
        Ui.click(register, R.id.btnRegister);
        assertEquals("توجه\nرمز ورود و تکرار رمز ورود برابر نیستند\n\nبستن", PhoneLoginTest.dialog());
        // An 11-digit age does not fit in an int, yet the screen still answers with the age rule.
        Ui.type(register, R.id.etAge, "99999999999");
        Ui.click(register, R.id.btnRegister);
        assertTrue(PhoneLoginTest.dialog().contains("حداقل سن 10 سال می باشد"));
        assertNull(prefs.getString("userName", null));
    }

    @Test
    public void serverErrorsAreListed() {
        // The user name of an existing account is reused, and the email is built the same way, so
        // the server reports both as taken; the presenter name built from a fresh phone is unknown
        // to it.
        String taken = LoginTest.register("secret1");
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        open(register);
        pick(register, 1);
        select(register, R.id.spnCity, 1);
        fill(register, "سارا", "کریمی", taken, "secret2", "secret2", taken + "@test.ir", Backend.newPhone(), "30",
                "nobody" + Backend.newPhone());
        register.findViewById(R.id.rbMan).performClick();
        register.findViewById(R.id.cbAcceptTerms).performClick();
        Ui.click(register, R.id.btnRegister);
        assertEquals("خطا\nاین نام کاربری قبلا ثبت شده است\nاین ایمیل قبلا ثبت شده است\nمعرف پیدا نشد\n",
                PhoneLoginTest.dialog());
        // After server errors the screen stays open and no login is stored.
        assertFalse(register.isFinishing());
        assertNull(prefs.getString("userName", null));
    }

    private static Spinner open(Activity register) {
        Spinner states = register.findViewById(R.id.spnState);
        // Six rows means the placeholder plus the states the backend sends; waiting on the count
        // covers the asynchronous load.
        Ui.waitUntil(() -> states.getCount() == 6);
        return states;
    }

    private static Spinner pick(Activity register, int state) {
        select(register, R.id.spnState, state);
        Spinner cities = register.findViewById(R.id.spnCity);
        // More than one row means cities arrived beyond the placeholder.
        Ui.waitUntil(() -> cities.getCount() > 1);
        return cities;
    }

    /** Picks a spinner row; Android tells the listener after the next layout pass. */
    private static void select(Activity register, int spinner, int position) {
        ((Spinner) register.findViewById(spinner)).setSelection(position);
        // Idling the main looper for 100 ms lets the selection callback run, which a state pick
        // needs in order to request its cities.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void fill(Activity register, String... values) {
        for (int i = 0; i < values.length; i++) {
            Ui.type(register, FIELDS[i], values[i]);
        }
    }
}
