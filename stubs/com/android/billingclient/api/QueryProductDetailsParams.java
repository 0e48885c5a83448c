// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    List<Product> productList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryProductDetailsParams _params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            _params.productList = productList;
            return this;
        }

        /**
         * No checks here, unlike Play Billing, which rejects an unset product list or products of
         * mixed types.
         */
        public QueryProductDetailsParams build() {
            return _params;
        }
    }

    public static class Product {
        String productId;
        String productType;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final Product _product = new Product();

            public Builder setProductId(String productId) {
                _product.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                _product.productType = productType;
                return this;
            }

            public Product build() {
                return _product;
            }
        }
    }
}
