/*
 * Loads the list of specialities from the server and shows them in a three-column grid.
 * onCreateView sends the request through requestSpecialities. On reply, each item is paired by id
 * with its status from a second array, a SpecialitiesModel is appended to the list the adapter was
 * built on, and the adapter is told to redraw. A non-cancelable wait dialog covers the screen from
 * the request until the reply or an error.
 */
package marathon.marathon;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import marathon.marathon.Adapters.SpecialitiesAdapter;
import marathon.marathon.Models.SpecialitiesModel;
import marathon.marathon.Server.Server;
import marathon.marathon.VollayApp.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarathonFragment extends Fragment {

    RecyclerView rcSpecialitiesList;
    /**
     * The adapter is constructed over this same list object, so adding to it and then calling
     * notifyDataSetChanged is how new rows reach the grid.
     */
    List<SpecialitiesModel> list = new ArrayList<>();
    SpecialitiesAdapter specialitiesAdapter;
    SharedPreferences preferences;
    final int SUCCESS = 1, UN_SUCCESS = 0;
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_marathon, container, false);
        // initialize must come first, because it creates the adapter and the progress dialog that
        // requestSpecialities uses.
        initialize(view);
        requestSpecialities();

        FontChangeCrawler fontChanger = new FontChangeCrawler(getActivity().getAssets());
        fontChanger.replaceFonts((ViewGroup) view);

        return view;
    }

    private void initialize(View view) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        rcSpecialitiesList = view.findViewById(R.id.rcSpecialitiesList);
        specialitiesAdapter = new SpecialitiesAdapter(getActivity(), list);
        rcSpecialitiesList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        rcSpecialitiesList.setAdapter(specialitiesAdapter);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);
    }

    private void requestSpecialities() {
        progressDialog.show();
        Server server = new Server();
        server.setUrl("api/User/requestSpecialities");

        JSONObject jsonObject = new JSONObject();

        try {
            // The body sends the literal text "userName", not a stored user name.
            jsonObject.put("userName", "userName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> resListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // In the expected reply, "result" is an array of objects with id, title and
                    // image, and "groupStatus" is an array of id and status pairs that need not
                    // cover every id.
                    JSONArray result = response.getJSONArray("result");
                    int resultLength = result.length();

                    JSONArray groupStatus = response.getJSONArray("groupStatus");
                    int groupStatusLength = groupStatus.length();

                    for (int i = 0; i < resultLength; i++) {
                        JSONObject object = result.getJSONObject(i);
                        int id = object.getInt("id");
                        String title = object.getString("title");
                        String icon = object.getString("image");
                        // This default applies when no groupStatus entry shares this id. The inner
                        // scan stops at the first match, so a later entry with the same id is
                        // ignored.
                        int status = 0;

                        for (int n = 0; n < groupStatusLength; n++) {
                            JSONObject objectStatus = groupStatus.getJSONObject(n);
                            if (id == objectStatus.getInt("id")) {
                                status = objectStatus.getInt("status");
                                break;
                            }
                        }

                        // Every item gets the fixed tag "Marathon", and the image field is stored
                        // as its icon string.
                        list.add(new SpecialitiesModel(title, icon, id, "Marathon", status));
                    }

                    // A JSONException anywhere above skips this call, which leaves any rows added
                    // before the failure in the list without a redraw.
                    specialitiesAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The wait dialog closes whether or not parsing succeeded.
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, resListener, errorListener);
        // 30 s timeout and up to 3 retries, the timeout doubling on each one (Volley's default
        // multiplier of 1).
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
