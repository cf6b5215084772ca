/*
 * Sends POST requests over HTTPS and returns the response body as UTF-8 text. postJson and
 * postForm build the body, and every call ends in post. post returns null on any failure: a bad or
 * non-HTTPS URL, a timeout, a status outside 2xx or an I/O error. postJson and postFormSafe turn
 * that null into an empty string, while postForm passes it on. The single instance is created
 * lazily and holds no state, so callers may share it.
 */
package com.taltalor.sdk.wechat;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 *  HTTPS请求: 只信任系统的证书, 返回响应内容
 */
public class SecureHttpClient {

	private static SecureHttpClient instance;

	/**
	 * synchronized so that two threads asking at once cannot each create an instance.
	 */
	public static synchronized SecureHttpClient getInstance() {
		if (instance == null) {
			instance = new SecureHttpClient();
		}
		return instance;
	}

	/** The response body, or "" on failure. */
	public String postJson(String url, String json, String cookie) {
		String body = post(url, json, "application/json; charset=UTF-8", cookie);
		return body == null ? "" : body;
	}

	/** The response body, or null on failure. */
	public String postForm(String url, Map<String, String> params) {
		StringBuilder form = new StringBuilder();
		try {
			// Fields are joined in the map's own iteration order, so {a=1, b=x y} gives a=1&b=x+y.
			// A null key or value makes URLEncoder throw, and the whole call then returns null.
			for (Map.Entry<String, String> field : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(field.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			Log.e("SecureHttpClient", "form: " + e);
			return null;
		}
		return post(url, form.toString(), "application/x-www-form-urlencoded", null);
	}

	/** The response body, or "" on failure. */
	public String postFormSafe(String url, Map<String, String> params) {
		String body = postForm(url, params);
		return body == null ? "" : body;
	}

	private String post(String url, String body, String contentType, String cookie) {
		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) new URL(url).openConnection();
			// A server that never answers ends the call with null after about 10 s to connect, or
			// 10 s of silence while reading.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			// A null or empty cookie sends no Cookie header at all.
			if (cookie != null && cookie.length() > 0) {
				connection.setRequestProperty("Cookie", cookie);
			}
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Integer division keeps only the status class: 204 / 100 is 2 and passes, while 302 /
			// 100 is 3 and returns null.
			if (connection.getResponseCode() / 100 != 2) {
				Log.e("SecureHttpClient", url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies the body 4 KB at a time until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				response.write(buffer, 0, n);
			}
			in.close();
			return response.toString("UTF-8");
		} catch (Exception e) {
			Log.e("SecureHttpClient", url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
