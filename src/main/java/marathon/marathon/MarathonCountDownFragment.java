/*
 * Shows a running hours, minutes and seconds countdown read from the fragment arguments, and when
 * it reaches zero, calls requestToNightMarathonFromUser on the host, which must be a MainActivity.
 * A Timer ticks every second from creation and posts each step to the UI thread, where the three
 * counters are shown and rolled over. onDestroy cancels the timer.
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

public class MarathonCountDownFragment extends Fragment {

    TextView txtHours, txtMinutes, txtSeconds;
    Timer timer;
    int remainingSeconds = 0, remainingMinutes = 0, remainingHours = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_marathon_count_down, container, false);

        initialize(view);

        FontChangeCrawler fontChanger = new FontChangeCrawler(getActivity().getAssets());
        fontChanger.replaceFonts((ViewGroup) view);

        return view;
    }

    private void initialize(View view) {
        txtSeconds = view.findViewById(R.id.txtSeconds);
        txtMinutes = view.findViewById(R.id.txtMinutes);
        txtHours = view.findViewById(R.id.txtHours);
        timer = new Timer();
        // The arguments must be supplied: getArguments() returns null when none were set, and this
        // line then throws.
        remainingSeconds = getArguments().getInt("remainingSeconds");
        remainingMinutes = getArguments().getInt("remainingMinutes");
        remainingHours = getArguments().getInt("remainingHours");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Seconds drop before they are displayed, and the first tick runs at once,
                        // so an argument of 5 shows 4 straight away.
                        --remainingSeconds;
                        txtSeconds.setText("" + remainingSeconds);
                        txtMinutes.setText("" + remainingMinutes);
                        txtHours.setText("" + remainingHours);

                        // Finishing needs seconds at or below 0 (an argument of 0 is already -1
                        // here) and minutes at exactly 0. Hours at or below zero count as done.
                        if (remainingSeconds <= 0 && remainingMinutes == 0 && remainingHours <= 0) {
                            timer.cancel();
                            ((MainActivity) getActivity()).requestToNightMarathonFromUser();
                        } else if (remainingSeconds <= 0 && remainingMinutes > 0) {
                            // The reset is 60 rather than 59 because the next tick decrements
                            // before it shows. With 0 h and 1 m left, the tick that shows 0
                            // seconds sets 60 and 0 minutes, and the next tick shows 59.
                            remainingSeconds = 60;
                            --remainingMinutes;
                        } else if (remainingSeconds <= 0 && remainingMinutes == 0 && remainingHours > 0) {
                            remainingSeconds = 60;
                            remainingMinutes = 59;
                            --remainingHours;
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
