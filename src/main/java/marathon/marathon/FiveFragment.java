/*
 * Loads the user's specialities from the server and shows them in a three-column grid. The user
 * name stored in the default shared preferences is sent in a POST request. When the reply comes
 * back, each entry in its result array is paired with a status found by id in its groupStatus
 * array. The entries are then rebuilt into the list the adapter already holds. A blocking progress
 * dialog stays up from the moment the request is sent until either listener closes it.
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

public class FiveFragment extends Fragment {

    SharedPreferences preferences;
    RecyclerView rcSpecialitiesList;
    /**
     * Shared with the adapter, which is built on this same instance. Each response clears it and
     * fills it again.
     */
    List<SpecialitiesModel> list=new ArrayList<>();
    /**
     * Built once in initialize on the shared list, so notifyDataSetChanged is enough to redraw
     * after the list is refilled.
     */
    SpecialitiesAdapter specialitiesAdapter;
    ProgressDialog progressDialog;
    final int SUCCESS=1;
    final int UN_SUCCESS=0;

    public FiveFragment() {
        // Required empty public constructor
    }

    /**
     * initialize must run before requestSpecialities, because the request uses the preferences,
     * the dialog and the adapter that it creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_five, container, false);

        initialize(view);
        requestSpecialities();

        // Fonts are replaced while the request is still in flight. The grid items arrive later
        // through the response listener.
        FontChangeCrawler fontChanger=new FontChangeCrawler(getActivity().getAssets());
        fontChanger.replaceFonts((ViewGroup) view);

        return view;
    }

    private void initialize(View view) {

        preferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
        rcSpecialitiesList=view.findViewById(R.id.rcSpecialitiesList);
        specialitiesAdapter=new SpecialitiesAdapter(getActivity(),list);
        rcSpecialitiesList.setLayoutManager(new GridLayoutManager(getActivity(),3));
        rcSpecialitiesList.setAdapter(specialitiesAdapter);

        progressDialog=new ProgressDialog(getActivity());
        progressDialog.setMessage("لطفا صبر کنید...");
        // The dialog can't be dismissed by the user, so only the response or error listener closes
        // it.
        progressDialog.setCancelable(false);
    }

    private void requestSpecialities() {

        progressDialog.show();

        Server server=new Server();
        server.setUrl("api/User/requestSpecialities");

        JSONObject parameters=new JSONObject();
        try {
            // If no name is stored, "0" is sent. If put fails, the request still goes out without
            // the name.
            parameters.put("userName",preferences.getString("userName","0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener=new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {

                    // Both arrays must be present. A missing key throws JSONException, which skips
                    // the rest of the parsing and the adapter refresh.
                    JSONArray result=response.getJSONArray("result");
                    int resultLength=result.length();

                    JSONArray groupStatus=response.getJSONArray("groupStatus");
                    int groupStatusLength=groupStatus.length();

                    list.clear();
                    for(int i=0;i<resultLength;i++){

                        JSONObject object=result.getJSONObject(i);

                        int id=object.getInt("id");
                        String title=object.getString("title");
                        String img=object.getString("image");

                        // The status stays 0 when no groupStatus entry has this id, and the first
                        // match wins. For example, id 7 with groupStatus
                        // [{id:3,status:1},{id:7,status:2}] gets status 2.
                        int status=0;
                        for(int j=0;j<groupStatusLength;j++){

                            JSONObject objectStatus=groupStatus.getJSONObject(j);

                            if(id == objectStatus.getInt("id")){
                                status=objectStatus.getInt("status");
                                break;
                            }
                        }

                        list.add(new SpecialitiesModel(title,img,id,"Five",status));
                    }

                    specialitiesAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Placed after the catch so the dialog also closes when parsing fails.
                progressDialog.cancel();
            }
        };

        Response.ErrorListener errorListener=new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(),"خطای اینترنت",Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST,server.getUrl(),parameters,responseListener,errorListener);
        // Each attempt has a 30 second timeout, with up to 3 retries (four attempts in all) using
        // Volley's default backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers the response and error callbacks on the main thread, so the listeners
        // can touch views and the dialog directly.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
