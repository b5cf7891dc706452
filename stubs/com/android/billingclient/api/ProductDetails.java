// Stand-in for Google Play Billing: a product id and type.
package com.android.billingclient.api;

public class ProductDetails {
    private final String id;
    private final String type;

    ProductDetails(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getProductId() {
        return id;
    }

    public String getProductType() {
        return type;
    }

    @Override
    public String toString() {
        return "ProductDetails{" + id + ", " + type + "}";
    }
}
