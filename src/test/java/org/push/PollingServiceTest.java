/*
 * Tests PollingService against an HTTP server in the test process, on a free loopback port. The
 * server records each /lib/ request's path and form body and answers getmsg.php with the message
 * field, and other paths with ok. setUp registers an account through Privirix.push_setAccountInfo,
 * which schedules the polling alarm. poll then starts the service from that alarm's intent, waits
 * for it, and returns the posted notifications.
 */
package org.push;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.privirix.www.Privirix;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PollingServiceTest {
	/**
	 * The server's handler thread appends while the test thread reads, hence a concurrent list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * volatile so the handler thread sees what a test sets; left empty, getmsg.php answers with no
	 * body.
	 */
	private volatile String message = "";
	private HttpServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back later through getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/lib/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			byte[] answer = (path.equals("/lib/getmsg.php") ? message : "ok").getBytes(UTF_8);
			// For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown
			// length.
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;
		Privirix.push_setAccountInfo("player 1", "http://127.0.0.1:" + server.getAddress().getPort(), 7, 3, "Energy");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	/** Starts the service that the polling alarm names, as Android would, and waits until it is done. */
	private List<Notification> poll() throws InterruptedException {
		Intent intent = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
		PollingService service = Robolectric.buildService(PollingService.class, intent).create().startCommand(0, 1).get();
		for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
		// The ids 7 and 3 from setUp are sent as form fields, and the space in "player 1" is
		// encoded as +.
		assertEquals("/lib/getmsg.php gameid=7&server=3&account=player+1", requests.get(requests.size() - 1));
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void setAccountInfoRegistersTheDeviceAndKeepsOnePollingEveryThreeMinutes() {
		// Calling again with the same account leaves one alarm, because the equal PendingIntent
		// replaces the one setUp scheduled.
		Privirix.push_setAccountInfo("player 1", "http://127.0.0.1:" + server.getAddress().getPort(), 7, 3, "Energy");
		assertEquals("/lib/register.php gameid=7&server=3&account=player+1&deviceid=&os=android", requests.get(0));
		assertEquals(1, alarms().getScheduledAlarms().size());
		// Three minutes is 3 × 60 × 1000 = 180000 ms.
		assertEquals(180000, alarms().peekNextScheduledAlarm().interval);
	}

	@Test
	public void pollingShowsTheServersMessageUnderTheTitle() throws InterruptedException {
		message = "Your energy is full";
		Notification notification = poll().get(0);
		assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your energy is full", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void pollingShowsNothingForAnEmptyAnswer() throws InterruptedException {
		// An empty message is sent with no body, MsgUtil reads that as an empty string, and no
		// notification is posted.
		assertEquals(List.of(), poll());
	}
}
