// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryPurchasesParams _params = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            _params.productType = productType;
            return this;
        }

        /**
         * Unlike Play Billing, accepts an unset product type.
         */
        public QueryPurchasesParams build() {
            return _params;
        }
    }
}
