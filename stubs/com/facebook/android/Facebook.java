package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the old Facebook Android SDK's Facebook class (not served, and Facebook can't be
 * had here): only the members this app calls. There is no login: authorize reports an error. A
 * session is a token and expiry restored from storage; request asks the Graph address set by the
 * system property facebook.graph.url.
 */
public class Facebook {

	private String accessToken = null;
	private long accessExpires = 0;

	/**
	 * The app ID is ignored, where the SDK keeps it for login.
	 */
	public Facebook(String appId) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/** 0 means the token does not expire. */
	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** The login dialog can't run here: the listener hears of an error at once. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onError(new DialogError("Facebook login is not available here"));
	}

	/**
	 * Does nothing, where the SDK finishes a single sign-on login from the returned intent.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/** The Graph's answer as text, error answers included. */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		params.putString("format", "json");
		if (isSessionValid()) {
			params.putString("access_token", accessToken);
		}
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		// The SDK always asks its fixed Graph address; here a system property can replace it.
		String url = System.getProperty("facebook.graph.url", "https://graph.facebook.com/") + graphPath;
		boolean get = httpMethod.equals("GET");
		HttpURLConnection conn = (HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
		conn.setRequestMethod(httpMethod);
		if (!get) {
			conn.setDoOutput(true);
			// Form-encoded, where the SDK posts multipart/form-data.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onError(DialogError e);

		void onCancel();
	}
}
