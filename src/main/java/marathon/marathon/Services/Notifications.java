/*
 * Background service that checks the clock once a minute and, at 21:45 while the "notification"
 * preference is on, posts the stored user name to the marathon notification endpoint.
 * onStartCommand loads preferences and schedules the timer task. The task calls
 * checkNewNotification, whose Volley listener calls showNotification only when the response's
 * result is 1.
 */
package marathon.marathon.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import marathon.marathon.R;
import marathon.marathon.Server.Server;
import marathon.marathon.SplashScreenActivity;
import marathon.marathon.VollayApp.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends Service {
    /**
     * Refreshed from the "notification" preference on every tick, so switching it off takes effect
     * within a minute without restarting the service.
     */
    boolean notificationCheck = true;
    SharedPreferences preferences;
    int userDiamonds;
    String userName;
    Notification notification;
    Timer timer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The user name is read once per start, so a later change in preferences is only seen
        // after the service is started again; "0" is the fallback when none is stored.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        userName = preferences.getString("userName", "0");
        userDiamonds = preferences.getInt("userDiamonds", 5);

        // Runs every minute and asks the server for the marathon notification at 21:45. A new
        // start replaces the timer of the one before.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask minuteTask = new TimerTask() {
            @Override
            public void run() {
                notificationCheck = preferences.getBoolean("notification", true);
                if (notificationCheck) {
                    Date now = new Date();
                    // Hours and minutes come from local time without zero padding: at 21:45 the
                    // text is "21:45" and matches, while 21:05 becomes "21:5".
                    String hours = String.valueOf(now.getHours());
                    String minutes = String.valueOf(now.getMinutes());
                    String time = hours + ":" + minutes;
                    if (time.compareTo("21:45") == 0) {
                        checkNewNotification();
                    }
                }
            }
        };
        // The first run is immediate, then every 60,000 ms at a fixed rate, so each minute of the
        // day is sampled roughly once.
        timer.scheduleAtFixedRate(minuteTask, 0L, 1000 * 60);

        return super.onStartCommand(intent, flags, startId);
    }

    public void checkNewNotification() {
        Server server = new Server();
        server.setUrl("api/User/requestMarathonNotification");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing result, message or title throws JSONException, which is printed,
                    // and then no notification is shown; the title also serves as the ticker text.
                    int result = response.getInt("result");
                    String message = response.getString("message");
                    String title = response.getString("title");
                    if (result == 1) {
                        showNotification(title, title, message);
                    }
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
        // Posts {"userName": ...} as JSON; failures go to an empty error listener, so nothing is
        // shown or logged for them.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, server.getUrl(), jsonObject, listener, errorListener);
        // Each attempt times out after 30 seconds, and Volley retries up to 10 more times with the
        // default backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void showNotification(String ticker, String title, String message) {
        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        // Sound comes from the app's raw resource named notification, auto-cancel removes the
        // alert once it is tapped, and public visibility shows its content on the lock screen.
        notification = new NotificationCompat.Builder(getApplicationContext())
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new alert replace the previous one instead of stacking.
        manager.notify(0, notification);
    }
}
