/*
 * Celebration screen that loops a victory sound and animates a picture until the user returns to
 * MainActivity. The sound follows the activity's lifecycle: it pauses in onStop, resumes in
 * onRestart, stops in finish and is released in onDestroy. Both the button and the back key open
 * MainActivity and finish this screen.
 */
package marathon.marathon;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bluehomestudio.progressimage.ProgressPicture;

public class FiveWinActivity extends AppCompatActivity {

    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_five_win);

        mediaPlayer=MediaPlayer.create(FiveWinActivity.this,R.raw.victory);
        mediaPlayer.start();
        // Looping is enabled after start; playback continues until finish() stops it, or the
        // screen is stopped or destroyed.
        mediaPlayer.setLooping(true);

        ProgressPicture progressPicture=findViewById(R.id.imgFive);
        progressPicture.startAnimation();

        Button btnGotoMainActivity=findViewById(R.id.btnGotoMainActivity);
        btnGotoMainActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FiveWinActivity.this,MainActivity.class));
                finish();
            }
        });

        FontChangeCrawler fontChanger=new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
    }

    @Override
    public void finish() {
        // Stopping before super.finish silences the music at once, rather than waiting for
        // onDestroy to run.
        mediaPlayer.stop();
        super.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paused rather than stopped, so onRestart can resume playback from the same position.
        mediaPlayer.pause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mediaPlayer.start();
    }

    @Override
    protected void onDestroy() {
        // Frees the player. No MediaPlayer call is valid on it after this point.
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, MainActivity is opened explicitly.
        startActivity(new Intent(FiveWinActivity.this,MainActivity.class));
        finish();
    }
}
