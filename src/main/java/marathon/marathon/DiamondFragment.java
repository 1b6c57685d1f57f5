/*
 * Sells diamond packs through store billing in a fragment tab and credits them through the server.
 * setUpPacks wires three buttons to a billing purchase. Only a paid result calls buyDiamonds,
 * which posts the user's credentials and the pack size to api/User/buyDiamonds behind a blocking
 * progress dialog. The reply, an unpaid purchase or a network error each reach the user as a
 * message; only the unpaid and success paths also write to the tab's message TextView. setUpPacks
 * is static and works on any view inflated from fragment_diamond, so another screen can reuse it
 * with its own callback.
 */
package marathon.marathon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import billing.Billing;

import marathon.marathon.Server.Server;
import marathon.marathon.VollayApp.AppController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The diamond tab: three diamond packs bought through the store's billing. A paid purchase is
 * credited by the server; an unpaid one credits nothing. DiamondSaleInMarathonActivity shows the
 * same packs through setUpPacks.
 */
public class DiamondFragment extends Fragment {

    /**
     * This value of "result" in the buyDiamonds reply means the diamonds were credited. Any other
     * value shows the reply's "message" instead.
     */
    static final int SUCCESS = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diamond, container, false);
        // A null callback means nothing runs after a credit; in the tab, the message text and the
        // toast are the only feedback.
        setUpPacks(getActivity(), view, null);

        FontChangeCrawler fontChanger = new FontChangeCrawler(getActivity().getAssets());
        fontChanger.replaceFonts((ViewGroup) view);
        return view;
    }

    /**
     * Wires the pack buttons of a fragment_diamond view. onCredited, if given, runs after the
     * server has credited a purchase.
     */
    static void setUpPacks(final Activity activity, View view, final Runnable onCredited) {
        final TextView txtDiamondsMessage = view.findViewById(R.id.txtDiamondsMessage);
        // buttons and counts are parallel arrays, so btnPack5 pairs with 5, btnPack10 with 10 and
        // btnPack20 with 20.
        int[] buttons = {R.id.btnPack5, R.id.btnPack10, R.id.btnPack20};
        int[] counts = {5, 10, 20};
        for (int i = 0; i < buttons.length; i++) {
            // A final copy is needed so each anonymous listener captures its own pack size; the
            // changing loop index cannot be captured.
            final int count = counts[i];
            view.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The product id is built from the count, so the second button buys
                    // "diamonds_10".
                    Billing.purchase(activity, "diamonds_" + count, new Billing.OnPurchaseFinishedListener() {
                        @Override
                        public void onPurchaseFinished(String sku, boolean paid) {
                            // Only a paid purchase reaches the server; an unpaid one shows a
                            // message and sends nothing.
                            if (paid) {
                                buyDiamonds(activity, count, txtDiamondsMessage, onCredited);
                            } else {
                                showMessage(activity, txtDiamondsMessage, "پرداخت انجام نشد و الماسی اضافه نشد");
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The same text goes to the message TextView and to a long toast, so the result stays on
     * screen after the toast fades.
     */
    private static void showMessage(Activity activity, TextView txtDiamondsMessage, String message) {
        txtDiamondsMessage.setText(message);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private static void buyDiamonds(final Activity activity, int count, final TextView txtDiamondsMessage, final Runnable onCredited) {
        // The dialog cannot be cancelled, so it blocks the screen until a reply or an error
        // arrives; both listeners close it.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Server server = new Server();
        server.setUrl("api/User/buyDiamonds");

        JSONObject jsonObject = new JSONObject();
        try {
            // Credentials come from default SharedPreferences. A missing value gives null, and
            // org.json's put with a null value removes the key instead of storing it.
            jsonObject.put("userName", preferences.getString("userName", null));
            jsonObject.put("token", preferences.getString("token", null));
            jsonObject.put("count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.cancel();
                try {
                    // getInt throws if "result" is missing or is not a number. The catch below is
                    // then reached with the dialog already closed and no message shown.
                    if (response.getInt("result") == SUCCESS) {
                        showMessage(activity, txtDiamondsMessage, "خرید با موفقیت انجام شد. تعداد الماس های شما: " + response.getInt("numOfDiamonds"));
                        // The callback runs only after a credit, and after the message is shown,
                        // so a caller that closes its screen here has already informed the user.
                        if (onCredited != null) {
                            onCredited.run();
                        }
                    } else {
                        showMessage(activity, txtDiamondsMessage, response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows only a toast; the message TextView keeps its previous
                // text.
                Toast.makeText(activity, "خطای اینترنت", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, listener, error);
        // No retries: a repeated POST would credit the same purchase twice.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request joins the app-wide Volley queue, and Volley delivers both listeners on the
        // main thread, so they may update views.
        AppController.getInstance().addToRequestQueue(request);
    }
}
