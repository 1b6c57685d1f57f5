/*
 * Robolectric tests of user-name login. register creates a user directly on the backend, and the
 * tests then drive LoginWithPhoneNumberActivity and LoginActivity. A right name and password must
 * leave the user logged in, as PhoneLoginTest.assertLoggedIn checks. An empty field or a wrong
 * password must show an alert, keep the screen open and save no userName.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: user-name login (empty fields, wrong password, success). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The application's default shared preferences, read to show that a refused login saves no
     * userName.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Start.registerMedia();
        Backend.use();
    }

    @Test
    public void loginSavesTypedNameAndToken() {
        String userName = register("secret1");
        Activity phone = Robolectric.buildActivity(LoginWithPhoneNumberActivity.class).setup().get();
        Ui.click(phone, R.id.btnLoginWithUserName);
        Activity login = Ui.next();
        assertTrue(login instanceof LoginActivity);
        // The phone login screen stays open underneath the user-name login.
        assertFalse(phone.isFinishing());
        Ui.type(login, R.id.etUserName, userName);
        Ui.type(login, R.id.etPassword, "secret1");
        Ui.click(login, R.id.btnLogin);
        PhoneLoginTest.assertLoggedIn(login, userName);
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() {
        String userName = register("secret1");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The same alert is expected whether both fields, only the password or only the name is
        // empty; its texts are title, message and close button, joined by line breaks.
        String empty = "توجه\nنام کاربری و رمز ورود می بایست هردو وارد شوند\nبستن";
        Ui.click(login, R.id.btnLogin);
        assertEquals(empty, PhoneLoginTest.dialog());
        Ui.type(login, R.id.etUserName, userName);
        Ui.click(login, R.id.btnLogin);
        assertEquals(empty, PhoneLoginTest.dialog());
        // Clearing the name while a password is typed covers the last empty-field case.
        Ui.type(login, R.id.etUserName, "");
        Ui.type(login, R.id.etPassword, "secret1");
        Ui.click(login, R.id.btnLogin);
        assertEquals(empty, PhoneLoginTest.dialog());
        Ui.type(login, R.id.etUserName, userName);
        Ui.type(login, R.id.etPassword, "secret2");
        Ui.click(login, R.id.btnLogin);
        // A wrong password gets its own alert, and the screen must stay open with no userName
        // saved.
        assertEquals("توجه\nخطا نام کاربری یا رمز ورود شما صحیح نمی باشد\nبستن", PhoneLoginTest.dialog());
        assertFalse(login.isFinishing());
        assertNull(prefs.getString("userName", null));
    }

    /** Registers a new user with this password on the stand-in; returns the user name. */
    static String register(String password) {
        // A fresh phone number per call gives a unique user name, "u" followed by that number, so
        // repeated registrations do not clash.
        String phone = Backend.newPhone(), userName = "u" + phone;
        // The password is sent as both password and confirmPassword, and the email is built from
        // the user name.
        Backend.post("api/User/register", "{\"name\":\"علی\",\"lastName\":\"رضایی\",\"userName\":\"" + userName
                + "\",\"password\":\"" + password + "\",\"confirmPassword\":\"" + password + "\",\"email\":\""
                + userName + "@test.ir\",\"bankAccountNumber\":\"\",\"phoneNumber\":\"" + phone
                + "\",\"state\":1,\"city\":1,\"sex\":\"MAN\",\"age\":20,\"presenterUserName\":\"\",\"appVersionCode\":1}");
        return userName;
    }
}
