/*
 * Runs a practice quiz loop: it fetches a question from the server, shows four answers, counts
 * down about 13 seconds, then marks the chosen answer red and the correct one green and plays a
 * result sound. Control flows from initialize to requestQuestion, whose response starts
 * startTimer; the timer's last tick calls endOfTime, which waits 3 seconds on a helper thread and
 * calls requestQuestion again. answerToQuestion records selectedItem and the response sets
 * correct, and endOfTime compares the two. The single mediaPlayer field is swapped between theme,
 * selection and result sounds, and the lifecycle callbacks pause, resume or stop whichever is
 * current. A separate button asks the server whether the user may continue and, if so, opens
 * TicketActivity.
 */
package marathon.marathon;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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

import java.util.Timer;
import java.util.TimerTask;

import marathon.marathon.Server.Server;
import marathon.marathon.VollayApp.AppController;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TamrinActivity extends AppCompatActivity {



    /**
     * Countdown for the current question; it stays null until the first question arrives, which is
     * why finish, onBackPressed and onDestroy check it before cancelling.
     */
    Timer timer;
    TextView txtQuestion, txtAnswer1, txtAnswer2, txtAnswer3, txtAnswer4;
    ImageView imgTime;
    LinearLayout btnA, btnB, btnC, btnD;
    /**
     * selectedItem is 0 while nothing is chosen and 1 to 4 for answers A to D; correct holds the
     * server's correctItem on the same scale, so endOfTime can compare them directly.
     */
    int selectedItem, questionPrice = 10000, correct = 0, timerCounter = 16, ticket;
    SharedPreferences sharedPreferences;
    String userName;
    ProgressDialog progressDialog;
    Button btnStartGame;
    /**
     * Only one player is live at a time: each sound change stops and releases the old one before
     * creating the next.
     */
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tamrin);
        // initialize looks up views, so it must run after setContentView.
        initialize();
    }

    @SuppressLint("SetTextI18n")
    private void initialize() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // If no name was stored this is null; it is still put in the question request and
        // concatenated into the winner URL, where Java string concatenation turns it into the text
        // "null".
        userName = sharedPreferences.getString("userName", null);
        mediaPlayer = MediaPlayer.create(TamrinActivity.this, R.raw.question_theme);
        mediaPlayer.start();
        // The question theme loops until answerToQuestion or endOfTime replaces it.
        mediaPlayer.setLooping(true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید");
        progressDialog.setCancelable(false);
        ticket = getIntent().getIntExtra("ticket", 0);
        txtQuestion = findViewById(R.id.txtQuestion);
        txtAnswer1 = findViewById(R.id.txtAnswer1);
        txtAnswer2 = findViewById(R.id.txtAnswer2);
        txtAnswer3 = findViewById(R.id.txtAnswer3);
        txtAnswer4 = findViewById(R.id.txtAnswer4);
        imgTime = findViewById(R.id.imgTime);
        btnA = findViewById(R.id.btnA);
        btnB = findViewById(R.id.btnB);
        btnC = findViewById(R.id.btnC);
        btnD = findViewById(R.id.btnD);

        // The four answer rows pass 1 to 4, matching the numbering the server uses for
        // correctItem.
        btnA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerToQuestion(1);
            }
        });

        btnB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerToQuestion(2);
            }
        });

        btnC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerToQuestion(3);
            }
        });

        btnD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerToQuestion(4);
            }
        });
        // The first question is requested only after btnA to btnD are bound, because
        // requestQuestion resets their backgrounds.
        requestQuestion();

        btnStartGame = findViewById(R.id.btnStartGame);
        btnStartGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUserIsWinner();
            }
        });
    }

    private void requestQuestion() {
        // Clearing the choice means a question left unanswered scores as 0, which never equals a
        // correctItem of 1 to 4, so it plays the wrong-answer sound.
        selectedItem = 0;
        btnA.setBackgroundResource(R.drawable.answer_item_blue);
        btnB.setBackgroundResource(R.drawable.answer_item_blue);
        btnC.setBackgroundResource(R.drawable.answer_item_blue);
        btnD.setBackgroundResource(R.drawable.answer_item_blue);
        // The dialog is not cancelable, so the user cannot interact until the success or error
        // listener dismisses it.
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/requestQuestionForCheckPoint");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", userName);
            jsonObject.put("questionPrice", questionPrice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject questionJSON = response.getJSONObject("question");
                    String question = questionJSON.getString("question");
                    String itemA = questionJSON.getString("itemA");
                    String itemB = questionJSON.getString("itemB");
                    String itemC = questionJSON.getString("itemC");
                    String itemD = questionJSON.getString("itemD");
                    txtQuestion.setText(question);
                    txtAnswer1.setText(itemA);
                    txtAnswer2.setText(itemB);
                    txtAnswer3.setText(itemC);
                    txtAnswer4.setText(itemD);
                    // Stored for endOfTime, which compares it with selectedItem and paints that
                    // button green.
                    correct = questionJSON.getInt("correctItem");
                    // The countdown starts only once the question and answers are on screen; if
                    // parsing throws, no timer starts for this question.
                    startTimer();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Dismissed after the try block, so it closes whether or not the response parsed.
                progressDialog.dismiss();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(TamrinActivity.this, "خطا مجددا تلاش کنید", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, listener, errorListener);
        // Each attempt waits up to 30 seconds, with up to three retries before the error listener
        // runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void startTimer() {
        // Trace: the first tick at 0 ms shows time12 and the counter drops to 11; the tick at 12 s
        // shows time0 and leaves -1; the tick at 13 s matches no case, so the else branch ends the
        // question.
        timerCounter = 12;
        imgTime.setImageResource(R.drawable.time12);
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, and view changes must be posted to the
                // UI thread.
                TamrinActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (timerCounter) {
                            case 0:
                                imgTime.setImageResource(R.drawable.time0);
                                break;
                            case 1:
                                imgTime.setImageResource(R.drawable.time01);
                                break;
                            case 2:
                                imgTime.setImageResource(R.drawable.time02);
                                break;
                            case 3:
                                imgTime.setImageResource(R.drawable.time03);
                                break;
                            case 4:
                                imgTime.setImageResource(R.drawable.time04);
                                break;
                            case 5:
                                imgTime.setImageResource(R.drawable.time05);
                                break;
                            case 6:
                                imgTime.setImageResource(R.drawable.time06);
                                break;
                            case 7:
                                imgTime.setImageResource(R.drawable.time07);
                                break;
                            case 8:
                                imgTime.setImageResource(R.drawable.time08);
                                break;
                            case 9:
                                imgTime.setImageResource(R.drawable.time9);
                                break;
                            case 10:
                                imgTime.setImageResource(R.drawable.time10);
                                break;
                            case 11:
                                imgTime.setImageResource(R.drawable.time11);
                                break;
                            case 12:
                                imgTime.setImageResource(R.drawable.time12);
                                break;
                        }
                        if (timerCounter >= 0) {
                            timerCounter--;
                        } else {
                            // Resetting to 12 keeps the counter in range for the switch if
                            // anything reads it before the next startTimer.
                            timerCounter = 12;
                            endOfTime();
                            // Cancelling here stops further ticks, so endOfTime runs once per
                            // question.
                            timer.cancel();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    private void answerToQuestion(int item) {
        // The previous sound is released before a new player is created; repeated taps each
        // replace the selection sound and move the highlight.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(TamrinActivity.this, R.raw.select_button);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
        selectedItem = item;
        btnA.setBackgroundResource(R.drawable.answer_item_blue);
        btnB.setBackgroundResource(R.drawable.answer_item_blue);
        btnC.setBackgroundResource(R.drawable.answer_item_blue);
        btnD.setBackgroundResource(R.drawable.answer_item_blue);
        // All rows are reset to blue first, so only the latest choice stays yellow.
        switch (selectedItem) {
            case 1:
                btnA.setBackgroundResource(R.drawable.answer_itemyellow);
                break;
            case 2:
                btnB.setBackgroundResource(R.drawable.answer_itemyellow);
                break;
            case 3:
                btnC.setBackgroundResource(R.drawable.answer_itemyellow);
                break;
            case 4:
                btnD.setBackgroundResource(R.drawable.answer_itemyellow);
                break;
        }
    }

    private void endOfTime() {
        mediaPlayer.stop();
        mediaPlayer.release();
        // An unanswered question has selectedItem 0 and falls to the wrong-answer sound.
        if (correct == selectedItem) {
            mediaPlayer = MediaPlayer.create(TamrinActivity.this, R.raw.correct_answer);
        } else {
            mediaPlayer = MediaPlayer.create(TamrinActivity.this, R.raw.wrong_answer);
        }
        mediaPlayer.start();
        mediaPlayer.setLooping(false);
        // This task runs once, 4 s after the result sound starts, because its timer is cancelled
        // on its first run. The 100 ms period never takes effect.
        final Timer musicTimer = new Timer();
        musicTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(TamrinActivity.this, R.raw.question_theme);
                mediaPlayer.start();
                mediaPlayer.setLooping(false);
                musicTimer.cancel();
            }
        }, 4000, 100);
        // The red pass runs before the green pass so that a correct choice ends up green. Example:
        // selectedItem 2 and correct 2 turn B red, then green; selectedItem 0 paints no red.
        switch (selectedItem) {
            case 1:
                btnA.setBackgroundResource(R.drawable.answer_item_red);
                break;
            case 2:
                btnB.setBackgroundResource(R.drawable.answer_item_red);
                break;
            case 3:
                btnC.setBackgroundResource(R.drawable.answer_item_red);
                break;
            case 4:
                btnD.setBackgroundResource(R.drawable.answer_item_red);
                break;
        }
        switch (correct) {
            case 1:
                btnA.setBackgroundResource(R.drawable.answer_item_green);
                break;
            case 2:
                btnB.setBackgroundResource(R.drawable.answer_item_green);
                break;
            case 3:
                btnC.setBackgroundResource(R.drawable.answer_item_green);
                break;
            case 4:
                btnD.setBackgroundResource(R.drawable.answer_item_green);
                break;
        }


        // The helper thread sleeps 3 seconds so the coloured result stays visible before the next
        // question resets the rows.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    // The finally block still schedules the next question even if the sleep is
                    // interrupted.
                    e.printStackTrace();
                } finally {
                    TamrinActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A screen left in the meantime asks for no more questions.
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            // The price sent with each request is kept at 10000.
                            questionPrice = 10000;
                            requestQuestion();
                        }
                    });
                }
            }
        };
        thread.start();
    }

    @Override
    public void finish() {
        super.finish();
        // No question may have arrived yet, so the timer can still be null.
        if (timer != null) {
            timer.cancel();
        }
        mediaPlayer.stop();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, which also runs the override of finish above.
        super.onBackPressed();
        if (timer != null) {
            timer.cancel();
        }
        mediaPlayer.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        mediaPlayer.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop and onPause both pause the current player; onRestart and onResume start it again,
        // so it resumes whichever sound was current.
        mediaPlayer.pause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mediaPlayer.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mediaPlayer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mediaPlayer.pause();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper lets that library apply its custom fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    private void checkUserIsWinner() {
        progressDialog.show();
        Server server = new Server();
        // The user name is appended as a path segment instead of being sent in a body.
        server.setUrl("api/User/checkUserIsWinnerInCheckPoint/" + userName);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A result of 0 moves on to TicketActivity and closes this screen; any other
                    // value keeps the user here and shows a toast.
                    if (response.getInt("result") == 0) {
                        startActivity(new Intent(TamrinActivity.this, TicketActivity.class));
                        finish();
                    } else {
                        Toast.makeText(TamrinActivity.this, "شما امروز برنده شده اید و تا فردا قادر به شرکت در این مسابقه نیستید", Toast.LENGTH_SHORT).show();
                    }
                    // This dismissal is skipped when reading "result" throws, since it sits inside
                    // the try block.
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        };
        // A GET with no body, using Volley's default retry policy rather than the 30-second one
        // set for questions.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, server.getUrl(), null, listener, errorListener);
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }


}
