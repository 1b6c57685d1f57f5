/*
 * Offline screen whose try-again button checks connectivity on each press. When a connected
 * network is found it starts the splash screen again and closes itself; otherwise it shows a red
 * "no connection" status.
 */
package marathon.marathon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class NoConnectionNetworkMessageActivity extends AppCompatActivity {

    Button btnTryAgain;
    TextView txtLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection_network_message);

        initialize();
    }

    private void initialize() {

        txtLoading = findViewById(R.id.txtLoading);

        btnTryAgain = findViewById(R.id.btnTryAgain);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The colour is reset to black on every press because a failed check leaves it
                // red.
                txtLoading.setText("درحال بررسی");
                txtLoading.setTextColor(Color.BLACK);

                if(isNetworkAvailable()){
                    startActivity(new Intent(NoConnectionNetworkMessageActivity.this, SplashScreenActivity.class));
                    // Finishing removes this screen so that Back from the splash screen does not
                    // return here.
                    finish();
                }else{
                    txtLoading.setText("اتصال برقرار نیست");
                    txtLoading.setTextColor(Color.RED);
                }
            }
        });

        ViewGroup contentRoot = findViewById(android.R.id.content);
        FontChangeCrawler fontChanger =
                new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts(contentRoot);
    }

    /**
     * Returns true only when there is an active network and it reports itself connected;
     * getActiveNetworkInfo gives null when nothing is active.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
