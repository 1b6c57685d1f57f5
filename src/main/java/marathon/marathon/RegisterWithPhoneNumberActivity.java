/*
 * Completes sign-up for a user who arrives with a phone number in the starting intent. The user
 * gives a first and last name and must tick the terms box; both names are checked locally, then
 * posted with the phone number and the app's version code to the registration endpoint. initialize
 * wires the views and click handlers, the register button leads through checkUserInfo to
 * registerWithPhoneNumber, and a successful reply goes to saveLoginInfo. The name fields are set
 * by checkUserInfo and read when the request is built, so checkUserInfo must run first. Storing a
 * user name and token ends the flow by moving on to the splash screen.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterWithPhoneNumberActivity extends AppCompatActivity {

    /**
     * Values of the reply's "result" field: 1 leads to storing the login, 0 to listing the
     * server's error messages, and any other value shows nothing.
     */
    final int SUCCESS = 1;
    final int UNSUCCESS = 0;

    ProgressDialog progressDialog;

    EditText etName;
    EditText etLastName;
    CheckBox cbAcceptTerms;
    TextView txtGotoTermPageLink;
    Button btnRegister;

    /**
     * Copied from the inputs by checkUserInfo and read later by registerWithPhoneNumber when it
     * builds the request body.
     */
    String name;
    String lastName;
    String bankAccountNumber;
    /**
     * Taken from the "phoneNumber" intent extra and sent as both the user name and the phone
     * number.
     */
    String phoneNumber;

    /**
     * Stays 0 if the package lookup in initialize fails.
     */
    int appVersionCode;

    SharedPreferences preferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_with_phone_number);

        // Any exception during setup is caught and logged rather than closing the screen; the
        // setup steps after the failing one don't run.
        try {
            initialize();
            Log.e("initialize","OK");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("initialize","ERROR");
        }

    }

    private void initialize() {
        // Null when the extra is missing; JSONObject.put with a null value removes the key, so the
        // request would then carry no userName or phoneNumber.
        phoneNumber = getIntent().getStringExtra("phoneNumber");

        try {
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        progressDialog = new ProgressDialog(RegisterWithPhoneNumberActivity.this);
        progressDialog.setMessage("لطفا صبر کنید...");
        // Not cancelable, so the back key can't dismiss it while a request is in flight; both
        // response listeners cancel it.
        progressDialog.setCancelable(false);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        etName = findViewById(R.id.etName);
        etName.requestFocus();
        etLastName = findViewById(R.id.etLastName);

        cbAcceptTerms = findViewById(R.id.cbAcceptTerms);
        txtGotoTermPageLink = findViewById(R.id.txtGotoTermPageLink);
        txtGotoTermPageLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RegisterWithPhoneNumberActivity.this, TermsActivity.class));
            }
        });

        btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration only goes ahead with the terms box ticked; otherwise a warning
                // dialog with a single close button is shown and nothing is sent.
                if (cbAcceptTerms.isChecked()) {
                    checkUserInfo();
                } else {
                    final PrettyDialog prettyDialog = new PrettyDialog(RegisterWithPhoneNumberActivity.this);
                    prettyDialog
                            .setTitle("توجه")
                            .setMessage("شما قوانین و مقررات را قبول نکرده اید، درصورت عدم قبول قوانین و مقررات قادر به ثبت نام نخواید بود")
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
        });

        // Runs once the layout is set and every view is wired, passing the root content view to
        // FontChangeCrawler.
        new FontChangeCrawler(getAssets()).replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
    }

    /**
     * Checks both names on the raw text without trimming, so two spaces count as a valid name.
     * Each field adds at most one message, for being empty or for being shorter than 2 characters.
     * For example, name "A" with an empty last name gives errorCount 2 and a dialog with the
     * short-name message, then the empty-last-name message, each followed by a newline. With no
     * messages the request is sent.
     */
    private void checkUserInfo() {
        // Ten slots, of which at most two are filled here; errorCount is always the next free
        // slot.
        String[] errorSentences = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
        int errorCount = 0;
        name = etName.getText().toString();
        lastName = etLastName.getText().toString();

        if (name.length() == 0) {
            errorSentences[errorCount++] = "نام خودرا وارد نمایید";
        } else if (name.length() < 2) {
            errorSentences[errorCount++] = "نام حداقل باید 2 حرف باشد";
        }
        if (lastName.length() == 0) {
            errorSentences[errorCount++] = "نام خانوادگی خودرا وارد نمایید";
        } else if (lastName.length() < 2) {
            errorSentences[errorCount++] = "نام خانوادگی حداقل باید 2 حرف باشد";
        }

        // the first slot still holds the "0" placeholder when no error was recorded
        if (errorSentences[0].length() > 5) {
            String error = "";
            for (int i = 0; i < errorCount; i++) {
                error += errorSentences[i] + "\n";
            }
            final PrettyDialog prettyDialog = new PrettyDialog(RegisterWithPhoneNumberActivity.this);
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
        } else {
            registerWithPhoneNumber();
        }
    }

    private void registerWithPhoneNumber() {
        // Shown before the request is queued and cancelled in both listeners, including after a
        // JSON parse error in the success listener.
        progressDialog.show();

        Server server = new Server();
        server.setUrl("api/User/registerWithPhoneNumber");

        JSONObject params = new JSONObject();
        try {
            params.put("name", name);
            params.put("lastName", lastName);
            params.put("userName", phoneNumber);
            params.put("phoneNumber", phoneNumber);
            params.put("appVersionCode", appVersionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String errorMessage = "";
                try {
                    // getInt throws JSONException if "result" is missing, which skips every
                    // branch; the progress dialog is still cancelled after the catch.
                    int result = response.getInt("result");
                    if (result == SUCCESS) {
                        // A success reply must carry both "token" and "userName"; if either is
                        // missing, the exception skips saving and the user stays on this screen.
                        String token = response.getString("token");
                        String userName = response.getString("userName");
                        saveLoginInfo(userName, token);
                    } else if (result == UNSUCCESS) {
                        // On failure "message" is an array; each entry becomes one line of the
                        // error dialog.
                        JSONArray errors = response.getJSONArray("message");
                        int numberOfErrors = errors.length();
                        for (int i = 0; i < numberOfErrors; i++) {
                            String errorString = errors.getString(i);
                            errorMessage += errorString + "\n";
                        }
                        PrettyDialog prettyDialog = new PrettyDialog(RegisterWithPhoneNumberActivity.this)
                                .setTitle("خطا")
                                .setMessage(errorMessage)
                                .setIcon(R.drawable.ic_error)
                                .setIconTint(R.color.pdlg_color_red);
                        prettyDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every branch, including a success that has already called finish.
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, including a timeout after all retries, ends here with a
                // toast.
                Toast.makeText(RegisterWithPhoneNumberActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, server.getUrl(), params, listener, errorListener);
        // With its default multiplier of 1 Volley doubles the timeout on each retry, so up to four
        // attempts wait 30 s, 60 s, 120 s, then 240 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Hands the request to the shared queue from AppController; the listeners run later, once
        // a reply or a final error arrives.
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * commit writes synchronously, so both values are stored before the splash screen is started;
     * finish removes this screen so the back key doesn't return to it.
     */
    public void saveLoginInfo(String userName, String token) {
        SharedPreferences.Editor spe = preferences.edit();
        spe.putString("userName", userName);
        spe.putString("token", token);
        spe.commit();
        startActivity(new Intent(this, SplashScreenActivity.class));
        finish();
    }


}
