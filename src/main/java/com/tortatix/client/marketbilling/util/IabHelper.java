/*
 * Wraps the store's billing service interface for one application context: startSetup binds the
 * service and hands its first result to every queued listener, launchPurchaseFlow opens the
 * purchase screen whose answer comes back through handleActivityResult, and queryInventoryAsync
 * and consumeAsync run their remote calls on a new thread and post the outcome to the main looper.
 * mAsyncOperation is one slot that flagStartAsync claims and flagEndAsync frees, so only one
 * purchase, query or consume runs at a time and a second start throws IabAsyncInProgressException.
 * Those three calls use mService, so setup must have connected first.
 */
package com.tortatix.client.marketbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3): setup, inventory queries, the
 * purchase flow and consumption. The results of the async calls arrive on the main thread.
 */
public class IabHelper {
    private static final int API_VERSION = 3;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes come from this helper, not the service; since IabResult.isSuccess accepts
     * only 0, each of them reads as a failure.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Thrown by flagStartAsync while another operation holds the slot; the message names both
     * operations.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private Context mContext;
    /**
     * Worker threads post their results through this handler so that flagEndAsync and the
     * listeners run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    /**
     * Non-null once a bind has been started; startSetup checks it so that concurrent callers bind
     * only once, and dispose unbinds with it.
     */
    private ServiceConnection mServiceConn;
    /**
     * Callers waiting for setup; finishSetup calls them in the order they were added and then
     * empties the list.
     */
    private final List<OnIabSetupFinishedListener> mSetupListeners =
            new ArrayList<OnIabSetupFinishedListener>();
    /**
     * Null until setup ends; afterwards startSetup answers at once with this stored result.
     */
    private IabResult mSetupResult;
    /**
     * Name of the running operation, or null when idle; only read or written inside the
     * synchronized flag methods.
     */
    private String mAsyncOperation;
    /**
     * -1 while no purchase screen is awaited; handleActivityResult ignores every other request
     * code.
     */
    private int mRequestCode = -1;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** The store's public key is not checked against here: verifyDeveloperPayload checks. */
    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept so that the binding and the package name do not depend
        // on the caller's activity.
        mContext = context.getApplicationContext();
    }

    /** Binds the billing service; each listener gets the setup's result, also once it is known. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        // Once setup has ended, a caller is answered synchronously on its own thread and no new
        // bind starts.
        if (mSetupResult != null) {
            listener.onIabSetupFinished(mSetupResult);
            return;
        }
        // The listener is queued before the bind check, so a call made while binding is under way
        // is answered by the same finishSetup.
        mSetupListeners.add(listener);
        if (mServiceConn != null) {
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null for a null binder and the local object when the service
                // lives in this process; a null leaves the response at BILLING_UNAVAILABLE.
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        // Only in-app support is asked for; subscription support is not checked
                        // here.
                        response = mService.isBillingSupported(API_VERSION,
                                mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                finishSetup(new IabResult(response, "Billing setup finished."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // If the system reconnects later, onServiceConnected runs again and overwrites
                // mSetupResult, but by then the listener list is already empty.
                mService = null;
            }
        };
        // setPackage makes the intent explicit, which Android requires for bindService.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // When nothing answers the intent, bindService returns false and setup fails with code 3
        // before startSetup returns.
        if (!mContext.bindService(intent.setPackage("com.android.vending"), mServiceConn,
                Context.BIND_AUTO_CREATE)) {
            finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private void finishSetup(IabResult result) {
        mSetupResult = result;
        for (OnIabSetupFinishedListener listener : mSetupListeners) {
            listener.onIabSetupFinished(result);
        }
        mSetupListeners.clear();
    }

    /**
     * A purchase result that arrives after dispose still matches mRequestCode and is taken by
     * handleActivityResult, but with mPurchaseListener cleared nobody is told of it.
     */
    public void dispose() throws IabAsyncInProgressException {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The slot is claimed before any remote call, so a busy helper throws without touching the
        // service.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // extraData goes to the service as the developer payload, which comes back in the
            // purchase JSON as developerPayload.
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    itemType, extraData);
            if (getResponseCode(buy) == BILLING_RESPONSE_RESULT_OK) {
                // The request code and the listener are stored before the screen opens; the slot
                // stays claimed until handleActivityResult frees it.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                // The screen's answer reaches the activity's onActivityResult under requestCode,
                // and the activity must forward it to handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(getResponseCode(buy), "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Unable to buy item: " + e);
        }
        // The slot is freed before the listener runs, so the listener may start another operation
        // at once.
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Takes the purchase screen's result; false when it answers another request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return false;
        }
        // Resetting the code makes a repeated delivery of the same result return false instead of
        // being reported twice.
        mRequestCode = -1;
        flagEndAsync();
        // Anything but RESULT_OK with data counts as cancelled: RESULT_CANCELED with null data
        // gives -1005 and no purchase.
        int response = IABHELPER_USER_CANCELLED;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A missing RESPONSE_CODE extra reads as 0, so data carrying only INAPP_PURCHASE_DATA
            // counts as OK.
            response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                // Unparseable JSON leaves purchase null rather than throwing.
                purchase = purchaseData == null ? null : new Purchase(purchaseData);
            } catch (JSONException e) {
            }
        }
        // An OK code without a parsed purchase becomes IABHELPER_BAD_RESPONSE (-1002); a failure
        // code is kept as it is, even when a purchase is attached.
        if (purchase == null && response == BILLING_RESPONSE_RESULT_OK) {
            response = IABHELPER_BAD_RESPONSE;
        }
        if (mPurchaseListener != null) {
            mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase finished."),
                    purchase);
        }
        return true;
    }

    /** Owned purchases of both item types and the listed items' details, off the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    // Subscriptions are queried only after the in-app query succeeds; on any
                    // failure the partly filled inventory is still delivered, along with the
                    // failing code.
                    response = query(inventory, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        response = query(inventory, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, "Inventory refresh finished.");
                // Posting keeps the slot claimed until the main thread runs, so the listener is
                // the first point where another operation may start.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    /** Adds the owned items of one type and, if asked, the details of skus to inventory. */
    private int query(Inventory inventory, String itemType, boolean querySkuDetails,
            List<String> skus) throws RemoteException, JSONException {
        String packageName = mContext.getPackageName();
        Bundle owned = mService.getPurchases(API_VERSION, packageName, itemType, null);
        // The service's non-zero code becomes the query's result, which keeps queryInventoryAsync
        // from going on to subscriptions.
        if (getResponseCode(owned) != BILLING_RESPONSE_RESULT_OK) {
            return getResponseCode(owned);
        }
        for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            Purchase purchase = new Purchase(data);
            // Keyed by sku, so a later purchase of the same sku replaces an earlier one.
            inventory.mPurchaseMap.put(purchase.getSku(), purchase);
        }
        // Details are skipped when they were not asked for or when the list is null or empty, and
        // the query still counts as OK.
        if (!querySkuDetails || skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // putStringArrayList takes an ArrayList, so whatever List the caller passed is copied into
        // one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, packageName, itemType, query);
        if (getResponseCode(details) != BILLING_RESPONSE_RESULT_OK) {
            return getResponseCode(details);
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails skuDetails = new SkuDetails(json);
            // Only skus in the service's reply get an entry; getSkuDetails returns null for the
            // rest.
            inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Consumes each purchase off the main thread; the results come back on the main thread. */
    public void consumeAsync(final List<Purchase> purchases,
            final OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one after another by token; a failing one does not stop
                // the rest, and results[i] belongs to purchases[i].
                for (Purchase purchase : purchases) {
                    int response;
                    try {
                        response = mService.consumePurchase(API_VERSION,
                                mContext.getPackageName(), purchase.getToken());
                    } catch (RemoteException e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                    results.add(new IabResult(response, "Consumed " + purchase.getSku()));
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    private static int getResponseCode(Bundle bundle) {
        // A null bundle counts as OK, and so does a bundle without RESPONSE_CODE, since getInt
        // then gives 0.
        return bundle == null ? BILLING_RESPONSE_RESULT_OK : bundle.getInt("RESPONSE_CODE");
    }

    /**
     * Synchronized so that the check and the claim happen together, because flagEndAsync runs on
     * the main thread while starts may come from any caller.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": "
                    + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }
}
