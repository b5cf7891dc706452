// Stand-in for Google Play Billing: product details query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> products = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryProductDetailsParams p = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> list) {
            p.products.clear();
            p.products.addAll(list);
            return this;
        }

        public QueryProductDetailsParams build() {
            // Each build returns the builder's single instance, so a later setProductList changes
            // params already built; the library's are fixed.
            return p;
        }
    }

    public static class Product {
        String id;
        String type;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final Product p = new Product();

            public Builder setProductId(String id) {
                p.id = id;
                return this;
            }

            public Builder setProductType(String type) {
                p.type = type;
                return this;
            }

            public Product build() {
                return p;
            }
        }
    }
}
