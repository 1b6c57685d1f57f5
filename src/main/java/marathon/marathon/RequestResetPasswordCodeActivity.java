/*
 * Starts a password reset. The user enters an email, which must fully match Android's email
 * pattern before anything is sent, and the address is posted to the reset-code endpoint.
 * initialize wires the send button to that check, and requestConfirmationCodeForResetPassword
 * builds and queues the request. Its listener either opens ResetPasswordActivity with the email as
 * the "email" extra or shows the server's message. A non-cancelable progress dialog stays up from
 * sending until either listener runs.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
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

public class RequestResetPasswordCodeActivity extends AppCompatActivity {

    /**
     * Compared with the reply's "result"; any other value, not just 0, is treated as failure.
     */
    final int SUCCESS = 1;
    final int UN_SUCCESS = 0;

    ProgressDialog progressDialog;
    EditText etEmail;
    Button btnSendEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_reset_password_code);

        initialize();
    }

    private void initialize() {

        // Not cancelable, so the back key can't dismiss it while the request runs; both listeners
        // cancel it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);

        etEmail = findViewById(R.id.etEmail);
        btnSendEmail = findViewById(R.id.btnSendEmail);
        btnSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole text must match Patterns.EMAIL_ADDRESS and is not trimmed, so a
                // trailing space fails the check and shows the format-error dialog.
                if (Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString()).matches())
                    requestConfirmationCodeForResetPassword();
                else {
                    final PrettyDialog prettyDialog = new PrettyDialog(RequestResetPasswordCodeActivity.this);
                    prettyDialog
                            .setTitle("خطا")
                            .setMessage("قالب ایمیل صحیح نیست!")
                            .setIcon(R.drawable.ic_error)
                            .setIconTint(R.color.colorPrimary)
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
        });

        new FontChangeCrawler(getAssets()).replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
    }

    private void requestConfirmationCodeForResetPassword() {
        progressDialog.show();

        Server server = new Server();
        server.setUrl("api/User/requestConfirmationCodeForResetPassword");

        JSONObject params = new JSONObject();
        try {
            // Sends the field text as typed, the same value that passed the pattern check.
            params.put("email", etEmail.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int result = response.getInt("result");
                    // On success the email is read again from the field and passed on as the
                    // "email" extra, which ResetPasswordActivity reads; finish removes this screen
                    // from the back stack.
                    if (result == SUCCESS) {
                        Intent intent = new Intent(RequestResetPasswordCodeActivity.this, ResetPasswordActivity.class);
                        intent.putExtra("email", etEmail.getText().toString());
                        startActivity(intent);
                        finish();

                    } else {
                        // Failure replies carry "message" as a single string, not an array; if it
                        // is missing, the JSONException skips the dialog.
                        String message = response.getString("message");
                        final PrettyDialog prettyDialog = new PrettyDialog(RequestResetPasswordCodeActivity.this);
                        prettyDialog
                                .setTitle("خطا")
                                .setMessage(message)
                                .setIcon(R.drawable.ic_error)
                                .setIconTint(R.color.colorPrimary)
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
                // Runs after either branch and after a parse error, so the progress dialog never
                // stays up once a reply arrives.
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers every Volley failure, including a timeout once the retries run out.
                Toast.makeText(RequestResetPasswordCodeActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, server.getUrl(), params, listener, errorListener);
        // A 30 s starting timeout, 3 retries and the default multiplier give a worst case of about
        // 450 s (30 + 60 + 120 + 240) before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the shared queue from AppController; results arrive later through the
        // listeners above.
        AppController.getInstance().addToRequestQueue(request);
    }
}
