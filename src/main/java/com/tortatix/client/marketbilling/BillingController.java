/*
 * Connects native game code to in-app billing through one shared IabHelper. init starts setup and
 * sets mSetupDone. After that, checkItemsPurchase queries inventory for a comma-separated SKU
 * list, and the purchase entry points launch a flow only for a SKU in that list. All state is
 * static and shared, and mIsGettingInventory and mIsPurchasingItem reject new requests until the
 * matching listener clears them. Results reach native code as JSON item details, restored SKUs or
 * consumed SKUs, and user-facing messages go through the main-thread handler.
 */
package com.tortatix.client.marketbilling;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.valtavik.slotsmachine.zeus.R;
import com.tortatix.client.common.JsonUtil;
import com.tortatix.client.marketbilling.util.IabHelper;
import com.tortatix.client.marketbilling.util.IabResult;
import com.tortatix.client.marketbilling.util.Inventory;
import com.tortatix.client.marketbilling.util.Purchase;
import com.tortatix.client.marketbilling.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;

public class BillingController {
    public static final String TAG = "BillingController";

    /**
     * Payload prefixes that mark a purchase as one-time or repeatable; verifyDeveloperPayload
     * accepts only payloads starting with one of them, and checkPurchaseOnce picks the branch from
     * them.
     */
    private static final String PURCHASE_ONCE_PREFIX = "purchase_once_";
    private static final String PURCHASE_MULTI_PREFIX = "purchase_multi_";

    /**
     * Used as the purchase-flow request code and also appended to every payload, so
     * verifyDeveloperPayload looks for its decimal text.
     */
    public static final int BILLING_REQUEST = 10001;
    /**
     * Message codes for mHandler; each one selects the dialog title used in handleMessage.
     */
    private static final int ALERT_WHAT = 1;
    private static final int ERROR_WHAT = 2;
    private static final int SUCCESS_WHAT = 3;

    /**
     * Null means disposed; the setup, inventory, consume and purchase listeners each return early
     * when they see null.
     */
    static IabHelper mHelper = null;
    private static AppActivity mActivity = null;
    /**
     * SKUs from the last checkItemsPurchase call. It starts empty, so a purchase requested before
     * any query launches nothing.
     */
    private static List<String> skuList = new ArrayList<String>();
    /**
     * When false, messages meant for dialogs are only logged.
     */
    private static Boolean useNativeDialog = true;
    private static Boolean mIsGettingInventory = false;
    static Boolean mIsPurchasingItem = false;
    /**
     * Set only by a successful setup; until then every public request returns silently.
     */
    private static Boolean mSetupDone = false;

    /**
     * Stores the helper and activity before starting setup, because the listener reads mHelper to
     * detect disposal. A failed setup leaves mSetupDone false.
     */
    public static void init(AppActivity activity, IabHelper helper) {
        mHelper = helper;
        mActivity = activity;

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    return;
                }

                mSetupDone = true;
                Log.d(TAG, "Setup successful.");
            }
        });
    }

    public static void useNativeDialog(boolean isUse) {
        useNativeDialog = isUse;
    }

    /**
     * Expects SKUs joined by commas, for example "coin_a,coin_b" becomes a two-item list. split
     * does not trim, so "a, b" yields " b".
     */
    public static void checkItemsPurchase(String skus) {
        if (!mSetupDone) {
            return;
        }
        if (!checkIfActionAllowed()) {
            return;
        }
        String[] skuStrs = skus.split(",");
        // The whole list is replaced rather than mutated; Arrays.asList gives a fixed-size list
        // backed by the array.
        skuList = Arrays.asList(skuStrs);
        // Set before posting so a request made during the posting delay is rejected;
        // mGotInventoryListener clears it.
        mIsGettingInventory = true;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks for SKU details of skuList as in-app items and passes no subscription
                    // SKUs.
                    mHelper.queryInventoryAsync(true, skuList, null, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The flag is written into the payload and later decides whether the purchase is reported or
     * consumed.
     */
    public static void purchaseItem(String sku, boolean onlyPurchaseOnce) {
        if (!mSetupDone) {
            return;
        }
        if (!checkIfActionAllowed()) {
            return;
        }
        purchaseItem(sku, "inapp", onlyPurchaseOnce);
    }

    /**
     * Subscriptions always use the one-time payload, so they are reported, never consumed.
     */
    public static void purchaseItemSubscription(String sku) {
        if (!mSetupDone) {
            return;
        }
        if (!checkIfActionAllowed()) {
            return;
        }
        purchaseItem(sku, "subs", true);
    }

    /**
     * Launches only when sku was in the last queried list; otherwise it returns with no callback
     * or alert and mIsPurchasingItem stays false.
     */
    private static void purchaseItem(String sku, String skuType, boolean onlyPurchaseOnce) {
        Log.d(TAG, "Enter purchaseItem.");
        final String payLoad = createPayLoad(sku, onlyPurchaseOnce);

        if (!skuList.isEmpty() && skuList.contains(sku)) {
            // Set before posting so overlapping requests are rejected; mPurchaseFinishedListener
            // clears it.
            mIsPurchasingItem = true;
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    try {
                        mHelper.launchPurchaseFlow(mActivity, sku, skuType, BILLING_REQUEST,
                                mPurchaseFinishedListener, payLoad);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Clears the busy flag before the disposal check so a disposed helper cannot leave requests
     * blocked. On failure native code gets an empty SKU with both flags false. On success, details
     * are sent before restores or consumes.
     */
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    Log.d(TAG, "Query inventory finished.");

                    // Have we been disposed of in the meantime? If so, quit.
                    mIsGettingInventory = false;
                    if (mHelper == null)
                        return;

                    // Is it a failure?
                    if (result.isFailure()) {
                        jniPurchaseCallback("", false, false);
                        return;
                    }

                    Log.d(TAG, "Query inventory was successful.");
                    checkPurchaseDetails(inventory);
                    checkRestorePurchase(inventory);
                }
            };

    /**
     * Adds one entry per skuList SKU in list order, keeping whatever getSkuDetails returns without
     * filtering, then sends the list as one JSON string.
     */
    private static void checkPurchaseDetails(Inventory inventory) {
        List<SkuDetails> itemDetailList = new ArrayList<SkuDetails>();
        for (String skuName : skuList) {
            SkuDetails detail = inventory.getSkuDetails(skuName);
            itemDetailList.add(detail);
        }
        jniItemsDetailCallback(JsonUtil.toJson(itemDetailList));
    }

    /**
     * Sorts owned purchases of listed SKUs by payload and skips any that fail verification.
     * One-time purchases are restored and repeatable ones consumed. When both kinds exist, only
     * the restores are sent in this pass.
     */
    private static void checkRestorePurchase(Inventory inventory) {
        List<Purchase> purchaseList = new ArrayList<Purchase>();
        List<Purchase> consumeList = new ArrayList<Purchase>();

        for (String skuName : skuList) {
            if (inventory.hasPurchase(skuName)) {
                Purchase purchase = inventory.getPurchase(skuName);
                if (purchase == null || !verifyDeveloperPayload(purchase)) {
                    continue;
                }
                if (checkPurchaseOnce(purchase)) {
                    purchaseList.add(purchase);
                    Log.d(TAG, "We have already purchase the item " + skuName + ".");
                } else {
                    consumeList.add(purchase);
                    Log.d(TAG, "We have already purchase the item " + skuName + ". Consuming it.");
                }
            }
        }
        if (!purchaseList.isEmpty()) {
            // restore purchase
            StringBuilder sb = new StringBuilder();
            int total = purchaseList.size();
            // Joins SKUs with commas, e.g. purchases for "a" and "b" give "a,b".
            for (int i = 0; i < total; ++i) {
                Purchase p = purchaseList.get(i);
                String sku = p.getSku();
                sb.append(sku);
                if (i < total - 1) {
                    sb.append(",");
                }
            }
            // isRestore and success are both true.
            jniPurchaseCallback(sb.toString(), true, true);
        } else if (!consumeList.isEmpty()) {
            // consume purchase
            try {
                // Called straight from the inventory listener, not posted through runOnMain.
                mHelper.consumeAsync(consumeList, mConsumeMultiFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pairs purchases and results by index up to the shorter list and collects the SKUs whose
     * result succeeded. They are reported as a successful non-restore purchase, e.g. purchases [a,
     * b] with two successes give "a,b".
     */
    static IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener =
            new IabHelper.OnConsumeMultiFinishedListener() {
                @Override
                public void onConsumeMultiFinished(List<Purchase> purchases,
                                                   List<IabResult> results) {
                    Log.d(TAG, "Cunsume successful!");
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) {
                        return;
                    }
                    int min = 0;
                    if (purchases.size() > results.size()) {
                        min = results.size();
                    } else {
                        min = purchases.size();
                    }
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < min; i++) {
                        if (results.get(i).isSuccess()) {
                            String sku = purchases.get(i).getSku();
                            sb.append(sku);
                            if (i < min - 1) {
                                sb.append(",");
                            }
                        }
                    }
                    String purchaseSuccessSkus = sb.toString();
                    Log.d(TAG, "Cunsume " + purchaseSuccessSkus + " successful!");
                    jniPurchaseCallback(purchaseSuccessSkus, false, true);
                }
            };

    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                    // Cleared before the disposal check so a later request is not blocked.
                    mIsPurchasingItem = false;
                    // if we were disposed of in the meantime, quit.
                    if (mHelper == null)
                        return;

                    if (result.isFailure()) {
                        // A failed flow shows an error dialog and reports an empty SKU as failed.
                        sendMessageByHandler(ERROR_WHAT, mActivity.getString(R.string.purchase_error));
                        jniPurchaseCallback("", false, false);
                        return;
                    }
                    if (!verifyDeveloperPayload(purchase)) {
                        sendMessageByHandler(ERROR_WHAT, mActivity.getString(R.string.purchase_error));
                        // A payload mismatch reports the purchase's own SKU as failed.
                        jniPurchaseCallback(purchase.getSku(), false, false);
                        return;
                    }

                    Log.d(TAG, "Purchase successful.");
                    sendMessageByHandler(SUCCESS_WHAT, mActivity.getString(R.string.purchase_success));
                    // One-time purchases are reported with isRestore true, the same call that
                    // restores make.
                    if (checkPurchaseOnce(purchase)) {
                        String skuName = purchase.getSku();
                        jniPurchaseCallback(skuName, true, true);
                    } else {                        
                        final List<Purchase> purchaseList = new ArrayList<Purchase>();
                        purchaseList.add(purchase);
                        // Consumption is posted to the main thread, and
                        // mConsumeMultiFinishedListener reports the result.
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mHelper.consumeAsync(purchaseList, mConsumeMultiFinishedListener);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            };

    /**
     * Format is prefix, SKU, underscore, request code: createPayLoad("gem", true) gives
     * "purchase_once_gem_10001".
     */
    private static String createPayLoad(String sku, boolean onlyPurchaseOnce) {
        StringBuilder sb = new StringBuilder();
        if (onlyPurchaseOnce) {
            sb.append(PURCHASE_ONCE_PREFIX);
        } else {
            sb.append(PURCHASE_MULTI_PREFIX);
        }
        sb.append(sku).append("_").append(BILLING_REQUEST);
        return sb.toString();
    }

    /**
     * Needs a known prefix, and the payload must contain the SKU and "10001" anywhere, not at
     * fixed positions. For example, "purchase_multi_gem_10001" passes for SKU "gem".
     */
    static boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        boolean res = false;
        if (payload != null && !payload.isEmpty()) {
            if (payload.startsWith(PURCHASE_ONCE_PREFIX)
                    || payload.startsWith(PURCHASE_MULTI_PREFIX)) {
                String skuName = p.getSku();
                if (payload.contains(skuName) && payload.contains(String.valueOf(BILLING_REQUEST))) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * True only for the one-time prefix; any other payload gives false, so callers treat it as
     * consumable. Both callers verify the payload first, so it is non-empty here.
     */
    static boolean checkPurchaseOnce(Purchase p) {
        boolean res = false;
        String payload = p.getDeveloperPayload();
        if (p.getDeveloperPayload().startsWith(PURCHASE_ONCE_PREFIX)) {
            res = true;
        } else if (payload.startsWith(PURCHASE_MULTI_PREFIX)) {
            res = false;
        }
        return res;
    }

    /**
     * Hands the text to mHandler so the dialog shows on the main thread; with native dialogs off
     * it only logs.
     */
    private static void sendMessageByHandler(int type, String msgStr) {
        if (useNativeDialog) {
            Message msg = mHandler.obtainMessage(type);
            msg.obj = msgStr;
            mHandler.sendMessage(msg);
        } else {
            Log.i(TAG, msgStr);
        }
    }

    /**
     * Refuses while an inventory query or purchase is pending, and notifies the user through
     * sendMessageByHandler.
     */
    private static Boolean checkIfActionAllowed() {
        Boolean result = true;
        if (mIsGettingInventory) {
            result = false;
        }
        if (mIsPurchasingItem) {
            result = false;
        }
        if (!result) {
            sendMessageByHandler(ALERT_WHAT, mActivity.getString(R.string.action_not_allowed));
        }
        return result;
    }

    /**
     * Each posted helper call runs on the main looper after 100 ms.
     */
    static void runOnMain(Runnable runnable) {
        mHandler.postDelayed(runnable, 100);
    }

    /**
     * Built on the main looper at class load, so messages sent from any thread are handled there.
     * handleMessage maps each code to a title and shows msg.obj through the activity.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == ALERT_WHAT) {
                mActivity.alert(mActivity.getString(R.string.alert), msg.obj.toString());
            } else if (msg.what == ERROR_WHAT) {
                mActivity.alert(mActivity.getString(R.string.error), msg.obj.toString());
            } else if (msg.what == SUCCESS_WHAT) {
                mActivity.alert(mActivity.getString(R.string.success), msg.obj.toString());
            }
        }
    };

    /**
     * Returns false when no helper is set; otherwise the helper decides whether the result was its
     * own.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper == null ? false : mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Implemented in native code; purchaseType holds one SKU, comma-joined SKUs, or an empty
     * string on failure.
     */
    public static native void jniPurchaseCallback(String purchaseType, boolean isRestore,
                                                  boolean isPurchasedSuccessfully);

    public static native void jniItemsDetailCallback(String detail);
}
