// Stand-in for Google Play Billing: a purchase read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String json;
    private final JSONObject obj;

    /**
     * The signature is ignored; the library keeps it for getSignature.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        this.json = originalJson;
        this.obj = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return json;
    }

    public int getPurchaseState() {
        return obj.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return obj.optBoolean("acknowledged");
    }

    public String getPurchaseToken() {
        return obj.optString("purchaseToken");
    }
}
