/*
 * Posts a notification when a broadcast arrives with the action "notify_bonus_is_full_receiver".
 * Tapping the notification starts AppActivity the way the launcher would.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtavik.slotsmachine.zeus.R;

public class NotifyBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals("notify_bonus_is_full_receiver")) {
			showNotification(context);
		}
	}
	
	
	/**
	 * 创建启动应用的PendingIntent
	 * 
	 * @param context
	 */
	public static void showNotification(final Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(context,"org.cocos2dx.cpp.AppActivity");
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// NEW_TASK lets a receiver context start an activity; RESET_TASK_IF_NEEDED brings an
			// existing task forward as the launcher does.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			// Notification id 0 is fixed, so each new notification replaces the previous one.
			Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
					.setContentTitle(context.getString(R.string.notify_title))
					.setContentText(context.getString(R.string.notify_info))
					.setContentIntent(pendingIntent).build();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
		} catch (Exception e) {
			
			// Any failure is only printed, so onReceive still returns normally.
			e.printStackTrace();
		}
	}

}
