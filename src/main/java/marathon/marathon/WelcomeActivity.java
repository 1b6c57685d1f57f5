/*
 * Decides at startup whether to show the welcome screen, using PrefManager's first-launch flag. A
 * returning user goes straight to LoginWithPhoneNumberActivity. A first launch shows the layout,
 * and only its button leads on. Both paths go through launch, which clears the flag, opens the
 * login screen and finishes this one.
 */
package marathon.marathon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Greets a first launch with one button; later launches go straight on to the phone-number login.
 */
public class WelcomeActivity extends AppCompatActivity {

    PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(this);
        // A returning user skips setContentView entirely, and the return stops onCreate before it
        // looks up views in a layout that was never set.
        if (!prefManager.isFirstTimeLaunch()) {
            launch();
            return;
        }

        setContentView(R.layout.activity_welcome);

        Button btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launch();
            }
        });

        FontChangeCrawler fontChanger = new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
    }

    private void launch() {
        // The flag is cleared on every path that leaves, so the welcome layout appears only until
        // its button is first tapped.
        prefManager.setFirstTimeLaunch(false);
        startActivity(new Intent(WelcomeActivity.this, LoginWithPhoneNumberActivity.class));
        // finish keeps the welcome screen off the back stack behind the login screen.
        finish();
    }
}
