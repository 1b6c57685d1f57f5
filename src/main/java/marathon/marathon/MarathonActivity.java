/*
 * Runs one timed quiz "marathon" screen for a question group. It plays looping music, polls the
 * server every 15 seconds for remaining time and winner counts, then asks whether the user already
 * has a run in progress before fetching questions. Each question request also reports the previous
 * answer, correct item, question id and counter, so these fields carry state from one round to the
 * next. The static SwipeButton.swipeCounter lets only one of the four answer swipes count per
 * question. A correct answer leads to a next-question form; a wrong answer or a timeout leads to a
 * dialog where diamonds can skip the question or be bought. Every exit goes through finish(),
 * which stops the poll timer and the music.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.blurry.Blurry;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

import marathon.marathon.Server.Server;
import marathon.marathon.VollayApp.AppController;
import marathon.marathon.swipebtn.OnStateChangeListener;
import marathon.marathon.swipebtn.SwipeButton;

import org.json.JSONException;
import org.json.JSONObject;

import tyrantgit.explosionfield.ExplosionField;

/**
 * Most methods here run on the UI thread. Timer tasks and the answer-delay thread hand UI work
 * back through runOnUiThread, or through helpers that start their own timers.
 */
public class MarathonActivity extends AppCompatActivity {

    //---views
    TextView txtQuestion, txtItemA, txtItemB, txtItemC, txtItemD, txtSeconds, txtMinutes, txtCountDownSeconds, txtQuestionCounter, txtDialogTitle, txtDialogMessage;
    /**
     * Each of these labels is reassigned by initialize() every time the layout is inflated again,
     * so nothing should keep its own reference to one across a re-inflation.
     */
    TextView txtNumOfDiamonds, txtNumOfWinners, txtUserRank, txtNumOfToNightWinner, txtUserRankAfterAnswerThisQuestion;
    /**
     * blurBg is the target of the blur overlay. middleLayout has its weight changed by blurPage().
     * countDownTimer is the overlay shown after a wrong answer.
     */
    LinearLayout middleLayout, countDownTimer, blurBg;
    /**
     * nextQuestionForm appears after a correct answer, and marathonContinueMessage appears when a
     * run was already started.
     */
    LinearLayout nextQuestionForm, marathonContinueMessage, breakDiamond;

    /**
     * btnWrongQuestionReport is disabled once a diamond skip starts and hidden after a successful
     * report.
     */
    Button btnNextQuestion, btnContinue, btnDoNotContinue, btnWrongQuestionReport;
    /**
     * The four item swipes are answer choices whose labels are added in code. The other two start
     * a diamond skip or open the diamond shop.
     */
    SwipeButton swbItemA, swbItemB, swbItemC, swbItemD, swbNextQuestionAndDecrementDiamond, swbBuyDiamonds;
    ImageView btnMusic;
    /**
     * Built fresh on each back press that asks for confirmation, so the "no" button can dismiss
     * the current instance.
     */
    PrettyDialog prettyDialog;
    /**
     * Shared by every request that shows it. Because it is not cancelable, the user cannot
     * interact until the response or error callback cancels it.
     */
    ProgressDialog progressDialog;

    //---Timer Objects
    Timer timer, showSwipeTimer, marathonTimer;

    //---RequestCode
    final int SUCCESS = 1, UN_SUCCESS = 0, USER_STARTED_THE_MARATHON = 5, USER_WIN_TO_NIGHT_MARATHON = 7,MARATHON_END= 0, NEW_QUESTION = 1, PAST_QUESTION = 2, SALE_DIAMOND_REQUEST_CODE = 1, QUESTION_TIME_END = 0;

    //----variables
    int group_id, questionCounter = 0, correctItem = 0, answer = 0, timerTime = 1, marathonTimerTime = 30, numOfDiamonds = 0, showSwipeTimerCounter = 1, showBlurTime = 1, numOfWinners = 0, numOfToNightWinner = 0, diamondBreakTimerCounter = 1;
    /**
     * Id of the current question. It is sent as lastQuestion_id with the next question request and
     * as question_id in a wrong-question report, and it is 0 after initialize() runs.
     */
    long questionId;
    /**
     * musicStatus records the user's music toggle so onRestart() resumes playback only if it was
     * on. backButtonStatus lets back exit at once until a question has been requested or a past
     * run continued; after that, back asks for confirmation.
     */
    boolean musicStatus = true, backButtonStatus=true;
    /**
     * userName comes from default preferences and falls back to "0". The other strings hold the
     * last question text and its four items as the server sent them.
     */
    String userName, question, itemA, itemB, itemC, itemD;
    SharedPreferences preferences;
    /**
     * The background music player, created in onCreate. It is paused in onStop, resumed in
     * onRestart when musicStatus is true, and stopped in finish() and onDestroy().
     */
    MediaPlayer mediaPlayer;
    int swipeCounter =0;
    /**
     * Set from the start-check response and echoed back in every question request. It stays 0 if
     * that response never arrives.
     */
    int marathon_id;

    //---------------------------------------------------------------------------


    //----------------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. initialize() needs the inflated layout, and both the poll timer and
        // the start check use userName and group_id, which initialize() reads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marathon);
        // The music starts before any network call, so it plays while the progress dialog is up.
        mediaPlayer = MediaPlayer.create(this, R.raw.marathon_music);
        mediaPlayer.start();
        mediaPlayer.setLooping(true);
        initialize();
        // The first poll tick has no delay, but it is posted to the UI thread and so runs after
        // onCreate returns.
        startMarathonTimer();
        // Decides whether the screen opens with a continue prompt or goes straight to the first
        // question.
        checkUserStartedToNightMarathon(); // ایا کاربربا این گروه ماتات را شروع کرده یا خیر

    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void initialize() {
        // Resets per-question state. initialize() runs again whenever the layout is inflated anew,
        // so the answer, correct item and question id sent with the next request are zero unless a
        // response sets them again.
        swipeCounter =0;
        correctItem = 0;
        questionId = 0;
        answer = 0;
        question = null;
        itemD = null;
        itemC = null;
        itemB = null;
        itemA = null;
        Intent intent = getIntent();
        // group_id defaults to 0 when the launching intent has no extra. It is sent in the start
        // check, the poll and every question request.
        group_id = intent.getIntExtra("group_id", 0);
        intent.getStringExtra("title");
        String image = intent.getStringExtra("image");


        ImageView speciality = findViewById(R.id.imgSpeciality);
        Server server = new Server();
        // Server builds the full image URL from this relative path. If loading fails, Picasso
        // shows the same drawable used as the placeholder.
        server.setUrl("images/groups/" + image);
        Picasso.with(MarathonActivity.this).load(server.getUrl()).error(R.drawable.ic_marathon_active).placeholder(R.drawable.ic_marathon_active).into(speciality);


        //---views
        txtSeconds = findViewById(R.id.txtSeconds);
        txtMinutes = findViewById(R.id.txtMinutes);
        txtQuestionCounter = findViewById(R.id.txtQuestionCounter);
        txtQuestion = findViewById(R.id.txtQuestion);
        txtDialogTitle = findViewById(R.id.txtDialogTitle);
        txtDialogMessage = findViewById(R.id.txtDialogMessage);
        txtNumOfDiamonds = findViewById(R.id.txtNumOfDiamonds);
        txtCountDownSeconds = findViewById(R.id.txtCountDownSeconds);
        txtNumOfWinners = findViewById(R.id.txtNumOfWinners);
        txtNumOfToNightWinner = findViewById(R.id.txtNumOfToNightWinner);
        txtUserRank = findViewById(R.id.txtUserRank);
        txtUserRankAfterAnswerThisQuestion = findViewById(R.id.txtUserRankAfterAnswerThisQuestion);
        txtNumOfWinners.setText("" + numOfWinners);
        txtNumOfToNightWinner.setText("" + numOfToNightWinner);
        blurBg = findViewById(R.id.blurBg);
        middleLayout = findViewById(R.id.middleLayout);
        countDownTimer = findViewById(R.id.countDownTimer);
        nextQuestionForm = findViewById(R.id.nextQuestionForm);
        marathonContinueMessage = findViewById(R.id.marathonContinueMessage);
        breakDiamond = findViewById(R.id.breakDiamond);
        swbItemA = findViewById(R.id.swbItemA);
        swbItemB = findViewById(R.id.swbItemB);
        swbItemC = findViewById(R.id.swbItemC);
        swbItemD = findViewById(R.id.swbItemD);
        swbNextQuestionAndDecrementDiamond = findViewById(R.id.swbNextQuestionAndDecrementDiamond);
        swbBuyDiamonds = findViewById(R.id.swbBuyDiamonds);
        // The answer labels are plain TextViews added inside each SwipeButton in code, so they
        // exist only after this runs. That is also why the font crawler below reaches them.
        txtItemA = new TextView(this);
        txtItemB = new TextView(this);
        txtItemC = new TextView(this);
        txtItemD = new TextView(this);
        swbItemA.addView(txtItemA);
        swbItemB.addView(txtItemB);
        swbItemC.addView(txtItemC);
        swbItemD.addView(txtItemD);
        // Relative padding of 20 at the start and 30 on top places the text inside the swipe
        // track, and the labels are drawn in white.
        txtItemA.setPaddingRelative(20, 30, 0, 0);
        txtItemB.setPaddingRelative(20, 30, 0, 0);
        txtItemC.setPaddingRelative(20, 30, 0, 0);
        txtItemD.setPaddingRelative(20, 30, 0, 0);
        txtItemA.setTextColor(Color.parseColor("#FFFFFF"));
        txtItemB.setTextColor(Color.parseColor("#FFFFFF"));
        txtItemC.setTextColor(Color.parseColor("#FFFFFF"));
        txtItemD.setTextColor(Color.parseColor("#FFFFFF"));
        // This listener and the three below it share one static counter. Every state change adds
        // 1, including a change to inactive. Only an activation that brings the counter to exactly
        // 1 counts as an answer. Example: swipe A gives counter 1 and answer 1; a later swipe on B
        // gives counter 2, so B is moved back.
        swbItemA.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                SwipeButton.swipeCounter++;
                // The answer field is set before answerToQuestion runs so the next question
                // request can send it.
                if (active && SwipeButton.swipeCounter <= 1) {
                    answer = 1;
                    answerToQuestion(1);
                } else {
                    swbItemA.moveButtonBack();
                }
            }

        });
        swbItemB.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                SwipeButton.swipeCounter++;
                if (active && SwipeButton.swipeCounter <= 1) {
                    answer = 2;
                    answerToQuestion(2);
                } else {
                    swbItemB.moveButtonBack();
                }
            }
        });
        swbItemC.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                SwipeButton.swipeCounter++;
                if (active && SwipeButton.swipeCounter <= 1) {

                    answer = 3;
                    answerToQuestion(3);
                } else {
                    swbItemC.moveButtonBack();
                }
            }
        });
        swbItemD.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                SwipeButton.swipeCounter++;

                if (active && SwipeButton.swipeCounter <= 1) {
                    answer = 4;
                    answerToQuestion(4);

                } else {
                    swbItemD.moveButtonBack();
                }
            }
        });
        // Skips the current question with a diamond. The report button is disabled and a diamond
        // image is blown apart with a sound, then the next question is requested.
        swbNextQuestionAndDecrementDiamond.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if (active) {
                    btnWrongQuestionReport.setEnabled(false);
                    final ImageView imgBlueDiamond = findViewById(R.id.imgBlueDiamond);
                    imgBlueDiamond.setVisibility(View.VISIBLE);
                    final ExplosionField explosionField = ExplosionField.attach2Window(MarathonActivity.this);
                    // The counter starts at 1, so the timer fires twice. The first tick at 300 ms
                    // plays the sound and explodes the image. The second tick at 1800 ms cancels
                    // the timer and requests a new question.
                    diamondBreakTimerCounter = 1;
                    final Timer diamondBreakTimer = new Timer();
                    diamondBreakTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread because the explosion and the request
                                    // touch views.
                                    if (diamondBreakTimerCounter > 0) {
                                        diamondBreakTimerCounter--;
                                        MediaPlayer.create(MarathonActivity.this, R.raw.break_diamond).start();
                                        explosionField.explode(imgBlueDiamond);
                                    } else {
                                        diamondBreakTimer.cancel();
                                        requestQuestionForMarathon(NEW_QUESTION);
                                    }
                                }
                            });
                        }
                    }, 300, 1500);
                }
            }
        });
        // Opens the diamond shop and passes the current question number. The result comes back
        // through onActivityResult under SALE_DIAMOND_REQUEST_CODE, and the swipe is collapsed so
        // it can be used again.
        swbBuyDiamonds.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if (active) {
                    Intent intent = new Intent(MarathonActivity.this, DiamondSaleInMarathonActivity.class);
                    intent.putExtra("questionCounter", questionCounter);
                    startActivityForResult(intent, SALE_DIAMOND_REQUEST_CODE);
                    swbBuyDiamonds.collapseButton();
                }
            }
        });
        // A single non-cancelable dialog blocks input during the start check, question requests,
        // winner saving and reports.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        userName = preferences.getString("userName", "0");
        // commit() writes amountNumber as 0 synchronously, on each layout inflation as well as at
        // start.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("amountNumber", 0);
        editor.commit();
        btnMusic = findViewById(R.id.btnMusic);
        // Toggles playback and the icon together. musicStatus is what onRestart() reads later.
        btnMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (musicStatus) {
                    musicStatus = false;
                    mediaPlayer.pause();
                    btnMusic.setImageResource(R.drawable.ic_music_play);
                } else {
                    musicStatus = true;
                    mediaPlayer.start();
                    btnMusic.setImageResource(R.drawable.ic_music_mute);
                }
            }
        });
        btnNextQuestion = findViewById(R.id.btnNextQuestion);
        // The button is disabled and hidden before the request so a second tap cannot send a
        // duplicate. A new layout is inflated when the question arrives.
        btnNextQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnNextQuestion.setEnabled(false);
                btnNextQuestion.setVisibility(View.INVISIBLE);
                MediaPlayer.create(MarathonActivity.this, R.raw.next_question).start();
                requestQuestionForMarathon(NEW_QUESTION);
            }
        });
        btnContinue = findViewById(R.id.btnContinue);
        btnDoNotContinue = findViewById(R.id.btnDoNotContinue);
        // Resumes a run that was already started by requesting the PAST_QUESTION status. The
        // response then starts a zero-second timer, which opens the skip dialog at once.
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnContinue.setEnabled(false);
                btnContinue.setVisibility(View.INVISIBLE);
                requestQuestionForMarathon(PAST_QUESTION);
                backButtonStatus=false;
            }
        });
        // Declining to continue stops the poll and returns to the main screen without sending
        // anything to the server.
        btnDoNotContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marathonTimer.cancel();
                startActivity(new Intent(MarathonActivity.this, MainActivity.class));
                finish();
            }
        });
        // Replaces fonts throughout the content view first. The three time labels then get the
        // digital font afterwards, so it is not overwritten.
        FontChangeCrawler fontChanger = new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/digital.ttf");
        txtMinutes.setTypeface(typeface);
        txtSeconds.setTypeface(typeface);
        txtCountDownSeconds.setTypeface(typeface);
        btnWrongQuestionReport = findViewById(R.id.btnWrongQuestionReport);
        // Reports the question whose id is currently in questionId.
        btnWrongQuestionReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendWrongQuestionReport();
            }
        });
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void checkUserStartedToNightMarathon() {
        // The dialog stays up until either callback cancels it.
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/checkUserStartedToNightMarathon");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("userName", userName);
            jsonBody.put("group_id", group_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.cancel();
                try {
                    // All three keys must be present. If any is missing, the JSONException is only
                    // logged and no question or prompt appears, though the dialog is already
                    // cancelled.
                    int result = response.getInt("result");
                    marathon_id = response.getInt("marathon_id");
                    questionCounter = response.getInt("questionCounter");
                    switch (result){
                        // A result of 5 means a run exists, so the page is blurred and the
                        // continue prompt shown. Any other result marks the run as started for the
                        // back button and asks for a new question.
                        case USER_STARTED_THE_MARATHON:
                            blurPage();
                            showMarathonContinueMessage();
                            break;
                        default:
                            backButtonStatus=false;
                            requestQuestionForMarathon(NEW_QUESTION);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error only a toast is shown. No question is requested, so the user
                // must leave and come back.
                Toast.makeText(MarathonActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonBody, successListener, errorListener);
        // Each attempt times out after 30 seconds, with up to 3 retries using Volley's default
        // backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    //-----------------------------------------------------------------------------------------------------------------------//
    private void startMarathonTimer() {

        // Ticks every 15 seconds starting at once. Each tick decrements marathonTimerTime, then
        // either polls the server or ends the game once the value reaches 0. Every poll response
        // overwrites the value with the server's time, so a returned time of 1 ends the game on
        // the next tick and 2 allows one more poll. Without responses, 30 ticks end it about 435
        // seconds in.
        marathonTimer = new Timer();
        marathonTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        marathonTimerTime--;
                        if (marathonTimerTime > 0) {
                            requestMarathonTimeAndNumOfWinners();
                        } else {
                            gotoMarathonMessageActivity("پایان بازی", "زمان بازی به پایان رسید");
                        }
                    }
                });
            }
        }, 0, 15000);
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void setQuestionTimer(final String title, final String message, int time) {

        // Counts down once per second from time. With 15, the labels show 15 down to 01 over 14
        // seconds; at 15 seconds the overlay is hidden, the dialog opens and the timer stops. With
        // 0, the first tick opens the dialog straight away.
        timerTime = time;
        // The shared timer field always points at the newest countdown, and that is the one other
        // methods cancel.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Values below 10 get a leading zero, so 7 shows as 07. Both the main
                        // clock and the overlay clock are updated.
                        if (timerTime > 0) {
                            String seconds;
                            if (timerTime > 9) {
                                seconds = timerTime + "";
                            } else {
                                seconds = "0" + timerTime;
                            }
                            txtSeconds.setText(seconds);
                            txtCountDownSeconds.setText(seconds);
                        } else {
                            hideCountDownTimer();
                            showDialog(title, message);
                            timer.cancel();
                        }
                        // This also runs on the tick that cancels, leaving timerTime at -1.
                        timerTime--;
                    }
                });


            }
        }, 0, 1000);
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void requestMarathonTimeAndNumOfWinners() {
        Server server = new Server();
        server.setUrl("api/User/requestMarathonTimeAndNumOfWinners");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("userName", userName);
            jsonBody.put("group_id", group_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The server's time replaces the local tick count that startMarathonTimer
                    // decrements.
                    marathonTimerTime = response.getInt("time");
                    numOfWinners = response.getInt("numOfWinners");
                    numOfToNightWinner = response.getInt("numOfToNightWinner");
                    txtNumOfWinners.setText(numOfWinners + "");
                    txtNumOfToNightWinner.setText(numOfToNightWinner + "");
                    // When the two counts match, the game-over message opens and the activity
                    // finishes. The finish() override also stops the poll timer.
                    if (numOfWinners == numOfToNightWinner) {
                        Intent intent = new Intent(MarathonActivity.this, MarathonMessageActivity.class);
                        intent.putExtra("title", "پایان ماراتن");
                        intent.putExtra("message", numOfWinners + " نفر اول به خط پایان رسیدند، تا شروع ماراتن بعدی صبر کنید.");
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Errors are ignored, and the next 15-second tick simply polls again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonBody, successListener, errorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void requestQuestionForMarathon(final int questionStatus) {
        SwipeButton.swipeCounter =0; // reset the swipe counter shared by all swipe buttons
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/requestQuestionForMarathon");
        JSONObject jsonBody = new JSONObject();
        try {
            // The body reports the previous round's answer, correct item, question id and counter
            // along with the request, so all of them must still hold that round's values when this
            // is called.
            jsonBody.put("answer", answer);
            jsonBody.put("userName", userName);
            jsonBody.put("group_id", group_id);
            jsonBody.put("lastQuestion_id", questionId);
            jsonBody.put("correctItem", correctItem);
            jsonBody.put("questionCounter", questionCounter);
            jsonBody.put("marathon_id", marathon_id);
            jsonBody.put("questionStatus", questionStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.cancel();
                try {
                    int result = response.getInt("result");
                    switch (result) {
                        case SUCCESS:
                            // The counter is incremented only for new questions. A past question
                            // reuses the counter from the start check, and its zero-second timer
                            // forces the skip dialog.
                            if (questionStatus == NEW_QUESTION) {
                                questionCounter++;
                                // The timer is started before setQuestionInfo may inflate a new
                                // layout. Its ticks are posted to the UI thread and run after this
                                // callback, so they write to the labels initialize() has just
                                // rebound.
                                setQuestionTimer("پایان 15 ثانیه", "15 ثانیه زمان برای پاسخ به سوال به پایان رسید", 15);
                            } else {
                                setQuestionTimer("شروع مجدد", "شما ماراتن را مجددا شروع کرده اید و باید آخرین سوال را با الماس رد کنید", 0);
                            }
                            JSONObject question = response.getJSONObject("question");
                            setQuestionInfo(question, questionStatus);
                            numOfDiamonds = response.getInt("numOfDiamonds");
                            txtNumOfDiamonds.setText(numOfDiamonds + "");
                            JSONObject rank = response.getJSONObject("rank");
                            int userRank = rank.getInt("userRank");
                            int userRankAfterAnswerThisQuestion = rank.getInt("userRankAfterAnswerThisQuestion");
                            txtUserRank.setText(userRank + "");
                            txtUserRankAfterAnswerThisQuestion.setText(userRankAfterAnswerThisQuestion + "");
                            break;
                        // MARATHON_END is 0, the same value as UN_SUCCESS, so any 0 result ends
                        // the game with this message.
                        case MARATHON_END:
                            gotoMarathonMessageActivity("بازی تمام شد", "تعداد الماس های شما کمتر از تعداد مورد نیاز باری رد کردن این سوال می باشد، بنابراین بازی تمام شد.");
                            break;
                        // A result of 7 records the user as tonight's winner and moves to the
                        // champion page.
                        case USER_WIN_TO_NIGHT_MARATHON:
                            saveMarathonWinner();
                            break;
                        // Any other result ends the screen with an error message.
                        default:
                            gotoMarathonMessageActivity("خطا", "لطفا لحظاتی دیگر برای ماراتن تلاش کنید.");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MarathonActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonBody, successListener, errorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void setQuestionInfo(JSONObject question, int questionStatus) throws JSONException {
        // From the second question onward, a new question gets a fresh layout. That clears the
        // blur, overlays and swipe colors, and it resets the fields initialize() clears, which is
        // why the values below are read afterwards. The first question reuses the layout from
        // onCreate.
        if (questionCounter > 1 && questionStatus == NEW_QUESTION) {
            setContentView(R.layout.activity_marathon);
            initialize();
        }
        itemA = question.getString("itemA");
        itemB = question.getString("itemB");
        itemC = question.getString("itemC");
        itemD = question.getString("itemD");
        // correctItem is 1 to 4 and matches the answer values set by the swipe listeners.
        correctItem = question.getInt("correctItem");
        questionId = question.getInt("id");
        this.question = question.getString("question");

        // A past question stores its data only so a diamond skip can send it. Its text is not
        // shown, because the skip dialog opens at once.
        if (questionStatus == NEW_QUESTION) {
            txtQuestion.setText(this.question);
            txtQuestionCounter.setText(" سوال " + questionCounter);
            txtItemA.setTextSize(14);
            txtItemB.setTextSize(14);
            txtItemC.setTextSize(14);
            txtItemD.setTextSize(14);
            txtItemA.setText(itemA);
            txtItemB.setText(itemB);
            txtItemC.setText(itemC);
            txtItemD.setText(itemD);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void answerToQuestion(int answer) {
        // Responds to a counter above 1 with an error toast, a sound and the wrong-answer overlay,
        // without marking any choice.
        if (SwipeButton.swipeCounter > 1) {
            Toast.makeText(this, "خطا", Toast.LENGTH_SHORT).show();
            MediaPlayer.create(this, R.raw.wrong_alert).start();
            showCountDownTimer();
        } else {
            // The chosen item first turns red and collapses. The correct branch below repaints it
            // green, so a wrong choice stays red and the right item is never revealed.
            switch (answer) {
                case 1:
                    swbItemA.setBackgroundResource(R.drawable.bg_red_swipe_style);
                    swbItemA.collapseButton();
                    break;
                case 2:
                    swbItemB.setBackgroundResource(R.drawable.bg_red_swipe_style);
                    swbItemB.collapseButton();
                    break;
                case 3:
                    swbItemC.setBackgroundResource(R.drawable.bg_red_swipe_style);
                    swbItemC.collapseButton();
                    break;
                case 4:
                    swbItemD.setBackgroundResource(R.drawable.bg_red_swipe_style);
                    swbItemD.collapseButton();
                    break;
            }
            if (answer == correctItem) {
                switch (correctItem) {
                    case 1:
                        swbItemA.setBackgroundResource(R.drawable.bg_green_swipe_style);
                        break;
                    case 2:
                        swbItemB.setBackgroundResource(R.drawable.bg_green_swipe_style);
                        break;
                    case 3:
                        swbItemC.setBackgroundResource(R.drawable.bg_green_swipe_style);
                        break;
                    case 4:
                        swbItemD.setBackgroundResource(R.drawable.bg_green_swipe_style);
                        break;
                }
            }
            // All four swipes are disabled so the question cannot be answered again until a new
            // layout is inflated.
            swbItemA.setEnabled(false);
            swbItemB.setEnabled(false);
            swbItemC.setEnabled(false);
            swbItemD.setEnabled(false);
            if (answer == correctItem) {
                MediaPlayer.create(this, R.raw.correct_alert).start();
                // Below question 100, a correct answer leads to the next-question form after one
                // second. At 100 the user is saved as a winner instead.
                if (questionCounter < 100) {
                    // A separate thread sleeps so the green highlight stays visible. Both helpers
                    // it calls start timers that post to the UI thread.
                    Thread animationThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                // If more than two state changes have been counted since the
                                // question arrived, the overlay is shown instead of moving on.
                                if (SwipeButton.swipeCounter > 2) {
                                    showCountDownTimer();
                                } else {
                                    // The countdown is stopped so the timeout dialog does not open
                                    // over the next-question form.
                                    timer.cancel();
                                    showNextQuestion();
                                }
                            }
                        }
                    };
                    animationThread.start();
                } else {
                    saveMarathonWinner();
                }

            } else {
                // A wrong answer leaves the countdown running behind the overlay. When it reaches
                // 0, the timeout dialog with the diamond options opens.
                MediaPlayer.create(this, R.raw.wrong_alert).start();
                showCountDownTimer();
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void saveMarathonWinner() {
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/saveMarathonWinner");
        JSONObject jsonBody = new JSONObject();
        try {
            // Only the user name is sent; the server response supplies the award, result and rank.
            jsonBody.put("userName", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int award = response.getInt("award");
                    int result = response.getInt("result");
                    int myRank = response.getInt("myRank");
                    // All three values are passed to the champion page. If any is missing, the
                    // activity stays open and only the dialog is cancelled.
                    Intent intent = new Intent(MarathonActivity.this, MarathonChampionPageActivity.class);
                    intent.putExtra("award", award);
                    intent.putExtra("result", result);
                    intent.putExtra("myRank", myRank);
                    startActivity(intent);
                    finish();
                    // timer is null if no question ever arrived, for example when the win result
                    // comes with the first request.
                    marathonTimer.cancel();
                    if (timer != null) {
                        timer.cancel();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MarathonActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonBody, successListener, errorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    //---------------------------------------------------------------------------------------------------------------------------//
    public void gotoMarathonMessageActivity(String title, String messageValue) {
        // Shows a result screen with the given title and message and closes this one. This is the
        // common exit for game-over and error results.
        Intent intent = new Intent(MarathonActivity.this, MarathonMessageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", messageValue);
        startActivity(intent);
        finish();
        // finish() already cancels the poll timer. The question timer is cancelled here only if
        // one was created.
        marathonTimer.cancel();
        if (timer != null) {
            timer.cancel();
        }
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void showDialog(String title, String message) {
        txtDialogMessage.setText(message);
        txtDialogTitle.setText(title);
        // The skip swipe appears only if the user has enough diamonds for the current tier: 1 for
        // questions up to 50, 2 for 51 to 80, and 3 above 80. Example: at question 60 with 1
        // diamond it is hidden; with 2 it shows.
        if (questionCounter <= 50 && numOfDiamonds >= 1) {
            swbNextQuestionAndDecrementDiamond.setVisibility(View.VISIBLE);
        } else if (questionCounter > 50 && questionCounter <= 80 && numOfDiamonds >= 2) {
            swbNextQuestionAndDecrementDiamond.setVisibility(View.VISIBLE);
        } else if (questionCounter > 80 && numOfDiamonds >= 3) {
            swbNextQuestionAndDecrementDiamond.setVisibility(View.VISIBLE);
        } else {
            swbNextQuestionAndDecrementDiamond.setVisibility(View.INVISIBLE);
        }
        blurPage();
        // Looked up each time because the layout may have been inflated again since initialize()
        // ran.
        LinearLayout twoSwipesView = findViewById(R.id.twoSwipesView);
        twoSwipesView.setVisibility(View.VISIBLE);
        // The continue prompt is hidden so it cannot cover the skip dialog.
        marathonContinueMessage.setVisibility(View.INVISIBLE);
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void showMarathonContinueMessage() {
        blurPage();
        marathonContinueMessage.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void blurPage() {
        // The weight is set to 1 before blurring, and Blurry then draws a blur of radius 25,
        // sampled at 2, onto blurBg.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) middleLayout.getLayoutParams();
        param.weight = 1.0f;
        middleLayout.setLayoutParams(param);
        Blurry.with(this).radius(25).sampling(2).onto(blurBg);
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void unBlurPage() {
        // The blur is undone only by inflating a new layout. initialize() then rebinds every view
        // and listener and clears the per-question fields.
        setContentView(R.layout.activity_marathon);
        initialize();
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void showNextQuestion() {
        // showBlurTime starts at 1 and the timer ticks every 700 ms. The tick at 0 counts it down,
        // and the tick at 700 ms blurs the page, shows the next-question form and stops.
        // showCountDownTimer shares this counter.
        showBlurTime = 1;
        final Timer showBlurTimer = new Timer();
        showBlurTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (showBlurTime > 0) {
                            showBlurTime--;
                        } else {
                            blurPage();
                            nextQuestionForm.setVisibility(View.VISIBLE);
                            showBlurTimer.cancel();
                        }
                    }
                });


            }
        }, 0, 700);

    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void showCountDownTimer() {
        // This uses the same two-tick, 700 ms delay as showNextQuestion, then blurs and shows the
        // countdown overlay that setQuestionTimer later hides.
        showBlurTime = 1;
        final Timer showBlurTimer = new Timer();
        showBlurTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (showBlurTime > 0) {
                            showBlurTime--;
                        } else {
                            showBlurTimer.cancel();
                            blurPage();
                            countDownTimer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, 0, 700);
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void hideCountDownTimer() {
        // Called by the question timer when it reaches 0, just before the dialog appears.
        countDownTimer.setVisibility(View.INVISIBLE);
    }

    //----------------------------------------------------------------------------------------------------------------------//
    private void sendWrongQuestionReport() {
        // Reports questionId, which is 0 if no question has arrived since the last initialize().
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/sendWrongQuestionReport");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("userName", userName);
            jsonBody.put("question_id", questionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int result = response.getInt("result");
                    String message = response.getString("message");
                    // The button is hidden only on success, so after a failure the report can be
                    // sent again. The server's message is shown in either case.
                    if (result == SUCCESS) {
                        btnWrongQuestionReport.setVisibility(View.INVISIBLE);
                    }
                    final PrettyDialog messageDialog = new PrettyDialog(MarathonActivity.this);
                    messageDialog.setTitle("گزارش سوال اشتباه")
                            .setMessage(message)
                            .setIcon(R.drawable.ic_success)
                            .addButton(
                                    "بستن",
                                    R.color.pdlg_color_white,
                                    R.color.pdlg_color_red,
                                    new PrettyDialogCallback() {
                                        @Override
                                        public void onClick() {
                                            messageDialog.dismiss();
                                        }
                                    }
                            );
                    messageDialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MarathonActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonBody, successListener, errorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    //----------------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // marathonTimer exists from onCreate onward, but timer is set only once a question
        // arrives, hence the null check.
        marathonTimer.cancel();
        if (timer != null) {
            timer.cancel();
        }
        mediaPlayer.stop();
    }

    //----------------------------------------------------------------------------------------------------------------------//
    @Override
    public void onBackPressed() {
        // Before any question has been requested, back leaves at once. After that, it asks the
        // user to confirm.
        if (backButtonStatus) {
            marathonTimer.cancel();
            startActivity(new Intent(MarathonActivity.this, MainActivity.class));
            finish();
        } else {
            prettyDialog = new PrettyDialog(this);
            prettyDialog.setTitle("خروج")
                    .setMessage("آیا میخواهید ار ماراتن خارج شوید؟\nدرصورت خروج از ماراتن از دیگر شرکت کننده ها عقب خواهید ماند.")
                    .setIcon(R.drawable.ic_close)
                    .setIconTint(R.color.pdlg_color_red)
                    .addButton(
                            "بله خارج میشوم",
                            R.color.pdlg_color_white,
                            R.color.pdlg_color_green,
                            new PrettyDialogCallback() {
                                @Override
                                public void onClick() {
                                    // Confirming stops both timers and returns to the main screen.
                                    // The finish() override stops the music.
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                    marathonTimer.cancel();
                                    startActivity(new Intent(MarathonActivity.this, MainActivity.class));
                                    finish();
                                }
                            }
                    )
                    .addButton(
                            "خیر",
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

    //----------------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Counts are refreshed after any returning activity, whatever its request code.
        requestMarathonTimeAndNumOfWinners();
        if (requestCode == SALE_DIAMOND_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // If the result extra is missing it defaults to 2, which is not SUCCESS, so no
                // question is requested. Only a successful purchase leads straight to a new
                // question.
                int result = data.getIntExtra("result", 2);
                if (result == SUCCESS) {
                    requestQuestionForMarathon(NEW_QUESTION);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------------//
    @Override
    public void finish() {
        // Every path that ends the screen through finish() stops the poll timer and the music
        // here. That is why callers such as the winner-count check need not do it themselves.
        super.finish();
        marathonTimer.cancel();
        mediaPlayer.stop();
    }

    //----------------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onStop() {
        super.onStop();
        // Music pauses whenever the screen stops being visible, whatever the user's toggle is.
        mediaPlayer.pause();
    }

    //----------------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onRestart() {
        super.onRestart();
        // Playback resumes only if the user had not muted it with the music button.
        if (musicStatus) {
            mediaPlayer.start();
        }
    }
}
