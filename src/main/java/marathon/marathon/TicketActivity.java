/*
 * Sells four check-point tickets through store billing. Each button starts a purchase whose
 * product id contains the ticket value, and only a paid result opens GameActivity with that value
 * and closes this screen. An unpaid result shows a toast and the user stays on this screen. Fonts
 * come from the Calligraphy context wrapper, not from FontChangeCrawler.
 */
package marathon.marathon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import billing.Billing;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The four check-point tickets that GameActivity knows. A paid ticket opens GameActivity with it.
 */
public class TicketActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);

        // buttons and tickets are parallel arrays, so btnTicket30000 pairs with 30000.
        int[] buttons = {R.id.btnTicket20000, R.id.btnTicket30000, R.id.btnTicket50000, R.id.btnTicket100000};
        int[] tickets = {20000, 30000, 50000, 100000};
        for (int i = 0; i < buttons.length; i++) {
            // A final copy gives each listener its own ticket value, because the loop index cannot
            // be captured.
            final int ticket = tickets[i];
            findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The product id is "ticket_" plus the value, so the third button buys
                    // "ticket_50000".
                    Billing.purchase(TicketActivity.this, "ticket_" + ticket, new Billing.OnPurchaseFinishedListener() {
                        @Override
                        public void onPurchaseFinished(String sku, boolean paid) {
                            if (paid) {
                                Intent intent = new Intent(TicketActivity.this, GameActivity.class);
                                // The int extra "ticket" carries the bought value into
                                // GameActivity.
                                intent.putExtra("ticket", ticket);
                                startActivity(intent);
                                // finish removes the ticket screen, so pressing back from the game
                                // does not offer the purchase again.
                                finish();
                            } else {
                                Toast.makeText(TicketActivity.this, "پرداخت انجام نشد", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy set fonts during inflation, which is why
        // onCreate runs no FontChangeCrawler pass.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
