/*
 * Starts a phone-number login. The typed number is posted to the server, and the same number is
 * handed to SendActivationCodeActivity when the server reports success. Any other result shows the
 * server's own message in a dialog, and a network error shows a toast. A second button opens
 * LoginActivity for logging in with a user name instead.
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

public class LoginWithPhoneNumberActivity extends AppCompatActivity {

    //=====================Variable
    private EditText etPhoneNumber;
    private Button btnSendPhoneNumber;
    private Button btnLoginWithUserName;
    private ProgressDialog progressDialog;
    /**
     * Holds the number exactly as sent, so the response listener forwards the same value that the
     * server received.
     */
    private String phoneNumber = null;
    /**
     * Value of "result" that means a code was sent; every other value is handled as an error.
     */
    private final int SUCCESS = 1;

    //=======================Method

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_phone_number);
        initialize();
    }

    private void initialize() {

        progressDialog = new ProgressDialog(LoginWithPhoneNumberActivity.this);
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);

        etPhoneNumber = findViewById(R.id.etPhoneNumber);

        btnSendPhoneNumber = findViewById(R.id.btnSendPhoneNumber);
        btnSendPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever is in the field, including an empty string, because no length
                // check is made first.
                sendPhoneNumberForLogin();
            }
        });

        btnLoginWithUserName = findViewById(R.id.btnLoginWithUserName);
        btnLoginWithUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone screen is not finished, so back from LoginActivity returns here.
                startActivity(new Intent(LoginWithPhoneNumberActivity.this, LoginActivity.class));
            }
        });
        //font
        FontChangeCrawler fontChanger = new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
        //font
    }

    public void sendPhoneNumberForLogin() {

        // Closed by both listeners; it is not cancellable by the user.
        progressDialog.show();

        Server server = new Server();
        server.setUrl("api/User/sendPhoneNumberForLogin");

        JSONObject jsonParams = new JSONObject();
        try {
            // Read inside the try, so the field is set before the request body is built from it.
            phoneNumber = etPhoneNumber.getText().toString();
            jsonParams.put("phoneNumber", phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int result = response.getInt("result");
                    if (result == SUCCESS) {
                        Toast.makeText(LoginWithPhoneNumberActivity.this, "کد تایید حداکثر تا یک دقیقه برای شما ارسال میگردد.", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(LoginWithPhoneNumberActivity.this, SendActivationCodeActivity.class);
                        // The next screen receives the number under the "phoneNumber" extra; this
                        // activity stays on the back stack.
                        intent.putExtra("phoneNumber", phoneNumber);
                        startActivity(intent);
                    } else {
                        String message = response.getString("message");
                        final PrettyDialog prettyDialog = new PrettyDialog(LoginWithPhoneNumberActivity.this);
                        prettyDialog
                                .setTitle("خطا")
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
                // Runs after the try, so the progress dialog closes on every response, including
                // malformed ones.
                progressDialog.cancel();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoginWithPhoneNumberActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };
        // No retry policy is set, so Volley's default timeout and retry behaviour apply to this
        // request.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                server.getUrl(), jsonParams, responseListener, errorListener);
        AppController.getInstance().addToRequestQueue(request);
    }
}
