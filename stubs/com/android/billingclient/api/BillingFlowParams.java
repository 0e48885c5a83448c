// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here.
// The getters are for tests, which read what a launched flow asked for.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    private String _obfuscatedAccountId;
    private List<ProductDetailsParams> _productDetailsParamsList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getObfuscatedAccountId() {
        return _obfuscatedAccountId;
    }

    public List<ProductDetailsParams> getProductDetailsParamsList() {
        return _productDetailsParamsList;
    }

    public static class Builder {
        private final BillingFlowParams _params = new BillingFlowParams();

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            _params._obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            _params._productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * Returns the builder's own instance without checking the product list; the Play library's
         * build() rejects a missing or empty list with an IllegalArgumentException.
         */
        public BillingFlowParams build() {
            return _params;
        }
    }

    public static class ProductDetailsParams {
        private ProductDetails _productDetails;
        private String _offerToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public ProductDetails getProductDetails() {
            return _productDetails;
        }

        public String getOfferToken() {
            return _offerToken;
        }

        public static class Builder {
            private final ProductDetailsParams _params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                _params._productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                _params._offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                return _params;
            }
        }
    }
}
