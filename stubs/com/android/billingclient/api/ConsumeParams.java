// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams _params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            _params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return _params;
        }
    }
}
