package marathon.marathon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

/**
 * The diamond packs offered during the marathon (the diamond tab's layout and purchase code). A
 * credited purchase answers RESULT_OK with result 1, so MarathonActivity asks the next question;
 * back answers RESULT_CANCELED.
 */
public class DiamondSaleInMarathonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_diamond);

        ViewGroup contentRoot = findViewById(android.R.id.content);
        DiamondFragment.setUpPacks(this, contentRoot, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("result", 1);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        FontChangeCrawler fontChanger = new FontChangeCrawler(getAssets());
        fontChanger.replaceFonts(contentRoot);
    }
}
