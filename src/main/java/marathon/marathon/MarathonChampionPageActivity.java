/*
 * Plays a looping victory track and animates the prize as a spread of banknote images, first
 * cutting a ribbon when the launching intent marks the result as a success. onCreate reads award,
 * result and myRank from the intent. initialize then fills the views and the screen size, and only
 * after that does showMoneysAndColoredPapersAnimation break award into notes, because it
 * overwrites that field. Two java.util.Timer tasks drive the sequence and post every view change
 * back with runOnUiThread. The balance button posts the stored user name and token to the server
 * and reports the reply in a dialog.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class MarathonChampionPageActivity extends AppCompatActivity {

    TextView txtMessage, txtMyRank;
    Intent intent;
    /**
     * award arrives as a whole amount and is later reduced in place, first to thousands and then
     * to the remainder left after each note size, so its original value is gone once the notes are
     * counted.
     */
    int award, result, myRank;
    RelativeLayout ribbons, moneys;
    Button btnApplyBalance;
    MediaPlayer mediaPlayer;
    Timer timer;
    int width, height;
    /**
     * These are per-denomination note counts filled by showMoneysAndColoredPapersAnimation.
     * countOfMoneys is their sum and then counts down as notes are launched, and index is only the
     * counter of the image-building loop.
     */
    int money_1000 = 0, money_5000 = 0, money_10000 = 0, money_50000 = 0, money_100000 = 0, countOfMoneys, index = 0;
    SharedPreferences preferences;
    ProgressDialog progressDialog;
    /**
     * These are compared with the result extra. A missing extra defaults to 0, which equals
     * UN_SUCCESS and skips the ribbon.
     */
    final int SUCCESS = 1, UN_SUCCESS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marathon_champion_page);

        intent = getIntent();
        award = intent.getIntExtra("award", 0);
        result = intent.getIntExtra("result", 0);
        myRank = intent.getIntExtra("myRank", 0);

        // initialize must run before either animation: it sets width, height, ribbons and moneys,
        // which they read, and it builds the message text from award before award is reduced.
        initialize();

        if (result == SUCCESS) {
            ribbons.setVisibility(View.VISIBLE);
            showRibbonCutAnimation();

            final Timer ribbonAnimationTimer = new Timer();
            // The first tick, after 1 s, only flips ribbonAnimationTimerStatus to false. The
            // second tick, at 4 s, sees false, hides the ribbons, starts the notes and cancels
            // this timer, so the ribbons vanish about a second before their 5 s slide ends.
            ribbonAnimationTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!ribbonAnimationTimerStatus) {
                                ribbons.setVisibility(View.INVISIBLE);
                                showMoneysAndColoredPapersAnimation();
                                ribbonAnimationTimer.cancel();
                            }
                            ribbonAnimationTimerStatus = false;
                        }
                    });
                }
            }, 1000, 3000);
        } else {
            showMoneysAndColoredPapersAnimation();
        }
    }

    private void initialize() {
        ribbons = findViewById(R.id.ribbons);
        timer = new Timer();
        // Playback starts here and loops until onBackPressed or onDestroy stops it.
        mediaPlayer = MediaPlayer.create(this, R.raw.victory);
        mediaPlayer.start();
        mediaPlayer.setLooping(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        txtMessage = findViewById(R.id.txtMessage);
        txtMyRank = findViewById(R.id.txtMyRank);
        // Integer division drops anything below a thousand, so an award of 176500 shows 176.
        txtMessage.setText(" تبریک شما برنده " + award / 1000 + " هزار تومان شدید ");
        txtMyRank.setText("رتبه من : " + myRank);
        moneys = findViewById(R.id.moneys);
        Point size = new Point();
        WindowManager w = getWindowManager();
        // getSize needs API 11, and older devices fall back to the deprecated Display getters.
        // width sets how far each ribbon half slides, and height sets how high the notes rise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        } else {
            Display d = w.getDefaultDisplay();
            width = d.getWidth();
            height = d.getHeight();
        }
        progressDialog = new ProgressDialog(MarathonChampionPageActivity.this);
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);
        btnApplyBalance = findViewById(R.id.btnApplyBalance);
        btnApplyBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestingDepositToAccount();
            }
        });
        FontChangeCrawler fontChanger = new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
    }

    private void showRibbonCutAnimation() {
        ImageView imgCutLeftRibbon = findViewById(R.id.imgLeftRibbon),
                imgCutRightRibbon = findViewById(R.id.imgRightRibbon);

        // Each half slides one full screen width outward, the left half to -width and the right
        // half to +width, over 5 s, and setFillAfter keeps it there afterwards.
        TranslateAnimation animLeftRibbon = new TranslateAnimation(0.0f, -width, 0.0f, 0.0f);
        animLeftRibbon.setDuration(5000);
        animLeftRibbon.setRepeatCount(0);
        animLeftRibbon.setRepeatMode(0);
        animLeftRibbon.setFillAfter(true);
        imgCutLeftRibbon.startAnimation(animLeftRibbon);

        TranslateAnimation animRightRibbon = new TranslateAnimation(0.0f, width, 0.0f, 0.0f);
        animRightRibbon.setDuration(5000);
        animRightRibbon.setRepeatCount(0);
        animRightRibbon.setRepeatMode(0);
        animRightRibbon.setFillAfter(true);
        imgCutRightRibbon.startAnimation(animRightRibbon);
    }

    /**
     * This is the horizontal end offset, in pixels, for the next note launched. It starts left of
     * centre and moves right by 100 per note.
     */
    float x_left = 0;
    /**
     * This stays true until the ribbon timer's first tick, and that timer's second tick acts on
     * the false value.
     */
    boolean ribbonAnimationTimerStatus = true;

    private void showMoneysAndColoredPapersAnimation() {
        // This is a greedy breakdown, in thousands, into notes of 100, 50, 10, 5 and 1 thousand.
        // For example, 176000 becomes 176, which gives one 100 (76 left), one 50 (26 left), two 10
        // (6 left), one 5 and one 1, so countOfMoneys is 6.
        award = award / 1000;

        if (award >= 100) {
            money_100000 = award / 100;
            award = award % 100;
        }
        if (award >= 50) {
            money_50000 = award / 50;
            award = award % 50;
        }
        if (award >= 10) {
            money_10000 = award / 10;
            award = award % 10;
        }
        if (award >= 5) {
            money_5000 = award / 5;
            award = award % 5;
        }
        money_1000 = award;

        countOfMoneys = money_100000 + money_50000 + money_10000 + money_5000 + money_1000;

        // An award under 1000 gives a count of 0 and an empty array, and the timer's first tick
        // then only cancels itself.
        final ImageView[] money = new ImageView[countOfMoneys];

        for (index = 0; index < countOfMoneys; index++) {
            money[index] = new ImageView(MarathonChampionPageActivity.this);

            // The smallest notes fill the lowest indexes: in the 176 example, index 0 is the 1000
            // note and index 5 is the 100000 note.
            if (money_1000 > 0) {
                money[index].setImageResource(R.drawable.ic_1000);
                --money_1000;
            } else if (money_5000 > 0) {
                money[index].setImageResource(R.drawable.ic_5000);
                --money_5000;
            } else if (money_10000 > 0) {
                money[index].setImageResource(R.drawable.ic_10000);
                --money_10000;
            } else if (money_50000 > 0) {
                money[index].setImageResource(R.drawable.ic_50000);
                --money_50000;
            } else if (money_100000 > 0) {
                money[index].setImageResource(R.drawable.ic_100000);
                --money_100000;
            }

            // Every note is tilted 50 degrees and added to moneys before anything moves; only the
            // timer below spreads the notes out.
            money[index].setRotation(50);

            moneys.addView(money[index]);
        }

        index = 0;

        // countOfMoneys / 2 is integer division done before the float assignment, so 6 notes give
        // -270 and 5 notes give -180. With +100 per note, 6 notes end at -270, -170, -70, 30, 130
        // and 230.
        x_left = countOfMoneys / 2;
        x_left *= -1;
        x_left *= 90;

        // The first tick comes at 100 ms and then one every 700 ms, each launching one note, so
        // six notes are all launched by about 3.6 s.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // nothing left to animate
                        if (countOfMoneys <= 0) {
                            timer.cancel();
                            return;
                        }
                        // Decrementing before indexing launches the highest index first, so the
                        // largest notes rise first and the 1000 notes rise last.
                        --countOfMoneys;
                        // Each note moves x_left sideways and up half the screen height in 300 ms,
                        // well inside the 700 ms period, and setFillAfter keeps it at the end
                        // point.
                        TranslateAnimation animMoneys = new TranslateAnimation(0.0f, x_left, 0.0f, -(height / 2));

                        animMoneys.setDuration(300);
                        animMoneys.setRepeatCount(0);
                        animMoneys.setRepeatMode(0);
                        animMoneys.setFillAfter(true);

                        money[countOfMoneys].startAnimation(animMoneys);

                        x_left += 100;

                        // Cancelling right after the last note avoids one extra empty tick.
                        if (countOfMoneys <= 0)
                            timer.cancel();
                    }
                });
            }
        }, 100, 700);
    }

    private void requestingDepositToAccount() {
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/requestingDepositToAccount");

        // Both values are read from the default SharedPreferences and are null when they were
        // never stored.
        final String userName = preferences.getString("userName", null);
        final String token = preferences.getString("token", null);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("userName", userName);
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is expected to hold an int result and a message string. A result of 1 shows a
        // green success dialog, and any other value shows a yellow notice; both carry the server's
        // message.
        Response.Listener<JSONObject> resListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int result = response.getInt("result");
                    String message = response.getString("message");

                    final PrettyDialog prettyDialog = new PrettyDialog(MarathonChampionPageActivity.this);
                    if (result == 1) {
                        prettyDialog
                                .setTitle("انجام شد")
                                .setMessage(message)
                                .setIcon(R.drawable.ic_success)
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
                    } else {
                        prettyDialog
                                .setTitle("توجه")
                                .setMessage(message)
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
                // This call sits outside the try, so the wait dialog closes even when the reply
                // lacks result or message and no dialog is shown.
                progressDialog.cancel();
            }
        };

        // This runs once the retry policy below gives up: it shows a network-error toast and
        // closes the wait dialog.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MarathonChampionPageActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, resListener, errorListener);
        // 30 s timeout and up to 3 retries. Volley's default multiplier of 1 doubles the timeout
        // on each retry, and each retry resends the same POST.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        // Playback stops before the activity finishes, and onDestroy later stops the player again
        // and releases it.
        mediaPlayer.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // This stops further note ticks, then stops the player and releases it, after which it
        // cannot be used again.
        timer.cancel();
        mediaPlayer.stop();
        mediaPlayer.release();
        super.onDestroy();
    }
}
