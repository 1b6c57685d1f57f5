/*
 * Tests the Notifications service under Robolectric. One test calls checkNewNotification directly
 * and checks the notification posted from the backend's reply. The other starts the service twice
 * and counts the java.util.Timer threads created, to confirm only one timer is running.
 */
package marathon.marathon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import marathon.marathon.Services.Notifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Set;
import java.util.stream.Collectors;

/** Job 23: the notifications service keeps one minute timer and posts the server's marathon notification, which opens the app. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void postsServersMarathonNotification() {
        Backend.use();
        Notifications service = Robolectric.buildService(Notifications.class).create().get();
        // Called directly instead of waiting for the service's timer, so the notification arrives
        // within the test.
        service.checkNewNotification();
        ShadowNotificationManager manager = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits until exactly one notification is posted. It must open SplashScreenActivity when
        // tapped.
        Ui.waitUntil(() -> manager.size() == 1);
        Notification notification = manager.getAllNotifications().get(0);
        assertEquals("ماراتن امشب", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ماراتن امشب ساعت 22:00 شروع می شود، آماده باشید!",
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ماراتن امشب", notification.tickerText.toString());
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startingAgainKeepsOneMinuteTimer() {
        Backend.use();
        // Timer threads already running, for example from earlier tests, are recorded so only new
        // ones are counted.
        Set<Thread> before = timerThreads();
        ServiceController<Notifications> service = Robolectric.buildService(Notifications.class).create();
        // Two start commands with different ids. A second command must not add a second timer.
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        Ui.waitUntil(() -> timerThreads().stream().filter(t -> !before.contains(t)).count() == 1);
    }

    /**
     * java.util.TimerThread is the thread class behind java.util.Timer. It is not public, so
     * threads are matched by class name.
     */
    private static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals("java.util.TimerThread")).collect(Collectors.toSet());
    }
}
