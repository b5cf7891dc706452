// Stand-in for Google Play Billing (no Play Store here): answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final List<Purchase> testOwned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener l) {
        // The store's answer comes later, from the main thread's queue, as a service connection's does.
        new Handler(Looper.getMainLooper()).post(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        // Answers OK at once, with no store call.
        l.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (listener != null) {
            // No purchase screen: the listener hears USER_CANCELED with a null list before this
            // returns, where the library waits for the user.
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(testOwned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> out = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            // Every product asked for is returned.
            out.add(new ProductDetails(p.id, p.type));
        }
        l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), out);
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
