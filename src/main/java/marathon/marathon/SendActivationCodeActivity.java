/*
 * Checks a phone-number activation code with the server and sends the user on according to the
 * answer. The phone number arrives as an intent extra. Each send, at startup or from the button,
 * posts that number with the text field's contents and shows a modal progress dialog until a reply
 * or a network error arrives. A result of 0 shows the server's message. A result of 1 stores the
 * returned user name and token in default shared preferences and restarts at the splash screen,
 * and 2 opens registration with the same phone number.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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

public class SendActivationCodeActivity extends AppCompatActivity {

    EditText etActivationCode;
    Button btnSendActivationCode;
    String phoneNumber;
    ProgressDialog progressDialog;
    SharedPreferences preferences;

    /**
     * Values of the "result" field in the server reply, on which sendActivationCode branches; any
     * other value leaves the user on this screen with the dialog closed.
     */
    final int ACTIVATION_CODE_IS_NOT_TRUE = 0;
    final int USER_IS_MEMBER = 1;
    final int USER_IS_NOT_MEMBER = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_activation_code);
        // Any exception during setup is only logged, so the screen stays open even if a view or
        // the phone number failed to load.
        try {
            initialize();
            Log.e("Initialize", "OK");
        } catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("Initialize", "Error");
        }
    }

    private void initialize() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here and reused for every request and for the hand-off to registration.
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید...");
        // Not cancelable, so the user cannot dismiss it while a request is in flight; only the two
        // response listeners close it.
        progressDialog.setCancelable(false);
        etActivationCode = findViewById(R.id.etActivationCode);
        btnSendActivationCode = findViewById(R.id.btnSendActivationCode);
        btnSendActivationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendActivationCode();
            }
        });
        // Sends once right away, before the user has typed anything, using whatever text the field
        // holds at that moment.
        sendActivationCode();
    }

    private void sendActivationCode() {
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/sendActivationCode");
        JSONObject jsonObject = new JSONObject();
        try {
            // Read at send time, so each button press posts the field's current text.
            String activationCode = etActivationCode.getText().toString();
            jsonObject.put("phoneNumber", phoneNumber);
            jsonObject.put("activationCode", activationCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int result = response.getInt("result");
                    if(result == ACTIVATION_CODE_IS_NOT_TRUE)
                    {
                        String message = response.getString("message");
                        showErrorMessage(message);
                    }
                    else if(result == USER_IS_MEMBER)
                    {
                        String userName = response.getString("userName");
                        String token = response.getString("token");
                        saveLoginInfo(userName, token);
                    }
                    else if(result == USER_IS_NOT_MEMBER)
                    {
                        Intent intent = new Intent(SendActivationCodeActivity.this, RegisterWithPhoneNumberActivity.class);
                        intent.putExtra("phoneNumber", phoneNumber);
                        startActivity(intent);
                    }
                }  catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try, so the dialog closes even when a field is missing and a
                // JSONException is thrown.
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error, whether a timeout, no connection or an error status from the
                // server, ends up here with the same toast.
                Toast.makeText(SendActivationCodeActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        // Posts the JSON body to the URL that Server builds from the relative path; the reply must
        // parse as a JSON object for the success listener to run.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, listener, errorListener);
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    public void saveLoginInfo(String userName, String token)
    {
        // commit writes synchronously, so the splash screen started next already finds "userName"
        // and takes its logged-in path.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userName", userName);
        editor.putString("token", token);
        editor.commit();
        Intent intent = new Intent(SendActivationCodeActivity.this, SplashScreenActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back does not return to code
        // entry.
        finish();
    }

    private void showErrorMessage(String message) {
        // Declared final so the button callback can refer to the dialog and dismiss it.
        final PrettyDialog pDialog =  new PrettyDialog(this);
        pDialog.setTitle("خطا")
                .setMessage(message)
                .setIcon(R.drawable.ic_error)
                .setIconTint(R.color.pdlg_color_yellow)
                .addButton(
                        "بستن",
                        R.color.pdlg_color_white,
                        R.color.pdlg_color_red,
                        new PrettyDialogCallback(){
                            @Override
                            public void onClick() {
                                pDialog.dismiss();}});
        pDialog.show();
    }


}
