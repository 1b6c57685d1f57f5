package marathon.marathon;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets the app font on every TextView (buttons and edit texts included) under a view group.
 */
public class FontChangeCrawler {

    private Typeface typeface;

    public FontChangeCrawler(AssetManager assets) {
        typeface = Typeface.createFromAsset(assets, "font/font.ttf");
    }

    public void replaceFonts(ViewGroup viewTree) {
        for (int i = 0; i < viewTree.getChildCount(); ++i) {
            View child = viewTree.getChildAt(i);
            if (child instanceof ViewGroup) {
                replaceFonts((ViewGroup) child);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }
}
