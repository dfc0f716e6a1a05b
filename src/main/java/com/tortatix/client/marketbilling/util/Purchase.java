/*
 * Parses the billing service's purchase JSON into sku, developer payload and token; a missing
 * field gives an empty string rather than an exception, so only malformed JSON throws.
 */
package com.tortatix.client.marketbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service describes it in INAPP_PURCHASE_DATA. */
public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // The token is what consumeAsync sends to consume this purchase.
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku;
    }
}
