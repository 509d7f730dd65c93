// Stand-in for Unity's UnityPlayer, the host that loads this plug-in: it holds the game's Activity and
// logs each message sent to the C# side (tag "Unity"), e.g. "Scheduler.OnCostMem: 12".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	/**
	 * Null until a test sets it; Unity sets it itself.
	 */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
