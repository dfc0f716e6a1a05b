/*
 * Robolectric tests that drive BillingController's static entry points against a
 * StoreBillingService bound before the activity starts, then compare the callbacks the game
 * received, as recorded in ShadowBillingController.calls, with expected strings. Each test lists
 * items, buys, cancels or forges a purchase screen result, and checks both the callbacks and what
 * the store owns afterwards. expect pumps the main looper and waits so that results posted from
 * billing worker threads arrive before the assertion.
 */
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
    /**
     * These match Gson's output for a SkuDetails: the field names in declaration order, and
     * description empty because the store lists none and optString fills in an empty string.
     */
    private static final String GOLD = "{\"sku\":\"gold\",\"type\":\"inapp\",\"price\":\"$1.99\","
            + "\"title\":\"Gold\",\"description\":\"\"}";
    private static final String COINS = "{\"sku\":\"coins\",\"type\":\"inapp\",\"price\":\"$0.99\","
            + "\"title\":\"Coins\",\"description\":\"\"}";
    /**
     * A static list that lives across tests, so it is cleared before each one.
     */
    private final List<String> calls = ShadowBillingController.calls;
    private StoreBillingService store;
    private AppActivity activity;

    @Before
    public void startGame() throws Exception {
        calls.clear();
        // The store is bound before setupActivity so the activity's billing setup finds it; gold
        // and coins are in-app items, vip is a subscription.
        store = StoreBillingService.bind(RuntimeEnvironment.getApplication());
        store.addItem("gold", "inapp", "$1.99", "Gold");
        store.addItem("coins", "inapp", "$0.99", "Coins");
        store.addItem("vip", "subs", "$4.99", "VIP");
        activity = Robolectric.setupActivity(AppActivity.class);
        // Static flags carry over between tests, so each test starts with no purchase pending and
        // the native dialog off.
        BillingController.mIsPurchasingItem = false;
        BillingController.useNativeDialog(false);
        // Drains the setup callbacks and asserts that none reached the game.
        expect();
    }

    /** Runs the main looper until the game has had the expected callbacks, and checks them. */
    private void expect(String... expected) throws InterruptedException {
        // Runs at least three rounds even when nothing is expected, so late posts still show up,
        // then goes on while too few calls have arrived, up to 100 rounds of 100 ms idle time plus
        // 10 ms of real sleep each.
        for (int i = 0; i < 100 && (i < 3 || calls.size() < expected.length); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives the billing worker threads time to post their results.
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(expected), calls);
        calls.clear();
    }

    private void purchaseScreenReturns(int resultCode, Intent data) {
        // Delivers the purchase screen's answer under the request code BillingController uses.
        shadowOf(activity).callOnActivityResult(BillingController.BILLING_REQUEST, resultCode, data);
    }

    @Test
    public void checkItemsPurchaseSendsDetailsAndRestoresOrConsumesOwnedItems() throws Exception {
        BillingController.checkItemsPurchase("gold,coins");
        expect("[" + GOLD + "," + COINS + "]");
        BillingController.purchaseItem("coins", false);
        expect();
        // Coins becomes owned at the store even though the screen then reports a cancel, which the
        // expected " false false" shows.
        store.pay("coins");
        purchaseScreenReturns(RESULT_CANCELED, null);
        expect(" false false");
        BillingController.purchaseItem("gold", true);
        expect();
        purchaseScreenReturns(RESULT_OK, store.pay("gold"));
        expect("gold true true");
        BillingController.checkItemsPurchase("gold,coins");
        // Owned gold is expected to be reported again next to the listing.
        expect("[" + GOLD + "," + COINS + "]", "gold true true");
        BillingController.checkItemsPurchase("coins");
        expect("[" + COINS + "]", "coins false true");
        // Checking coins alone is expected to report it and leave it no longer owned at the store.
        assertFalse(store.owns("coins"));
    }

    @Test
    public void purchaseItemKeepsOnceOnlyItemsAndConsumesMultiItems() throws Exception {
        BillingController.checkItemsPurchase("gold,coins");
        expect("[" + GOLD + "," + COINS + "]");
        BillingController.purchaseItem("gold", true);
        expect();
        purchaseScreenReturns(RESULT_OK, store.pay("gold"));
        expect("gold true true");
        BillingController.purchaseItem("coins", false);
        expect();
        purchaseScreenReturns(RESULT_OK, store.pay("coins"));
        expect("coins false true");
        // The item bought with true stays owned; the one bought with false is consumed.
        assertTrue(store.owns("gold"));
        assertFalse(store.owns("coins"));
    }

    @Test
    public void purchaseItemSubscriptionBuysASubscription() throws Exception {
        BillingController.checkItemsPurchase("vip");
        // Listing only the subscription is expected to send [null], yet the subscription can still
        // be bought below.
        expect("[null]");
        BillingController.purchaseItemSubscription("vip");
        expect();
        purchaseScreenReturns(RESULT_OK, store.pay("vip"));
        expect("vip true true");
    }

    @Test
    public void nativeDialogShowsBillingMessagesOnlyWhenUsed() throws Exception {
        BillingController.checkItemsPurchase("gold");
        expect("[" + GOLD + "]");
        BillingController.purchaseItem("gold", true);
        expect();
        purchaseScreenReturns(RESULT_CANCELED, null);
        expect(" false false");
        // With the native dialog off, a failed purchase shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        BillingController.useNativeDialog(true);
        BillingController.purchaseItem("gold", true);
        expect();
        purchaseScreenReturns(RESULT_CANCELED, null);
        expect(" false false");
        assertDialog("Error", "Purchase failed.");
        BillingController.purchaseItem("gold", true);
        // A second purchase while the first screen is still open is expected to show the wait
        // alert and send no callback.
        BillingController.purchaseItem("gold", true);
        expect();
        assertDialog("Alert", "Please wait until the last action has finished.");
        purchaseScreenReturns(RESULT_OK, store.pay("gold"));
        expect("gold true true");
        assertDialog("Success", "Purchase successful.");
    }

    private void assertDialog(String title, String message) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(title + ": " + message, dialog.getTitle() + ": " + dialog.getMessage());
    }

    @Test
    public void onlyListedItemsAreBoughtOneActionAtATime() throws Exception {
        BillingController.purchaseItem("gold", true);
        expect();
        // Before any listing, purchaseItem is expected to open no purchase screen.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        BillingController.checkItemsPurchase("gold");
        // A second listing while the first runs is expected to add no second callback.
        BillingController.checkItemsPurchase("gold");
        expect("[" + GOLD + "]");
        BillingController.purchaseItem("gold", true);
        // A listing while a purchase is pending is expected to send nothing.
        BillingController.checkItemsPurchase("gold");
        expect();
        // The data has no RESPONSE_CODE, which IabHelper reads as OK, and its payload names coins
        // while the sku is gold, so the expected failure cannot come from IabHelper.
        String forged = "{\"productId\":\"gold\",\"developerPayload\":\"purchase_once_coins_10001\"}";
        purchaseScreenReturns(RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", forged));
        expect("gold false false");
    }

    @Test
    public void developerPayloadMustNameThePurchaseKindSkuAndRequest() throws Exception {
        // Refused: an empty payload, another first word, another sku, and another final number
        // than the accepted one.
        String[] refused = {"", "gift_gold_10001", "purchase_once_coins_10001", "purchase_once_gold_1"};
        for (String payload : refused) {
            assertFalse(payload, BillingController.verifyDeveloperPayload(purchase(payload)));
        }
        assertTrue(BillingController.verifyDeveloperPayload(purchase("purchase_once_gold_10001")));
        assertTrue(BillingController.checkPurchaseOnce(purchase("purchase_once_gold_10001")));
        assertFalse(BillingController.checkPurchaseOnce(purchase("purchase_multi_gold_10001")));
    }

    private static Purchase purchase(String payload) throws Exception {
        // Builds a gold purchase with the given payload and no token.
        return new Purchase("{\"productId\":\"gold\",\"developerPayload\":\"" + payload + "\"}");
    }
}
