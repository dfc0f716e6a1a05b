/*
 * Game activity that starts Flurry analytics and the billing cycle when created, offers purchase
 * results to billing first, and releases billing when destroyed.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.tortatix.client.marketbilling.BillingCycle;
import com.valtavik.slotsmachine.zeus.R;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    private BillingCycle mBillingCycle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new FlurryAgent.Builder().build(this, getString(R.string.flurry_id));
        AnalyticsController.init(this);
        mBillingCycle = new BillingCycle(this);
        mBillingCycle.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that billing does not claim fall through to the engine activity.
        if (!mBillingCycle.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        mBillingCycle.onDestroy();
        super.onDestroy();
    }

    public void alert(String title, String message) {
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }
}
