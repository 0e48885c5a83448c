/*
 * Tests launch and the billing connection's lifecycle. The start page must load and setup must
 * finish, and a failed setup is retried on resume. A setup answer that arrives after onDestroy is
 * dropped, a disconnect leads to a reconnection that recovers held purchases, and page links are
 * routed by their scheme. The stubbed BillingClient posts its setup answer to the main looper, so
 * each check comes after an idle.
 */
package jp.ne.obbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Test;

import java.util.Collections;

import jp.ne.obbelor.iab.BillingManager;

public class StartTest extends AppTestBase {
    @Test
    public void startLoadsThePageAndSetsUpBilling() {
        launch();
        assertEquals(string(R.string.start_url), loadedUrl());
        // launch() idles the looper, so the posted setup answer has already run.
        assertTrue(BillingManager.commonInstance().isSetupDone());
    }

    @Test
    public void setupRules() {
        // A non-OK setup leaves it not done, and the next resume tries again.
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        launch();
        BillingManager billingManager = BillingManager.commonInstance();
        assertFalse(billingManager.isSetupDone());
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.OK;

        // A setup answer that comes after onDestroy is ignored.
        billingManager.onResume();
        // onResume starts a connection whose answer is still queued, so onDestroy comes before
        // that answer is delivered.
        billingManager.onDestroy();
        idle();
        assertFalse(billingManager.isSetupDone());

        // Pause and resume reach MainActivity.onResume, which forwards to the manager and retries
        // setup.
        controller.pause().resume();
        idle();
        assertTrue(billingManager.isSetupDone());

        // A disconnect reconnects, and the new connection consumes the held purchases again.
        BillingClient.catalogue.put("gem", new ProductDetails("gem", 480000000L, "JPY"));
        BillingClient.purchases.add(new Purchase(BillingClient.ProductType.INAPP, Collections.singletonList("gem"),
                Purchase.PurchaseState.PURCHASED, true, null));
        // The disconnect goes to the listener of the latest startConnection. Idling runs the
        // reconnection, its setup and the consuming of the acknowledged gem.
        BillingClient.disconnect();
        idle();
        assertTrue(BillingClient.purchases.isEmpty());
    }

    @Test
    public void linksToBillingAreRoutedAndOthersLoad() {
        BillingClient.catalogue.put("gem", new ProductDetails("gem", 480000000L, "JPY"));
        BillingClient.catalogue.put("club", new ProductDetails("club", Collections.singletonList(
                new ProductDetails.SubscriptionOfferDetails("offer", Collections.emptyList()))));
        launch();
        // An ordinary http link is left to the WebView, so it returns false and starts no flow.
        assertFalse(follow("http://127.0.0.1:18080/other"));
        assertNull(BillingClient.lastFlow);
        assertTrue(follow("iab-inapp:gem"));
        assertEquals("gem", BillingClient.lastFlow.getProductDetailsParamsList().get(0).getProductDetails().getProductId());
        assertTrue(follow("iab-subs:club:u1"));
        assertEquals("club", BillingClient.lastFlow.getProductDetailsParamsList().get(0).getProductDetails().getProductId());
        assertEquals("u1", BillingClient.lastFlow.getObfuscatedAccountId());
    }
}
