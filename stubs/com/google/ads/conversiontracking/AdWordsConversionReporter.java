// Stand-in for Google's AdWords conversion tracking SDK: logs each conversion it is handed (tag
// "AdWords"). Nothing is reported anywhere.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
	public static void reportWithConversionId(Context context, String conversionId, String label, String value,
			boolean isRepeatable) {
		Log.i("AdWords", "conversion id=" + conversionId + " label=" + label + " value=" + value + " repeatable=" + isRepeatable);
	}
}
