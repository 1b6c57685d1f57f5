/*
 * Runs a timed quiz round in which the player answers server-supplied multiple-choice questions by
 * swiping one of four buttons, against a countdown from 300 seconds. onCreate starts looping
 * background music, the countdown and the first question request. Each successful response
 * increments questionCounter and rebuilds the screen through setQuestionInfo. A swipe goes to
 * answerToQuestion, which colours the buttons and then either posts a win or, after a short delay,
 * fetches the next question. A wrong answer, a double swipe or leaving the screen sends the player
 * back to the first question, and the static SwipeButton.swipeCounter decides whether a swipe
 * counts.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Timer;
import java.util.TimerTask;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

import marathon.marathon.Server.Server;
import marathon.marathon.VollayApp.AppController;
import marathon.marathon.swipebtn.OnStateChangeListener;
import marathon.marathon.swipebtn.SwipeButton;

import org.json.JSONException;
import org.json.JSONObject;

public class FiveActivity extends AppCompatActivity {

    String userName, question, itemA, itemB, itemC, itemD;
    Timer timer, showSwipeTimer;
    /**
     * timerTime is the seconds left, so 300 is five minutes. questionCounter is the number of
     * questions received so far and is sent with each request. showSwipeTimerCounter is the number
     * of showSwipeTimer ticks to skip before acting on an answer.
     */
    int group_id, correctItem, questionCounter = 0, timerTime = 300, timeCount = 3, showSwipeTimerCounter = 1, swipeCounter = 0;
    long questionId, lastQuestion;
    /**
     * These match the integer "result" field in the server's JSON replies; other values get no
     * special handling in the response listeners.
     */
    final int SUCCESS = 1, UN_SUCCESS = 0;

    SwipeButton swbItemA, swbItemB, swbItemC, swbItemD;
    TextView txtQuestionCounter, txtQuestion, txtItemA, txtItemB, txtItemC, txtItemD, txtMin, txtSec;
    ImageView btnMusic;

    ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;
    PrettyDialog prettyDialog;

    /**
     * When true, back exits at once without asking. Otherwise a confirmation dialog is shown
     * first.
     */
    boolean backButtonStatus = false;
    /**
     * True while the user wants music playing. onRestart reads it so that a muted player stays
     * muted after returning to the screen.
     */
    boolean musicStatus = true;
    MediaPlayer mediaPlayer;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_five);
        // The player is created once per activity instance and is not recreated when initialize
        // runs again for each question. It is stopped and released in onDestroy.
        mediaPlayer = MediaPlayer.create(this, R.raw.five);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
        // A missing extra yields group 0, which is posted to the server unchanged.
        group_id = getIntent().getIntExtra("group_id", 0);
        initialize();

        // The countdown starts before the first question arrives, so the clock runs while the
        // progress dialog is shown.
        fiveTimer();
        requestQuestionForFive();
    }

    /**
     * Called from onCreate and again from setQuestionInfo after each fresh setContentView. All
     * view fields and listeners must therefore be rebound here, because the old views are
     * discarded. The question fields are cleared here and then overwritten by setQuestionInfo.
     */
    private void initialize() {
        correctItem = 0;
        questionId = 0;
        lastQuestion = 0;
        question = null;
        itemA = itemB = itemC = itemD = null;
        txtMin = findViewById(R.id.txtMin);
        txtSec = findViewById(R.id.txtSec);
        // Draws the current timerTime onto the newly inflated clock views. Without it, a rebuilt
        // screen would show the layout's default text until the next one-second tick.
        setTimerTime();
        swbItemA = findViewById(R.id.swbItemA);
        swbItemB = findViewById(R.id.swbItemB);
        swbItemC = findViewById(R.id.swbItemC);
        swbItemD = findViewById(R.id.swbItemD);
        // The option texts are created in code and added as children of each SwipeButton, so their
        // text can be set per question in setQuestionInfo.
        txtItemA = new TextView(this);
        txtItemB = new TextView(this);
        txtItemC = new TextView(this);
        txtItemD = new TextView(this);
        txtItemA.setTextSize(14);
        txtItemB.setTextSize(14);
        txtItemC.setTextSize(14);
        txtItemD.setTextSize(14);
        swbItemA.addView(txtItemA);
        swbItemB.addView(txtItemB);
        swbItemC.addView(txtItemC);
        swbItemD.addView(txtItemD);
        txtItemA.setPaddingRelative(20, 40, 0, 0);
        txtItemB.setPaddingRelative(20, 40, 0, 0);
        txtItemC.setPaddingRelative(20, 40, 0, 0);
        txtItemD.setPaddingRelative(20, 40, 0, 0);
        txtItemA.setTextColor(Color.parseColor("#FFFFFF"));
        txtItemB.setTextColor(Color.parseColor("#FFFFFF"));
        txtItemC.setTextColor(Color.parseColor("#FFFFFF"));
        txtItemD.setTextColor(Color.parseColor("#FFFFFF"));
        txtQuestion = findViewById(R.id.txtQuestion);
        txtQuestionCounter = findViewById(R.id.txtQuestionCounter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "0" is used as the user name when none is stored, and it is sent to the server as-is.
        userName = sharedPreferences.getString("userName", "0");
        swbItemA.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                // SwipeButton.swipeCounter is static, so it is shared by all four buttons and
                // counts every state change on any of them until answerToQuestion's delayed task
                // resets it. Only the first change, and only if it is an activation, is taken as
                // the answer. Any later swipe on any button is pushed back.
                SwipeButton.swipeCounter++;
                if(active && SwipeButton.swipeCounter <= 1){
                    answerToQuestion(1);
                }else{
                    swbItemA.moveButtonBack();
                }
            }
        });
        swbItemB.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                SwipeButton.swipeCounter++;
                if(active && SwipeButton.swipeCounter <= 1){
                    answerToQuestion(2);
                }else{
                    swbItemB.moveButtonBack();
                }
            }
        });
        swbItemC.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                SwipeButton.swipeCounter++;
                if(active && SwipeButton.swipeCounter <= 1){
                    answerToQuestion(3);
                }else{
                    swbItemC.moveButtonBack();
                }
            }
        });
        swbItemD.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                SwipeButton.swipeCounter++;
                if(active && SwipeButton.swipeCounter <= 1){
                    answerToQuestion(4);
                }else{
                    swbItemD.moveButtonBack();
                }
            }
        });

        // Runs after all views, including the added option TextViews, are attached, so the crawler
        // can reach them under the content view.
        FontChangeCrawler fontChanger = new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts((ViewGroup)findViewById(android.R.id.content));

        // The digital font is set after the crawler so that it overrides the crawler's font on the
        // two clock fields.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/digital.ttf");
        txtMin.setTypeface(typeface);
        txtSec.setTypeface(typeface);

        btnMusic = findViewById(R.id.btnMusic);
        btnMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // musicStatus true means the music is currently playing. The tap pauses it and
                // swaps the icon, and a second tap resumes it.
                if(musicStatus){ //Play State
                    musicStatus = false;
                    mediaPlayer.pause();
                    btnMusic.setImageResource(R.drawable.ic_music_play);
                }else{ //Pause State
                    musicStatus = true;
                    mediaPlayer.start();
                    btnMusic.setImageResource(R.drawable.ic_music_mute);
                }
            }
        });
    }

    /**
     * The task fires immediately and then every second, so the first tick already moves 300 to
     * 299. The work is posted to the UI thread because it touches views and dialogs.
     */
    private void fiveTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timerTime--;
                        // At zero the display is not redrawn, so it stays on the last positive
                        // value, 00:01. The non-cancelable dialog then forces the player back to
                        // MainActivity.
                        if(timerTime > 0){
                            setTimerTime();
                        }else{//Game Over
                            PrettyDialog prettyDialog = new PrettyDialog(FiveActivity.this);
                            prettyDialog.setCancelable(false);
                            prettyDialog.setTitle("بازی تمام شد")
                                    .setMessage("بازی تمام شد")
                                    .setIcon(R.drawable.ic_error)
                                    .addButton(
                                            "بستن",
                                            R.color.pdlg_color_white,
                                            R.color.pdlg_color_red,
                                            new PrettyDialogCallback() {
                                                @Override
                                                public void onClick() {
                                                    Intent intent = new Intent(FiveActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }

                                    ).show();
                            // Stops further ticks, so the game-over dialog is built only once.
                            timer.cancel();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Splits timerTime into minutes and seconds. For example, 125 gives min 2 and sec 125 − 120 =
     * 5, shown as "02" and "05", while 45 leaves min at 0 and shows "00" and "45". The minute
     * field is always prefixed with one zero, which yields two digits for the at most 300 seconds
     * used here.
     */
    private void setTimerTime() {
        int min = 0, sec;
        if(timerTime >= 60){
            min = timerTime / 60;
        }
        sec = timerTime - (min * 60);
        String min2Digits = "0"+min;
        String sec2Digits = (sec > 9 ? sec+"" : ("0"+ sec));
        txtMin.setText(min2Digits);
        txtSec.setText(sec2Digits);
    }

    /**
     * Posts the player, group and questionCounter, so the server can pick the next question for
     * this position in the run. The progress dialog blocks input until one of the two listeners
     * cancels it.
     */
    private void requestQuestionForFive() {
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/requestQuestionForFive");
        JSONObject postParameters = new JSONObject();
        try {
            postParameters.put("userName", userName);
            postParameters.put("group_id", group_id);
            postParameters.put("questionCounter", questionCounter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.cancel();

                try {
                    int result = response.getInt("result");
                    if(result == SUCCESS){
                        // The counter is incremented before setQuestionInfo, so the first question
                        // is shown as 1 while 0 was sent. answerToQuestion's win check compares
                        // against this already-incremented value.
                        questionCounter++;
                        JSONObject question = response.getJSONObject("question");
                        setQuestionInfo(question);
                    }else if(result == UN_SUCCESS){
                        PrettyDialog prettyDialog = new PrettyDialog(FiveActivity.this);
                        prettyDialog.setTitle("خطا")
                                .setMessage("خطایی رخ داده لطفا بعدا تلاش کنید")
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
            }
        };
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(FiveActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                server.getUrl(),
                postParameters,
                onSuccess,
                onError);
        // Allows a 30-second timeout and up to three retries with Volley's default backoff
        // multiplier before onError runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Re-inflates the layout and reruns initialize, which resets the swipe buttons and rebinds
     * every listener. Then it fills the new views from the JSON. Any missing key throws
     * JSONException to the caller's catch, which leaves the half-built screen without question
     * text. The buttons are re-enabled last because answerToQuestion disabled the previous set.
     */
    private void setQuestionInfo(JSONObject question) throws JSONException {
        setContentView(R.layout.activity_five);
        initialize();
        itemA = question.getString("itemA");
        itemB = question.getString("itemB");
        itemC = question.getString("itemC");
        itemD = question.getString("itemD");
        correctItem = question.getInt("correctItem");
        // The server's id is read as an int and widened into the long field.
        questionId = question.getInt("id");
        this.question = question.getString("question");
        txtQuestion.setText(this.question);
        txtQuestionCounter.setText(" سوال " + questionCounter);
        txtItemA.setText(itemA);
        txtItemB.setText(itemB);
        txtItemC.setText(itemC);
        txtItemD.setText(itemD);
        swbItemA.setEnabled(true);
        swbItemB.setEnabled(true);
        swbItemC.setEnabled(true);
        swbItemD.setEnabled(true);
    }

    /**
     * Called only from a swipe listener after the static counter was found to be 1 or less, so the
     * first block runs for the answer that counts. The chosen button is painted red and collapsed
     * first. If it matches correctItem it is repainted green, so a wrong answer stays red and a
     * right one ends up green.
     */
    private void answerToQuestion(final int selectedItem) {
        if(SwipeButton.swipeCounter <= 1){
            switch (selectedItem){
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

            if(selectedItem == correctItem){
                switch (correctItem){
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
        }

        // All four buttons are disabled right after the first accepted swipe, so no further
        // answers reach this method until the next question enables them again.
        swbItemA.setEnabled(false);
        swbItemB.setEnabled(false);
        swbItemC.setEnabled(false);
        swbItemD.setEnabled(false);

        // questionCounter holds the number of the current question. A correct answer on question
        // 30 or later therefore wins: it stops the countdown and posts the win without the usual
        // delay.
        if(questionCounter >= 30 && selectedItem == correctItem){//Winner
            timer.cancel();
            saveFiveWinner();
        }else{
            if(selectedItem == correctItem){
                MediaPlayer mp = MediaPlayer.create(this, R.raw.correct_alert);
                mp.start();
            }else{
                MediaPlayer mp = MediaPlayer.create(this, R.raw.wrong_alert);
                mp.start();
            }
            // The delayed task skips its first, immediate tick by counting showSwipeTimerCounter
            // from 1 down to 0. It acts on the second tick, 1.5 seconds later. During that window,
            // extra swipes still raise SwipeButton.swipeCounter and are judged below.
            showSwipeTimerCounter = 1;
            showSwipeTimer = new Timer();
            showSwipeTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(showSwipeTimerCounter < 1){
                                // A counter of 2 or less counts as a single answer. After a wrong
                                // answer, the run resets to question zero with a full 300 seconds,
                                // and in both cases the next question is requested. A higher count
                                // means more than one answer was swiped, which resets the run
                                // whether or not the first swipe was right.
                                if(SwipeButton.swipeCounter <= 2){
                                    // Resetting the shared counter here lets the next question's
                                    // swipes be accepted again.
                                    SwipeButton.swipeCounter = 0;
                                    if(selectedItem != correctItem){
                                        questionCounter = 0;
                                        timerTime = 300;
                                        setTimerTime();
                                        PrettyDialog prettyDialog = new PrettyDialog(FiveActivity.this);
                                        prettyDialog.setTitle("پاسخ اشتباه")
                                                .setMessage("پاسخ شما اشتباه بود، به سوال اول برگشتید")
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
                                    requestQuestionForFive();
                                }else{
                                    MediaPlayer mp = MediaPlayer.create(FiveActivity.this, R.raw.wrong_alert);
                                    mp.start();
                                    SwipeButton.swipeCounter = 0;
                                    questionCounter = 0;
                                    timerTime = 300;
                                    setTimerTime();
                                    requestQuestionForFive();
                                    PrettyDialog prettyDialog = new PrettyDialog(FiveActivity.this);
                                    prettyDialog.setTitle("خطای دو پاسخ همزمان")
                                            .setMessage("شما همزمان دو پاسخ را انتخاب کرده اید، بنابراین به سوال اول بازخواهید گشت")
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
                                // Cancelling stops later ticks. The decrement below still runs
                                // once more on this pass, leaving the counter at −1, but nothing
                                // reads it until the next answer sets it back to 1.
                                showSwipeTimer.cancel();
                            }
                            showSwipeTimerCounter--;
                        }
                    });
                }
            }, 0, 1500);
        }

    }

    /**
     * Posts only the user name to record the win. A SUCCESS reply moves to FiveWinActivity and
     * finishes this screen, and any other result shows an error dialog. The progress dialog is
     * cancelled after either branch, even when the activity has just been finished.
     */
    private void saveFiveWinner() {
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/saveFiveWinner");
        JSONObject postParameters = new JSONObject();
        try {
            postParameters.put("userName", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int result = response.getInt("result");
                    if(result == SUCCESS){
                        Intent intent = new Intent(FiveActivity.this, FiveWinActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        PrettyDialog prettyDialog = new PrettyDialog(FiveActivity.this);
                        prettyDialog.setTitle("خطا")
                                .setMessage("خطایی رخ داده لطفا بعدا تلاش کنید")
                                .setIcon(R.drawable.ic_error).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.cancel();
            }
        };
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(FiveActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                server.getUrl(),
                postParameters,
                onSuccess,
                onError);
        // Uses the same 30-second timeout and three-retry policy as the question request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        // Both exit paths cancel the countdown before leaving, so its task cannot show the
        // game-over dialog over another screen.
        if(backButtonStatus){
            timer.cancel();
            Intent intent = new Intent(FiveActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }else{
            prettyDialog = new PrettyDialog(this);
            prettyDialog.setTitle("خروج")
                    .setMessage("آیا میخواهید از بخش فایو خارج شوید؟\nدرصورت خروج از بخش فایو، به سوال اول باز خواهید گشت.")
                    .setIcon(R.drawable.ic_close)
                    .setIconTint(R.color.pdlg_color_red)
                    .addButton(
                            "بله خارج میشوم",
                            R.color.pdlg_color_white,
                            R.color.pdlg_color_green,
                            new PrettyDialogCallback() {
                                // Confirming leaves for MainActivity and stops the music
                                // immediately, rather than waiting for onDestroy. A later entry
                                // creates a new instance whose counter and clock start again from
                                // their initial values.
                                @Override
                                public void onClick() {
                                    timer.cancel();
                                    Intent intent = new Intent(FiveActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                    mediaPlayer.stop();
                                }
                            }

                    ).addButton(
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


    /**
     * timer is set in onCreate, so it can be cancelled directly here. showSwipeTimer exists only
     * after an answer that did not win, hence the null check. The player is stopped and released
     * here and cannot be used afterwards.
     */
    @Override
    protected void onDestroy() {
        timer.cancel();
        if(showSwipeTimer != null){
            showSwipeTimer.cancel();
        }
        mediaPlayer.stop();
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Music pauses whenever the screen is no longer visible, whatever musicStatus says.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mediaPlayer.pause();
    }

    /**
     * Resumes only if the user had not muted it, so the mute choice survives leaving and returning
     * to the screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(musicStatus){
            mediaPlayer.start();
        }
    }
}
