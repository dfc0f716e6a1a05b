package com.tortatix.client.marketbilling;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.StoreBillingService;
import com.tortatix.client.marketbilling.util.Purchase;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingControllerTest {
    private static final String GOLD = "{\"sku\":\"gold\",\"type\":\"inapp\",\"price\":\"$1.99\","
            + "\"title\":\"Gold\",\"description\":\"\"}";
    private static final String COINS = "{\"sku\":\"coins\",\"type\":\"inapp\",\"price\":\"$0.99\","
            + "\"title\":\"Coins\",\"description\":\"\"}";
    private final List<String> calls = ShadowBillingController.calls;
    private StoreBillingService store;
    private AppActivity activity;

    @Before
    public void startGame() throws Exception {
        store = StoreBillingService.bind(RuntimeEnvironment.getApplication());
        store.addItem("gold", "inapp", "$1.99", "Gold");
        store.addItem("coins", "inapp", "$0.99", "Coins");
        store.addItem("vip", "subs", "$4.99", "VIP");
        activity = Robolectric.setupActivity(AppActivity.class);
        BillingController.mIsPurchasingItem = false;
        BillingController.useNativeDialog(false);
        expect();
    }

    /** Runs the main looper until the game has had the expected callbacks, and checks them. */
    private void expect(String... expected) throws InterruptedException {
        for (int i = 0; i < 100 && (i < 3 || calls.size() < expected.length); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(expected), calls);
        calls.clear();
    }

    private void purchaseScreenReturns(int resultCode, Intent data) {
        shadowOf(activity).callOnActivityResult(BillingController.BILLING_REQUEST, resultCode, data);
    }

    @Test
    public void checkItemsPurchaseSendsDetailsAndRestoresOrConsumesOwnedItems() throws Exception {
        BillingController.checkItemsPurchase("gold,coins");
        expect("[" + GOLD + "," + COINS + "]");
        BillingController.purchaseItem("coins", false);
        expect();
        store.pay("coins");
        purchaseScreenReturns(RESULT_CANCELED, null);
        expect(" false false");
        BillingController.purchaseItem("gold", true);
        expect();
        purchaseScreenReturns(RESULT_OK, store.pay("gold"));
        expect("gold true true");
        BillingController.checkItemsPurchase("gold,coins");
        expect("[" + GOLD + "," + COINS + "]", "gold true true");
        BillingController.checkItemsPurchase("coins");
        expect("[" + COINS + "]", "coins false true");
        assertFalse(store.owns("coins"));
    }
}
