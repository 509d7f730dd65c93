/*
 * Fetches the account's pending push message from the server and shows it as a notification, once
 * per start of the service. onHandleIntent runs on the IntentService worker thread, so the
 * blocking POST in MsgUtil.sendReqeust does not hold up the main thread. It reads its request
 * fields and the notification title from the static fields in MsgUtil. If those are unset, the
 * request fails, so nothing is shown.
 */
package org.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** Started by the polling alarm: asks the push server for the account's message and shows it. */
public class PollingService extends IntentService {
	public PollingService() {
		super("PollingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("gameid", String.valueOf(MsgUtil.g_nGameID)));
		params.add(new BasicNameValuePair("server", String.valueOf(MsgUtil.g_nServerID)));
		params.add(new BasicNameValuePair("account", MsgUtil.g_sUser));
		String msg = MsgUtil.sendReqeust(MsgUtil.g_sServerURL + "/lib/getmsg.php", params);
		// A failed request returns null and an answer with no body returns an empty string;
		// neither posts a notification.
		if (msg == null || msg.isEmpty()) return;

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From API 26 a notification needs a channel, so the "push" channel is created first; on
		// later polls the call finds the existing channel.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, "push");
		} else {
			builder = new Notification.Builder(this);
		}
		// The fixed id 1 makes a new message replace the previous notification rather than add
		// another; auto-cancel removes it when tapped.
		manager.notify(1, builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(MsgUtil.g_sNotificationTitle).setContentText(msg).setAutoCancel(true).build());
	}
}
