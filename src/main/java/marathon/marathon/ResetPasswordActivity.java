/*
 * Finishes a password reset for the email passed in the "email" intent extra. The user types the
 * code they received and a new password twice; the password is checked locally, then all four
 * values are posted to the reset endpoint. The button handler copies the passwords into fields and
 * validates them, then requestResetPassword builds the body from those fields, the code field and
 * the email. On success the inputs are cleared and a dialog offers the login screen or staying
 * here; otherwise the server's message is shown.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Only a result of 1 counts as success; every other value takes the failure branch.
     */
    final int SUCCESS = 1;
    final int UN_SUCCESS = 0;

    ProgressDialog progressDialog;
    EditText etPassword;
    EditText etConfirmPassword;
    EditText etCode;
    Button btnResetPassword;

    /**
     * Set in the button handler just before validation and read by requestResetPassword, so they
     * hold exactly what was checked.
     */
    String password;
    String confirmPassword;
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        initialize();
    }

    private void initialize() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);

        // Null if the extra is missing; JSONObject.put then drops the "email" key from the
        // request.
        email = getIntent().getStringExtra("email");

        etCode = findViewById(R.id.etCode);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btnResetPassword = findViewById(R.id.btnResetPassword);
        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and only the first failure is reported: empty, shorter than
                // 6 characters, then a mismatch with the confirmation. For example, "abc" gives
                // the too-short message, while "abcdef" with confirmation "abcdeg" gives the
                // mismatch message. The code field is not checked here.
                password = etPassword.getText().toString();
                confirmPassword = etConfirmPassword.getText().toString();

                String error = "";
                if (password.length() == 0)
                    error = "رمز ورود خودرا وارد نمایید";
                else if (password.length() < 6)
                    error = "رمز ورود حداقل باید 6 نویسه باشد";
                else if (!password.equals(confirmPassword))
                    error = "رمز ورود و تکرار رمز ورود برابر نیستند";

                // error stays empty when every check passes, and each message is longer than 5
                // characters, so this test separates the two cases.
                if (error.length() > 5) {
                    final PrettyDialog prettyDialog = new PrettyDialog(ResetPasswordActivity.this);
                    prettyDialog
                            .setTitle("توجه")
                            .setMessage(error)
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
                } else
                    requestResetPassword();
            }
        });

        new FontChangeCrawler(getAssets()).replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
    }

    private void requestResetPassword() {
        // Shown before queueing and cancelled by both listeners.
        progressDialog.show();

        Server server = new Server();
        server.setUrl("api/User/requestResetPassword");

        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("code", etCode.getText().toString());
            params.put("password", password);
            // Both password copies are sent, not just one.
            params.put("confirmPassword", confirmPassword);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing "result" throws, which skips both dialogs; the progress dialog is
                    // still cancelled below.
                    int result = response.getInt("result");
                    if (result == SUCCESS) {
                        // The inputs are cleared only on success, so a failed attempt keeps them
                        // for correction.
                        etCode.setText("");
                        etPassword.setText("");
                        etConfirmPassword.setText("");

                        final PrettyDialog prettyDialog = new PrettyDialog(ResetPasswordActivity.this);
                        prettyDialog
                                .setTitle("توجه")
                                .setMessage("رمز ورود تغییر کرد")
                                .setIcon(R.drawable.ic_success)
                                .setIconTint(R.color.pdlg_color_green)
                                .addButton(
                                        "صفحه ورود",
                                        R.color.pdlg_color_white,
                                        R.color.pdlg_color_green,
                                        new PrettyDialogCallback() {
                                            @Override
                                            public void onClick() {
                                                // Opens the login screen and closes this one; the
                                                // close button instead keeps the user here with
                                                // empty fields.
                                                startActivity(new Intent(ResetPasswordActivity.this, LoginActivity.class));
                                                finish();
                                            }
                                        }
                                )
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

                    } else {
                        // Any non-success reply is shown through its "message" string; if that key
                        // is missing, the exception skips the dialog.
                        String message = response.getString("message");
                        final PrettyDialog prettyDialog = new PrettyDialog(ResetPasswordActivity.this);
                        prettyDialog
                                .setTitle("توجه")
                                .setMessage(message)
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

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after either branch and after a parse error.
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure, including a final timeout, ends here.
                Toast.makeText(ResetPasswordActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        // The params object becomes the JSON body of the POST.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, server.getUrl(), params, listener, errorListener);
        // With Volley's default multiplier the timeout doubles per retry: 30, 60, 120, then 240 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Hands the request to AppController's shared queue; this method returns at once and the
        // result comes through the listeners.
        AppController.getInstance().addToRequestQueue(request);
    }
}
