/*
 * Shows the results of the last marathon. When the view is built, it wires the help and Tamrin
 * buttons, the fonts and the winner list, then posts the stored user name to the server once. The
 * response fills in the champion award, the number of winners and a ranked list of winners. When
 * the total award is above 5, the response also starts a timer that counts the total up on screen.
 * The shared timerStatus flag records whether that counter is running, and the pause, detach and
 * destroy callbacks read it to cancel the timer and stop the current sound.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import marathon.marathon.Adapters.LastNightWinnersAdapter;
import marathon.marathon.Models.LastNightWinnersModel;
import marathon.marathon.Server.Server;
import marathon.marathon.VollayApp.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    //==============================Variable
    int timerCounter;
    TextView txtNoWinner, txtMostAward, txtNumOFWinners,
            txtChampionAward;
    String userName;
    /**
     * Set to 1 when the counter starts and back to 0 when it shows the final total, so the
     * lifecycle callbacks cancel the timer only while it is counting.
     */
    int timerStatus = 0;
    /**
     * The adapter reads this same list, so rows appended by the response appear once the adapter
     * is notified.
     */
    List<LastNightWinnersModel> list = new ArrayList<>();
    RecyclerView rcWinnerList;
    LastNightWinnersAdapter lastNightWinnersAdapter;
    ProgressDialog progressDialog;
    final int SUCCESS = 1;
    SharedPreferences preferences;
    /**
     * Recreated on each view build, because a cancelled java.util.Timer rejects any further
     * schedule.
     */
    Timer timer;
    LinearLayout btnHelp;
    LinearLayout btnTamrin;
    int index;
    MediaPlayer mpCounterSound;

    //=============================Method
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initialize(view);
        // Must run after initialize, since the response listener writes to the views, adapter and
        // dialog set up there.
        requestLastNightMarathonInfo();
        return view;
    }

    private void initialize(View view) {
        timer = new Timer();
        timerStatus = 0;
        txtNoWinner = view.findViewById(R.id.txtNoWinner);
        rcWinnerList = view.findViewById(R.id.rcWinnerList);
        // The adapter gets the field list itself rather than a copy made here, which is how later
        // additions reach it.
        lastNightWinnersAdapter = new LastNightWinnersAdapter(getActivity(), list);
        rcWinnerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcWinnerList.setAdapter(lastNightWinnersAdapter);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stored by LoginActivity.saveLoginInfo; without a saved login the string "0" is sent as
        // the user name.
        userName = preferences.getString("userName", "0");

        btnHelp = view.findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });

        btnTamrin = view.findViewById(R.id.btnTamrin);
        btnTamrin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TamrinActivity.class);
                startActivity(intent);
            }
        });


        //font
        FontChangeCrawler fontChanger = new FontChangeCrawler(getActivity().getAssets());
        // The crawler runs before the digital typeface is applied below, so the three counter
        // views end up with the digital font rather than the crawler's font.
        fontChanger.replaceFonts((ViewGroup) view);
        //font


        txtMostAward = view.findViewById(R.id.txtMostAward);
        txtNumOFWinners = view.findViewById(R.id.txtNumOFWinners);
        txtChampionAward = view.findViewById(R.id.txtChampionAward);

        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "font/digital.ttf");
        txtMostAward.setTypeface(typeFace);
        txtNumOFWinners.setTypeface(typeFace);
        txtChampionAward.setTypeface(typeFace);
    }

    private void requestLastNightMarathonInfo() {
        // The dialog cannot be cancelled by the user; both the success and error listeners close
        // it.
        progressDialog.show();

        Server server = new Server();
        server.setUrl("api/User/requestLastNightMarathonInfo");

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray("marathonUsers");
                    int awardAmount = response.getInt("awardAmount");
                    int numOfWinners = response.getInt("numOfWinners");
                    int championAward = response.getInt("championAward");
                    int firstAward = response.getInt("firstPersonAward");
                    int secondAward = response.getInt("secondPersonAward");
                    int thirdAward = response.getInt("thirdPersonAward");
                    int numOfPastMarathonWinners = response.getInt("numOfPastMarathonWinners");
                    // Award per winner below third place: the past marathon pot minus the top
                    // three awards. Example: a pot of 10000 and awards of 3000, 2000 and 1000
                    // leave 4000.
                    int otherWinnerAward = (response.getInt("awardAmountOfPastMarathon") - (firstAward + secondAward + thirdAward));
                    // With 5 past winners, the 4000 is split over the 2 below third place, giving
                    // 2000 each. Three or fewer winners skip the division, which also keeps the
                    // divisor above zero.
                    if (numOfPastMarathonWinners > 3)
                        otherWinnerAward = otherWinnerAward / (numOfPastMarathonWinners - 3);

                    //=======

                    txtChampionAward.setText(addKama(championAward + ""));

                    int size = jsonArray.length();
                    // The threshold keeps step = award / 5 at 1 or more (6 / 5 = 1), so the
                    // counter always advances toward the award.
                    if (awardAmount > 5) {
                        //show numOFWinners and award
                        timerStatus = 1;
                        setMostAwardAndNumOfWinners(awardAmount);
                    }
                    txtNumOFWinners.setText(numOfWinners + "");
                    // With an empty array, the no-winner text stays visible and the list is left
                    // as it was.
                    if (size > 0) {
                        txtNoWinner.setVisibility(View.INVISIBLE);
                        for (int i = 0; i < size; i++) {
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            String record = jObject.getString("record");
                            String name = jObject.getString("name");
                            String lastName = jObject.getString("lastName");
                            int remainDiamonds = jObject.getInt("remainDiamonds");
                            int award = 0;
                            // Rows follow server order: indexes 0 to 2 get the first, second and
                            // third awards, and every later row gets the shared remainder. The
                            // rank stored is i + 1.
                            if (i == 0) {
                                award = firstAward;
                            } else if (i == 1) {
                                award = secondAward;
                            } else if (i == 2) {
                                award = thirdAward;
                            } else {
                                award = otherWinnerAward;
                            }
                            list.add(new LastNightWinnersModel(name, lastName, award,
                                    i + 1, remainDiamonds));
                        }
                        lastNightWinnersAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed outside the try, so a missing key, which throws JSONException partway
                // through, still closes the dialog.
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), "خطای اینترنت", Toast.LENGTH_SHORT).show();
                progressDialog.cancel();
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, server.getUrl(),
                jsonObject, responseListener, errorListener);
        // The fragment is the tag so that onDestroy can cancel this request through
        // cancelPendingRequests(this).
        request.setTag(this);
        // A 100000 ms timeout with zero retries means a single attempt, waited on for up to 100
        // seconds.
        int DEFAULT_TIMEOUT = 100000;
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(request);

    }

    private void setMostAwardAndNumOfWinners(final int award) {
        // Example: an award of 1000 gives a step of 200, so the ticks show 0, 200, 400, 600 and
        // 800, then "1,000".
        int step = award / 5;
        timerCounter = 0;
        // The activity is captured at scheduling time, so later ticks still post to it after the
        // fragment detaches; the isAdded check below then drops them.
        final FragmentActivity activity = getActivity();
        // The first tick runs at once and then every 100 ms; run only posts the real work to the
        // UI thread, where the views may be touched.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick posted before the fragment left does nothing.
                        if (!isAdded()) {
                            return;
                        }

                        // A player is created on every tick and the previous one released.
                        // mpCounterSound holds only the latest one, and that is the one the
                        // lifecycle callbacks stop.
                        if (mpCounterSound != null) {
                            mpCounterSound.release();
                        }
                        mpCounterSound = MediaPlayer.create(getActivity(), R.raw.counter_sound);

                        // Once timerCounter reaches or passes the award, the formatted total
                        // replaces the raw count and no sound is started.
                        if (timerCounter < award) {
                            mpCounterSound.start();
                            txtMostAward.setText(timerCounter + "");
                            timerCounter += step;
                        } else {
                            //show final award
                            txtMostAward.setText(addKama(award + ""));
                            timerStatus = 0;
                            // Cancelling from inside the task stops any further ticks; the flag
                            // reset above keeps onPause and the other callbacks from acting again.
                            timer.cancel();
                        }
                    }
                });
            }
        }, 0, 100);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending request is dropped, so its listeners never run without an activity.
        AppController.getInstance().cancelPendingRequests(this);
        // The cancel and stop happen only while the counter is still running; a finished counter
        // has already cancelled itself.
        if (timerStatus == 1) {
            timer.cancel();
            // Null until the counter's first tick has run on the UI thread.
            if (mpCounterSound != null) {
                mpCounterSound.stop();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Same teardown as onPause, for a fragment removed without passing through it.
        if (timerStatus == 1) {
            timer.cancel();
            if (mpCounterSound != null) {
                mpCounterSound.stop();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here ends the counting when the fragment leaves the screen; because the Timer
        // was cancelled, the count does not resume when the fragment returns.
        if (timerStatus == 1) {
            timer.cancel();
            if (mpCounterSound != null) {
                mpCounterSound.stop();
            }
        }
    }

    /**
     * Inserts a comma before each group of three digits, counting from the right. Example:
     * "1234567" becomes "1,234,567" and "1000" becomes "1,000".
     */
    private String addKama(String award) {
        // Splitting on the empty string breaks the text into one-character pieces, which the loop
        // indexes by position.
        String[] arr = award.split("");
        int size = award.length();
        String khama = "";
        // Strings of three characters or fewer come back unchanged, for example "500".
        if (award.length() > 3) {
            int num = 0;
            // The loop reads arr[size - 1] down to arr[0], the characters from last to first.
            for (int i = size; i > 0; i--) {
                // num > 0 skips a comma after the last digit.
                if (num % 3 == 0 && num > 0 && i > 0) {
                    khama = arr[i - 1] + "," + khama;
                } else {
                    khama = arr[i - 1] + khama;
                }
                num++;
            }
        } else {
            khama = award;
        }
        return khama;
    }
}
