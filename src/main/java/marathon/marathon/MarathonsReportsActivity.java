/*
 * Fetches the stored user's marathon history from the server and lists it in a RecyclerView.
 * onCreate sets up the adapter over the activity's list and then sends one POST request. The
 * response listener parses each entry of the marathonUsers array into a MarathonReportsModel,
 * appends it to that same list and notifies the adapter. A non-cancelable progress dialog covers
 * the request, and both listeners close it.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import marathon.marathon.Adapters.MarathonReportsAdapter;
import marathon.marathon.Models.MarathonReportsModel;
import marathon.marathon.Server.Server;
import marathon.marathon.VollayApp.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarathonsReportsActivity extends AppCompatActivity {

    RecyclerView rvMarathonReport;
    MarathonReportsAdapter marathonReportsAdapter;

    /**
     * The adapter is given this exact list instance, so rows must be appended to it rather than
     * replacing it, or the adapter would not see them.
     */
    List<MarathonReportsModel> list = new ArrayList<>();

    ProgressDialog progressDialog;
    SharedPreferences preferences;

    /**
     * Read once in initialize; falls back to "0" when no user name has been saved.
     */
    String userName;

    /**
     * Only SUCCESS is compared, so any other result value shows the server's message as a toast.
     */
    final int SUCCESS = 1, UN_SUCCESS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marathons_report);

        initialize();

        requestListOfUserMarathons();
    }

    private void initialize() {

        rvMarathonReport = findViewById(R.id.rvMarathonReport);

        marathonReportsAdapter = new MarathonReportsAdapter(this, list);
        rvMarathonReport.setLayoutManager(new LinearLayoutManager(this));
        rvMarathonReport.setAdapter(marathonReportsAdapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        userName = preferences.getString("userName", "0");

        ViewGroup contentRoot = findViewById(android.R.id.content);
        FontChangeCrawler fontChanger =
                new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts(contentRoot);
    }

    /**
     * Posts the user name and fills the list from the reply; rows are appended, so each call adds
     * to whatever the list already holds.
     */
    private void requestListOfUserMarathons() {
        progressDialog.show();

        Server server = new Server();
        server.setUrl("api/User/requestListOfUserMarathons");

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("userName", userName);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject r) {
                try {
                    int result = r.getInt("result");

                    if (result == SUCCESS) {

                        // Each entry must carry all six fields; a missing one throws and ends the
                        // loop, leaving earlier rows in the list but skipping
                        // notifyDataSetChanged.
                        JSONArray marathonUsers = r.getJSONArray("marathonUsers");

                        int length = marathonUsers.length();

                        for (int index = 0; index < length; ++index) {
                            JSONObject marathonUser = marathonUsers.getJSONObject(index);

                            int numOfWinners = marathonUser.getInt("numOfWinners");
                            int awardAmount = marathonUser.getInt("awardAmount");
                            String marathonDay = marathonUser.getString("marathonDay");
                            String record = marathonUser.getString("record");
                            int remainDiamonds = marathonUser.getInt("remainDiamonds");
                            int rank = marathonUser.getInt("rank");

                            list.add(new MarathonReportsModel(numOfWinners, awardAmount, marathonDay, record, remainDiamonds, rank));
                        }

                        // One notify after the whole loop, so the list redraws once with all rows.
                        marathonReportsAdapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(MarathonsReportsActivity.this, r.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after the try/catch so the dialog closes even when parsing fails.
                progressDialog.cancel();
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MarathonsReportsActivity.this, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, listener, error);
        // 30 s first timeout and up to 3 retries, the same policy as the deposit request.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }
}
