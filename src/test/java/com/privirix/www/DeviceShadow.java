package com.privirix.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatFs;

/** Plays the device's part under Robolectric: the figures that Privirix reads from it. */
@Implements(ActivityManager.class)
public class DeviceShadow extends ShadowActivityManager {
	/** The process uses 51200 KB (50 MB). */
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo info = new Debug.MemoryInfo();
		// In KB: 51200 / 1024 = 50 MB, the figure OnCostMem should report.
		info.dalvikPrivateDirty = 51200;
		return new Debug.MemoryInfo[] {info};
	}

	/** 1536 MB of free RAM; blocks of 4096 bytes free: 7812 MB on internal storage (/data), 3000 MB on external storage. */
	static void give(Context context) {
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		// 1536 × 1024 × 1024.
		memInfo.availMem = 1610612736L;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memInfo);
		// 2000000 × 4096 = 8192000000 bytes, 7812.5 MB, reported as 7812. Below, 768000 × 4096
		// bytes is exactly 3000 MB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000000, 2000000, 2000000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 768000, 768000, 768000);
		// The ANDROID_ID that getDeviceId tests derive their expected id from.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}
}
