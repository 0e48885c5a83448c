/*
 * Tests the one-time purchase path: a tapped "iab-inapp:" link goes through the stubbed Play
 * store, the local verification backend and AppsFlyer events to the result page that the backend
 * names. Each test builds its scenario before launch or before following a link. The catalogue and
 * held purchases live in BillingClient's static store, payNextFlow decides how the next flow
 * answers, and startBackend decides whether the conf URL is reachable. Asynchronous steps run by
 * idling the main looper or through await, which polls until the WebView shows the expected page.
 */
package jp.ne.obbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.ne.obbelor.iab.BillingManager;

public class OneTimePurchaseTest extends AppTestBase {
    /**
     * This handler treats every HTTP reply as accepted, so connectToBackendRules checks only
     * connectToBackend's own return value and the form it sends.
     */
    private static final ResponseHandler<Boolean> ANY_REPLY = (HttpResponse response) -> true;

    @Before
    public void putGemOnSale() {
        // 480000000 micros is 480 JPY, the 480.0 that the af_revenue checks below expect.
        BillingClient.catalogue.put("gem", new ProductDetails("gem", 480000000L, "JPY"));
    }

    /**
     * Stores a purchase as if it had been bought earlier. A product with no catalogue entry is
     * added at 100 USD so that it can be held unpriced, while putIfAbsent keeps gem's 480 JPY.
     */
    private Purchase hold(String productId, int purchaseState, boolean acknowledged) {
        BillingClient.catalogue.putIfAbsent(productId, new ProductDetails(productId, 100000000L, "USD"));
        Purchase purchase = new Purchase(BillingClient.ProductType.INAPP, Collections.singletonList(productId),
                purchaseState, acknowledged, null);
        BillingClient.purchases.add(purchase);
        return purchase;
    }

    @Test
    public void buyIsVerifiedConsumedReportedAndItsPageLoaded() throws Exception {
        startBackend();
        launch();
        // The cookie is set before pageFinished, so onPageFinished passes "P=ab12" to setSessionId
        // and the backend later receives P=ab12.
        CookieManager.getInstance().setCookie(loadedUrl(), "P=ab12");
        pageFinished();

        BillingClient.payNextFlow(Purchase.PurchaseState.PURCHASED);
        followToFlow("iab-inapp:gem");
        // The stub added the purchase at launch. It is read now because consuming it later empties
        // the list.
        Purchase purchase = BillingClient.purchases.get(0);
        // Idling delivers onPurchasesUpdated. The screen is blocked and the spinner shown while
        // the backend request runs off the main thread.
        idle();
        assertTrue(touchBlocked());
        assertEquals(View.VISIBLE, progressBar.getVisibility());

        awaitPage("YES", "gem");
        assertEquals("/conf", backend.lastPath);
        assertEquals(webView.getSettings().getUserAgentString(), backend.lastUserAgent);
        assertEquals(purchase.getOriginalJson(), backend.lastForm.get("purchase"));
        assertEquals("", backend.lastForm.get("signature"));
        assertTrue(backend.lastForm.containsKey("recode"));
        assertEquals("ab12", backend.lastForm.get("P"));
        // After a YES the one-time purchase is consumed, so the store holds nothing.
        assertTrue(BillingClient.purchases.isEmpty());
        // "Payment" comes first with af_success 1, then af_purchase with revenue 480000000 /
        // 1000000 = 480.0, the product id and the currency.
        assertEquals(Arrays.asList("Payment", "af_purchase"), eventNames);
        assertEquals(1, eventValues.get(0).get("af_success"));
        assertEquals(480.0f, eventValues.get(1).get("af_revenue"));
        assertEquals("gem", eventValues.get(1).get("af_content_id"));
        assertEquals("JPY", eventValues.get(1).get("af_currency"));

        // The result page finishing is what clears the spinner and the touch block set during
        // verification.
        pageFinished();
        assertEquals(View.GONE, progressBar.getVisibility());
        assertFalse(touchBlocked());
    }

    @Test
    public void notPaidCallsNoBackendAndKeepsThePage() throws Exception {
        startBackend();
        launch();
        // Without payNextFlow, the stub ends the flow with USER_CANCELED, so no form reaches the
        // backend and the start page stays.
        follow("iab-inapp:gem");
        assertEquals("gem", BillingClient.lastFlow.getProductDetailsParamsList().get(0).getProductDetails().getProductId());
        assertNull(backend.lastForm);
        assertEquals(string(R.string.start_url), loadedUrl());
        assertFalse(touchBlocked());
    }

    @Test
    public void refusedLoadsTheNamedPageAndConsumesNothing() throws Exception {
        startBackend();
        launch();
        // The backend names the NO page for this purchase, and no AppsFlyer event is sent for it.
        followToRevokedPurchase("iab-inapp:gem");
        awaitPage("NO", "gem");
        assertTrue(eventNames.isEmpty());
    }

    @Test
    public void recoveryAtSetupConsumesAcknowledgedAndVerifiesTheRest() throws Exception {
        startBackend();
        // Three held purchases before launch: gem is acknowledged, coin is not, and ruby is
        // pending.
        hold("gem", Purchase.PurchaseState.PURCHASED, true);
        hold("coin", Purchase.PurchaseState.PURCHASED, false);
        Purchase pending = hold("ruby", Purchase.PurchaseState.PENDING, false);
        launch();
        // Only coin's verification loads a result page; gem is consumed and reported without one.
        awaitPage("YES", "coin");
        // Both purchased items are gone from the store, and only the pending ruby is left.
        assertEquals(Collections.singletonList(pending), BillingClient.purchases);
        assertEquals(Arrays.asList("Payment", "af_purchase", "Payment", "af_purchase"), eventNames);
        // The products are compared as a set because the test does not fix which of the two
        // reports comes first.
        assertEquals(new HashSet<>(Arrays.asList("gem", "coin")),
                new HashSet<>(Arrays.asList(eventValues.get(1).get("af_content_id"), eventValues.get(3).get("af_content_id"))));
    }

    @Test
    public void pendingIsNotVerifiedAndLeavesTheScreenUsable() throws Exception {
        startBackend();
        launch();
        BillingClient.payNextFlow(Purchase.PurchaseState.PENDING);
        follow("iab-inapp:gem");
        Purchase pending = BillingClient.purchases.get(0);
        assertFalse(touchBlocked());
        assertEquals(View.GONE, progressBar.getVisibility());
        assertNull(backend.lastForm);

        // The part after '|' is loaded as the page, yet a pending purchase stays in the store.
        BillingManager.commonInstance().consumePurchase(pending, "YES|http://127.0.0.1:18080/pending");
        idle();
        assertEquals("http://127.0.0.1:18080/pending", loadedUrl());
        assertEquals(Collections.singletonList(pending), BillingClient.purchases);
    }

    @Test
    public void backendDownConsumesNothingAndRecoveryRetries() throws Exception {
        launch();
        BillingClient.payNextFlow(Purchase.PurchaseState.PURCHASED);
        // Threads are recorded before the tap, so the background request thread it starts can be
        // found and joined once its connection to the stopped backend has failed.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        follow("iab-inapp:gem");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(10000);
            }
        }
        idle();
        // A failed request consumes nothing and loads no page.
        assertEquals(1, BillingClient.purchases.size());
        assertEquals(string(R.string.start_url), loadedUrl());

        startBackend();
        // A disconnect makes the manager reconnect, and the new setup retries the held gem against
        // the now running backend.
        BillingClient.disconnect();
        awaitPage("YES", "gem");
        assertTrue(BillingClient.purchases.isEmpty());
    }

    @Test
    public void connectToBackendRules() throws Exception {
        launch();
        BillingManager billingManager = BillingManager.commonInstance();
        String conf = string(R.string.conf_url);
        String query = "purchase=" + hold("gem", Purchase.PurchaseState.PURCHASED, false).getOriginalJson();
        // With no backend listening, the call is expected to return -3; once the backend runs, it
        // returns 1.
        assertEquals(-3, billingManager.connectToBackend(conf, query, ANY_REPLY));

        startBackend();
        // Only P's value is sent: "ua; P=ab12; x" gives ab12.
        billingManager.setSessionId("ua; P=ab12; x");
        assertEquals(1, billingManager.connectToBackend(conf, query, ANY_REPLY));
        assertEquals("ab12", backend.lastForm.get("P"));
        // A cookie string without P leaves the earlier session id in place, so the form still
        // carries ab12.
        billingManager.setSessionId("ua; no session");
        billingManager.connectToBackend(conf, query, ANY_REPLY);
        assertEquals("ab12", backend.lastForm.get("P"));
    }
}
