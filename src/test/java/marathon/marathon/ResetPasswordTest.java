/*
 * Covers password reset from the login screen under Robolectric: asking for a code by email, then
 * entering the code with a new password. The full-path test types the code taken from
 * Backend.code, resets, follows the success dialog back to login and logs in with the new
 * password. The other tests check the local email and password rules, the unknown-email and
 * wrong-code answers, and that a failed reset leaves the old password working.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import libs.mjn.prettydialog.PrettyDialog;

/** Jobs 9-10: the reset code by email (format, unknown email, success) and the reset (rules, wrong code, success). */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @Before
    public void setUp() {
        Start.registerMedia();
        Backend.use();
    }

    @Test
    public void passwordIsResetByEmailCodeThenLoginTakesIt() {
        String userName = LoginTest.register("secret1"), email = userName + "@test.ir";
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Ui.click(login, R.id.txtResetPasswordLink);
        Activity request = Ui.next();
        assertTrue(request instanceof RequestResetPasswordCodeActivity);
        Ui.type(request, R.id.etEmail, email);
        Ui.click(request, R.id.btnSendEmail);
        Activity reset = Ui.next();
        assertTrue(reset instanceof ResetPasswordActivity);
        // Sending the code moves to the reset screen and finishes the request screen.
        assertTrue(request.isFinishing());
        Ui.type(reset, R.id.etCode, Backend.code("EMAIL to " + email));
        Ui.type(reset, R.id.etPassword, "newpass");
        Ui.type(reset, R.id.etConfirmPassword, "newpass");
        Ui.click(reset, R.id.btnResetPassword);
        // The reset is asynchronous, so the test waits for the success dialog before reading the
        // fields.
        Ui.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PrettyDialog);
        // On success all three inputs are cleared; concatenating them checks this in one
        // assertion.
        assertEquals("", Ui.text(reset, R.id.etCode) + Ui.text(reset, R.id.etPassword) + Ui.text(reset, R.id.etConfirmPassword));
        assertEquals(1, shown("رمز ورود تغییر کرد").size());
        // The dialog's login button is found by its text and clicked, which opens login and
        // finishes the reset screen.
        shown("صفحه ورود").get(0).performClick();
        Activity again = Ui.next();
        assertTrue(again instanceof LoginActivity);
        assertTrue(reset.isFinishing());
        Ui.type(again, R.id.etUserName, userName);
        Ui.type(again, R.id.etPassword, "newpass");
        Ui.click(again, R.id.btnLogin);
        // Login finishing shows that the new password was accepted, and the stored user name
        // confirms it.
        Ui.waitUntil(again::isFinishing);
        assertEquals(userName, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("userName", null));
    }

    @Test
    public void codeRequestRefusesBadFormatAndUnknownEmail() {
        Activity request = Robolectric.buildActivity(RequestResetPasswordCodeActivity.class).setup().get();
        // This address is refused by the format check before any request is made.
        Ui.type(request, R.id.etEmail, "nobody@test");
        Ui.click(request, R.id.btnSendEmail);
        assertEquals("خطا\nقالب ایمیل صحیح نیست!\nبستن", PhoneLoginTest.dialog());
        // A well-formed address built from a fresh phone number belongs to no account, so the
        // server refuses it.
        Ui.type(request, R.id.etEmail, "nobody" + Backend.newPhone() + "@test.ir");
        Ui.click(request, R.id.btnSendEmail);
        assertEquals("خطا\nکاربری با این ایمیل پیدا نشد\nبستن", PhoneLoginTest.dialog());
        assertFalse(request.isFinishing());
        // Neither refusal leaves the screen or starts another activity.
        assertNull(shadowOf(request).getNextStartedActivity());
    }

    @Test
    public void resetRulesAndWrongCodeKeepOldPassword() {
        String userName = LoginTest.register("secret1"), email = userName + "@test.ir";
        // Requesting a code straight from the backend gives the account a pending code, so the
        // reset screen can be opened directly with the email extra.
        Backend.post("api/User/requestConfirmationCodeForResetPassword", "{\"email\":\"" + email + "\"}");
        Activity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent().putExtra("email", email)).setup().get();
        // Each press reports only the first rule that fails, unlike registration's full list:
        // empty password first, then length, then mismatch, then the code.
        Ui.click(reset, R.id.btnResetPassword);
        assertEquals("توجه\nرمز ورود خودرا وارد نمایید\nبستن", PhoneLoginTest.dialog());
        Ui.type(reset, R.id.etPassword, "12345");
        Ui.click(reset, R.id.btnResetPassword);
        assertEquals("توجه\nرمز ورود حداقل باید 6 نویسه باشد\nبستن", PhoneLoginTest.dialog());
        Ui.type(reset, R.id.etPassword, "123456");
        Ui.type(reset, R.id.etConfirmPassword, "123457");
        Ui.click(reset, R.id.btnResetPassword);
        assertEquals("توجه\nرمز ورود و تکرار رمز ورود برابر نیستند\nبستن", PhoneLoginTest.dialog());
        Ui.type(reset, R.id.etConfirmPassword, "123456");
        Ui.type(reset, R.id.etCode, "1");
        Ui.click(reset, R.id.btnResetPassword);
        assertEquals("توجه\nکد تایید صحیح نیست\nبستن", PhoneLoginTest.dialog());
        // The typed password is kept after a wrong code, unlike the clearing on success.
        assertEquals("123456", Ui.text(reset, R.id.etPassword));
        // The login call still answers with result 1 for the old password, so nothing was changed.
        assertEquals(1, Backend.post("api/User/login", "{\"userName\":\"" + userName + "\",\"password\":\"secret1\"}")
                .optInt("result"));
    }

    /**
     * Collects every view in the latest dialog's window whose text contains the given text,
     * searching the whole view tree.
     */
    private static ArrayList<View> shown(String text) {
        ArrayList<View> views = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }
}
