// Stand-in for the Chartboost ad SDK: one shared instance that logs each call with the app id it was
// created with (tag "Chartboost"). No ad is fetched or shown.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
	private static Chartboost shared;
	private String appId;

	public static Chartboost sharedChartboost() {
		if (shared == null) shared = new Chartboost();
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
		this.appId = appId;
		log("onCreate signature=" + appSignature);
	}

	public void onStart(Activity activity) { log("onStart"); }

	public void startSession() { log("startSession"); }

	public void showInterstitial() { log("showInterstitial"); }

	public void onStop(Activity activity) { log("onStop"); }

	public void onDestroy(Activity activity) { log("onDestroy"); }

	public void onBackPressed() { log("onBackPressed"); }

	private void log(String call) { Log.i("Chartboost", call + " appId=" + appId); }
}
