/*
 * Runs a sign-up screen: it reads personal details from the form, checks them locally, posts them
 * as JSON through Volley, and on success stores the username and returned token in the default
 * shared preferences before opening the splash screen. The state and city spinners are filled from
 * two server calls. States load once at start, and cities load again whenever a non-zero state
 * position is picked. The picked spinner positions are kept as stateId and cityId and sent as the
 * ids. checkUserInfo copies the form text into the String fields that register then serializes, so
 * register only runs after a passing check. Each request shows the one non-cancelable progress
 * dialog, and both its success and error listeners cancel it.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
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

public class RegisterActivity extends AppCompatActivity {

    /**
     * One dialog is shared by all three requests; because it is non-cancelable, it blocks input
     * until the matching listener cancels it.
     */
    ProgressDialog progressDialog;
    SharedPreferences preferences;
    /**
     * Stays 0 if the package lookup fails; it is sent with the registration body.
     */
    int appVersionCode;

    EditText etName;
    EditText etLastName;
    EditText etAge;
    EditText etUserName;
    EditText etPassword;
    EditText etConfirmPassword;
    EditText etEmail;
    EditText etBankAccountNumber;
    EditText etPhoneNumber;
    EditText etPresenterUserName;
    CheckBox cbAcceptTerms;

    Spinner spnState;
    Spinner spnCity;

    Button btnRegister;
    TextView txtGotoTermPageLink;

    RadioButton rbMan;
    RadioButton rbWoman;

    /**
     * Filled by checkUserInfo from the text boxes and read by register, so the request carries the
     * values from the moment Register was tapped.
     */
    String name;
    String lastName;
    String userName;
    String password;
    String confirmPassword;
    String email;
    /**
     * Null until one of the two radio buttons is clicked, then holds exactly "MAN" or "WOMAN".
     */
    String sex;
    String bankAccountNumber;
    String phoneNumber;
    String presenterUserName;
    int age;

    /**
     * These are spinner positions, not server-side ids; position 0 is the "not selected" entry, so
     * 0 means no choice.
     */
    int stateId;
    int cityId;

    /**
     * Expected values of the "result" field in the register response; any other value takes
     * neither branch in the success listener.
     */
    final int SUCCESS = 1;
    final int UNSUCCESS = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initialize();
    }


    private void initialize() {

        try {
            // Read once here and sent as appVersionCode in the register body.
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Starts every choice as "not chosen" so the validation fails until the user picks state,
        // city, sex and a valid age.
        age = 0;
        cityId = 0;
        stateId = 0;
        sex = null;

        etName = findViewById(R.id.etName);
        etName.requestFocus();
        etLastName = findViewById(R.id.etLastName);
        etAge = findViewById(R.id.etAge);
        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        etUserName = findViewById(R.id.etUserName);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        etBankAccountNumber = findViewById(R.id.etBankAccountNumber);
        etPresenterUserName = findViewById(R.id.etPresenterUserName);
        cbAcceptTerms = findViewById(R.id.cbAcceptTerms);

        txtGotoTermPageLink = findViewById(R.id.txtGotoTermPageLink);
        txtGotoTermPageLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(RegisterActivity.this, TermsActivity.class);
                startActivity(i);
            }
        });

        spnState = findViewById(R.id.spnState);
        spnCity = findViewById(R.id.spnCity);
        // Every state pick updates stateId and, for a real state, reloads the city list for it.
        spnState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 0 is the placeholder, so no city request is sent for it.
                if (i != 0) {
                    requestCitiesList(i);
                }

                // Stored even for 0, so going back to the placeholder makes the state check in
                // checkUserInfo fail again.
                stateId = i;

                // The adapters use single-line text item layouts, so the selected view is a
                // TextView and the cast holds.
                TextView tv = (TextView) spnState.getSelectedView();
                tv.setTextColor(getResources().getColor(R.color.colorWhite));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spnCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position in the current city list; it becomes the "city" value sent to the
                // server.
                cityId = i;

                TextView tv = (TextView) spnCity.getSelectedView();
                tv.setTextColor(getResources().getColor(R.color.colorWhite));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Gives the city spinner its single placeholder entry before any state is picked, so
        // cityId can only be 0 until cities arrive.
        setCityOnCreateActivity();

        btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation and the network call run only with the terms box ticked; otherwise a
                // dialog explains that registration needs the terms accepted.
                if (cbAcceptTerms.isChecked()) {
                    checkUserInfo();
                } else {
                    final PrettyDialog prettyDialog = new PrettyDialog(RegisterActivity.this);
                    prettyDialog
                            .setTitle("توجه")
                            .setMessage("شما قوانین و مقررات را قبول نکرده اید، درصورت عدم قبول قوانین و مقررات قادر به ثبت نام نخواهید بود")
                            .setIcon(R.drawable.ic_error)
                            .setIconTint(R.color.pdlg_color_yellow)
                            .addButton(
                                    "بستن"
                                    , R.color.pdlg_color_white
                                    , R.color.pdlg_color_red
                                    , new PrettyDialogCallback() {
                                        @Override
                                        public void onClick() {
                                            prettyDialog.dismiss();
                                        }
                                    }
                            )
                            .show();
                }
            }
        });

        // Runs after setContentView and the listeners above, because setState and the
        // item-selected callback both use spnState.
        requestStatesList();

        rbMan = findViewById(R.id.rbMan);
        rbWoman = findViewById(R.id.rbWoman);
        // Clicks, not checked-state changes, set sex, so the value follows the last button the
        // user tapped.
        rbMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sex = "MAN";
            }
        });
        rbWoman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sex = "WOMAN";
            }
        });

        // Runs last, so the whole content view tree has already been inflated and bound when its
        // fonts are replaced.
        FontChangeCrawler fontChanger = new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts((ViewGroup) findViewById(android.R.id.content));
    }



    private void checkUserInfo() {
        // Ten slots fit the worst case: there are ten checks below, and each adds at most one
        // message because of its if/else-if chain.
        String messages[] = new String[10];
        int index = 0;

        // The "0" fillers are never shown; only the first index entries are joined into the
        // dialog.
        for (int i=0; i<10; i++) {
            messages[i] = "0";
        }

        boolean err = false;

        name = etName.getText().toString();
        lastName = etLastName.getText().toString();
        userName = etUserName.getText().toString();
        email = etEmail.getText().toString();
        password = etPassword.getText().toString();
        confirmPassword = etConfirmPassword.getText().toString();
        bankAccountNumber = etBankAccountNumber.getText().toString();
        phoneNumber = etPhoneNumber.getText().toString();
        presenterUserName = etPresenterUserName.getText().toString();
        String strAge = etAge.getText().toString();
        // An empty age field, or one too long for an int, becomes 0, which the minimum-age check
        // then rejects.
        try {
            // For example, "25" gives 25, "" gives 0, and "99999999999" overflows int, throws, and
            // gives 0.
            age = (strAge.length()>0) ? Integer.parseInt(strAge) : 0;
        } catch (NumberFormatException e) {
            age = 0;
        }

        // Each field's else-if chain reports only its first failing rule, so an empty name shows
        // just the "enter your name" message.
        if (name.length() == 0) {
            err = true;
            messages[index++] = "نام خودرا وارد نمایید";
        } else if (name.length() < 2) {
            err = true;
            messages[index++] = "نام حداقل باید 2 حرف باشد";
        }

        if (lastName.length() == 0) {
            err = true;
            messages[index++] = "نام خانوادگی خودرا وارد نمایید";
        } else if (lastName.length() < 2) {
            err = true;
            messages[index++] = "نام خانوادگی حداقل باید 2 حرف باشد";
        }

        if (userName.length() == 0) {
            err = true;
            messages[index++] = "نام کاربری خودرا وارد نمایید";
        } else if (userName.length() < 4) {
            err = true;
            messages[index++] = "نام کاربری حداقل باید 4 حرف باشد";
        }

        if (password.length() == 0) {
            err = true;
            messages[index++] = "رمز ورود خودرا وارد نمایید";
        } else if (password.length() < 6) {
            err = true;
            messages[index++] = "رمز ورود حداقل باید 6 نویسه باشد";
        } else if (!password.equals(confirmPassword)) {
            err = true;
            messages[index++] = "رمز ورود و تکرار رمز ورود برابر نیستند";
        }


        // An empty email fails this pattern too, so it needs no separate empty check.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            err = true;
            messages[index++] = "قالب ایمیل شما صحیح نیست";
        }

        // Position 0 of the state spinner means nothing was picked.
        if (stateId == 0) {
            err = true;
            messages[index++] = "استان محل سکونت خودرا وارد نمایید";
        }

        if (cityId == 0) {
            err = true;
            messages[index++] = "شهر محل سکونت خودرا وارد نمایید";
        }

        // Phone numbers must have 11 characters and start with "09".
        if (phoneNumber.length() != 11) {
            err = true;
            messages[index++] = "شماره تلفن همراه باید 11 رقم باشد";
        } else if ((phoneNumber.charAt(0)!='0') || (phoneNumber.charAt(1)!='9')) {
            err = true;
            messages[index++] = "شماره تلفن همراه باید با 09 شروع شود";
        }

        // sex is null until a radio button is clicked, and then it holds one of these same
        // literals.
        if (sex != "MAN" && sex != "WOMAN") {
            err = true;
            messages[index++] = "جنسیت خودرا انتخاب نمایید";
        }

        // Also rejects the 0 set above for an empty or unparsable age, so "9" and "" both fail
        // here.
        if (age < 10) {
            err = true;
            messages[index++] = "حداقل سن 10 سال می باشد";
        }

        // For example, with name and email wrong, index is 2 and the dialog shows two lines in the
        // order of the checks.
        if (err) {
            String multiLineMsg = "";
            for (int i=0; i<index; i++) {
                multiLineMsg += (messages[i] + "\n");
            }

            final PrettyDialog prettyDialog = new PrettyDialog(RegisterActivity.this);
            prettyDialog
                    .setTitle("توجه")
                    .setMessage(multiLineMsg)
                    .setIcon(R.drawable.ic_error)
                    .setIconTint(R.color.pdlg_color_yellow)
                    .addButton(
                            "بستن"
                            , R.color.pdlg_color_white
                            , R.color.pdlg_color_red
                            , new PrettyDialogCallback() {
                                @Override
                                public void onClick() {
                                    prettyDialog.dismiss();
                                }
                            }
                    )
                    .show();

        } else {
            // Reached only when all ten checks pass, so every field register reads has just been
            // set.
            register();
        }
    }



    private void register() {
        // Cancelled in the success listener after the response is handled, or in the error
        // listener.
        progressDialog.show();

        final Server server = new Server();
        // Only a relative path is given here; server.getUrl() below supplies the address used by
        // the request.
        server.setUrl("api/User/register");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("name", name);
            jsonBody.put("lastName", lastName);
            jsonBody.put("userName", userName);
            jsonBody.put("password", password);
            jsonBody.put("confirmPassword", confirmPassword);
            jsonBody.put("email", email);
            jsonBody.put("bankAccountNumber", bankAccountNumber);
            jsonBody.put("phoneNumber", phoneNumber);
            // The spinner positions are sent as state and city ids; they match the server's
            // numbering because the lists were built from keys "1".."n".
            jsonBody.put("state", stateId);
            jsonBody.put("city", cityId);
            jsonBody.put("sex", sex);
            jsonBody.put("age", age);
            jsonBody.put("presenterUserName", presenterUserName);
            jsonBody.put("appVersionCode", appVersionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing or non-numeric "result" throws JSONException; the catch logs it,
                    // and the progress dialog is still cancelled below.
                    int result = response.getInt("result");

                    if (result == SUCCESS) {
                        String token = response.getString("token");
                        // Saving also starts the splash screen and finishes this activity, so a
                        // successful registration leaves this screen.
                        saveLoginInfo(userName, token);
                    } else if (result == UNSUCCESS) {
                        // A failed registration returns a "message" array; its entries are joined
                        // one per line, for example ["a","b"] becomes "a\nb\n".
                        JSONArray msgArr = response.getJSONArray("message");
                        int size = msgArr.length();
                        String msgText = "";

                        for (int i=0; i<size; i++) {
                            msgText += msgArr.getString(i)+"\n";
                        }

                        new PrettyDialog(RegisterActivity.this)
                                .setTitle("خطا")
                                .setMessage(msgText)
                                .setIcon(R.drawable.ic_error)
                                .setIconTint(R.color.pdlg_color_red)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Outside the try, so the dialog closes whether parsing succeeded or threw.
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, including timeouts after the retries, only shows a toast,
                // and the form keeps its input.
                Toast.makeText(RegisterActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonBody, successListener, errorListener);
        // A 30 s initial timeout with up to 3 retries; Volley's default multiplier of 1 doubles the
        // timeout on each retry (30, 60, 120, 240 s), so a dead connection can take about 450 s
        // before the error toast appears.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued on the app-wide AppController queue, and the listeners run later
        // on the main thread.
        AppController.getInstance().addToRequestQueue(request);
    }



    /**
     * Called once from initialize; its response fills the state spinner through setState.
     */
    private void requestStatesList() {
        progressDialog.show();

        final Server server = new Server();
        server.setUrl("api/User/requestStatesList");

        JSONObject params = new JSONObject();
        try {
            // The body is a constant pair with no user input; only the response content is used.
            params.put("userName", "userName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The list is filled before the dialog is cancelled, so the spinner is ready when
                // input unblocks.
                setState(response);
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(RegisterActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, server.getUrl(), params, successListener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);

    }

    // The response maps the keys "1".."n" to names; index 0 is the "not selected" entry.
    private void setState(JSONObject jsonObject) {
        // A response with 3 keys gives an array of 4: the placeholder plus positions 1 to 3.
        int size = jsonObject.length() + 1;

        String[] stateList = new String[size];
        stateList[0] = "انتخاب نشده";

        for (int i=1; i<size; i++) {
            try {
                // Keys are looked up as "1", "2", …; a missing key is logged and leaves that slot
                // null.
                stateList[i] = jsonObject.getString(i+"");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, stateList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnState.setAdapter(adapter);
        // Selecting position 0 makes the listener set stateId to 0 without sending a city request.
        spnState.setSelection(0);
    }



    /**
     * The parameter is the state spinner position and shadows the field of the same name.
     */
    private void requestCitiesList(int stateId) {
        progressDialog.show();

        final Server server = new Server();
        server.setUrl("api/User/requestCitiesList");

        JSONObject params = new JSONObject();
        try {
            // The position from the state spinner is sent as "state", so cities are keyed by the
            // same numbering as the state list.
            params.put("state", stateId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                setCity(response);
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(RegisterActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, server.getUrl(), params, successListener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    private void setCity(JSONObject jsonObject) {
        // Builds the list in the same way as setState: the placeholder at 0, then values for keys
        // "1".."n".
        int size = jsonObject.length() + 1;

        String[] cityList = new String[size];
        cityList[0] = "انتخاب نشده";

        for (int i=1; i<size; i++) {
            try {
                cityList[i] = jsonObject.getString(i+"");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, cityList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Replacing the adapter drops the old list, so cityId must be re-picked against the new
        // cities.
        spnCity.setAdapter(adapter);
    }

    /**
     * Placeholder list shown before any state is picked, so the city spinner is never empty.
     */
    private void setCityOnCreateActivity() {
        String[] cityList = {"انتخاب نشده"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, cityList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnCity.setAdapter(adapter);
    }



    /**
     * Called only from the register success path with the name just registered and the server
     * token.
     */
    public void saveLoginInfo(String userName, String token) {

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("userName", userName);
        editor.putString("token", token);

        // commit writes synchronously, so the values are stored before SplashScreenActivity starts
        // and reads preferences.
        editor.commit();

        Intent i = new Intent(this, SplashScreenActivity.class);
        startActivity(i);
        // Finishing removes the registration screen from the back stack, so Back from the splash
        // does not return to it.
        finish();
    }

}
