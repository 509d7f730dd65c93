package org.push;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/** The push account, set by Privirix.push_setAccountInfo, and the requests to the push server. */
public class MsgUtil {
	public static int g_nServerID, g_nGameID;
	public static String g_sUser, g_sNotificationTitle, g_sServerURL;

	/** POSTs params form-encoded on the caller's thread; returns the answer's body, or null if the request fails. */
	public static String sendReqeust(String url, List<NameValuePair> params) {
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair p : params) {
				// An ampersand goes only between pairs, so an empty list gives an empty body.
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Setting doOutput makes HttpURLConnection send a POST with the form as its body;
			// without it a GET would go out.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// An HTTP error status makes getInputStream throw, so such an answer also gives null.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception ex) {
			Log.i("push", "*** request failed: " + url + " " + ex);
			return null;
		}
	}
}
