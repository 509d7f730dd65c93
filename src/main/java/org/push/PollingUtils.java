/*
 * Schedules and cancels a repeating alarm that starts a service with an action. Both methods get
 * their PendingIntent from operation, so stop matches the one start scheduled.
 */
package org.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Schedules a service to be started with an action at once and then every given number of seconds. */
public class PollingUtils {
	public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first trigger is now; seconds is widened to long before multiplying, so large
		// intervals don't overflow int.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), seconds * 1000L,
				operation(context, cls, action));
	}

	public static void stopPollingService(Context context, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(operation(context, cls, action));
	}

	/**
	 * cancel matches by request code 0 and intent equality (component and action, not extras), so
	 * the same service and action give the same alarm.
	 */
	private static PendingIntent operation(Context context, Class<?> cls, String action) {
		Intent intent = new Intent(context, cls).setAction(action);
		return PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
