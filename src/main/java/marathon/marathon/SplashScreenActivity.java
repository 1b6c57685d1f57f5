/*
 * Shows a loading screen for three seconds and then decides where the app starts. On the first run
 * it broadcasts a request to add a home-screen shortcut and records this in default shared
 * preferences. After the delay, a background thread checks connectivity and the stored user name.
 * With no network it opens a no-connection screen, and with no usable user name it opens phone
 * login. Otherwise it posts the user name and installed version to the server, and the server's
 * result opens either a status message screen or the main screen. Each of these branches finishes
 * the splash screen.
 */
package marathon.marathon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bluehomestudio.progressimage.ProgressPicture;

import lal.adhish.gifprogressbar.GifView;

import marathon.marathon.Server.Server;
import marathon.marathon.VollayApp.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    ProgressPicture progressPicture;
    String appVersion;
    int appVersionCode;
    SharedPreferences sharedPreferences;
    /**
     * Loaded from the "userName" preference that the activation screen saves; it is null when
     * nobody has logged in.
     */
    String userName;
    /**
     * A "result" of 1 means the server sent a title and message to show instead of opening the
     * app. Any other value opens MainActivity.
     */
    final int SUCCESS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        init();
        // The flag limits the shortcut broadcast to the first launch instead of every start.
        if (sharedPreferences.getBoolean("createShortCut", false) == false) {
            createShortcut();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("createShortCut", true);
            editor.commit();
        }

        // The sleep runs off the main thread, so the loading animation keeps playing. The routing
        // sits in finally, so it still happens if the sleep is interrupted.
        Thread timerThread = new Thread() {
            public void run() {
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (isNetworkAvailable()) {
                        // A name shorter than two characters counts as not logged in. An empty
                        // string, for example, goes to login just as null does.
                        if (userName != null && userName.length() >= 2) {
                            requestApplicationStatus();
                        } else {
                            Intent i = new Intent(SplashScreenActivity.this, LoginWithPhoneNumberActivity.class);
                            startActivity(i);
                            finish();
                        }
                    } else {
                        Intent i = new Intent(SplashScreenActivity.this, NoConnectionNetworkMessageActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            }
        };
        timerThread.start();
    }

    public void createShortcut() {
        // Launcher broadcast action. The shortcut reopens this splash screen, so it passes through
        // the same checks as a normal launch.
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "ماراتن");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        getApplicationContext(), R.mipmap.ic_launcher)
        );
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent(getApplicationContext(), SplashScreenActivity.class));

        // Asks the launcher not to add a second copy if one already exists.
        shortcutIntent.putExtra("duplicate", false);
        sendBroadcast(shortcutIntent);
    }

    private void init() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        userName = sharedPreferences.getString("userName", null);
        GifView pGif = findViewById(R.id.loading);
        pGif.setImageResource(R.drawable.spash_screen_loading);
        TextView txtAppVersion = findViewById(R.id.txtAppVersion);
        PackageInfo pInfo = null;
        try {
            // Flag 0 requests only basic package info. The version name and code read here are
            // both shown on screen and sent to the server.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
            appVersionCode = pInfo.versionCode;
            txtAppVersion.setText(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The root content view is passed so the crawler can walk every child view under it.
        ViewGroup viewGroup = findViewById(android.R.id.content);
        FontChangeCrawler fontChangeCrawler = new FontChangeCrawler(getAssets());
        fontChangeCrawler.replaceFonts(viewGroup);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null result means there is no active network, and a network that exists but is not
        // connected also counts as unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void requestApplicationStatus() {
        Server server = new Server();
        server.setUrl("api/User/requestApplicationStatus");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", userName);
            jsonObject.put("appVersion", appVersion);
            jsonObject.put("appVersionCode", appVersionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int result = response.getInt("result");
                    if (result == SUCCESS) {
                        String message = response.getString("message");
                        String title = response.getString("title");
                        Intent intent = new Intent(SplashScreenActivity.this, AppStatusMessageActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("message", message);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    // If "result" or a needed field is missing, no activity is started and the
                    // splash screen stays up.
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Each failure that remains after the retry policy is used up starts a fresh
                // request, so the splash screen keeps trying for as long as errors continue.
                requestApplicationStatus();
            }
        };

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, listener, errorListener);
        // Sets a 30-second timeout with up to 3 Volley retries per request at the default backoff
        // multiplier before errorListener runs.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

}
