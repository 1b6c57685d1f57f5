/*
 * Displays the title and message passed in the intent extras "title" and "message", then applies
 * the app font to the whole content view.
 */
package marathon.marathon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the title and message that the splash screen got from the app-status check.
 */
public class AppStatusMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_status_message);

        TextView txtTitle = findViewById(R.id.txtTitle),
                txtMessage = findViewById(R.id.txtMessage);

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, and TextView shows null as empty text.
        txtTitle.setText(intent.getStringExtra("title"));
        txtMessage.setText(intent.getStringExtra("message"));

        FontChangeCrawler fontChanger = new FontChangeCrawler(getAssets());
        // Only the typeface changes here, so running this after setText keeps the texts as they
        // are.
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
    }
}
