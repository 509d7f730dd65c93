/*
 * Calls every Privirix entry point once, in the order a game would, and prints what the stubs log
 * and the notification that a real poll produces. The push server URL can be changed with
 * -Dpush.url. Nothing is asserted, so a server that isn't running shows up only as a missing
 * notification line.
 */
package com.privirix.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.push.PollingService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part under Robolectric and calls every entry point as the C# side would.
 * Run with mvn test -Dtest=UnityHostExample, after java stubs/PushServer.java 8080 "Your energy is full".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceShadow.class)
public class UnityHostExample {
	@Test
	public void playUnity() throws InterruptedException {
		// Sending ShadowLog to stdout is what makes the stubs' log lines appear in the run.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;
		DeviceShadow.give(activity);

		Privirix.getCostMem();
		Privirix.getFreeMem();
		Privirix.afInit();
		Privirix.afSendTrackingWithEvent("purchase", "0.99");
		Privirix.cbInit();
		Privirix.cbStart();
		Privirix.cbBackPressed();
		Privirix.cbStop();
		Privirix.cbDestroy();
		Privirix.AdWordsInit();
		// Runs the tasks the calls posted to the main looper, so their messages are logged before
		// the output below.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("bundle name: " + Privirix.getBundleName());
		System.out.println("device id: " + Privirix.getDeviceId());

		// Registers the account and schedules the polling alarm; the test then starts
		// PollingService from the alarm's saved intent instead of waiting for it to fire.
		Privirix.push_setAccountInfo("player1", System.getProperty("push.url", "http://127.0.0.1:8080"), 1, 1, "Energy");
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		PollingService service = Robolectric.buildService(PollingService.class, intent).create().startCommand(0, 1).get();
		// The intent is handled off the test thread; this checks every 50 ms, for at most about 5
		// s, until the service stops itself.
		for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
					+ n.extras.getString(Notification.EXTRA_TEXT));
		}
	}
}
