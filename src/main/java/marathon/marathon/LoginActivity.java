/*
 * Logs a user in with a user name and password. Both fields must be filled before a POST carries
 * them to the server, together with the app's version code. On a success result, the returned
 * token and the user name are saved to the default shared preferences, then the splash screen
 * opens and this screen finishes. A failure result shows a dialog, a network error shows a toast,
 * and other buttons open the registration and password-reset screens.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

import marathon.marathon.Server.Server;
import marathon.marathon.VollayApp.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    //=======================Variable
    EditText etUserName, etPassword;
    Button btnRegister, btnLogin;
    TextView txtResetPasswordLink;

    SharedPreferences preferences;
    ProgressDialog progressDialog;
    /**
     * Values of the "result" field in the login response; any other value neither saves a login
     * nor shows a dialog.
     */
    final int SUCCESS = 1, UNSUCCESS = 0;
    /**
     * Sent with each login; it stays 0 if the package lookup throws.
     */
    int appVersionCode = 0;

    //=======================Method

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initialize();
    }

    private void initialize() {

        try {
            // versionCode from this app's own PackageInfo, read once when the screen is set up.
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید...");
        // Not cancellable, so it blocks input until a listener closes it.
        progressDialog.setCancelable(false);

        etUserName = findViewById(R.id.etUserName);
        etPassword = findViewById(R.id.etPassword);
        btnRegister = findViewById(R.id.btnRegister);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLoginInfo();
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        txtResetPasswordLink = findViewById(R.id.txtResetPasswordLink);
        txtResetPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RequestResetPasswordCodeActivity.class));
            }
        });

        //font
        FontChangeCrawler fontChanger = new FontChangeCrawler(getAssets());
        // Applies the crawler's fonts to the whole content view, which setContentView must already
        // have filled.
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
        //font
    }

    private void checkLoginInfo() {
        String userName = etUserName.getText().toString();
        String password = etPassword.getText().toString();

        // Only the lengths are checked, with no trimming, so a field of spaces passes and is sent
        // as typed.
        if (userName.length() != 0 && password.length() != 0) {
            login(userName, password);
        } else {
            final PrettyDialog prettyDialog = new PrettyDialog(LoginActivity.this);
            prettyDialog
                    .setTitle("توجه")
                    .setMessage("نام کاربری و رمز ورود می بایست هردو وارد شوند")
                    .setIcon(R.drawable.ic_error)
                    .setIconTint(R.color.pdlg_color_yellow)
                    .addButton(
                            "بستن",
                            R.color.pdlg_color_white,
                            R.color.pdlg_color_red,
                            new PrettyDialogCallback() {
                                @Override
                                public void onClick() {
                                    prettyDialog.dismiss();
                                }
                            }
                    );
            prettyDialog.show();
        }
    }

    private void login(final String userName, String password) {
        // Shown before the request is queued and cancelled in both the response and error
        // listeners.
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/login");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", userName);
            jsonObject.put("password", password);
            // The version code travels beside the credentials in the same JSON body.
            jsonObject.put("appVersionCode", appVersionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int result = response.getInt("result");
                    // 1 saves the token and moves on; 0 shows the wrong-credentials dialog. Any
                    // other value, or a missing key, only closes the progress dialog below.
                    if (result == SUCCESS) {
                        String token = response.getString("token");
                        saveLoginInfo(userName, token);
                    } else if (result == UNSUCCESS) {
                        final PrettyDialog prettyDialog = new PrettyDialog(LoginActivity.this);
                        prettyDialog
                                .setTitle("توجه")
                                .setMessage("خطا نام کاربری یا رمز ورود شما صحیح نمی باشد")
                                .setIcon(R.drawable.ic_close)
                                .setIconTint(R.color.pdlg_color_red)
                                .addButton(
                                        "بستن",
                                        R.color.pdlg_color_white,
                                        R.color.pdlg_color_red,
                                        new PrettyDialogCallback() {
                                            @Override
                                            public void onClick() {
                                                prettyDialog.dismiss();
                                            }
                                        }
                                );
                        prettyDialog.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed outside the try, so the dialog closes even when the response lacks
                // "result" or "token".
                progressDialog.cancel();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoginActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                server.getUrl(), jsonObject, responseListener, errorListener);
        // A 10000 ms timeout with zero retries gives one attempt of up to 10 seconds.
        int DEFAULT_TIMEOUT = 10000;
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * Persists the login and leaves the screen. HomeFragment later reads "userName" from the same
     * default preferences and sends it to the server.
     */
    public void saveLoginInfo(String userName, String token) {
        SharedPreferences.Editor editPreferences = preferences.edit();
        editPreferences.putString("userName", userName);
        editPreferences.putString("token", token);
        // commit writes synchronously, so the values are stored before the splash screen starts
        // and reads them.
        editPreferences.commit();

        startActivity(new Intent(LoginActivity.this, SplashScreenActivity.class));
        // Finishing removes the login screen from the back stack, so back from the next screen
        // does not return here.
        finish();
    }
}
