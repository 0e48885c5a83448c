package jp.ne.obbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SubscriptionTest extends AppTestBase {
    /** Puts "club" on sale with one offer per token; offer n's first phase costs n * 480 JPY. */
    private void putClubOnSale(String... offerTokens) {
        List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
        for (String offerToken : offerTokens) {
            // 9990000 micros is 9.99 USD. The 480.0 JPY expected in
            // subscribeIsVerifiedReportedAndKept shows that the first phase of the first offer is
            // the one reported.
            offers.add(new ProductDetails.SubscriptionOfferDetails(offerToken, Arrays.asList(
                    new ProductDetails.PricingPhase(480000000L * (offers.size() + 1), "JPY"),
                    new ProductDetails.PricingPhase(9990000L, "USD"))));
        }
        // put replaces any earlier "club", which offerTokenIsTheFirstNonEmptyOne relies on when it
        // changes the offers mid-test.
        BillingClient.catalogue.put("club", new ProductDetails("club", offers));
    }

    private BillingFlowParams.ProductDetailsParams launchedProduct() {
        // Only the first product params are read; each flow here carries one product.
        return BillingClient.lastFlow.getProductDetailsParamsList().get(0);
    }

    @Test
    public void subscribeIsVerifiedReportedAndKept() throws Exception {
        putClubOnSale("offer-a", "offer-b");
        startBackend();
        launch();
        BillingClient.payNextFlow(Purchase.PurchaseState.PURCHASED);
        // follow idles the looper, so the flow's answer is handled at once, while verification
        // runs in the background until awaitPage sees its page.
        follow("iab-subs:club:u1");
        assertEquals("club", launchedProduct().getProductDetails().getProductId());
        assertEquals("offer-a", launchedProduct().getOfferToken());
        assertEquals("u1", BillingClient.lastFlow.getObfuscatedAccountId());

        awaitPage("YES", "club");
        assertEquals("/subs", backend.lastPath);
        assertEquals(Arrays.asList("Payment", "af_purchase"), eventNames);
        assertEquals(480.0f, eventValues.get(1).get("af_revenue"));
        assertEquals("club", eventValues.get(1).get("af_content_id"));
        assertEquals("JPY", eventValues.get(1).get("af_currency"));
        // Unlike a one-time purchase, the subscription is kept in the store after a YES.
        assertEquals(1, BillingClient.purchases.size());
    }

    @Test
    public void refusedGivesTheScreenBackAndLoadsTheNamedPage() throws Exception {
        putClubOnSale("offer-a");
        startBackend();
        launch();
        followToRevokedPurchase("iab-subs:club:u1");
        awaitPage("NO", "club");
        // No page finish is simulated in this test, so the refusal itself is expected to hide the
        // spinner and lift the touch block.
        assertEquals(View.GONE, progressBar.getVisibility());
        assertFalse(touchBlocked());
    }

    @Test
    public void alreadySubscribedShowsAPopupAndLaunchesNoFlow() {
        putClubOnSale("offer-a");
        // The store already holds club, bought for account u1.
        BillingClient.purchases.add(new Purchase(BillingClient.ProductType.SUBS, Collections.singletonList("club"),
                Purchase.PurchaseState.PURCHASED, true, "u1"));
        launch();
        follow("iab-subs:club:u1");
        // A link for the same account loads the already-exist popup script into the WebView; a
        // link for another account, u2, loads the other-account popup.
        assertEquals("javascript:toggleAlreadyExistPopup();", loadedUrl());
        follow("iab-subs:club:u2");
        assertEquals("javascript:toggleSubOnAnotherAccountPopup();", loadedUrl());
        // Neither link launched a flow.
        assertNull(BillingClient.lastFlow);
    }

    @Test
    public void offerTokenIsTheFirstNonEmptyOne() {
        // The first token is empty, so offer-b is used.
        putClubOnSale("", "offer-b", "offer-c");
        launch();
        follow("iab-subs:club:u1");
        assertEquals("offer-b", launchedProduct().getOfferToken());
        putClubOnSale("", "");
        follow("iab-subs:club:u1");
        // When every token is empty, the first offer's empty token is used.
        assertEquals("", launchedProduct().getOfferToken());
    }
}
