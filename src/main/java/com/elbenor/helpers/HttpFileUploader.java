/*
 * Sends one multipart/form-data POST with the json part first, then the file's bytes as avatar.jpg
 * with type image/jpeg. The reply body comes from RestClient.readBody, so it is null when empty or
 * missing.
 */
package com.elbenor.helpers;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.elbenor.Utils;

/**
 * Posts a file (as "avatar") and the "json" field as multipart/form-data.
 */
public class HttpFileUploader {

	public static String upload(String path, URL url, String json) throws Exception {
		// The boundary includes the current time in milliseconds, so separate uploads use
		// different boundaries.
		String boundary = "----upload" + System.currentTimeMillis();
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n");
			out.write(json.getBytes("UTF-8"));
			out.writeBytes("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n");
			FileInputStream file = new FileInputStream(path);
			Utils.CopyStream(file, out);
			file.close();
			// The closing boundary ends with "--"; the stream is closed before the response is
			// read.
			out.writeBytes("\r\n--" + boundary + "--\r\n");
			out.close();
			return RestClient.readBody(connection);
		} finally {
			// Disconnect runs even when writing or reading throws; the exception still reaches the
			// caller.
			connection.disconnect();
		}
	}
}
