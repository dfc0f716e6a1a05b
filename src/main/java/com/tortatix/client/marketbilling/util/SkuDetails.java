package com.tortatix.client.marketbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An item's details as the billing service lists them; JsonUtil hands these fields to the game. */
public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final String title;
    private final String description;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getSku() {
        return sku;
    }
}
