/*
 * Ties billing to the activity lifecycle. onCreate builds an IabHelper from the purchase_id key
 * string and starts setup with a listener that shows an alert on failure. It then passes the same
 * helper to BillingController.init. Activity results are forwarded to this instance's helper, and
 * onDestroy disposes it.
 */
package com.tortatix.client.marketbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valtavik.slotsmachine.zeus.R;
import com.tortatix.client.marketbilling.util.IabHelper;
import com.tortatix.client.marketbilling.util.IabResult;

import org.cocos2dx.cpp.AppActivity;

public class BillingCycle {
    public static final String TAG = "BillingCycle";

    private IabHelper mHelper = null;

    private AppActivity mActivity;

    /**
     * The activity must be an AppActivity, or the cast throws ClassCastException.
     */
    public BillingCycle(Activity activity) {
        mActivity = (AppActivity) activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        String base64EncodedPublicKey = mActivity.getString(R.string.purchase_id);
        // The key string comes from resources; this helper is the one BillingController also uses.
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    mActivity.alert("Alert", "Problem setting up In-app Billing: " + result);
                    return;
                }
                if (mHelper == null) {
                    mActivity.alert("Alert", "Already disposed in the meantime.");
                    return;
                }
                Log.d(TAG, "Setup successful.");
            }
        });

        // init BillingController.mHelper;
        BillingController.init(mActivity, mHelper);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper == null ? false : mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores a pending-operation error from dispose and clears the reference regardless, so
     * handleActivityResult then returns false.
     */
    public void onDestroy() {
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
            }
        }
        mHelper = null;

    }

}
