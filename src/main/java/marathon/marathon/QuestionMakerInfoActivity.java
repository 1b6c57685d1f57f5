/*
 * Shows a short intro screen for one question group and then moves on to the next screen by
 * itself. The group id, title, image name and mode come from the launching intent. The group id is
 * then posted to the server, with a non-cancelable progress dialog shown while the request waits.
 * A result of 1 starts a countdown whose last tick opens the quiz screen that the mode picks, and
 * fills in the text and image. A result of 0 shows a notice instead. Back and onDestroy stop the
 * countdown, and onDestroy also drops the request.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

import marathon.marathon.Server.Server;
import marathon.marathon.VollayApp.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionMakerInfoActivity extends AppCompatActivity {
    ImageView imgQuestionMaker;
    TextView txtSec, txtTitle, txtBottomPageText, txtFiveMessage;
    int group_id;
    /**
     * Countdown value, lowered once per timer tick and shown in txtSec.
     */
    int sec = 5;
    String image;
    String specialityImage;
    Timer timer;
    ProgressDialog progressDialog;
    /**
     * EQUAL is compared with String.compareTo results, which are 0 only for identical strings, and
     * the match is case-sensitive.
     */
    final int SUCCESS = 1, UN_SUCCESS = 0, EQUAL = 0;
    String mode = null;
    final String FIVE = "Five", MARATHON = "Marathon";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_maker_info);
        initialize();
        requestQuestionMakerInfoFromGroupId();
    }

    private void initialize() {
        Intent intent = getIntent();
        group_id = intent.getIntExtra("group_id", 0);
        String title = intent.getStringExtra("title");
        image = intent.getStringExtra("image");
        mode = intent.getStringExtra("mode");

        ImageView imgSpeciality = findViewById(R.id.imgSpeciality);
        imgQuestionMaker = findViewById(R.id.imgQuestionMaker);

        txtSec = findViewById(R.id.txtSec);
        txtBottomPageText = findViewById(R.id.txtBottomPageText);

        txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(title);

        txtFiveMessage = findViewById(R.id.txtFiveMessage);
        // Only one of the two texts stays filled: "Marathon" clears the bottom page text, and any
        // other mode clears the Five message.
        if (mode.compareTo(MARATHON) == EQUAL) {
            txtBottomPageText.setText("");
        } else
            txtFiveMessage.setText("");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);

        // Kept in a field because the response handler later loads this same path into
        // imgQuestionMaker.
        specialityImage = "images/groups/" + image;
        Server server = new Server();
        server.setUrl(specialityImage);
        Picasso.with(this)
                .load(server.getUrl())
                .error(R.drawable.ic_marathon_active)
                .placeholder(R.drawable.ic_marathon_active)
                .into(imgSpeciality);
        FontChangeCrawler fontChanger = new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));

        // Set after the font crawl, so this is the last typeface applied to the counter.
        Typeface font = Typeface.createFromAsset(getAssets(), "font/digital.ttf");
        txtSec.setTypeface(font);
    }

    private void requestQuestionMakerInfoFromGroupId() {
        // The dialog cannot be cancelled by the user; it closes only once a response has been
        // handled or an error has arrived.
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/requestQuestionMakerInfoFromGroupId");

        JSONObject params = new JSONObject();
        try {
            params.put("group_id", group_id);
        } catch (JSONException e) {
            // A failed put is only printed, and the request is still sent.
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int result = response.getInt("result");
                    if (result == SUCCESS) {
                        timer = new Timer();
                        // Ticks run on the Timer's background thread with no delay and a
                        // one-second period, so view changes are posted to the UI thread. Starting
                        // from 5, the first tick shows 4, then 3, 2 and 1, and the tick at four
                        // seconds reaches 0 and leaves the screen.
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        sec--;
                                        if (sec > 0) {
                                            txtSec.setText(sec + "");

                                        } else {
                                            // Cancelling first stops any later tick, so only one
                                            // next screen is started.
                                            timer.cancel();
                                            Intent intent = null;
                                            if (mode.compareTo(FIVE) == EQUAL) {
                                                intent = new Intent(QuestionMakerInfoActivity.this, FiveActivity.class);
                                            } else if (mode.compareTo(MARATHON) == EQUAL) {
                                                intent = new Intent(QuestionMakerInfoActivity.this, DiamondsMessageBeforeMarathonActivity.class);
                                                intent.putExtra("countOfQuestions", 0);
                                                intent.putExtra("image", image);
                                            }
                                            // Both target screens receive the group id.
                                            intent.putExtra("group_id", group_id);
                                            startActivity(intent);
                                            // Finishing removes this screen, so Back on the next
                                            // screen does not come back here.
                                            finish();
                                        }
                                    }
                                });
                            }
                        }, 0, 1000);
                        // The countdown is already running at this point, so a JSONException while
                        // reading info is only printed and the screen still moves on when it ends.
                        JSONObject object = response.getJSONObject("info");
                        String image = object.getString("image");
                        String name = object.getString("name");
                        String lastName = object.getString("lastName");
                        name = name + " " + lastName;
                        int awardResult = response.getInt("fiveAward");

                        // For example, a fiveAward of 12000 becomes "12000" and then "12,000".
                        addKama(awardResult + "");

                        TextView txtQMNameTitle = findViewById(R.id.txtQMNameTitle);
                        txtQMNameTitle.setText(" ");
                        // Only mode "Five" gets the thirty-question text; every other mode gets
                        // the marathon text.
                        if (mode.compareTo(FIVE) == EQUAL) {
                            txtQMNameTitle.setText("با پاسخ به سی سوال در پنج دقیقه خود را محک بزنید، برای ماراتن آماده تر شوید، و البته مبلغ صد تومان هدیه بگیرید");
                        } else {
                            txtQMNameTitle.setText("با زودتر رسیدن به خط پایان ماراتن با پاسخ به صد سوال برنده امشب ما باشید.");
                        }

                        Server server2 = new Server();
                        server2.setUrl(specialityImage);
                        Picasso.with(QuestionMakerInfoActivity.this)
                                .load(server2.getUrl())
                                .error(R.drawable.ic_marathon_active)
                                .placeholder(R.drawable.ic_marathon_active)
                                .into(imgQuestionMaker);
                    } else if (result == UN_SUCCESS) {
                        // No timer is started on this branch, so the user stays on this screen
                        // until they press Back.
                        final PrettyDialog prettyDialog = new PrettyDialog(QuestionMakerInfoActivity.this);
                        prettyDialog.setTitle("توجه")
                                .setMessage("این تخصص  به زودی اضافه خواهد شد")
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
                // Outside the try, so the dialog also closes when parsing fails.
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Each failure sends a new request and shows the dialog again, so this repeats
                // until some response arrives or the screen is destroyed.
                requestQuestionMakerInfoFromGroupId();
                // This runs after the resend has already called show, so the dialog is closed
                // while the resent request waits.
                progressDialog.cancel();
            }
        };

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.POST,
                server.getUrl(),
                params, responseListener, errorListener);
        // The tag is the activity itself, the same object that onDestroy passes to
        // cancelPendingRequests.
        jsonObjReq.setTag(this);

        // Volley waits up to 30000 ms per attempt and retries up to 3 times, growing the timeout
        // by the default multiplier, before the error listener runs.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

    // Inserts a comma between every group of three digits
    private String addKama(String number) {
        // The loop reads split[length - 1] down to split[0], the digits from last to first. A
        // comma goes in front of every third character counted from the right, so "1234" gives
        // "1,234".
        String[] split = number.split("");
        int length = number.length();
        // Strings of up to three characters have no group to separate and are returned unchanged.
        if (number.length() > 3) {
            String result = "";
            int count = 0;
            for (int i = length; i > 0; i--) {
                // count > 0 keeps a comma off the last digit. With "1234567", commas go in before
                // the characters reached at counts 3 and 6, which gives "1,234,567".
                if (count % 3 == 0 && count > 0 && i > 0) {
                    result = split[i - 1] + "," + result;
                } else {
                    result = split[i - 1] + result;
                }
                count++;
            }
            return result;
        } else {
            return number;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // timer is still null if no successful response has arrived yet.
        if (timer != null) {
            // Stops the countdown, so it cannot open a quiz screen after the user has left.
            timer.cancel();
        }
        // Main screen opened explicitly, after the superclass handling of Back.
        startActivity(new Intent(QuestionMakerInfoActivity.this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending request is dropped, so its listeners neither resend nor start the countdown.
        AppController.getInstance().cancelPendingRequests(this);
        // Covers leaving the screen in any way other than Back.
        if (timer != null) {
            timer.cancel();
        }
    }
}
