// Stand-in for the store's in-app billing service (version 3), run in process and bound by
// Robolectric, the host here. It answers unpaid: no item is listed or owned until a test's own
// calls list one (addItem) or pay for one (pay); a buy flow that nobody paid for ends cancelled.
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, ITEM_UNAVAILABLE = 4, NOT_OWNED = 8;
    private final Application mApp;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> mPayloads = new HashMap<String, String>();
    private int mOrders;

    private StoreBillingService(Application app) {
        mApp = app;
    }

    /** Lets the host bind this service for the store's bind intent. */
    public static StoreBillingService bind(Application app) {
        StoreBillingService service = new StoreBillingService(app);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent.setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "StoreBillingService"), service);
        return service;
    }

    public void addItem(String sku, String type, String price, String title) throws JSONException {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type)
                .put("price", price).put("title", title));
    }

    /** Pays for sku with the payload of its last buy intent; returns the purchase screen's result. */
    public Intent pay(String sku) throws JSONException {
        JSONObject purchase = new JSONObject().put("productId", sku)
                .put("developerPayload", mPayloads.get(sku))
                .put("purchaseToken", sku + "." + ++mOrders);
        mOwned.put(sku, purchase);
        // Unlike the real purchase screen, this result carries no INAPP_DATA_SIGNATURE extra, and
        // the record holds only productId, developerPayload and purchaseToken.
        return new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString());
    }

    public boolean owns(String sku) {
        return mOwned.containsKey(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK for any type and version, where the real service can answer
        // BILLING_UNAVAILABLE, so setup here fails only when no service is bound.
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            if (isOfType(sku, type)) {
                details.add(mCatalogue.get(sku).toString());
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!isOfType(sku, type)) {
            return response(ITEM_UNAVAILABLE);
        }
        mPayloads.put(sku, developerPayload);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApp, 0,
                new Intent("com.android.vending.BUY").putExtra("sku", sku),
                PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        ArrayList<String> data = new ArrayList<String>();
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
            if (isOfType(owned.getKey(), type)) {
                data.add(owned.getValue().toString());
            }
        }
        Bundle bundle = response(OK);
        // The real service also returns item and signature lists and a continuation token; this
        // one returns only the data list and ignores the token argument.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
            if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return OK;
            }
        }
        return NOT_OWNED;
    }

    private boolean isOfType(String sku, String type) {
        return mCatalogue.containsKey(sku) && mCatalogue.get(sku).optString("type").equals(type);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
