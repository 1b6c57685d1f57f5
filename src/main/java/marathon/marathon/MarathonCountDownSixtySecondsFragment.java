/*
 * Counts down the seconds given in the arguments, one per second on a Timer, and calls
 * MainActivity's requestToNightMarathonFromUser when the count runs out. onDestroy cancels the
 * timer.
 */
package marathon.marathon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MarathonCountDownSixtySecondsFragment extends Fragment {

    TextView txtSec;
    Timer timer;
    /**
     * initialize overwrites this with the "remainingSeconds" argument, so 59 holds only before
     * then.
     */
    int remainingSeconds = 59;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_marathon_count_down_sixty_seconds, container, false);

        initialize(view);

        FontChangeCrawler fontChanger = new FontChangeCrawler(getActivity().getAssets());
        fontChanger.replaceFonts((ViewGroup) view);

        return view;
    }

    private void initialize(View view) {
        txtSec = view.findViewById(R.id.txtSec);
        timer = new Timer();

        remainingSeconds = getArguments().getInt("remainingSeconds");

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The decrement comes first and the first tick runs at once, so an
                        // argument of 3 shows 2, then 1, and calls the host on the third tick,
                        // about 2 s after creation. A value of 1 or less ends on the first tick
                        // without updating the text.
                        --remainingSeconds;
                        if (remainingSeconds > 0) {
                            txtSec.setText("" + remainingSeconds);
                        } else {
                            timer.cancel();
                            ((MainActivity) getActivity()).requestToNightMarathonFromUser();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
