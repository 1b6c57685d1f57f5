/*
 * Shows a fixed explanation of the daily diamonds and what each skipped question costs. The button
 * forwards every extra this screen was started with to MarathonActivity, then finishes this
 * screen.
 */
package marathon.marathon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Tells the player about diamonds before the marathon, then opens MarathonActivity with the
 * extras this screen was started with.
 */
public class DiamondsMessageBeforeMarathonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diamonds_message_before_marathon);

        TextView txtMessage = findViewById(R.id.txtMessage);
        // The daily allowance and the cost per question are fixed in this string, not read from
        // the server.
        txtMessage.setText("شما هر روز ۵ الماس دارید.\nبا هر الماس می توانید از یک سوال بگذرید: تا سوال ۵۰ هر سوال ۱ الماس و از آن به بعد ۲ الماس.\nاگر الماس شما تمام شود می توانید الماس بخرید.");

        Button btnGotoMarathon = findViewById(R.id.btnGotoMarathon);
        btnGotoMarathon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // group_id, image and countOfQuestions, as QuestionMakerInfoActivity put them.
                Intent intent = new Intent(DiamondsMessageBeforeMarathonActivity.this, MarathonActivity.class);
                // putExtras(Intent) copies all of the incoming intent's extras, so
                // MarathonActivity receives exactly what this screen was given.
                intent.putExtras(getIntent());
                startActivity(intent);
                // finish takes this screen off the back stack, so pressing back in the marathon
                // does not return here.
                finish();
            }
        });

        FontChangeCrawler fontChanger = new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
    }
}
