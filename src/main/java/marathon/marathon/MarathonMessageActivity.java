/*
 * Shows a title and message passed as intent extras over an animated ProgressPicture. The user
 * returns to MainActivity through either the button or the back key, and the activity finishes
 * itself each time.
 */
package marathon.marathon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bluehomestudio.progressimage.ProgressPicture;

public class MarathonMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marathon_message);

        ProgressPicture progressPicture = findViewById(R.id.imgMarathon);
        progressPicture.startAnimation();

        Button btnGotoMainActivity = findViewById(R.id.btnGotoMainActivity);
        btnGotoMainActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This starts a new MainActivity and finishes this one, so this screen leaves the
                // back stack.
                startActivity(new Intent(MarathonMessageActivity.this, MainActivity.class));
                finish();
            }
        });

        TextView txtTitle = findViewById(R.id.txtTitle),
                txtMessage = findViewById(R.id.txtMessage);

        Intent intent = getIntent();
        txtTitle.setText(intent.getStringExtra("title"));
        txtMessage.setText(intent.getStringExtra("message"));

        FontChangeCrawler fontChanger = new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity, and MainActivity is then started
        // explicitly, so back always lands there.
        super.onBackPressed();
        startActivity(new Intent(MarathonMessageActivity.this, MainActivity.class));
        finish();
    }
}
