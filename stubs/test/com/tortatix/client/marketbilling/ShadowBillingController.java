// Stand-in for the game's native side of BillingController's two jni callbacks (the game's C++
// code is not part of this project): a Robolectric shadow that records each call.
package com.tortatix.client.marketbilling;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(BillingController.class)
public class ShadowBillingController {
    public static final List<String> calls = new ArrayList<String>();

    @Implementation
    protected static void jniPurchaseCallback(String skus, boolean isRestore,
            boolean isPurchasedSuccessfully) {
        calls.add(skus + " " + isRestore + " " + isPurchasedSuccessfully);
    }

    @Implementation
    protected static void jniItemsDetailCallback(String detail) {
        calls.add(detail);
    }
}
