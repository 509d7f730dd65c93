/*
 * Checks each Privirix entry point under Robolectric by reading what it logs through the stubbed
 * UnityPlayer, AppsFlyer, Chartboost and AdWords classes. DeviceShadow supplies the memory,
 * storage and ANDROID_ID figures. Settings come from the app's manifest meta-data, which some
 * tests remove to reach the missing-key paths.
 */
package com.privirix.www;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceShadow.class)
public class PrivirixTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		// The entry points take no Context, so the Activity is handed to them through
		// UnityPlayer.currentActivity.
		UnityPlayer.currentActivity = activity;
		DeviceShadow.give(activity);
		// Privirix.uuid is static, so an id cached by one test would otherwise carry into the
		// next.
		Privirix.uuid = null;
	}

	/** Runs what Privirix posted to the main looper, then returns what the tag logged. */
	private static List<String> logged(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
		return messages;
	}

	/**
	 * Reinstalling the edited PackageInfo makes later meta-data lookups miss the key for the rest
	 * of this test.
	 */
	private void removeMetaData(String key) throws Exception {
		PackageManager pm = activity.getPackageManager();
		PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		info.applicationInfo.metaData.remove(key);
		shadowOf(pm).installPackage(info);
	}

	@Test
	public void costMemSendsWholeMegabytesOfThePackagesProcessOnly() {
		Privirix.getCostMem();
		// DeviceShadow reports 51200 KB, and 51200 / 1024 gives 50 whole megabytes.
		assertEquals(List.of("Scheduler.OnCostMem: 50"), logged("Unity"));

		ShadowLog.clear();
		// With a foreign process as the only one running, the package's own process isn't found,
		// so nothing is sent.
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other", 7, null);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(other));
		Privirix.getCostMem();
		assertEquals(List.of(), logged("Unity"));
	}

	@Test
	public void freeMemSendsFreeRamAndTheSmallerVolume() {
		Privirix.getFreeMem();
		// 1610612736 / 1048576 = 1536 MB free RAM; internal 2000000 × 4096 bytes ≈ 7812 MB and
		// external 768000 × 4096 = 3000 MB, so the smaller 3000 is sent.
		assertEquals(List.of("Scheduler.OnFreeMem: 1536", "Scheduler.OnFreeDist: 3000"), logged("Unity"));
	}

	@Test
	public void freeDistTakesTheOtherVolumeWhenOneFails() {
		// A Path proxy that throws on every call makes reading the external volume fail, leaving
		// internal storage's 7812 MB.
		ShadowEnvironment.setExternalStorageDirectory((Path) Proxy.newProxyInstance(Path.class.getClassLoader(),
				new Class<?>[] {Path.class}, (proxy, method, args) -> { throw new IllegalStateException("unmounted"); }));
		Privirix.getFreeMem();
		assertEquals("Scheduler.OnFreeDist: 7812", logged("Unity").get(1));
	}

	@Test
	public void afInitHandsKeyAndCurrencyToAppsFlyerAndSendsTracking() {
		Privirix.afInit();
		assertEquals(List.of("sendTracking key=yourAppsFlyerKey currency=USD"), logged("AppsFlyer"));
	}

	@Test
	public void afInitSendsNoTrackingWithoutCurrencyCode() throws Exception {
		removeMetaData("AppsFlyerCurrencyCode");
		Privirix.afInit();
		// Without the currency meta-data no tracking call is made at all.
		assertEquals(List.of(), logged("AppsFlyer"));
	}

	@Test
	public void afSendTrackingWithEventHandsTheEventToAppsFlyer() {
		Privirix.afSendTrackingWithEvent("purchase", "0.99");
		// The stub appends key and currency; splitting them off compares only the event and its
		// value.
		assertEquals("sendTrackingWithEvent purchase=0.99", logged("AppsFlyer").get(0).split(" key=")[0]);
	}

	@Test
	public void cbInitCreatesChartboostWithIdAndSignatureOnly() throws Exception {
		Privirix.cbInit();
		assertEquals(List.of("onCreate signature=yourChartBoostAppSign appId=yourChartBoostAppID"), logged("Chartboost"));

		ShadowLog.clear();
		// Removing just the signature stops onCreate, so both the id and the signature are needed.
		removeMetaData("ChartBoostAppSign");
		Privirix.cbInit();
		assertEquals(List.of(), logged("Chartboost"));
	}

	@Test
	public void cbSessionStartsWithAnInterstitialAndPassesTheRestOn() {
		Privirix.cbInit();
		Privirix.cbStart();
		Privirix.cbBackPressed();
		Privirix.cbStop();
		Privirix.cbDestroy();
		List<String> calls = new ArrayList<>();
		// Dropping the app id leaves the call order, which shows cbStart follows onStart with
		// startSession and showInterstitial.
		for (String message : logged("Chartboost")) calls.add(message.replace(" appId=yourChartBoostAppID", ""));
		assertEquals(List.of("onCreate signature=yourChartBoostAppSign", "onStart", "startSession", "showInterstitial",
				"onBackPressed", "onStop", "onDestroy"), calls);
	}

	@Test
	public void adWordsReportsTheConversionFromMetaData() {
		Privirix.AdWordsInit();
		assertEquals(List.of("conversion id=123456789 label=yourAdWordsLabel value=0.99 repeatable=true"), logged("AdWords"));
	}

	@Test
	public void bundleNameIsThePackageName() {
		assertEquals("com.privirix.www", Privirix.getBundleName());
	}

	@Test
	public void deviceIdComesFromAndroidIdAndTheStoredOneStays() {
		String id = Privirix.getDeviceId();
		// The expected id is the name-based UUID of the ANDROID_ID's UTF-8 bytes.
		assertEquals(UUID.nameUUIDFromBytes("a1b2c3d4e5f60718".getBytes(UTF_8)).toString(), id);

		// With the static cache cleared and ANDROID_ID changed, the first id still comes back, so
		// an id stored earlier wins over a fresh one.
		Privirix.uuid = null;
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
		assertEquals(id, Privirix.getDeviceId());
	}

	@Test
	public void deviceIdUsesThePhoneIdWhenAndroidIdIsTheBrokenOne() {
		// For this ANDROID_ID, which the test names broken, the id is derived from the
		// TelephonyManager device id instead.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes(UTF_8)).toString(), Privirix.getDeviceId());
	}
}
