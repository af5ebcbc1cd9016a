package com.android.vending.billing;

import android.app.Activity;

/**
 * Stand-in for Google Play billing: no billing service is reached here, so every purchase
 * answers unpaid (BILLING_UNAVAILABLE, no purchase token).
 */
public class PlayBilling {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    /** The billing service that purchases go through. */
    public static PlayBilling service = new PlayBilling();

    public interface PurchaseListener {
        void onPurchaseFinished(int responseCode, String purchaseToken, String answer);
    }

    public void purchase(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseFinished(BILLING_UNAVAILABLE, null,
                "Google Play billing is unavailable: " + productId + " was not paid");
    }
}
