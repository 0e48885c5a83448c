// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here.
// A test puts products into the store's catalogue (BillingClient.catalogue) through the constructors.
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {
    private final String _productId;
    private final String _productType;
    private final OneTimePurchaseOfferDetails _oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> _subscriptionOfferDetails;

    /** A one-time product. */
    public ProductDetails(String productId, long priceAmountMicros, String priceCurrencyCode) {
        _productId = productId;
        _productType = BillingClient.ProductType.INAPP;
        _oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode);
        _subscriptionOfferDetails = null;
    }

    /** A subscription. */
    public ProductDetails(String productId, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        _productId = productId;
        _productType = BillingClient.ProductType.SUBS;
        _oneTimePurchaseOfferDetails = null;
        _subscriptionOfferDetails = subscriptionOfferDetails;
    }

    public String getProductId() {
        return _productId;
    }

    public String getProductType() {
        return _productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return _oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return _subscriptionOfferDetails;
    }

    /**
     * This stub holds only price and currency; the Play library's PricingPhase also gives a
     * formatted price, billing period, cycle count and recurrence mode.
     */
    public static class PricingPhase {
        private final long _priceAmountMicros;
        private final String _priceCurrencyCode;

        public PricingPhase(long priceAmountMicros, String priceCurrencyCode) {
            _priceAmountMicros = priceAmountMicros;
            _priceCurrencyCode = priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return _priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return _priceCurrencyCode;
        }
    }

    /**
     * Here it extends PricingPhase to share its price fields; in the Play library,
     * OneTimePurchaseOfferDetails is a separate class, not a PricingPhase.
     */
    public static class OneTimePurchaseOfferDetails extends PricingPhase {
        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            super(priceAmountMicros, priceCurrencyCode);
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> _pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            _pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return _pricingPhaseList;
        }
    }

    public static class SubscriptionOfferDetails {
        private final String _offerToken;
        private final PricingPhases _pricingPhases;

        public SubscriptionOfferDetails(String offerToken, List<PricingPhase> pricingPhaseList) {
            _offerToken = offerToken;
            _pricingPhases = new PricingPhases(pricingPhaseList);
        }

        public String getOfferToken() {
            return _offerToken;
        }

        public PricingPhases getPricingPhases() {
            return _pricingPhases;
        }
    }
}
