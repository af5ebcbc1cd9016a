/*
 * Checks MainActivity.SDKPay against PlayBilling. By default PlayBilling answers unpaid.
 * billingAnswersPaid replaces PlayBilling.service with one that answers OK and gives a purchase
 * token. A paid order reaches the server's pay endpoint with a logged-in user ID. Its item, server
 * and extension fields then come back in the success callback.
 */
package com.galrifen.tw.smapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.billing.PlayBilling;
import com.lemongame.android.LemonGame;

import org.json.JSONObject;
import org.junit.Test;

public class PayTest extends AppHarness {

    /** Billing that answers paid: set by the tests alone. */
    private static void billingAnswersPaid() {
        // This replaces the shared static service, so it must run before SDKPay. The token is
        // purchase- plus the product ID.
        PlayBilling.service = new PlayBilling() {
            @Override
            public void purchase(Activity activity, String productId, PurchaseListener listener) {
                listener.onPurchaseFinished(OK, "purchase-" + productId, "paid");
            }
        };
    }

    @Test
    public void unpaidPurchaseFailsAndSendsNothing() throws Exception {
        initSdk();
        MainActivity.SDKPay("ext1", "gem60", "s1");
        // PlayBilling's unpaid message reaches Unity unchanged, and no pay request is sent.
        assertEquals("Google Play billing is unavailable: gem60 was not paid", awaitUnity("PayFailCallBack"));
        assertTrue(server.received("pay").isEmpty());
    }

    @Test
    public void paidOrderOfALoggedInUserSucceeds() throws Exception {
        initSdk();
        billingAnswersPaid();
        LemonGame.LOGIN_AUTH_USERID = "123456";
        MainActivity.SDKPay("ext1", "gem60", "s1");
        JSONObject order = new JSONObject(awaitUnity("PaySuccessCallBack"));
        assertEquals("gem60", order.getString("item_id"));
        assertEquals("s1", order.getString("server_id"));
        assertEquals("ext1", order.getString("pay_ext"));
        assertEquals("purchase-gem60", server.received("pay").get(0).get("purchase_token"));
    }

    @Test
    public void paidOrderWithoutALoggedInUserIsRefused() throws Exception {
        initSdk();
        billingAnswersPaid();
        MainActivity.SDKPay("ext1", "gem60", "s1");
        // Without LOGIN_AUTH_USERID set, a paid order is refused with this message.
        assertEquals("missing user_id", awaitUnity("PayFailCallBack"));
    }
}
