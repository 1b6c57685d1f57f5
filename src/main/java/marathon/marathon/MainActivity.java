/*
 * Runs the main screen: a bottom bar of five tabs whose taps swap a fragment into frmHolder, with
 * looping background music and a started Notifications service. Home, Diamond and Profile switch
 * at once through clickOnTab. Five and Marathon first POST to the server and let the reply pick a
 * fragment or another activity. Replies write shared fields (remaining time, message, result) that
 * clickOnTab copies into fragment arguments, so those fields must be set before the matching
 * clickOnTab call. initialize must run before any request, since it loads userName, token and the
 * progress dialog they use; a third request at launch shows any admin message in a dialog.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import marathon.marathon.Services.Notifications;
import marathon.marathon.VollayApp.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Both are loaded from the default shared preferences in initialize and sent with the marathon
     * and admin-message requests.
     */
    String userName;
    String token;
    SharedPreferences preferences;

    /**
     * Built in initialize as non-cancelable, so only the request callbacks close it.
     */
    ProgressDialog progressDialog;
    /**
     * Set by handleMarathonResponse from the server reply and read by clickOnTab when it builds
     * countdown fragment arguments.
     */
    int remainingSeconds = 0;
    int remainingMinutes = 0;
    int remainingHours = 0;
    /**
     * Holds one of the *_TAB values below; each tab listener does nothing while its own tab is
     * already selected. It is set on tap, before any server reply arrives.
     */
    int selectedTab=0;
    MediaPlayer mediaPlayer;
    /**
     * SUCCESS, UN_SUCCESS and WINNER are result codes of the checkTodayFive reply; WINNER is also
     * sent as the "result" extra to the champion page.
     */
    final int SUCCESS = 1;
    final int UN_SUCCESS = 0;
    /**
     * Result codes of the requestToNightMarathon reply, handled in handleMarathonResponse.
     * COUNTDOWN_15_MINUTES and WINNER share the value 2, but each is only compared against its own
     * endpoint's reply.
     */
    final int COUNTDOWN_60_SECONDS = 1;
    final int COUNTDOWN_15_MINUTES = 2;
    final int COUNTDOWN_HOURS = 3;
    final int SELECT_MARATHON_SPECIALITY = 4;
    final int USER_STARTED_THE_MARATHON = 5;
    final int MARATHON_DO_NOT_SAVED = 6;
    final int USER_WIN_TO_NIGHT_MARATHON = 7;
    final int WINNER = 2;

    /**
     * Used only as values of selectedTab.
     */
    final int MARATHON_TAB = 1;
    final int FIVE_TAB = 2;
    final int HOME_TAB = 3;
    final int DIAMOND_TAB = 4;
    final int PROFILE_TAB = 5;


    LinearLayout btnHome, btnFive, btnMarathon, btnProfile, btnDiamond;
    ImageView imgHomeTab, imgFiveTab, imgMarathonTab, imgProfileTab, imgDiamondTab;
    TextView txtHomeTab, txtFiveTab, txtMarathonTab, txtProfileTab, txtDiamondTab;
    /**
     * Last result code from checkTodayFive; handleMarathonResponse uses its own local variable
     * instead.
     */
    int result = 0;
    long mBackPressed;
    final int TIME_INTERVAL = 2000;
    /**
     * Text from an UN_SUCCESS checkTodayFive reply, handed to FiveMessageFragment as its "message"
     * argument.
     */
    String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The player loops the main menu track for the activity's lifetime: paused in onStop and
        // when leaving for a marathon, resumed in onRestart, stopped in onDestroy.
        mediaPlayer = MediaPlayer.create(this, R.raw.mainmenu);
        mediaPlayer.start();
        mediaPlayer.setLooping(true);

        startService(new Intent(this, Notifications.class));
        initialize();
        // Must come after initialize, which loads the userName and token this request sends.
        requestMessagesOfAdmin();
    }

    private void initialize() {
        // Home shows first, so a Home tap right after launch is ignored.
        selectedTab=HOME_TAB;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The null default lets the check below detect a missing name; a missing token is sent as
        // an empty string.
        userName = preferences.getString("userName", null);
        token = preferences.getString("token", "");


        /*if there is no userName, will send user to WelcomeActivity*/
        if (userName == null || userName.length() < 2){
            // This activity is not finished here, so setup below still runs and the admin-message
            // request still goes out.
            startActivity(new Intent(this,WelcomeActivity.class));
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);

        //views
        imgMarathonTab = findViewById(R.id.imgMarathonTab);
        imgFiveTab = findViewById(R.id.imgFiveTab);
        imgHomeTab = findViewById(R.id.imgHomeTab);
        imgDiamondTab = findViewById(R.id.imgDiamondTab);
        imgProfileTab = findViewById(R.id.imgProfileTab);

        btnHome = findViewById(R.id.btnHome);
        btnFive = findViewById(R.id.btnFive);
        btnMarathon = findViewById(R.id.btnMarathon);
        btnDiamond = findViewById(R.id.btnDiamond);
        btnProfile = findViewById(R.id.btnProfile);


        // Home, Diamond and Profile switch fragments directly; Five and Marathon wait for a server
        // reply before anything changes on screen.
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedTab!=HOME_TAB){
                    selectedTab=HOME_TAB;
                    clickOnTab("home");
                }
            }
        });

        btnFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedTab!=FIVE_TAB){
                    selectedTab=FIVE_TAB;
                    checkTodayFive();

                }
            }
        });

        btnMarathon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedTab!=MARATHON_TAB){
                    selectedTab=MARATHON_TAB;
                    requestToNightMarathonFromUser();

                }
            }
        });


        btnDiamond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedTab!=DIAMOND_TAB){
                    selectedTab=DIAMOND_TAB;
                    clickOnTab("diamond");
                }
            }
        });

        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedTab!=PROFILE_TAB){
                    selectedTab=PROFILE_TAB;
                    clickOnTab("profile");
                }

            }
        });

        txtMarathonTab = findViewById(R.id.txtMarathonTab);
        txtFiveTab = findViewById(R.id.txtFiveTab);
        txtHomeTab = findViewById(R.id.txtHomeTab);
        txtDiamondTab = findViewById(R.id.txtDiamondTab);
        txtProfileTab = findViewById(R.id.txtProfileTab);

        Typeface typeFace = Typeface.createFromAsset(getAssets(),"font/font.ttf");
        txtMarathonTab.setTypeface(typeFace);
        txtFiveTab.setTypeface(typeFace);
        txtHomeTab.setTypeface(typeFace);
        txtDiamondTab.setTypeface(typeFace);
        txtProfileTab.setTypeface(typeFace);

        // Shows the home fragment on launch, matching selectedTab set above.
        clickOnTab("home");
    }

    /**
     * Resets all five icons to inactive, then the switch replaces frmHolder's content and lights
     * one icon. The three marathon keys all light the marathon icon, and both five keys the five
     * icon. An unknown key leaves every icon inactive and commits an empty transaction. The bundle
     * is filled only for the keys whose fragments need arguments.
     */
    private void clickOnTab(String element) {
        imgMarathonTab.setImageResource(R.drawable.ic_marathon_deactive);
        imgFiveTab.setImageResource(R.drawable.ic_five_deactive);
        imgHomeTab.setImageResource(R.drawable.ic_home_deactive);
        imgDiamondTab.setImageResource(R.drawable.ic_diamond_deactive);
        imgProfileTab.setImageResource(R.drawable.ic_profile_deactive);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Bundle bundle = new Bundle();
        switch (element) {
            case "five":
                ft.replace(R.id.frmHolder, new FiveFragment());
                imgFiveTab.setImageResource(R.drawable.ic_five_active);
                break;

            case "fiveMessage":
                bundle.putString("message", message);
                FiveMessageFragment fiveMessageFragment = new FiveMessageFragment();
                fiveMessageFragment.setArguments(bundle);
                ft.replace(R.id.frmHolder, fiveMessageFragment);
                imgFiveTab.setImageResource(R.drawable.ic_five_active);
                break;

            case "diamond":
                ft.replace(R.id.frmHolder, new DiamondFragment());
                imgDiamondTab.setImageResource(R.drawable.ic_diamond_active);
                break;
            case "countDown":
                bundle.putInt("remainingSeconds", remainingSeconds);
                bundle.putInt("remainingMinutes", remainingMinutes);
                bundle.putInt("remainingHours", remainingHours);
                MarathonCountDownFragment marathonCountDownFragment = new MarathonCountDownFragment();
                marathonCountDownFragment.setArguments(bundle);
                ft.replace(R.id.frmHolder, marathonCountDownFragment);
                imgMarathonTab.setImageResource(R.drawable.ic_marathon_active);
                break;
            case "countDownSixtySeconds":
                bundle.putInt("remainingSeconds", remainingSeconds);
                MarathonCountDownSixtySecondsFragment marathonCountDownSixtySecondsFragment = new MarathonCountDownSixtySecondsFragment();
                marathonCountDownSixtySecondsFragment.setArguments(bundle);
                ft.replace(R.id.frmHolder, marathonCountDownSixtySecondsFragment);
                imgMarathonTab.setImageResource(R.drawable.ic_marathon_active);
                break;
            case "selectSpecialityInMarathon":
                ft.replace(R.id.frmHolder, new MarathonFragment());
                imgMarathonTab.setImageResource(R.drawable.ic_marathon_active);
                break;

            case "profile":
                ft.replace(R.id.frmHolder, new ProfileFragment());
                imgProfileTab.setImageResource(R.drawable.ic_profile_active);
                break;

            case "home":
                ft.replace(R.id.frmHolder, new HomeFragment());
                imgHomeTab.setImageResource(R.drawable.ic_home_active);
                break;

        }
        // commit schedules the replacement to run later on the main thread rather than at once.
        ft.commit();
    }

    /**
     * Shows the progress dialog, POSTs userName and token, and hands the reply to
     * handleMarathonResponse. The dialog is cancelled after the try/catch, so it closes even when
     * a reply field is missing; a network error shows a toast instead.
     */
    public void requestToNightMarathonFromUser() {
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/requestToNightMarathon");
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("userName", userName);
            parameters.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    handleMarathonResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.cancel();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(),
                parameters, listener, errorListener);
        // Each attempt waits 30000 ms, with 3 retries, so up to 4 attempts. With the default
        // multiplier of 1 the timeout doubles on each retry: 30 s, 60 s, 120 s and 240 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Requests go through the shared queue held by the AppController singleton.
        AppController.getInstance().

                addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Asks the server whether today's Five is open. It rereads userName from preferences rather
     * than using the field and sends no token. Result 1 shows FiveFragment, 2 opens
     * FiveWinActivity, 0 shows the reply's message; any other value changes nothing.
     */
    private void checkTodayFive() {
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/checkTodayFive");
        JSONObject parameters = new JSONObject();
        String userName = preferences.getString("userName", null);
        try {
            parameters.put("userName", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Closing the dialog before parsing keeps it from staying open when the reply
                // lacks a field.
                progressDialog.cancel();
                try {
                    result = response.getInt("result");
                    if (result == SUCCESS) {
                        clickOnTab("five");
                    } else if (result == WINNER) {
                        Intent fiveWinIntent = new Intent(MainActivity.this, FiveWinActivity.class);
                        startActivity(fiveWinIntent);
                        // Finishing this activity also runs onDestroy, which stops the music.
                        finish();
                    } else if (result == UN_SUCCESS) {
                        // message must be set before clickOnTab, which copies it into the
                        // fragment's arguments.
                        message = response.getString("message");
                        clickOnTab("fiveMessage");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(),
                parameters, listener, errorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().

                addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Picks the marathon screen from the reply's result code. A missing field throws JSONException
     * to the caller, which logs it. Codes 5, 6 and 7 open another activity and leave the current
     * fragment and icons unchanged; an unknown code does nothing at all.
     */
    private void handleMarathonResponse(JSONObject response) throws JSONException {
        int result = response.getInt("result");
        switch (result) {
            case SELECT_MARATHON_SPECIALITY:
                clickOnTab("selectSpecialityInMarathon");
                break;
            case COUNTDOWN_60_SECONDS:
                // Only seconds are updated here; the sixty-second fragment receives no minutes or
                // hours.
                remainingSeconds = response.getInt("remainingSeconds");
                clickOnTab("countDownSixtySeconds");
                break;
            case COUNTDOWN_15_MINUTES:
                remainingSeconds = response.getInt("remainingSeconds");
                remainingMinutes = response.getInt("remainingMinutes");
                // Hours are reset so a value from an earlier hours countdown is not carried into
                // this fragment.
                remainingHours = 0;
                clickOnTab("countDown");
                break;
            // For example, a reply with result 3, remainingHours 2, remainingMinutes 5 and
            // remainingSeconds 30 stores 2, 5 and 30, then shows the countdown fragment with those
            // three arguments.
            case COUNTDOWN_HOURS:
                remainingSeconds = response.getInt("remainingSeconds");
                remainingMinutes = response.getInt("remainingMinutes");
                remainingHours = response.getInt("remainingHours");
                clickOnTab("countDown");
                break;
            case USER_STARTED_THE_MARATHON:
                // These reply fields are passed unchanged as MarathonActivity extras.
                int group_id = response.getInt("group_id");
                String image = response.getString("image");
                String title = response.getString("title");
                int countOfQuestions = response.getInt("countOfQuestions");

                Intent marathonIntent = new Intent(MainActivity.this, MarathonActivity.class);
                marathonIntent.putExtra("group_id", group_id);
                marathonIntent.putExtra("image", image);
                marathonIntent.putExtra("title", title);
                marathonIntent.putExtra("countOfQuestions", countOfQuestions);
                startActivity(marathonIntent);
                // Music pauses only when leaving for a marathon or the champion page; the message
                // screen keeps it playing.
                mediaPlayer.pause();

                break;

            case MARATHON_DO_NOT_SAVED:
                gotoMarathonMessageActivity("ماراتن", "درحال حاضر هیج اطلاعاتی برای ماراتن ثبت نشده است");
                break;

            case USER_WIN_TO_NIGHT_MARATHON:
                // Pausing happens before the fields are read, so if one is missing the music stays
                // paused and no activity starts.
                mediaPlayer.pause();
                int award = response.getInt("award");
                int myRank = response.getInt("myRank");
                Intent marathonChampionPageActivityIntent = new Intent(MainActivity.this, MarathonChampionPageActivity.class);
                marathonChampionPageActivityIntent.putExtra("award", award);
                marathonChampionPageActivityIntent.putExtra("result", WINNER);
                marathonChampionPageActivityIntent.putExtra("myRank", myRank);
                startActivity(marathonChampionPageActivityIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the message screen with the given title and text as extras.
     */
    public void gotoMarathonMessageActivity(String title, String message) {
        Intent intent = new Intent(this, MarathonMessageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        startActivity(intent);

    }

    /**
     * Sent once at launch, with no progress dialog. A result of 1 shows the reply's title and
     * message in a dialog; any other result, a missing field or a network error shows nothing.
     */
    private void requestMessagesOfAdmin() {
        Server server = new Server();
        server.setUrl("api/User/requestMessagesOfAdmin");
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("userName", userName);
            parameters.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try{

                    int resultId = response.getInt("result");
                    if(resultId==1){
                        String message = response.getString("message");
                        String title =response.getString("title");
                        // Declared final so the button callback can dismiss this same dialog.
                        final PrettyDialog prettyDialog = new PrettyDialog(MainActivity.this);
                        prettyDialog.setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.ic_error)
                                .setIconTint(R.color.pdlg_color_green)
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
                }catch (JSONException ex){
                    ex.printStackTrace();
                }


            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(),
                parameters, listener, errorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A stopped MediaPlayer cannot start again without being prepared, which is why onStop
        // only pauses.
        mediaPlayer.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mediaPlayer.pause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only after onStop, so this resumes the music paused there when the user
        // comes back.
        mediaPlayer.start();
    }
}
