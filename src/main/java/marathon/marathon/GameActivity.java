/*
 * Runs one timed multiple-choice quiz round whose payout ladder is derived from the "ticket"
 * extra. Play follows a fixed cycle. requestQuestion posts the current level key (questionPrice)
 * to the server, fills in the question, moves the ladder marker, sets price and starts a
 * countdown. answerToQuestion only records and colours the player's choice. When the countdown
 * runs out, endOfTime judges the choice. After a three-second pause it either requests the next
 * level, stops at a checkpoint panel or shows a loss panel. At a checkpoint the player can
 * withdraw through saveHesab, which posts price and an account number, or continue through
 * btnEdame.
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
import android.widget.EditText;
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

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

import marathon.marathon.Server.Server;
import marathon.marathon.VollayApp.AppController;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Quiz state lives in plain fields that are read and written only from UI-thread callbacks. These
 * include questionPrice, selectedItem, correct, price and timerCounter. The Volley listeners and
 * the runOnUiThread posts keep that true.
 */
public class GameActivity extends AppCompatActivity {

    TextView txtQuestion, txtAnswer1, txtAnswer2, txtAnswer3, txtAnswer4, txtQP;
    ImageView imgTime;
    LinearLayout btnA, btnB, btnC, btnD;
    // questionPrice identifies the current level; prices holds the payout shown for each level
    int ticket, selectedItem, questionPrice = 10000, price = 10000, correct = 0, timerCounter = 16;

    /**
     * Countdown for the current question. startTimer creates a new one for each question, and the
     * countdown cancels it itself when time runs out; finish also cancels it.
     */
    Timer timer;
    SharedPreferences sharedPreferences;
    String userName;

    /**
     * One non-cancelable dialog shared by every server call. Each call shows it first and
     * dismisses it in its own listener.
     */
    ProgressDialog progressDialog;
    Button btnGotoMain;
    /**
     * Message panels that replace mainLayout. 1 is a loss before the first checkpoint and 2 a loss
     * after it. 3 is the checkpoint choice, 4 the account entry that follows withdrawing or the
     * last level, and 5 and 7 are shown after a successful deposit request.
     */
    LinearLayout mainLayout, message1, message2, message3, message4, message5, message6, message7;
    /**
     * img1..img10 are the ten ladder rows and img11..img101 are their alternates. Exactly one row
     * is swapped for its alternate to mark the level in play.
     */
    TextView txtBarande, img1, img2, img3, img4, img5, img6, img7, img8, img9, img10, img11, img21, img31, img41,
            img51, img61, img71, img81, img91, img101;
    Button btnBardasht, btnEdame, btnVariz, btnVariz2;
    EditText etHesab, etHesab2;

    /**
     * Single player reference that is reassigned for each sound. The old player is stopped before
     * its replacement is created, and the lifecycle methods below pause or resume whichever one is
     * current.
     */
    MediaPlayer mediaPlayer;

    /**
     * Filled once in initialize as (index + 1) × ticket / 10. For ticket 50000 that gives 5000,
     * 10000 … 50000, and requestQuestion copies the entry for the current level into price.
     */
    int[] prices = new int[10];


    /**
     * initialize must run after setContentView, because it looks up every view by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        initialize();
    }

    /**
     * Wires views and listeners, builds the payout ladder from the ticket and fires the first
     * question request. The request is asynchronous, so the views looked up after it are in place
     * before its response is delivered on the main thread.
     */
    @SuppressLint("SetTextI18n")
    private void initialize() {

        btnGotoMain = findViewById(R.id.btnGotoMain);
        // Hidden during play and made visible only by a loss, a successful deposit or other end
        // states. It replaces this screen with MainActivity.
        btnGotoMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentGotoMain = new Intent(GameActivity.this, MainActivity.class);
                startActivity(intentGotoMain);
                finish();
            }
        });
        mainLayout = findViewById(R.id.mainLayout);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // userName is sent with every request. With no stored value it stays null.
        userName = sharedPreferences.getString("userName", null);
        // Background theme loops until the first answer tap replaces it. onResume and onRestart
        // restart whichever player is current.
        mediaPlayer = MediaPlayer.create(GameActivity.this, R.raw.question_theme);
        mediaPlayer.start();
        mediaPlayer.setLooping(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید");
        progressDialog.setCancelable(false);

        // Only 20000, 30000, 50000 and 100000 are handled below. Any other value, including the
        // default 0, leaves q1..q10 null so labels read "1   null", and all prices stay 0.
        ticket = getIntent().getIntExtra("ticket", 0);
        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);
        img3 = findViewById(R.id.img3);
        img4 = findViewById(R.id.img4);
        img5 = findViewById(R.id.img5);
        img6 = findViewById(R.id.img6);
        img7 = findViewById(R.id.img7);
        img8 = findViewById(R.id.img8);
        img9 = findViewById(R.id.img9);
        img10 = findViewById(R.id.img10);
        img11 = findViewById(R.id.img11);
        img21 = findViewById(R.id.img21);
        img31 = findViewById(R.id.img31);
        img41 = findViewById(R.id.img41);
        img51 = findViewById(R.id.img51);
        img61 = findViewById(R.id.img61);
        img71 = findViewById(R.id.img71);
        img81 = findViewById(R.id.img81);
        img91 = findViewById(R.id.img91);
        img101 = findViewById(R.id.img101);
        // Starts the ladder with every main row shown and every alternate hidden. requestQuestion
        // repeats this reset before marking a level.
        img1.setVisibility(View.VISIBLE);
        img2.setVisibility(View.VISIBLE);
        img3.setVisibility(View.VISIBLE);
        img4.setVisibility(View.VISIBLE);
        img5.setVisibility(View.VISIBLE);
        img6.setVisibility(View.VISIBLE);
        img7.setVisibility(View.VISIBLE);
        img8.setVisibility(View.VISIBLE);
        img9.setVisibility(View.VISIBLE);
        img10.setVisibility(View.VISIBLE);
        img11.setVisibility(View.GONE);
        img21.setVisibility(View.GONE);
        img31.setVisibility(View.GONE);
        img41.setVisibility(View.GONE);
        img51.setVisibility(View.GONE);
        img61.setVisibility(View.GONE);
        img71.setVisibility(View.GONE);
        img81.setVisibility(View.GONE);
        img91.setVisibility(View.GONE);
        img101.setVisibility(View.GONE);
        // q1..q10 are the label strings and prices[] holds the same amounts as ints. Both are
        // written per case, so the two must be kept in step when a ticket tier is added or
        // changed.
        String q1 = null, q2 = null, q3 = null, q4 = null, q5 = null, q6 = null, q7 = null, q8 = null, q9 = null, q10 = null;
        switch (ticket) {
            case 20000:
                q1 = "2000";
                q2 = "4000";
                q3 = "6000";
                q4 = "8000";
                q5 = "10000";
                q6 = "12000";
                q7 = "14000";
                q8 = "16000";
                q9 = "18000";
                q10 = "20000";
                prices[0] = 2000;
                prices[1] = 4000;
                prices[2] = 6000;
                prices[3] = 8000;
                prices[4] = 10000;
                prices[5] = 12000;
                prices[6] = 14000;
                prices[7] = 16000;
                prices[8] = 18000;
                prices[9] = 20000;
                break;
            case 30000:
                q1 = "3000";
                q2 = "6000";
                q3 = "9000";
                q4 = "12000";
                q5 = "15000";
                q6 = "18000";
                q7 = "21000";
                q8 = "24000";
                q9 = "27000";
                q10 = "30000";
                prices[0] = 3000;
                prices[1] = 6000;
                prices[2] = 9000;
                prices[3] = 12000;
                prices[4] = 15000;
                prices[5] = 18000;
                prices[6] = 21000;
                prices[7] = 24000;
                prices[8] = 27000;
                prices[9] = 30000;
                break;
            case 50000:
                q1 = "5000";
                q2 = "10000";
                q3 = "15000";
                q4 = "20000";
                q5 = "25000";
                q6 = "30000";
                q7 = "35000";
                q8 = "40000";
                q9 = "45000";
                q10 = "50000";
                prices[0] = 5000;
                prices[1] = 10000;
                prices[2] = 15000;
                prices[3] = 20000;
                prices[4] = 25000;
                prices[5] = 30000;
                prices[6] = 35000;
                prices[7] = 40000;
                prices[8] = 45000;
                prices[9] = 50000;
                break;
            case 100000:
                q1 = "10000";
                q2 = "20000";
                q3 = "30000";
                q4 = "40000";
                q5 = "50000";
                q6 = "60000";
                q7 = "70000";
                q8 = "80000";
                q9 = "90000";
                q10 = "100000";
                prices[0] = 10000;
                prices[1] = 20000;
                prices[2] = 30000;
                prices[3] = 40000;
                prices[4] = 50000;
                prices[5] = 60000;
                prices[6] = 70000;
                prices[7] = 80000;
                prices[8] = 90000;
                prices[9] = 100000;
                break;
        }
        // Each main row and its alternate get the same "level   amount" text, so swapping their
        // visibility changes only which one is displayed.
        img1.setText("1   " + q1);
        img2.setText("2   " + q2);
        img3.setText("3   " + q3);
        img4.setText("4   " + q4);
        img5.setText("5   " + q5);
        img6.setText("6   " + q6);
        img7.setText("7   " + q7);
        img8.setText("8   " + q8);
        img9.setText("9   " + q9);
        img10.setText("10   " + q10);
        img11.setText("1   " + q1);
        img21.setText("2   " + q2);
        img31.setText("3   " + q3);
        img41.setText("4   " + q4);
        img51.setText("5   " + q5);
        img61.setText("6   " + q6);
        img71.setText("7   " + q7);
        img81.setText("8   " + q8);
        img91.setText("9   " + q9);
        img101.setText("10  " + q10);
        txtQuestion = findViewById(R.id.txtQuestion);
        txtAnswer1 = findViewById(R.id.txtAnswer1);
        txtAnswer2 = findViewById(R.id.txtAnswer2);
        txtAnswer3 = findViewById(R.id.txtAnswer3);
        txtAnswer4 = findViewById(R.id.txtAnswer4);
        txtQP = findViewById(R.id.txtQP);
        imgTime = findViewById(R.id.imgTime);
        btnA = findViewById(R.id.btnA);
        btnB = findViewById(R.id.btnB);
        btnC = findViewById(R.id.btnC);
        btnD = findViewById(R.id.btnD);
        // The four answer areas pass 1–4 to answerToQuestion. These are the same numbers compared
        // against the server's correctItem.
        btnA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answerToQuestion(1);
            }
        });
        btnB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answerToQuestion(2);
            }
        });
        btnC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answerToQuestion(3);
            }
        });
        btnD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answerToQuestion(4);

            }
        });
        // Sent with the initial questionPrice of 10000, which requestQuestion maps to prices[0].
        requestQuestion();

        etHesab2 = findViewById(R.id.etHesab2);

        // Shows the level key 10000 until the first response replaces it with prices[0], such as
        // 2000 for ticket 20000.
        txtQP.setText("" + questionPrice);
        message1 = findViewById(R.id.message1);
        message2 = findViewById(R.id.message2);
        message3 = findViewById(R.id.message3);
        message4 = findViewById(R.id.message4);
        message5 = findViewById(R.id.message5);
        message6 = findViewById(R.id.message6);
        message7 = findViewById(R.id.message7);
        btnBardasht = findViewById(R.id.btnBardasht);
        btnEdame = findViewById(R.id.btnEdame);
        btnVariz = findViewById(R.id.btnVariz);
        etHesab = findViewById(R.id.etHesab);
        txtBarande = findViewById(R.id.txtBarande);
        // Withdraw at a checkpoint asks for confirmation first. Confirming swaps the checkpoint
        // panel for the account-entry panel, and closing leaves the checkpoint panel up.
        btnBardasht.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PrettyDialog prettyDialog = new PrettyDialog(GameActivity.this);
                prettyDialog
                        .setTitle("برداشت")
                        .setMessage("آیا مطمئن هستید؟")
                        .setIcon(R.drawable.ic_error)
                        .setIconTint(R.color.pdlg_color_yellow)
                        .addButton(
                                "برداشت",
                                R.color.pdlg_color_white,
                                R.color.pdlg_color_green,
                                new PrettyDialogCallback() {
                                    @Override
                                    public void onClick() {
                                        message3.setVisibility(View.GONE);
                                        message4.setVisibility(View.VISIBLE);
                                        prettyDialog.dismiss();
                                    }
                                }
                        )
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
        });
        // Continue at a checkpoint. endOfTime has already advanced questionPrice past the
        // checkpoint (to 40000 or 80000), so this request is for the next level.
        btnEdame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainLayout.setVisibility(View.VISIBLE);
                message3.setVisibility(View.GONE);
                requestQuestion();
            }
        });
        // Both deposit buttons read their own account field and report success on their own panel.
        // Both send the same current price.
        btnVariz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveHesab();
            }
        });
        btnVariz2 = findViewById(R.id.btnVariz2);
        btnVariz2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveHesab2();
            }
        });

    }

    /**
     * Sends a deposit request for the current winnings to the entered account. On result 1 it
     * swaps message4 for message5 and offers the way back to the main screen. Any other result, or
     * a network error, only shows a toast, leaving the panel up for another try.
     */
    private void saveHesab() {

        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/saveHesab");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", userName);
            // price is the payout of the last level whose question was loaded. Withdrawing at the
            // first checkpoint with ticket 30000 therefore sends prices[4] = 15000.
            jsonObject.put("Amount", price);
            jsonObject.put("bankAccountNumber", etHesab.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // If "result" is missing, the JSONException is caught and the dialog is still
                    // dismissed, with no toast.
                    int res = response.getInt("result");
                    if (res == 1) {
                        message4.setVisibility(View.GONE);
                        message5.setVisibility(View.VISIBLE);
                        btnGotoMain.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(GameActivity.this, "خطا مجددا تلاش کنید", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(GameActivity.this, "خطا مجددا تلاش کنید", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        };
        // The body is sent as JSON via POST. Volley delivers both listeners on the main thread, so
        // they can touch views directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, listener, errorListener);
        // 30-second timeout, up to 3 retries, with Volley's default backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same request and flow as saveHesab, except that it takes the account number from etHesab2
     * and reports success by swapping message6 for message7.
     */
    private void saveHesab2() {

        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/saveHesab");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", userName);
            jsonObject.put("Amount", price);
            jsonObject.put("bankAccountNumber", etHesab2.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int res = response.getInt("result");
                    if (res == 1) {
                        message6.setVisibility(View.GONE);
                        message7.setVisibility(View.VISIBLE);
                        btnGotoMain.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(GameActivity.this, "خطا مجددا تلاش کنید", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(GameActivity.this, "خطا مجددا تلاش کنید", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, listener, errorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Loads the question for the current questionPrice and moves the ladder marker. The countdown
     * starts only when a question has been parsed, so on a network error or a malformed response
     * no timer runs and no answer is judged.
     */
    private void requestQuestion() {

        // Clears the previous choice so that an answer from the last question is never judged
        // against the new one. The backgrounds are reset to match.
        selectedItem = 0;
        btnA.setBackgroundResource(R.drawable.answer_item_blue);
        btnB.setBackgroundResource(R.drawable.answer_item_blue);
        btnC.setBackgroundResource(R.drawable.answer_item_blue);
        btnD.setBackgroundResource(R.drawable.answer_item_blue);
        progressDialog.show();

        Server server = new Server();
        server.setUrl("api/User/requestQuestionForCheckPoint");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", userName);
            // The server is sent the level key (10000 … 100000), not the displayed payout.
            jsonObject.put("questionPrice", questionPrice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Re-enables the answers that the previous countdown disabled when its time
                    // ran out.
                    btnA.setEnabled(true);
                    btnB.setEnabled(true);
                    btnC.setEnabled(true);
                    btnD.setEnabled(true);
                    JSONObject question = response.getJSONObject("question");
                    String questionText = question.getString("question");
                    String itemA = question.getString("itemA");
                    String itemB = question.getString("itemB");
                    String itemC = question.getString("itemC");
                    String itemD = question.getString("itemD");
                    txtQuestion.setText(questionText);
                    txtAnswer1.setText(itemA);
                    txtAnswer2.setText(itemB);
                    txtAnswer3.setText(itemC);
                    txtAnswer4.setText(itemD);
                    // The correct answer is kept on the client as 1–4, matching the numbers used
                    // by the answer areas and by endOfTime.
                    correct = question.getInt("correctItem");

                    // Clears any earlier marker before marking the current level, so only one
                    // alternate row is ever visible.
                    img1.setVisibility(View.VISIBLE);
                    img2.setVisibility(View.VISIBLE);
                    img3.setVisibility(View.VISIBLE);
                    img4.setVisibility(View.VISIBLE);
                    img5.setVisibility(View.VISIBLE);
                    img6.setVisibility(View.VISIBLE);
                    img7.setVisibility(View.VISIBLE);
                    img8.setVisibility(View.VISIBLE);
                    img9.setVisibility(View.VISIBLE);
                    img10.setVisibility(View.VISIBLE);
                    img11.setVisibility(View.GONE);
                    img21.setVisibility(View.GONE);
                    img31.setVisibility(View.GONE);
                    img41.setVisibility(View.GONE);
                    img51.setVisibility(View.GONE);
                    img61.setVisibility(View.GONE);
                    img71.setVisibility(View.GONE);
                    img81.setVisibility(View.GONE);
                    img91.setVisibility(View.GONE);
                    img101.setVisibility(View.GONE);
                    // Maps each level key to its ladder index. The keys 10000, 15000, 20000,
                    // 25000, 30000, 40000, 50000, 60000, 80000 and 100000 map to indexes 0 to 9.
                    // With ticket 20000 and key 40000, for example, txtQP and price become
                    // prices[5] = 12000. A key outside this list leaves the marker and price
                    // unchanged.
                    switch (questionPrice) {
                        case 10000:
                            img1.setVisibility(View.GONE);
                            img11.setVisibility(View.VISIBLE);
                            txtQP.setText(prices[0] + "");
                            price = prices[0];
                            break;
                        case 15000:
                            img2.setVisibility(View.GONE);
                            img21.setVisibility(View.VISIBLE);
                            txtQP.setText(prices[1] + "");
                            price = prices[1];
                            break;
                        case 20000:
                            img3.setVisibility(View.GONE);
                            img31.setVisibility(View.VISIBLE);
                            txtQP.setText(prices[2] + "");
                            price = prices[2];
                            break;
                        case 25000:
                            img4.setVisibility(View.GONE);
                            img41.setVisibility(View.VISIBLE);
                            txtQP.setText(prices[3] + "");
                            price = prices[3];
                            break;
                        case 30000:
                            img5.setVisibility(View.GONE);
                            img51.setVisibility(View.VISIBLE);
                            txtQP.setText(prices[4] + "");
                            price = prices[4];
                            break;
                        case 40000:
                            img6.setVisibility(View.GONE);
                            img61.setVisibility(View.VISIBLE);
                            txtQP.setText(prices[5] + "");
                            price = prices[5];
                            break;
                        case 50000:
                            img7.setVisibility(View.GONE);
                            img71.setVisibility(View.VISIBLE);
                            txtQP.setText(prices[6] + "");
                            price = prices[6];
                            break;
                        case 60000:
                            img8.setVisibility(View.GONE);
                            img81.setVisibility(View.VISIBLE);
                            txtQP.setText(prices[7] + "");
                            price = prices[7];
                            break;
                        case 80000:
                            img9.setVisibility(View.GONE);
                            img91.setVisibility(View.VISIBLE);
                            txtQP.setText(prices[8] + "");
                            price = prices[8];
                            break;
                        case 100000:
                            img10.setVisibility(View.GONE);
                            img101.setVisibility(View.VISIBLE);
                            txtQP.setText(prices[9] + "");
                            price = prices[9];
                            break;
                    }
                    // Started only after all views and price are updated, so the countdown never
                    // runs against a half-filled question.
                    startTimer();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(GameActivity.this, "خطا مجددا تلاش کنید", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, listener, errorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Ticks once a second, beginning immediately, on a background timer. Each tick is posted to
     * the UI thread. Ticks show images time12 down to time0, with timerCounter going from 12 to
     * -1. The fourteenth tick, about 13 seconds after start, finds -1, calls endOfTime and stops.
     */
    private void startTimer() {
        // Overwrites the field's initial 16 and any leftover value, so each question gets the full
        // count.
        timerCounter = 12;
        imgTime.setImageResource(R.drawable.time12);
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // timerCounter and the views are changed only inside this UI-thread runnable, so a
                // tick cannot race with the answer listeners.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (timerCounter) {
                            case 12:
                                imgTime.setImageResource(R.drawable.time12);
                                break;
                            case 11:
                                imgTime.setImageResource(R.drawable.time11);
                                break;
                            case 10:
                                imgTime.setImageResource(R.drawable.time10);
                                break;
                            case 9:
                                imgTime.setImageResource(R.drawable.time9);
                                break;
                            case 8:
                                imgTime.setImageResource(R.drawable.time08);
                                break;
                            case 7:
                                imgTime.setImageResource(R.drawable.time07);
                                break;
                            case 6:
                                imgTime.setImageResource(R.drawable.time06);
                                break;
                            case 5:
                                imgTime.setImageResource(R.drawable.time05);
                                break;
                            case 4:
                                imgTime.setImageResource(R.drawable.time04);
                                break;
                            case 3:
                                imgTime.setImageResource(R.drawable.time03);
                                break;
                            case 2:
                                imgTime.setImageResource(R.drawable.time02);
                                break;
                            case 1:
                                imgTime.setImageResource(R.drawable.time01);
                                break;
                            case 0:
                                imgTime.setImageResource(R.drawable.time0);
                                break;
                        }
                        // Decrements even after showing time0, so the expiry branch runs one tick
                        // later, when timerCounter is -1 and matches no case.
                        if (timerCounter >= 0) {
                            timerCounter--;
                        } else {
                            // Judges the answer before disabling the buttons. Because this all
                            // runs in one UI-thread step, no tap can land between the two.
                            timerCounter = 12;
                            endOfTime();
                            timer.cancel();
                            btnA.setEnabled(false);
                            btnB.setEnabled(false);
                            btnC.setEnabled(false);
                            btnD.setEnabled(false);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Only records and highlights the choice. Nothing is judged until time runs out, so the player
     * may tap again and only the last tap counts. Each tap also restarts a looping selection
     * sound.
     */
    private void answerToQuestion(int item) {
        mediaPlayer.stop();
        mediaPlayer = MediaPlayer.create(GameActivity.this, R.raw.select_button);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
        selectedItem = item;
        btnA.setBackgroundResource(R.drawable.answer_item_blue);
        btnB.setBackgroundResource(R.drawable.answer_item_blue);
        btnC.setBackgroundResource(R.drawable.answer_item_blue);
        btnD.setBackgroundResource(R.drawable.answer_item_blue);
        // Exactly one answer turns yellow after the reset to blue. Any value other than 1–4 leaves
        // all four blue.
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
            default:
                break;
        }

    }

    /**
     * Judges selectedItem against correct at the end of the countdown. It plays a correct or wrong
     * sound, colours the choice red and the correct answer green, and three seconds later
     * advances, pauses at a checkpoint or ends the round. If nothing was tapped, selectedItem is 0
     * and is judged wrong unless correct is also 0.
     */
    private void endOfTime() {
        mediaPlayer.stop();
        // Sound depends on the same equality test that later decides advancing, so what is heard
        // and the result agree.
        if (correct == selectedItem) {
            mediaPlayer = MediaPlayer.create(GameActivity.this, R.raw.correct_answer);
        } else {
            mediaPlayer = MediaPlayer.create(GameActivity.this, R.raw.wrong_answer);
        }
        mediaPlayer.start();
        mediaPlayer.setLooping(false);
        // Fires once after 4 seconds, because the task cancels itself on its first run. It
        // replaces the result sound with the theme, not looping, from the timer thread.
        Timer musicTimer = new Timer();
        musicTimer.scheduleAtFixedRate(new TimerTask() {
                                       @Override
                                       public void run() {
                                           mediaPlayer.stop();
                                           mediaPlayer = MediaPlayer.create(GameActivity.this, R.raw.question_theme);
                                           mediaPlayer.start();
                                           mediaPlayer.setLooping(false);
                                           cancel();
                                       }
                                   }
                , 4000, 100);

        // The choice is painted red first, then the correct answer green. When they are the same
        // answer, green wins, so a right answer shows only green.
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
            default:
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
            default:
                break;
        }
        // Waits 3 seconds off the UI thread so the colours can be seen. The finally block posts
        // the next step even if the sleep is interrupted.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On a correct answer the level key steps through 10000 → 15000 →
                            // 20000 → 25000 → 30000 → 40000 → 50000 → 60000 → 80000 → 100000. Most
                            // steps request the next question at once.
                            if (selectedItem == correct) {
                                switch (questionPrice) {
                                    case 10000:
                                        questionPrice = 15000;
                                        requestQuestion();
                                        break;
                                    case 15000:
                                        questionPrice = 20000;
                                        requestQuestion();
                                        break;
                                    case 20000:
                                        questionPrice = 25000;
                                        requestQuestion();
                                        break;
                                    case 25000:
                                        questionPrice = 30000;
                                        requestQuestion();
                                        break;
                                    case 30000:
                                        // First checkpoint, after answering at 30000. It advances
                                        // the key to 40000 but waits for btnBardasht or btnEdame
                                        // instead of requesting.
                                        mainLayout.setVisibility(View.GONE);
                                        message3.setVisibility(View.VISIBLE);
                                        txtBarande.setText("شما به نقطه امن اول رسیده اید. میتوانید مبلغ بردتان را برداشت و یا مسابقه را ادامه دهید. در نظر داشته باشید که اگر ادامه بدهید درصورت باخت مبلغی به حسابتان واریز نخواهد شد");
                                        questionPrice = 40000;
                                        break;
                                    case 40000:
                                        questionPrice = 50000;
                                        requestQuestion();
                                        break;
                                    case 50000:
                                        questionPrice = 60000;
                                        requestQuestion();
                                        break;
                                    // Second checkpoint, at 60000. It advances the key to 80000
                                    // and waits the same way.
                                    case 60000:
                                        mainLayout.setVisibility(View.GONE);
                                        message3.setVisibility(View.VISIBLE);
                                        txtBarande.setText("شما به نقطه امن دوم رسیده اید. میتوانید مبلغ بردتان را برداشت و یا مسابقه را ادامه دهید. بدیهیست اگر ادامه دهید، درصورت باخت مبلغی به حسابتان واریز نخواهد شد و تنها مبلغ بلیط تان به حسابتان باز میگردد");
                                        questionPrice = 80000;
                                        break;
                                    case 80000:
                                        questionPrice = 100000;
                                        requestQuestion();
                                        break;
                                    // The last level is won. The checkpoint choice is skipped and
                                    // the account-entry panel opens directly, with price set to
                                    // prices[9].
                                    case 100000:
                                        mainLayout.setVisibility(View.GONE);
                                        message3.setVisibility(View.GONE);
                                        message4.setVisibility(View.VISIBLE);
                                        break;
                                }

                            } else {
                                // On a wrong answer, levels up to 30000 show message1 and levels
                                // from 40000 on show message2. Each also offers the way back to
                                // the main screen.
                                switch (questionPrice) {
                                    case 10000:
                                        mainLayout.setVisibility(View.GONE);
                                        message1.setVisibility(View.VISIBLE);
                                        btnGotoMain.setVisibility(View.VISIBLE);
                                        break;
                                    case 15000:
                                        mainLayout.setVisibility(View.GONE);
                                        message1.setVisibility(View.VISIBLE);
                                        btnGotoMain.setVisibility(View.VISIBLE);
                                        break;
                                    case 20000:
                                        mainLayout.setVisibility(View.GONE);
                                        message1.setVisibility(View.VISIBLE);
                                        btnGotoMain.setVisibility(View.VISIBLE);
                                        break;
                                    case 25000:
                                        mainLayout.setVisibility(View.GONE);
                                        message1.setVisibility(View.VISIBLE);
                                        btnGotoMain.setVisibility(View.VISIBLE);
                                        break;
                                    case 30000:
                                        mainLayout.setVisibility(View.GONE);
                                        message1.setVisibility(View.VISIBLE);
                                        btnGotoMain.setVisibility(View.VISIBLE);
                                        break;
                                    case 40000:
                                        mainLayout.setVisibility(View.GONE);
                                        message2.setVisibility(View.VISIBLE);
                                        btnGotoMain.setVisibility(View.VISIBLE);
                                        break;
                                    case 50000:
                                        mainLayout.setVisibility(View.GONE);
                                        message2.setVisibility(View.VISIBLE);
                                        btnGotoMain.setVisibility(View.VISIBLE);
                                        break;
                                    case 60000:
                                        mainLayout.setVisibility(View.GONE);
                                        message2.setVisibility(View.VISIBLE);
                                        btnGotoMain.setVisibility(View.VISIBLE);
                                        break;
                                    case 80000:
                                        mainLayout.setVisibility(View.GONE);
                                        message2.setVisibility(View.VISIBLE);
                                        btnGotoMain.setVisibility(View.VISIBLE);
                                        break;
                                    case 100000:
                                        mainLayout.setVisibility(View.GONE);
                                        message2.setVisibility(View.VISIBLE);
                                        btnGotoMain.setVisibility(View.VISIBLE);
                                        break;
                                }

                            }
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Opens the result screen with the outcome and the ticket, then finishes this screen. finish
     * stops the timer and sound.
     */
    private void gotoResult(int result) {
        Intent intent = new Intent(this, GameResultActivity.class);
        intent.putExtra("result", result);
        intent.putExtra("ticket", ticket);
        startActivity(intent);
        finish();
    }

    /**
     * Posts userName and ticket to record a checkpoint winner, then opens the result screen with
     * 1. No retry policy is set, so Volley's default applies.
     */
    private void saveCheckPointWinner() {
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/saveCheckPointWinner");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", userName);
            jsonObject.put("ticket", ticket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The value of result is read but not compared. Any response containing it
                    // leads to gotoResult(1).
                    response.getInt("result");
                    gotoResult(1);
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, listener, errorListener);
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Also stops the countdown and the current sound, so neither continues after leaving by any
     * path that calls finish.
     */
    @Override
    public void finish() {
        super.finish();
        // timer is null if finish runs before the first question arrives.
        if (timer != null) {
            timer.cancel();
        }
        mediaPlayer.stop();
    }


    /**
     * super.onBackPressed already finishes the activity. The explicit call makes sure this class's
     * finish cleanup runs.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The player is stopped here too, for when the activity is destroyed without finish being
     * called.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.stop();
    }

    /**
     * onPause and onStop both pause the current player, and onResume and onRestart both start it
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mediaPlayer.pause();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mediaPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mediaPlayer.start();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mediaPlayer.start();
    }

    /**
     * Wraps the base context with Calligraphy so the activity's text views use its configured
     * fonts.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
