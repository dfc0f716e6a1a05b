package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.vending.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsWithBillingSetUp() {
        StoreBillingService.bind(app);
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isResumed());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void setupWithoutBillingServiceShowsAlert() {
        Robolectric.setupActivity(AppActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Alert", dialog.getTitle().toString());
        assertTrue(dialog.getMessage().toString()
                .startsWith("Problem setting up In-app Billing: IabResult: "));
    }

    @Test
    public void destroyUnbindsBillingService() {
        StoreBillingService.bind(app);
        ActivityController<AppActivity> controller =
                Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
