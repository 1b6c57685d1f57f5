package billing;

import android.app.Activity;

/**
 * Stand-in for the app store's in-app billing service, which is not rebuilt here.
 * Every purchase answers unpaid; only test code may set {@link #paid}.
 */
public final class Billing {

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(String sku, boolean paid);
    }

    /** What the store answers. Never set by the app. */
    public static boolean paid = false;

    private Billing() {
    }

    public static void purchase(Activity activity, String sku, OnPurchaseFinishedListener listener) {
        listener.onPurchaseFinished(sku, paid);
    }
}
