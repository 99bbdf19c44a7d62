/*
 * Static helpers the activities call: an analytics tracker, string and date formatting, two fixed
 * info dialogs, a status-bar notification that opens a given activity, and a stream copy.
 */
package com.elbenor;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

	/**
	 * The context is not used, so every caller gets the same shared tracker instance.
	 */
	public static GoogleAnalyticsTracker getTracker(Context context) {
		return GoogleAnalyticsTracker.getInstance();
	}

	/**
	 * Upper-cases only the first character and leaves the rest as is, so "arsenal fc" becomes
	 * "Arsenal fc"; null and empty strings come back unchanged.
	 */
	public static String Capitalize(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * Seconds since 1970.
	 */
	public static long Timestamp(Date date) {
		// Integer division drops the milliseconds, so 1999 ms gives 1.
		return date.getTime() / 1000;
	}

	/**
	 * The formatter has the locale's default pattern; callers apply their own, as ActPredict does
	 * with R.string.timeformat.
	 */
	public static SimpleDateFormat getLocalFormatter() {
		SimpleDateFormat df = new SimpleDateFormat();
		df.setTimeZone(TimeZone.getDefault());
		return df;
	}

	public static void PhoneDialog(Context context) {
		new AlertDialog.Builder(context).setTitle(R.string.phonedialog_title).setMessage(R.string.phonedialog_msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void MoreFeatureDialog(Context context) {
		new AlertDialog.Builder(context).setTitle(R.string.meisters).setMessage(R.string.morefeatures)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void ShowNotification(Context context, Class<?> activity, String ticker, String title,
			String message, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists adds no second channel, and on Android 8 and
		// later the channel must exist before notify.
		manager.createNotificationChannel(new NotificationChannel("push", ticker, NotificationManager.IMPORTANCE_DEFAULT));
		Intent intent = new Intent(context, activity);
		PendingIntent pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, "push").setSmallIcon(R.drawable.icon)
				.setTicker(ticker).setContentTitle(title).setContentText(message).setContentIntent(pending)
				.setAutoCancel(true).build();
		// id is both the PendingIntent request code and the notification id, so a later call with
		// the same id replaces this notification.
		manager.notify(id, notification);
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			for (int count; (count = is.read(bytes, 0, buffer_size)) != -1;) {
				os.write(bytes, 0, count);
			}
		} catch (IOException ex) {
		}
	}
}
