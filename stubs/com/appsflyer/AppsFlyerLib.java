// Stand-in for the AppsFlyer SDK: keeps the key and currency and logs each tracking call with them
// (tag "AppsFlyer"). Nothing is sent anywhere.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	private static String key, currencyCode;

	public static void setAppsFlyerKey(String appsFlyerKey) { key = appsFlyerKey; }

	public static void setCurrencyCode(String code) { currencyCode = code; }

	public static void sendTracking(Context context) {
		Log.i("AppsFlyer", "sendTracking key=" + key + " currency=" + currencyCode);
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String value) {
		Log.i("AppsFlyer", "sendTrackingWithEvent " + eventName + "=" + value + " key=" + key + " currency=" + currencyCode);
	}
}
