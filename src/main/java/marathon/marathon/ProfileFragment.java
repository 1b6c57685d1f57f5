/*
 * Drives the user's profile screen. It loads the profile figures from the server, lets the user
 * change the bank account number or request a deposit, opens the performance report, toggles
 * notifications and logs out. Each server call reads userName and token from the default
 * SharedPreferences, posts them as JSON through the app's Volley queue, and shows the shared
 * progressDialog until its success or error listener cancels it. Replies carry an integer result,
 * compared with SUCCESS, and usually a message shown in a PrettyDialog. initialize must run before
 * any request, because it creates the preferences and dialog that the requests use.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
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

public class ProfileFragment extends Fragment {


    /**
     * Values of the integer result field in server replies: requestUserProfileInfo tells 1 from 0,
     * while the other two requests treat every value but 1 as a warning.
     */
    final int SUCCESS = 1;
    final int UN_SUCCESS = 0;
    final int TOKEN_EXPIRE = 2;

    /**
     * Default preference store shared by all handlers: it holds userName and token for every
     * request and the notification flag, and logout clears the first two.
     */
    SharedPreferences preferences;
    /**
     * One dialog reused by all three requests; each request shows it and only that request's
     * listeners close it.
     */
    ProgressDialog progressDialog;

    TextView txtUserName, txtBalance , txtBankAccountNumber , txtCorrectAnswers , txtWrongAnswers , txtLastRank  , txtNumberOfWins;
    Button btnApplyBalance , btnMyPerformanceReport , btnChangeBankAccountNumber , btnShowChangeBankAccountNumberForm  , btnExitAccountNumberChangeForm;
    LinearLayout btnExit;
    EditText etBankAccountNumber;
    RelativeLayout changeAccountLayout;
    Switch swSetNotification;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Must come before the request, since requestUserProfileInfo uses preferences,
        // progressDialog and the text views that initialize assigns.
        initialize(view);
        requestUserProfileInfo();

        /* set font for all view  */
        FontChangeCrawler fontChanger = new FontChangeCrawler(getActivity().getAssets());
        // The cast requires the root of fragment_profile to be a ViewGroup, so the crawler can
        // walk every child view.
        fontChanger.replaceFonts((ViewGroup) view);


        return view;
    }

    private void initialize(View view) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("لطفا صبر کنید...");
        // Back presses and outside taps cannot close the dialog, so it stays up until a listener
        // calls cancel().
        progressDialog.setCancelable(false);

        btnExit = view.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        changeAccountLayout = view.findViewById(R.id.changeAccountLayout);
        etBankAccountNumber = view.findViewById(R.id.etBankAccountNumber);
        txtUserName = view.findViewById(R.id.txtUserName);
        txtBalance = view.findViewById(R.id.txtBalance);
        txtBankAccountNumber = view.findViewById(R.id.txtBankAccountNumber);
        txtCorrectAnswers = view.findViewById(R.id.txtCorrectAnswers);
        txtWrongAnswers = view.findViewById(R.id.txtWrongAnswers);
        txtLastRank = view.findViewById(R.id.txtLastRank);
        txtNumberOfWins = view.findViewById(R.id.txtNumberOfWins);
        swSetNotification = view.findViewById(R.id.swSetNotification);
        // Each toggle is written at once with commit, so the flag is stored before the handler
        // returns.
        swSetNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("notification", isChecked);
                editor.commit();
            }
        });
        // With no stored value the switch starts on, so notifications default to enabled.
        boolean notificationEnabled = preferences.getBoolean("notification", true);
        // The listener is attached first, so this call can fire it and write the same value back
        // if it differs from the layout's initial state.
        swSetNotification.setChecked(notificationEnabled);

        btnApplyBalance = view.findViewById(R.id.btnApplyBalance);
        btnMyPerformanceReport = view.findViewById(R.id.btnMyPerformanceReport);
        btnChangeBankAccountNumber = view.findViewById(R.id.btnChangeBankAccountNumber);
        btnShowChangeBankAccountNumberForm = view.findViewById(R.id.btnShowChangeBankAccountNumberForm);
        btnExitAccountNumberChangeForm = view.findViewById(R.id.btnExitAccountNumberChangeForm);

        btnExitAccountNumberChangeForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE hides the form but keeps its space in the layout, unlike GONE.
                changeAccountLayout.setVisibility(View.INVISIBLE);
            }
        });
        btnApplyBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestingDepositToAccount();
            }
        });
        btnMyPerformanceReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The report activity opens on top of the current one, so this fragment stays in
                // place behind it.
                startActivity(new Intent(getActivity(),MarathonsReportsActivity.class));
            }
        });
        btnShowChangeBankAccountNumberForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAccountLayout.setVisibility(View.VISIBLE);

            }
        });
        btnChangeBankAccountNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeBankAccountNumber();
            }
        });

    }

    private void logout() {
        SharedPreferences.Editor editor = preferences.edit();
        // Putting null for a key is the same as removing it, so later reads of userName and token
        // return their null defaults.
        editor.putString("userName", null);
        editor.putString("token", null);
        // commit writes synchronously, so the credentials are cleared before the login screen
        // starts and reads them.
        editor.commit();

        startActivity(new Intent(getActivity(), LoginWithPhoneNumberActivity.class));
        // Finishing the host activity removes it from the back stack, so pressing back from the
        // login screen does not return to this profile.
        getActivity().finish();

    }


    private void requestUserProfileInfo() {
        // Shown before the request is queued; the success and error listeners below are the only
        // places that close it.
        progressDialog.show();

        Server server = new Server();
        server.setUrl("api/User/requestUserProfileInfo");
        JSONObject params = new JSONObject();
        // Both values are null if the user never logged in, and put with a null value removes the
        // key, so the request would then carry no credentials.
        String userName = preferences.getString("userName", null);
        String token = preferences.getString("token", null);
        try {
            params.put("userName", userName);
            params.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener= new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply without an integer result throws here and lands in the catch, so no
                    // dialog or profile data appears.
                    int result = response.getInt("result");
                    if (result == SUCCESS) {
                        JSONObject info = response.getJSONObject("info");
                        setProfileInfo(info);
                    } else if (result == UN_SUCCESS) {
                        String message = response.getString("message");
                        final PrettyDialog prettyDialog = new PrettyDialog(getActivity());
                        prettyDialog
                                .setTitle("خطا")
                                .setMessage(message)
                                .setIcon(R.drawable.ic_close)
                                .setIconTint(R.color.pdlg_color_red)
                                .addButton(
                                        "بستن",                                 // button text
                                        R.color.pdlg_color_white,       // button text color
                                        R.color.pdlg_color_red,         // button background color
                                        new PrettyDialogCallback() {    // button OnClick listener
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

                // Placed after the try/catch so the progress dialog closes even when the reply
                // could not be parsed.
                progressDialog.cancel();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for any failure, including a timeout after all retries and a
                // non-success HTTP status, and all of them get the same toast.
                Toast.makeText(getActivity(), "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();

            }
        };
        // POST with params as the JSON body; the reply must itself be a JSON object, or Volley
        // routes it to errorListener.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,server.getUrl(), params, successListener, errorListener);
        // Tagging with this fragment lets onDestroy cancel exactly the requests that this screen
        // started.
        jsonObjectRequest.setTag(this);
        // 30 s initial timeout, up to 3 retries, Volley's default multiplier of 1. Volley grows the
        // timeout by timeout × multiplier on each retry, giving attempts of 30, 60, 120 and 240 s.
        // That is up to 7.5 minutes with the dialog showing. A POST that times out is sent again,
        // so the server may receive it more than once.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void setProfileInfo(JSONObject profileInfo) {
        try {
            // The phone number is what fills the user name field.
            txtUserName.setText(profileInfo.getString("phoneNumber"));
            // getString also turns a numeric balance into text, which addKama then groups, for
            // example 1500000 becomes 1,500,000.
            txtBalance.setText(addKama(profileInfo.getString("balance")));
            txtBankAccountNumber.setText(profileInfo.getString("bankAccountNumber"));
            txtCorrectAnswers.setText(profileInfo.getString("correctAnswers"));
            txtWrongAnswers.setText(profileInfo.getString("wrongAnswers"));
            txtLastRank.setText(profileInfo.getString("lastRank"));
            txtNumberOfWins.setText(profileInfo.getString("numberOfWins"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    private void changeBankAccountNumber() {

        progressDialog.show();

        Server server = new Server();
        server.setUrl("api/User/changeBankAccountNumber");
        JSONObject params = new JSONObject();
        String userName = preferences.getString("userName", null);
        String token = preferences.getString("token", null);
        try {
            params.put("userName", userName);
            params.put("token", token);
            // The typed text is sent as is, with no local check; an empty field is sent as an
            // empty string.
            params.put("bankAccountNumber", etBankAccountNumber.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener= new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int result = response.getInt("result");
                    // message is read before branching, so a reply without it drops to the catch
                    // and no dialog is shown.
                    String message = response.getString("message");
                    final PrettyDialog prettyDialog = new PrettyDialog(getActivity());
                    if (result == SUCCESS) {
                        prettyDialog
                                .setTitle("انجام شد")
                                .setMessage(message)
                                .setIcon(R.drawable.ic_success)
                                .setIconTint(R.color.pdlg_color_green)
                                .addButton(
                                        "بستن",                                 // button text
                                        R.color.pdlg_color_white,       // button text color
                                        R.color.pdlg_color_red,         // button background color
                                        new PrettyDialogCallback() {    // button OnClick listener
                                            @Override
                                            public void onClick() {
                                                prettyDialog.dismiss();
                                            }
                                        }
                                );
                        // The new number is copied from the input field, not from the reply, and
                        // must be read before the field is cleared two lines below.
                        txtBankAccountNumber.setText(etBankAccountNumber.getText().toString());
                        changeAccountLayout.setVisibility(View.INVISIBLE);
                        etBankAccountNumber.setText("");
                    }
                    else {
                        prettyDialog
                                .setTitle("توجه")
                                .setMessage(message)
                                .setIcon(R.drawable.ic_error)
                                .setIconTint(R.color.pdlg_color_yellow)
                                .addButton(
                                        "بستن",                                 // button text
                                        R.color.pdlg_color_white,       // button text color
                                        R.color.pdlg_color_red,         // button background color
                                        new PrettyDialogCallback() {    // button OnClick listener
                                            @Override
                                            public void onClick() {
                                                prettyDialog.dismiss();
                                            }
                                        }
                                );
                    }
                    // Shown once after either branch has set up the dialog.
                    prettyDialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the catch as well, so a malformed reply still closes the progress
                // dialog.
                progressDialog.cancel();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();

            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,server.getUrl(), params, successListener, errorListener);
        jsonObjectRequest.setTag(this);
        // Same timeout and retry settings as requestUserProfileInfo.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void requestingDepositToAccount() {

        progressDialog.show();

        Server server = new Server();
        // Only the credentials are sent; the request carries no amount, so the server decides what
        // to deposit.
        server.setUrl("api/User/requestingDepositToAccount");
        JSONObject params = new JSONObject();
        String userName = preferences.getString("userName", null);
        String token = preferences.getString("token", null);
        try {
            params.put("userName", userName);
            params.put("token", token);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener= new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int result = response.getInt("result");
                    String message = response.getString("message");
                    final PrettyDialog prettyDialog = new PrettyDialog(getActivity());
                    // Success and warning differ only in title, icon and tint; the message text
                    // always comes from the server.
                    if (result == SUCCESS) {
                        prettyDialog
                                .setTitle("انجام شد")
                                .setMessage(message)
                                .setIcon(R.drawable.ic_success)
                                .setIconTint(R.color.pdlg_color_green)
                                .addButton(
                                        "بستن",                                 // button text
                                        R.color.pdlg_color_white,       // button text color
                                        R.color.pdlg_color_red,         // button background color
                                        new PrettyDialogCallback() {    // button OnClick listener
                                            @Override
                                            public void onClick() {
                                                prettyDialog.dismiss();
                                            }
                                        }
                                );
                    }
                    else {
                        prettyDialog
                                .setTitle("توجه")
                                .setMessage(message)
                                .setIcon(R.drawable.ic_error)
                                .setIconTint(R.color.pdlg_color_yellow)
                                .addButton(
                                        "بستن",                                 // button text
                                        R.color.pdlg_color_white,       // button text color
                                        R.color.pdlg_color_red,         // button background color
                                        new PrettyDialogCallback() {    // button OnClick listener
                                            @Override
                                            public void onClick() {
                                                prettyDialog.dismiss();
                                            }
                                        }
                                );
                    }
                    // The profile figures are not reloaded here, so the balance on screen stays as
                    // last fetched.
                    prettyDialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.cancel();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();

            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,server.getUrl(), params, successListener, errorListener);
        jsonObjectRequest.setTag(this);
        // Same timeout and retry settings as the other two requests.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending request is dropped, so its listeners never run without an activity.
        AppController.getInstance().cancelPendingRequests(this);
    }

    /* inserts a comma between every three digits, counted from the right */
    private String addKama(String beforeKama) {

        // Built right to left by prepending, so each step adds one digit, with a comma before it
        // when needed, to the front of afterKama.
        String afterKama = "";
        int length = beforeKama.length();
        int moduleCounter = 0;
        // Strings of three characters or fewer need no comma and are returned unchanged, for
        // example "999" stays "999".
        if (beforeKama.length() > 3) {
            // i runs one past the first character down to 0, and moduleCounter counts the digits
            // already placed; the final pass at i = 0 adds nothing.
            for (int i = length; i >= 0; i--, moduleCounter++) {
                // At i = 0 the digit is empty, so the extra last pass prepends nothing.
                String digit = i > 0 ? String.valueOf(beforeKama.charAt(i - 1)) : "";
                // A comma goes in after every third digit placed. For "1234567": 7, 67, 567, then
                // at moduleCounter 3 "4,567", up to "1,234,567". The i>0 check keeps "123456" from
                // gaining a leading comma on the final pass.
                if (moduleCounter % 3 == 0 && moduleCounter > 0 && i>0) {
                    afterKama = digit + "," + afterKama;
                } else {
                    afterKama = digit + afterKama;
                }
            }
        } else {
            afterKama = beforeKama;
        }
        return afterKama;
    }
}
