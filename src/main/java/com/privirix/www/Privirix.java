/*
 * Bridges a Unity game to Android services: memory and disk statistics, AppsFlyer, Chartboost and
 * AdWords calls, push registration, the package name and a device id. Every public method except
 * push_setAccountInfo, getBundleName and getDeviceId returns at once after posting its private
 * underscore-prefixed twin to the main looper, so that work runs later on the UI thread. Measured
 * results go back to Unity as UnitySendMessage calls to a "Scheduler" object. Keys for the ad and
 * tracking libraries are read from the application's manifest meta-data. The Chartboost helpers
 * share the static cb, so cbInit must succeed before cbStart, cbStop, cbDestroy or cbBackPressed;
 * getDeviceId caches its UUID both in a static field and in a private preferences file.
 */
package com.privirix.www;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.push.PollingService;
import org.push.PollingUtils;

public class Privirix {
	/**
	 * Name of the private SharedPreferences file, and the key inside it, where getDeviceId stores
	 * the UUID string so the same id comes back on later launches.
	 */
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	/**
	 * In-process cache of the device id; once set, getDeviceId skips both the preferences and the
	 * system lookups.
	 */
	protected static UUID uuid; 
	/**
	 * Assigned only in _cbInit; the other Chartboost helpers use it without a null check, so they
	 * depend on that init having found its meta-data keys.
	 */
	private static Chartboost cb;
	
	/**
	 * The result is not returned; it arrives later in Unity as an OnCostMem message carrying a
	 * whole number of megabytes.
	 */
	public static void getCostMem()
	{
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                _getCostMem();
            }});
	}
	
	private static void _getCostMem()
	{
		Log.i("privirix", "*** 开始获取应用耗费的内存");
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        ActivityManager activityMgr =
        		(ActivityManager)context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        if (activityMgr != null) {
            // Looks for the process whose name equals the package name; if the list is null or
            // none matches, no message is sent at all.
            List<ActivityManager.RunningAppProcessInfo> runningProcess = activityMgr.getRunningAppProcesses();
            if (runningProcess != null)
            {
            	for (ActivityManager.RunningAppProcessInfo p : runningProcess)
            	{
            		if (p.processName.equals(context.getPackageName()))
            		{
            			int[] pids = new int[]{p.pid};
            	        Debug.MemoryInfo[] memInfo = activityMgr.getProcessMemoryInfo(pids);
            	        // getTotalPrivateDirty is in kilobytes, so integer division by 1024 gives
            	        // truncated megabytes: 153700 KB becomes 150.
            	        int memSize = memInfo[0].getTotalPrivateDirty() / 1024;
            			UnityPlayer.UnitySendMessage("Scheduler", "OnCostMem", "" + memSize);
            			break;
            		}
            	}
            }
        }
	}

	/**
	 * Asynchronous like getCostMem; one run sends both an OnFreeMem and an OnFreeDist message.
	 */
	public static void getFreeMem()
	{
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            	_getFreeMem();
            }});
	}
	
	private static void _getFreeMem()
	{
		Log.i("privirix", "*** 开始获取剩余的内存");
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        ActivityManager activityMgr =
        		(ActivityManager)context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        if (activityMgr != null) {
	        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
	        activityMgr.getMemoryInfo(memInfo);
	        long availMem = memInfo.availMem;
	        // availMem is in bytes, and two divisions by 1024 give megabytes, e.g. 2147483648
	        // bytes becomes 2048.
	        UnityPlayer.UnitySendMessage("Scheduler", "OnFreeMem", "" + availMem / 1024 / 1024);
	        
	        // 获取剩余磁盘空间
	        int freeDist = Math.min(freeSpace(false), freeSpace(true));
	        // freeSpace gives -1 for a volume it could not stat, so the minimum is -1 whenever
	        // either volume failed; the maximum then picks the readable one, e.g. internal 512 and
	        // external -1 gives 512. If both fail, -1 is sent.
	        if (freeDist == -1) {
	        	freeDist = Math.max(freeSpace(false), freeSpace(true));
	        }
	        Log.i("privirix", "*** 剩余硬盘容量：" + freeDist);
	        UnityPlayer.UnitySendMessage("Scheduler", "OnFreeDist", "" + freeDist);
        }
	}
	
	/**
	 * Free megabytes on the data partition (false) or external storage (true), or -1 without
	 * stats. The long cast keeps the product from overflowing int: 1000000 blocks of 4096 bytes is
	 * 4096000000, which yields 3906.
	 */
	private static int freeSpace(boolean external) {
		StatFs stats = getStats(external);
		return stats == null? -1: (int)(stats.getAvailableBlocks()*(long)stats.getBlockSize()/1024/1024);
	}

	/**
	 * Any exception while resolving the path or building StatFs is absorbed and turned into null,
	 * which freeSpace maps to -1.
	 */
	private static StatFs getStats(boolean external) {
		StatFs stats = null;
		try {
			String path = external ? 
				Environment.getExternalStorageDirectory().getAbsolutePath():
				Environment.getDataDirectory().getAbsolutePath();
			stats = new StatFs(path);
		} catch ( Exception ex) {
			stats = null;
		}
		return stats;
	}
	
	// appsflyer
	public static void afInit()
	{
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            	_afInit();
            }});		
	}
	/**
	 * Tracking is started only when both AppsFlyerkey and AppsFlyerCurrencyCode are present; with
	 * the key alone the key is set but nothing is sent. Any exception during lookup is only
	 * logged.
	 */
	private static void _afInit()
	{
		try 
		{
	        ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(
	        		UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA
	        		);
	        Bundle aBundle = ai.metaData;
			if (aBundle.containsKey("AppsFlyerkey"))
			{
		        String key = aBundle.getString("AppsFlyerkey");
				Log.i("af", "*** 初始化af，key="+key);
		        AppsFlyerLib.setAppsFlyerKey(key);
			
				if (aBundle.containsKey("AppsFlyerCurrencyCode"))
				{
					String currCode = aBundle.getString("AppsFlyerCurrencyCode");
					Log.i("af", "*** 设置af，CurrCode="+currCode);
					AppsFlyerLib.setCurrencyCode(currCode);
					// This posts another Runnable, so the first tracking call runs after this
					// method has returned rather than inline.
					afSendTracking();
				} else {
					Log.i("af", "*** 未找到初始化af，CurrCode");
				}
			} else {
				Log.i("af", "*** 未找到初始化af，key");
			}
		} catch (Exception ex) {
			Log.i("af", ex.getMessage());
			Log.i("af", ex.toString());
		}
	}
	
	public static void afSendTracking()
	{
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            	_afSendTracking();
            }});
	}
	private static void _afSendTracking()
	{
		Log.i("af", "*** send tracking");
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        AppsFlyerLib.sendTracking(context);
	}
	
	/**
	 * The parameters are final so the posted Runnable can capture them for the later call on the
	 * main thread.
	 */
	public static void afSendTrackingWithEvent(final String eventName, final String value)
	{
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            	_afSendTrackingWithEvent(eventName, value);
            }});
	}
	private static void _afSendTrackingWithEvent(String eventName, String value)
	{
		Log.i("af", "*** send tracking with event.");
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        AppsFlyerLib.sendTrackingWithEvent(
        		context, 
        		eventName, 
        		value);
	}
	

	// ChartBoost
	public static void cbInit()
	{
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            	_cbInit();
            }});
	}
	/**
	 * Creates the shared Chartboost instance only when both ChartBoostAppID and ChartBoostAppSign
	 * exist in meta-data; otherwise cb keeps its previous value.
	 */
	private static void _cbInit()
	{
		try {
			ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(
					UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			if (aBundle.containsKey("ChartBoostAppID") && aBundle.containsKey("ChartBoostAppSign")) {
				String chartBoostAppID = aBundle.getString("ChartBoostAppID");
				String chartBoostAppSign = aBundle.getString("ChartBoostAppSign");
				Log.i("chartboost", "*** 初始化chartboost ID=" + chartBoostAppID + ", ChartBoost Sign="
						+ chartBoostAppSign);
				cb = Chartboost.sharedChartboost();
				cb.onCreate(UnityPlayer.currentActivity, chartBoostAppID, chartBoostAppSign, null);
			} else {
				Log.i("chartboost", "*** 未找到初始化chartboost");
			}
		} catch (Exception ex) {
			Log.i("chartboost", ex.getMessage());
			Log.i("chartboost", ex.toString());
		}
		
	}
	
	public static void cbStart()
	{
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            	_cbStart();
            }});
	}
	/**
	 * Runs onStart with the current activity, then startSession, then showInterstitial, all on the
	 * instance set up by _cbInit.
	 */
	private static void _cbStart()
	{
		Log.i("chartboost", "*** chartboost start");
		cb.onStart(UnityPlayer.currentActivity);
		cb.startSession();
		cb.showInterstitial();
	}
	
	public static void cbStop()
	{
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            	_cbStop();
            }});
	}
	/**
	 * Passes the current activity to the shared instance's onStop.
	 */
	private static void _cbStop()
	{
		Log.i("chartboost", "*** chartboost stop");
		cb.onStop(UnityPlayer.currentActivity);
	}
	
	public static void cbDestroy()
	{
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            	_cbDestroy();
            }});
	}
	/**
	 * Passes the current activity to the shared instance's onDestroy.
	 */
	private static void _cbDestroy()
	{
		Log.i("chartboost", "*** chartboost Destroy");
		cb.onDestroy(UnityPlayer.currentActivity);
	}
	
	public static void cbBackPressed()
	{
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            	_cbBackPressed();
            }});
	}
	/**
	 * Forwards a back press to the shared instance.
	 */
	private static void _cbBackPressed()
	{
		Log.i("chartboost", "*** chartboost onBackPressed");
		cb.onBackPressed();
	}
	
	// AdWords
	public static void AdWordsInit()
	{
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            	_AdWordsInit();
            }});
	}
	/**
	 * All three AdWords keys must be present. Values are read with get and toString rather than
	 * getString, so a number in the manifest still becomes a string instead of null. Each call
	 * reports a conversion once.
	 */
	private static void _AdWordsInit()
	{
		try {
			ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(
					UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			if (aBundle.containsKey("AdWordsAppID") 
					&& aBundle.containsKey("AdWordsAppSign")
					&& aBundle.containsKey("AdWordsAppValue"))
			{
				String AdWordsAppID = aBundle.get("AdWordsAppID").toString();
				String AdWordsAppSign = aBundle.get("AdWordsAppSign").toString();
				String AdWordsAppValue = aBundle.get("AdWordsAppValue").toString(); 
				Log.i("Adwords", "*** 初始化Adwords ID=" + AdWordsAppID + ", ChartBoost Sign="+AdWordsAppSign);
				AdWordsConversionReporter.reportWithConversionId(
							UnityPlayer.currentActivity, 
							AdWordsAppID,
							AdWordsAppSign,
							AdWordsAppValue,
							true); 
			
			} else {
				Log.i("Adwords", "*** 未找到初始化Adwords");
			}
		} catch (Exception ex) {
			Log.i("chartboost", ex.getMessage());
			Log.i("chartboost", ex.toString());
		}
		
	}
	
	// 设置推送的账号
	public static void push_setAccountInfo(String DBUser, String serverURL, int GameID,
			int serverID, String NotificationTitle)
	{
		// Runs synchronously on the calling thread. The account values are stored in MsgUtil's
		// static fields before registration and before polling is restarted.
		org.push.MsgUtil.g_nServerID = serverID;
		org.push.MsgUtil.g_nGameID = GameID;
		org.push.MsgUtil.g_sUser = DBUser; // 游戏登录的换回账号
		org.push.MsgUtil.g_sNotificationTitle = NotificationTitle; // 推送的标题
		
		// push:注册
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("gameid", String.valueOf(GameID)));
		params.add(new BasicNameValuePair("server", String.valueOf(serverID)));
		params.add(new BasicNameValuePair("account", DBUser));
		params.add(new BasicNameValuePair("deviceid", ""));
		params.add(new BasicNameValuePair("os", "android"));
		org.push.MsgUtil.g_sServerURL = serverURL; // 推送服务器配置
		// serverURL is joined directly to "/lib/register.php", so a trailing slash on it would
		// produce a doubled slash.
		org.push.MsgUtil.sendReqeust(serverURL + "/lib/register.php", params);
		
		// Any polling under this action is stopped before it is started again with an interval
		// argument of 3 * 60 = 180, so each call restarts polling after the new MsgUtil values are
		// set.
		PollingUtils.stopPollingService(UnityPlayer.currentActivity, PollingService.class,
				"org.push.pollingservice.action");
		PollingUtils.startPollingService(UnityPlayer.currentActivity, 3 * 60, PollingService.class,
				"org.push.pollingservice.action");
	}
	
	/**
	 * Returns an empty string if the package lookup throws NameNotFoundException.
	 */
	public static String getBundleName()
	{
		String bundleName = "";
		try {
		    PackageInfo info = UnityPlayer.currentActivity.getPackageManager()
					.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			bundleName = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			
	    }
		return bundleName;
	}
	
	/**
	 * Resolution order: the cached uuid, then the stored preferences string, then a UUID derived
	 * from ANDROID_ID unless it equals the literal checked below, then one from the telephony
	 * device id, and finally a random UUID. A newly derived value is committed to preferences, so
	 * later launches reuse it.
	 */
	public static String getDeviceId()
	{
		if (uuid == null) { 
	        Context context = UnityPlayer.currentActivity;
	    	final SharedPreferences prefs = context.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
	        final String id = prefs.getString( PREFS_DEVICE_ID, null );
	        if( id != null ) {
	            // Use the ids previously computed and stored in the prefs file
	            uuid = UUID.fromString(id);
	 
	        } else {
	            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	            // Use the Android ID unless it's broken, in which case fallback on deviceId,
	            // unless it's not available, then fallback on a random number which we store to a prefs file
	            try {
	                if (!"9774d56d682e549c".equals(androidId)) {
						// nameUUIDFromBytes builds a name-based UUID from the bytes, so the same
						// ANDROID_ID always maps to the same UUID.
						uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
	                } else {
	                    final String deviceId = ( (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE ) ).getDeviceId();
	                    uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
	                }
	            } catch (UnsupportedEncodingException e) {
	                // Rethrown unchecked because the method declares no checked exceptions.
	                throw new RuntimeException(e);
	            }
	            // Write the value out to the prefs file
	            prefs.edit().putString( PREFS_DEVICE_ID, uuid.toString()).commit();
	        }
	    }
		// Logged on each call, whether the value came from the cache or was just derived.
		Log.i("DeviceId", uuid.toString());
	    return uuid.toString();
	}
	
}
