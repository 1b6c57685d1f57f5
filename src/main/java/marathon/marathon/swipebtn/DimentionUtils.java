/*
 * Converts pixels to sp by dividing by the display's scaledDensity: 48 px at a scaledDensity of
 * 3.0 gives 16 sp.
 */
package marathon.marathon.swipebtn;

import android.content.Context;

public class DimentionUtils {

    static float converPixelsToSp(float px, Context context) {
        float dpi = context.getResources().getDisplayMetrics().scaledDensity;
        return px / (dpi);
    }

    private DimentionUtils() {
    }

}
