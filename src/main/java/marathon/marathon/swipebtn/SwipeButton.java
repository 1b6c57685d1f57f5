package marathon.marathon.swipebtn;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A bar with a handle at its left end. Dragging the handle past 85% of the width makes the button
 * active: the handle fills the bar and the listener hears true. Released earlier, the handle springs
 * back. Disabled buttons ignore touches. Views added by the app (the answer text) sit above the
 * handle.
 */
public class SwipeButton extends RelativeLayout {

    /**
     * One count for all swipe buttons: the answer screens use it to notice a second swipe.
     */
    public static int swipeCounter = 0;

    private static final float ACTIVE_PART = 0.85f;

    private View handle;
    private int handleWidth;
    private boolean active;
    private boolean dragging;
    private float startX;
    private OnStateChangeListener onStateChangeListener;

    public SwipeButton(Context context) {
        super(context);
        init(context);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        handleWidth = (int) (56 * context.getResources().getDisplayMetrics().density);
        handle = new View(context);
        handle.setBackgroundColor(Color.argb(90, 255, 255, 255));
        LayoutParams params = new LayoutParams(handleWidth, LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_LEFT);
        addView(handle, params);
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || active) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() > handle.getX() + handleWidth) {
                    return false;
                }
                dragging = true;
                startX = event.getX() - handle.getX();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float x = event.getX() - startX;
                    handle.setX(Math.max(0, Math.min(x, getWidth() - handleWidth)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (handle.getX() + handleWidth >= getWidth() * ACTIVE_PART) {
                        expandButton();
                    } else {
                        moveButtonBack();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                moveButtonBack();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void expandButton() {
        active = true;
        handle.animate().cancel();
        handle.setX(0);
        handle.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        handle.requestLayout();
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(true);
        }
    }

    /**
     * Slides the handle back to the start at its start size, inactive. The listener is not called.
     */
    public void moveButtonBack() {
        active = false;
        handle.getLayoutParams().width = handleWidth;
        handle.requestLayout();
        handle.animate().x(0).setDuration(200).start();
    }

    /**
     * Shrinks an expanded handle back to the start, inactive. The listener is not called.
     */
    public void collapseButton() {
        moveButtonBack();
    }
}
