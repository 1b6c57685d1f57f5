/*
 * Tests phone-number login, activation codes and registration with a phone number, both through
 * the screens and by posting to the backend. Backend.newPhone gives a number not yet used.
 * Backend.code reads the code sent for "SMS to " plus a number. Backend.signUp gives an existing
 * member's number. Login results are checked in the app's default SharedPreferences under
 * "userName" and "token". Dialog text is read by walking the views of the latest PrettyDialog.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import libs.mjn.prettydialog.PrettyDialog;

/** Jobs 3-5: phone login, the activation code (wrong, member, new user) and registration with phone. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    /**
     * The app's default preferences, where a successful login stores "userName" and "token".
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Start.registerMedia();
        Backend.use();
    }

    @Test
    public void rejectedNumberShowsServerMessage() {
        Activity login = Robolectric.buildActivity(LoginWithPhoneNumberActivity.class).setup().get();
        // A five-digit number is rejected with the server's message in a dialog, and no screen is
        // started.
        Ui.type(login, R.id.etPhoneNumber, "12345");
        Ui.click(login, R.id.btnSendPhoneNumber);
        assertEquals("خطا\nشماره موبایل معتبر نیست (مانند 09123456789)\nبستن", dialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void newNumberGetsCodeThenWrongCodeThenRegistration() {
        String phone = Backend.newPhone();
        Activity activation = sendNumber(phone);
        // A wrong code gives the error dialog, and the screen stays open so the right code can be
        // entered next.
        Ui.type(activation, R.id.etActivationCode, "1");
        Ui.click(activation, R.id.btnSendActivationCode);
        assertEquals("خطا\nکد تایید صحیح نیست\nبستن", dialog());
        Ui.type(activation, R.id.etActivationCode, Backend.code("SMS to " + phone));
        Ui.click(activation, R.id.btnSendActivationCode);
        // A verified number with no account goes on to registration, carrying the number, and no
        // login is saved yet.
        Activity register = Ui.next();
        assertTrue(register instanceof RegisterWithPhoneNumberActivity);
        assertEquals(phone, register.getIntent().getStringExtra("phoneNumber"));
        assertNull(prefs.getString("userName", null));
    }

    @Test
    public void memberCodeSavesLoginAndGoesOn() {
        String phone = Backend.signUp();
        String oldToken = prefs.getString("token", null);
        // Clearing the preferences logs the member out. The code login must then save a token
        // different from the one signUp left.
        prefs.edit().clear().commit();
        Activity activation = sendNumber(phone);
        Ui.type(activation, R.id.etActivationCode, Backend.code("SMS to " + phone));
        Ui.click(activation, R.id.btnSendActivationCode);
        assertLoggedIn(activation, phone);
        assertNotEquals(oldToken, prefs.getString("token", null));
    }

    @Test
    public void registrationWithPhoneSavesLogin() {
        // The number is verified before the screen opens, so registering with names and accepted
        // terms succeeds at once.
        String phone = verifiedPhone();
        Activity register = Robolectric.buildActivity(RegisterWithPhoneNumberActivity.class,
                new Intent().putExtra("phoneNumber", phone)).setup().get();
        Ui.type(register, R.id.etName, "مریم");
        Ui.type(register, R.id.etLastName, "احمدی");
        ((CheckBox) register.findViewById(R.id.cbAcceptTerms)).setChecked(true);
        Ui.click(register, R.id.btnRegister);
        assertLoggedIn(register, phone);
    }

    @Test
    public void registrationWithPhoneRulesAndServerErrors() {
        String phone = Backend.newPhone();
        Activity register = Robolectric.buildActivity(RegisterWithPhoneNumberActivity.class,
                new Intent().putExtra("phoneNumber", phone)).setup().get();
        Ui.type(register, R.id.etName, "مریم");
        Ui.type(register, R.id.etLastName, "احمدی");
        // The terms check comes before the name checks. With the terms unchecked, this dialog
        // appears even though both names are valid.
        Ui.click(register, R.id.btnRegister);
        assertTrue(dialog().contains("شما قوانین و مقررات را قبول نکرده اید"));
        register.findViewById(R.id.cbAcceptTerms).performClick();
        // An empty name and a one-letter last name are reported together in one dialog, one line
        // each.
        Ui.type(register, R.id.etName, "");
        Ui.type(register, R.id.etLastName, "ا");
        Ui.click(register, R.id.btnRegister);
        assertEquals("توجه\nنام خودرا وارد نمایید\nنام خانوادگی حداقل باید 2 حرف باشد\n\nبستن", dialog());
        Ui.type(register, R.id.etName, "م");
        Ui.type(register, R.id.etLastName, "");
        Ui.click(register, R.id.btnRegister);
        assertEquals("توجه\nنام حداقل باید 2 حرف باشد\nنام خانوادگی خودرا وارد نمایید\n\nبستن", dialog());
        Ui.type(register, R.id.etName, "مریم");
        Ui.type(register, R.id.etLastName, "احمدی");
        // Valid input for a number that was never verified is refused by the server. The screen
        // stays open and no login is saved.
        Ui.click(register, R.id.btnRegister);
        assertEquals("خطا\nشماره موبایل تایید نشده است\n", dialog());
        assertFalse(register.isFinishing());
        assertNull(prefs.getString("userName", null));

        register.findViewById(R.id.txtGotoTermPageLink).performClick();
        Activity terms = Ui.next();
        assertTrue(terms instanceof TermsActivity);
        // The terms page loads its HTML as data into the WebView, so its text is read from the
        // last loadDataWithBaseURL call.
        String html = shadowOf((android.webkit.WebView) terms.findViewById(R.id.webTerms)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("برنامه ماراتن یک مسابقه ی عمومی"));
    }

    /**
     * Submits the number on a new login screen and returns the activation screen it opens, after
     * checking the toast about the code being sent.
     */
    private Activity sendNumber(String phone) {
        Activity login = Robolectric.buildActivity(LoginWithPhoneNumberActivity.class).setup().get();
        Ui.type(login, R.id.etPhoneNumber, phone);
        Ui.click(login, R.id.btnSendPhoneNumber);
        Activity activation = Ui.next();
        assertTrue(activation instanceof SendActivationCodeActivity);
        assertEquals("کد تایید حداکثر تا یک دقیقه برای شما ارسال میگردد.", ShadowToast.getTextOfLatestToast());
        return activation;
    }

    /**
     * Does the number and code exchange against the backend directly, so a test can start at the
     * registration screen with a verified number.
     */
    private static String verifiedPhone() {
        String phone = Backend.newPhone();
        Backend.post("api/User/sendPhoneNumberForLogin", "{\"phoneNumber\":\"" + phone + "\"}");
        Backend.post("api/User/sendActivationCode", "{\"phoneNumber\":\"" + phone + "\",\"activationCode\":\""
                + Backend.code("SMS to " + phone) + "\"}");
        return phone;
    }

    /** The screen saved the login as the app does and handed on to the splash screen. */
    static void assertLoggedIn(Activity screen, String userName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Preferences are read only after the screen has finished, so the saved login is checked
        // after the screen is done.
        Ui.waitUntil(screen::isFinishing);
        assertEquals(userName, prefs.getString("userName", null));
        // The token's value is not checked, only that one was saved.
        assertTrue(prefs.getString("token", "").length() > 0);
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits for the app's dialog, returns its texts one a line and closes it. */
    static String dialog() {
        // Each call dismisses the dialog it read, so a later call waits until a new dialog is
        // showing rather than rereading the old one.
        Ui.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PrettyDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog shown = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        texts(shown.getWindow().getDecorView(), text);
        shown.dismiss();
        // Drops the leading newline added before the first text. A dialog with no visible text
        // makes substring(1) throw.
        return text.substring(1);
    }

    private static void texts(View view, StringBuilder text) {
        // Only a TextView that is itself VISIBLE is read, but children are still walked, so a
        // visible TextView inside a hidden group is still included.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            text.append('\n').append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
