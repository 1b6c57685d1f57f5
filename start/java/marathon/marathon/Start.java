package marathon.marathon;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The start. On a phone Android launches SplashScreenActivity; here Robolectric is the host.
 * This builds the real SplashScreenActivity, does only the host's part (runs the main looper,
 * gives MediaPlayer its media info, starts each activity the app asks for) and prints the
 * screen the app reaches: its activity and visible texts. The README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        registerMedia();
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        for (Activity next = next(5000); next != null; next = next(5000)) {
            screen = next;
        }
        System.out.println(describe(screen));
    }

    /** The host's part for sounds: MediaPlayer.create needs media info for each data source; an hour
     * long, so that looping players stay quiet for any run. */
    public static void registerMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Runs the main looper until the app starts an activity, then builds it; null after timeoutMs. */
    public static Activity next(long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return launch(intent);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /** Builds and shows the activity that the intent names, as Android would. */
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The activity's name and the texts a user sees on it, one a line. */
    public static String describe(Activity activity) {
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), screen);
        return screen.toString();
    }

    private static void texts(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                screen.append('\n').append(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), screen);
            }
        }
    }
}
