// Stand-in for the progress-image library's ProgressPicture: an ImageView whose
// startAnimation() runs a repeating pulse; written from the app's calls only.
package com.bluehomestudio.progressimage;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProgressPicture extends ImageView {
    private ObjectAnimator pulse;

    public ProgressPicture(Context context) {
        super(context);
    }

    public ProgressPicture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
        if (pulse == null) {
            pulse = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 0.85f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 0.85f));
            pulse.setDuration(700);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
        }
        if (!pulse.isStarted()) pulse.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pulse != null) pulse.cancel();
        super.onDetachedFromWindow();
    }
}
