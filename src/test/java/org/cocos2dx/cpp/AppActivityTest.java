/*
 * Robolectric tests of the game activity's startup and teardown and of the helpers it wires up:
 * the billing bind and its failure alert, unbinding on destroy, analytics events logged under the
 * FlurryAgent tag, and the bonus notification broadcast.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.StoreBillingService;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsWithBillingSetUp() {
        // The bind makes the store answer the billing intent; the next test leaves it out to get
        // the failure alert.
        StoreBillingService.bind(app);
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isResumed());
        // Exactly one connection is expected, the billing one.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Flurry was built in onCreate, so an event logged afterwards is expected to be recorded.
        assertEquals(FlurryEventRecordStatus.kFlurryEventRecorded, FlurryAgent.logEvent("start"));
    }

    @Test
    public void setupWithoutBillingServiceShowsAlert() {
        // With no service set for the bind intent, IabHelper's setup ends with
        // BILLING_UNAVAILABLE, and idle lets any posted connection callback run before the check.
        Robolectric.setupActivity(AppActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Alert", dialog.getTitle().toString());
        // The message is expected to end with IabResult.toString, which begins with "IabResult: ".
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
        // Destroying the activity is expected to unbind the single billing connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Collects the FlurryAgent messages and clears the log, so each call returns only what was
     * logged since the previous one.
     */
    private static List<String> flurryLog() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            messages.add(item.msg);
        }
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void analyticsEventsReachFlurry() {
        Robolectric.setupActivity(AppActivity.class);
        ShadowLog.clear();
        AnalyticsController.recording("spin");
        // Nothing is logged until the main looper runs, so recording posts its work there.
        assertEquals(0, flurryLog().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("FlurryAgent record start", "FlurryAgent record end"), flurryLog());
        AnalyticsController.recording("win", "{\"coins\":\"10\"}");
        AnalyticsController.recording("win", "{bad json");
        // Each recording adds two messages, including the one with malformed JSON.
        assertEquals(4, flurryLog().size());
        AnalyticsController.startRecording("bonus", "{\"level\":\"2\"}");
        AnalyticsController.startRecording("bonus");
        // Starting the same name twice keeps one entry in recordList.
        assertEquals(List.of("bonus"), AnalyticsController.recordList);
        AnalyticsController.stopRecording("bonus");
        AnalyticsController.stopRecording("bonus");
        // Only one start and end pair is expected for the two starts, then one message saying
        // bonus was in recording and one saying it was not.
        assertEquals(List.of("FlurryAgent record start", "FlurryAgent record end",
                "bonus is in recording.", "bonus is not in recording."), flurryLog());
        assertTrue(AnalyticsController.recordList.isEmpty());
    }

    @Test
    public void bonusBroadcastPostsNotificationThatOpensTheGame() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A direct call with another action posts nothing, since only one notification is counted
        // after the real broadcast.
        new NotifyBroadcastReceiver().onReceive(app, new Intent("other"));
        app.sendBroadcast(new Intent("notify_bonus_is_full_receiver"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bonus is full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your bonus is ready to collect.",
                notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent is expected to open AppActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), opens.getComponent().getClassName());
    }
}
