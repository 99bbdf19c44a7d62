/*
 * Sends push broadcasts to the app and checks their effects: a registration id is stored as the
 * signed-in user's pushToken in BackEnd, and a message with a type raises a notification that
 * opens ActFriends.
 */
package com.elbenor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elbenor.AppTest;
import com.elbenor.activities.ActFriends;
import com.elbenor.helpers.BackEnd;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

	private Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private void broadcast(Intent intent) {
		// The category is added to every broadcast, so a receiver whose filter requires it gets
		// the intent.
		app().sendBroadcast(intent.addCategory("com.elbenor"));
		waitFor(() -> true);
	}

	@Test
	public void registrationIdReachesBackend() {
		signIn("anna@example.com", "secret1");
		broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		assertEquals("reg-42", BackEnd.getUser(app()).pushToken);
	}

	@Test
	public void messageShowsNotificationOpeningItsScreen() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Bram+accepted%21"));
		// A message with no type extra raises no notification.
		assertEquals(0, shadowOf(manager).size());

		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Bram+accepted%21")
				.putExtra("type", "inviteaccept"));
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertTrue(notification.tickerText.toString().endsWith("Invite Accepted"));
		// The message is form-decoded, so plus signs become spaces and %21 becomes an exclamation
		// mark.
		assertEquals("Bram accepted!", shadowOf(notification).getContentText());
		assertEquals(ActFriends.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
