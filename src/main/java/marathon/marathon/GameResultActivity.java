/*
 * Shows the outcome of a game from two int extras, "result" and "ticket". A result of 0 shows a
 * loss message. Any other value shows a success image and a message that embeds the ticket value.
 */
package marathon.marathon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GameResultActivity extends AppCompatActivity {

    ImageView imgResult;
    TextView txtResult;
    Button btnGoToMain;
    int result;
    int ticket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_result);

        Intent intent=getIntent();
        // Missing extras default to 0, so an intent without "result" is treated as a loss.
        result=intent.getIntExtra("result",0);
        ticket=intent.getIntExtra("ticket",0);

        imgResult=findViewById(R.id.imgResult);
        txtResult=findViewById(R.id.txtResult);
        btnGoToMain=findViewById(R.id.btnGoToMain);

        // The loss branch leaves the image the layout defines. For example, result=1 and
        // ticket=5000 take the else branch, and the text includes 5000.
        if(result == 0){
            txtResult.setText("شما بازنده شدید میتوانید از اول شروع کنید");
        }else{
            imgResult.setImageResource(R.drawable.ic_success);
            txtResult.setText("شما برنده شدید و مبلغ "+ticket+" برنده شدید و به زودی به حساب شما واریز خواهد شد");
        }

        btnGoToMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GameResultActivity.this,MainActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its font handling to views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
