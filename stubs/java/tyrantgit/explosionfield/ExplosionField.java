// Stand-in for the explosion-field library: explode(View) shrinks and fades the view away,
// then leaves it INVISIBLE at full size so a later setVisibility(VISIBLE) shows it again.
package tyrantgit.explosionfield;

import android.app.Activity;
import android.view.View;

public class ExplosionField {
    public static ExplosionField attach2Window(Activity activity) {
        return new ExplosionField();
    }

    public void explode(final View view) {
        view.animate().cancel();
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setAlpha(1f);
        view.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(500).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
                view.setScaleX(1f);
                view.setScaleY(1f);
                view.setAlpha(1f);
            }
        });
    }
}
