// Stand-in for Play Billing (billing service, not rebuilt): the products asked for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final List<Product> products = new ArrayList<>();
        public Builder setProductList(List<Product> list) { products.addAll(list); return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        final String id;

        private Product(String id) { this.id = id; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String id;
            public Builder setProductId(String id) { this.id = id; return this; }
            /**
             * The type is ignored here, unlike Play Billing, where each product carries its type
             * into the query.
             */
            public Builder setProductType(String type) { return this; }
            public Product build() { return new Product(id); }
        }
    }
}
