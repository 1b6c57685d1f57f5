// Stand-in for the gif-progress-bar library's GifView: an ImageView showing the image given
// to setImageResource (inherited); written from the app's calls only.
package lal.adhish.gifprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {
    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
