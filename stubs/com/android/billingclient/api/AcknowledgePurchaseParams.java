// Stand-in for Google Play Billing: acknowledge parameters.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Drops the token; the library keeps it.
         */
        public Builder setPurchaseToken(String token) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
