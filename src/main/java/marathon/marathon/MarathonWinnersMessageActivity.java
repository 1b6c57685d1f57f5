/*
 * Shows the winner a congratulation for the prize passed in the launching intent, then breaks the
 * prize into banknote images that fly off the screen one at a time. onCreate reads the amount,
 * initialize wires up the views, progress dialog and deposit button, and showAnimation builds the
 * notes and starts a timer. The timer and the note-building loop share state through the
 * activity's counters, countOfMoneys and xLeft. Pressing the button posts the stored user name and
 * token to the server, and the reply is shown in a dialog.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Point;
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

import marathon.marathon.Server.Server;
import marathon.marathon.VollayApp.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class MarathonWinnersMessageActivity extends AppCompatActivity {

    TextView txtMessage;
    SharedPreferences preferences;
    Button btnApplyBalance;
    ProgressDialog progressDialog;
    /**
     * Prize from the intent; after showAnimation it holds only the leftover below 5 (in
     * thousands), so it no longer carries the prize.
     */
    int award;
    RelativeLayout moneys;
    /**
     * Screen size in pixels; only height is read later, as the upward distance each note travels.
     */
    int height, width;
    /**
     * Note counts per denomination, filled by the greedy split in showAnimation and used up one by
     * one while the image views are created; index is the loop cursor.
     */
    int money_1000 = 0, money_5000 = 0, money_10000 = 0, money_50000 = 0, money_100000 = 0, index = 0;
    /**
     * Number of note images; the timer decrements it each tick to choose which note to send next,
     * and stops once it reaches zero.
     */
    int countOfMoneys;

    /**
     * Values of the server's result field; only SUCCESS is tested, so any other value takes the
     * error dialog path.
     */
    final int SUCCESS = 1, UN_SUCCESS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marathon_winners_message);

        // Prize amount from the launching intent. initialize() shows it in thousands, and then
        // showAnimation() divides it in place, so the two calls must stay in this order.
        award = getIntent().getIntExtra("award", 0);

        initialize();

        showAnimation();
    }

    private void initialize() {

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        txtMessage = findViewById(R.id.txtMessage);

        // Integer division drops the remainder, so 12500 is shown as 12 thousand.
        txtMessage.setText(" تبریک شما برنده " + award / 1000 + " هزار تومان شدید ");

        moneys = findViewById(R.id.moneys);

        Point size = new Point();
        WindowManager w = getWindowManager();

        // API 13 and later fill a Point via getSize; older devices fall back to the display's
        // getWidth/getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        } else {
            Display d = w.getDefaultDisplay();
            width = d.getWidth();
            height = d.getHeight();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید...");
        // Not cancelable so the user cannot dismiss it while a request is pending; both response
        // listeners close it.
        progressDialog.setCancelable(false);

        btnApplyBalance = findViewById(R.id.btnApplyBalance);
        btnApplyBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestingDepositToAccount();
            }
        });

        // Runs after every view is looked up so the whole content tree gets the replacement fonts.
        ViewGroup contentRoot = findViewById(android.R.id.content);
        FontChangeCrawler fontChanger =
                new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts(contentRoot);
    }

    private void showAnimation() {

        // Works in thousands from here. For example, 167000 becomes 167, which splits into one
        // 100, one 50, one 10, one 5 and two 1 notes, six images in all.
        award /= 1000;

        // Greedy split from the largest note down: each branch takes as many of its note as fit
        // and leaves a remainder below that note.
        if (award >= 100) {
            money_100000 = award / 100;
            award %= 100;
        }
        if (award >= 50) {
            money_50000 = award / 50;
            award %= 50;
        }
        if (award >= 10) {
            money_10000 = award / 10;
            award %= 10;
        }
        if (award >= 5) {
            money_5000 = award / 5;
            award %= 5;
        }

        // Whatever is left after the 5 step is below 5, so it counts directly as 1000 notes.
        money_1000 = award;

        countOfMoneys = money_100000 + money_50000 + money_10000 + money_5000 + money_1000;

        // Sized exactly to the note count, so each index maps to one image view added to the
        // layout.
        final ImageView[] money = new ImageView[countOfMoneys];

        index = 0;
        while (index < countOfMoneys) {

            money[index] = new ImageView(this);

            // Smallest notes are created first, at the lowest indices; because the timer animates
            // from the last index backwards, the largest notes fly out first.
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

            money[index].setRotation(50);
            moneys.addView(money[index]);

            ++index;
        }

        index = 0;

        // Starting horizontal offset that spreads the notes around the centre; with 6 notes it is
        // -270, then -170, -70, 30, 130 and 230 as 100 is added per tick.
        xLeft = (countOfMoneys / 2) * -1 * 90;

        // Timer callbacks run on a background thread, so the view work is posted with
        // runOnUiThread; the first tick comes after 100 ms and then every 700 ms.
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
                                      @Override
                                      public void run() {
                                          runOnUiThread(new Runnable() {
                                              public void run() {
                                                  // Decrementing before indexing turns a count of n
                                                  // into the last index n-1.
                                                  --countOfMoneys;
                                                  final TranslateAnimation out =
                                                          new TranslateAnimation(0, xLeft, 0, -(height / 2));
                                                  out.setDuration(300);
                                                  out.setRepeatCount(0);
                                                  out.setRepeatMode(0);
                                                  out.setFillAfter(true);
                                                  money[countOfMoneys].startAnimation(out);

                                                  xLeft += 100;

                                                  // Once index 0 has been animated there is nothing
                                                  // left, so the timer is cancelled.
                                                  if (countOfMoneys <= 0)
                                                      timer.cancel();
                                              }
                                          });
                                      }
                                  },
                100, 700);
    }

    /**
     * Horizontal offset for the next note, set by showAnimation and advanced by each timer tick.
     */
    float xLeft = 0;

    /**
     * Sends the stored user name and token to the deposit endpoint and shows the server's message
     * in a success or error dialog.
     */
    private void requestingDepositToAccount() {
        progressDialog.show();

        Server server = new Server();
        server.setUrl("api/User/requestingDepositToAccount");

        JSONObject jsonObject = new JSONObject();

        String userName = preferences.getString("userName", null);
        String token = preferences.getString("token", null);

        try {

            jsonObject.put("userName", userName);
            jsonObject.put("token", token);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing result or message throws, skipping both dialogs, but the code
                    // after the catch still closes the progress dialog.
                    int result = response.getInt("result");
                    String message = response.getString("message");

                    if (result == SUCCESS) {
                        new PrettyDialog(MarathonWinnersMessageActivity.this)
                                .setTitle("انجام شد")
                                .setMessage(message)
                                .setIcon(R.drawable.ic_success)
                                .show();
                    } else {

                        new PrettyDialog(MarathonWinnersMessageActivity.this)
                                .setTitle("خطا")
                                .setMessage(message)
                                .setIcon(R.drawable.ic_error)
                                .setIconTint(R.color.pdlg_color_yellow)
                                .show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Placed after the try/catch so the spinner closes on every response, including
                // unparseable ones.
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on network or HTTP failure after the retries run out; only a generic
                // toast is shown.
                Toast.makeText(MarathonWinnersMessageActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, listener, errorListener);
        // 30 s first timeout with up to 3 retries. With Volley's default multiplier of 1, each
        // retry doubles the timeout: 30, 60, 120, then 240 s.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }
}
