/*
 * One client per URL collects name/value pairs with AddParam. Execute sends a GET, where the pairs
 * are ignored, or a POST with a form-encoded body, and stores the reply for getResponse. readBody
 * is shared with HttpFileUploader.
 */
package com.elbenor.helpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * A plain HTTP client: GET, or POST with the params form-encoded.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST
	}

	private final String url;
	/**
	 * Kept in the order added; a repeated name is sent once for each time it was added.
	 */
	private final ArrayList<String[]> params = new ArrayList<String[]>();
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	public void AddParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	public String getResponse() {
		return response;
	}

	public void Execute(RequestMethod method) throws Exception {
		// Cleared first, so a failed Execute leaves null instead of the previous reply.
		response = null;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (method == RequestMethod.POST) {
				StringBuilder body = new StringBuilder();
				for (String[] param : params) {
					// Pairs ("a","x y") and ("b","1") give a=x+y&b=1: each pair after the first is
					// joined with "&", and URLEncoder turns a space into "+".
					body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(param[0], "UTF-8"))
							.append('=').append(URLEncoder.encode(param[1], "UTF-8"));
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = connection.getOutputStream();
				os.write(body.toString().getBytes("UTF-8"));
				os.close();
			}
			response = readBody(connection);
		} finally {
			connection.disconnect();
		}
	}

	static String readBody(HttpURLConnection connection) throws Exception {
		// Codes of 400 and above are read from the error stream, so an error body is returned
		// instead of making getInputStream throw; a missing error stream gives null.
		InputStream is = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		com.elbenor.Utils.CopyStream(is, bytes);
		is.close();
		String body = bytes.toString("UTF-8");
		// An empty body is returned as null, so callers need to test only for null.
		return body.length() == 0 ? null : body;
	}
}
