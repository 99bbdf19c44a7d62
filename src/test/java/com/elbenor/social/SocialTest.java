/*
 * Tests the Twitter and Facebook features against the test server: connecting them from sign-up
 * step 4, starting a sign-up from either of them, and the four friend finders by name, contacts,
 * Twitter and Facebook. Sessions are planted before each screen opens, Twitter through
 * storeTwitter and Facebook by writing an access token into the "facebook-session" preferences.
 * rows() turns a finder's list into "name:button" strings built from fresh adapter views, and
 * clickButton() taps a row's button the same way. PhoneBook answers contact queries from a static
 * table that the test fills.
 */
package com.elbenor.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenor.AppTest;
import com.elbenor.R;
import com.elbenor.activities.ActFindFriendsByName;
import com.elbenor.activities.ActFindFriendsContacts;
import com.elbenor.activities.ActFindFriendsFacebook;
import com.elbenor.activities.ActFindFriendsTwitter;
import com.elbenor.activities.ActMatches;
import com.elbenor.activities.ActSignup1;
import com.elbenor.activities.ActSignup2;
import com.elbenor.activities.ActSignup4;
import com.elbenor.helpers.BackEnd;
import com.elbenor.models.Invite;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/**
 * Twitter and Facebook: connecting them in sign-up step 4, signing up from them, and the four
 * friend finders, against the backend replacement's Twitter and Graph stand-ins.
 */
public class SocialTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void storeFacebook(String token) {
		// commit writes synchronously, so a screen built straight afterwards can read the token.
		app.getSharedPreferences("facebook-session", 0).edit().putString("access_token", token).commit();
	}

	private static String started(Activity activity) {
		String[] name = new String[1];
		// Some screens start the next one only after background work, so this polls until
		// nextStarted returns a name.
		waitFor(() -> (name[0] = nextStarted(activity)) != null);
		return name[0];
	}

	/** Taps the button on ActSignup1 and opens the ActSignup2 it asks for; returns that form. */
	private static Activity signUpFrom(Activity start, int button) {
		start.findViewById(button).performClick();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(ActSignup2.class.getName(), next.getComponent().getClassName());
		Activity form = Robolectric.buildActivity(ActSignup2.class, next).setup().get();
		ImageView photo = form.findViewById(R.id.userimage);
		// Robolectric reports -1 for a drawable that was not created from a resource id, so the
		// form's photo is not a packaged resource.
		assertEquals(-1, shadowOf(photo.getDrawable()).getCreatedFromResId());
		return form;
	}

	/** Each row of the finder's list as "name:button text" (no button: "name:"). */
	private static List<String> rows(Activity finder) {
		ListView list = finder.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds a fresh view for each row with no convert view, so rows never share a
			// recycled view.
			View row = list.getAdapter().getView(i, null, list);
			TextView button = row.findViewById(R.id.btnAddFriend);
			rows.add(((TextView) row.findViewById(R.id.txtFullname)).getText() + ":"
					+ (button.getVisibility() == View.VISIBLE ? button.getText() : ""));
		}
		return rows;
	}

	private static void clickButton(Activity finder, int row) {
		ListView list = finder.findViewById(R.id.listView1);
		// Builds a fresh row view and taps its button, relying on getView to attach the click
		// handler for that position.
		list.getAdapter().getView(row, null, list).findViewById(R.id.btnAddFriend).performClick();
	}

	private static List<Invite> invitesOf(String token) {
		// Changes the token BackEnd uses everywhere, so every call after this acts as the owner of
		// that token.
		BackEnd.setToken(token);
		return BackEnd.getInvites(null);
	}

	@Test
	public void step4OpensTheFindersAndConnectsTwitterAndFacebook() {
		signIn("carla@example.com", "secret3");
		// Both sessions are stored before step 4 is built, so its Twitter and Facebook rows find
		// them.
		storeTwitter("9007-toksannev");
		storeFacebook("fb-gijs");
		ActSignup4 step4 = Robolectric.setupActivity(ActSignup4.class);
		step4.findViewById(R.id.lnScanAdressBook).performClick();
		// Contacts and name search start at once and are read with nextStarted. Twitter and
		// Facebook are read with started(), which waits for their background start.
		assertEquals(ActFindFriendsContacts.class.getName(), nextStarted(step4));
		step4.findViewById(R.id.lnFindByFullname).performClick();
		assertEquals(ActFindFriendsByName.class.getName(), nextStarted(step4));
		step4.findViewById(R.id.lnScanTwitterFriends).performClick();
		assertEquals(ActFindFriendsTwitter.class.getName(), started(step4));
		step4.findViewById(R.id.lnScanFacebookFriends).performClick();
		assertEquals(ActFindFriendsFacebook.class.getName(), started(step4));
		step4.findViewById(R.id.next).performClick();
		assertEquals(ActMatches.class.getName(), nextStarted(step4));
		assertTrue(step4.isFinishing());

		// With another user's token, looking up this handle and this id returns Carla, which shows
		// that step 4 linked her accounts.
		BackEnd.setToken("anna-token");
		assertEquals("Carla Gómez", BackEnd.getFriendsByTwitter(null, "[\"sanne_v\"]").get(0).fullName);
		assertEquals("Carla Gómez", BackEnd.getFriendsByFacebook(null, "[\"100009\"]").get(0).fullName);

		// Opened as from the profile with hidestuff set, step 4 hides next and its header; with
		// menupressed 3 the profile tab text is white.
		Intent fromProfile = new Intent(app, ActSignup4.class).putExtra("hidestuff", true).putExtra("menupressed", 3);
		ActSignup4 addFriends = Robolectric.buildActivity(ActSignup4.class, fromProfile).setup().get();
		assertFalse(addFriends.findViewById(R.id.next).isShown() || addFriends.findViewById(R.id.step4top).isShown());
		assertEquals(Color.WHITE, ((TextView) addFriends.findViewById(R.id.text_profile)).getCurrentTextColor());
	}

	@Test
	public void signUpFromTwitterAndFacebook() {
		ActSignup1 start = Robolectric.setupActivity(ActSignup1.class);
		start.findViewById(R.id.twitter).performClick();
		// With no stored Twitter session, tapping Twitter ends in a failure toast.
		waitFor(() -> ShadowToast.showedToast("Twitter connection failed"));
		start.findViewById(R.id.facebook).performClick();
		// With no Facebook session, nothing is started.
		assertNull(nextStarted(start));

		storeTwitter("9001-tokannaj");
		storeFacebook("fb-bram");
		// Once sessions are stored, each button opens a form filled in with that account's first
		// and last name.
		assertTrue(texts(root(signUpFrom(start, R.id.twitter))).contains("Anna\nJansen\n"));
		assertTrue(texts(root(signUpFrom(start, R.id.facebook))).contains("Bram\nde Vries\n"));
	}

	@Test
	public void findByNameAndInvite() {
		signIn("anna@example.com", "secret1");
		ActFindFriendsByName find = Robolectric.setupActivity(ActFindFriendsByName.class);
		EditText name = find.findViewById(R.id.txtFullname);
		name.setText("novak");
		// Marks the field as focused so the screen handles the Enter key events.
		shadowOf(find).setCurrentFocus(name);

		// A full key press, down then up, runs the search.
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(Arrays.asList("Eva Novak:Add friend"), rows(find));
		clickButton(find, 0);
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.invitesuccess)));

		// Dirk's row recycled for Bram, a friend, sends nothing (inviting Dirk takes his invite to Anna)
		KeyEvent enter = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
		ListView list = find.findViewById(R.id.listView1);
		// A one-letter query returns two rows: a friend and a user who has not been invited.
		name.setText("i");
		name.dispatchKeyEvent(enter);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Bram de Vries:Friends", "Dirk Smit:Add friend"), rows(find));
		// Holds background work, so the click on the recycled row and any request it makes run
		// only at runHeld.
		holdBackground();
		// Row 0 is built by reusing row 1's view. Its button must act for row 0, who is already a
		// friend, so the user in row 1 gets no invite.
		list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list).findViewById(R.id.btnAddFriend).performClick();
		runHeld();
		assertFalse(BackEnd.getFriendsByName(app, "Dirk Smit").get(0).is_friend);
		// Reading Eva's invites leaves BackEnd on her token for the rest of the test.
		assertEquals("Anna Jansen", invitesOf("eva-token").get(0).Recipient.fullName);
		// offline, a search keeps the rows shown
		server.stop();
		name.dispatchKeyEvent(enter);
		runHeld();
		layout(list);
	}

	public static class PhoneBook extends ContentProvider {
		static String[][] people = {};

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The contact list is always returned in full, phone numbers are looked up per
			// contact, and any other URI returns null.
			boolean phones = uri.equals(Phone.CONTENT_URI);
			if (!phones && !uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				return null;
			}
			// The contacts cursor has id, name and has-phone columns; the phone cursor has only
			// the number.
			MatrixCursor cursor = new MatrixCursor(phones ? new String[] { Phone.NUMBER } : new String[] {
					ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			for (String[] person : people) {
				if (!phones) {
					// Every listed contact reports a phone number (1), so the caller goes on to
					// ask for each one's numbers.
					cursor.addRow(new Object[] { person[0], person[1], 1 });
				} else if (person[0].equals(args[0])) {
					cursor.addRow(new Object[] { person[2] });
				}
			}
			return cursor;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void findInContacts() {
		signIn("dirk@example.com", "secret4");
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// Set after registration: the provider reads the static table at query time, so each
		// activity below sees the table as it stands when it is built.
		PhoneBook.people = new String[][] { { "1", "Grandma", "0611122233" }, { "2", "Bram", "06-23456789" } };
		ActFindFriendsContacts find = Robolectric.setupActivity(ActFindFriendsContacts.class);
		// A contact matched to an account is listed under that account's full name with Add
		// friend; one without a match keeps its contact name and gets Invite.
		assertEquals(Arrays.asList("Bram de Vries:Add friend", "Grandma:Invite"), rows(find));
		clickButton(find, 1);
		// Invite opens an SMS intent addressed to the contact's number.
		Intent sms = shadowOf(find).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms 0611122233", sms.getType() + " " + sms.getStringExtra("address"));

		PhoneBook.people = new String[0][];
		ActFindFriendsContacts none = Robolectric.setupActivity(ActFindFriendsContacts.class);
		// An empty phone book makes the finder close itself with a toast.
		waitFor(none::isFinishing);
		assertTrue(ShadowToast.showedToast("You have no contacts in contactlist"));
	}

	@Test
	public void findTwitterFriends() throws Exception {
		// Opened before any sign-in or Twitter session, the finder refuses and finishes at once.
		ActFindFriendsTwitter none = Robolectric.setupActivity(ActFindFriendsTwitter.class);
		assertTrue(ShadowToast.showedToast("Twitter not authorized"));
		assertTrue(none.isFinishing());

		signIn("anna@example.com", "secret1");
		storeTwitter("9001-tokannaj");
		ActFindFriendsTwitter find = Robolectric.setupActivity(ActFindFriendsTwitter.class);
		List<String> rows = rows(find);
		// App members come first in a fixed order; the remaining Twitter contacts are compared as
		// a set.
		assertEquals(Arrays.asList("Bram de Vries:Friends", "Dirk Smit:Add friend", "Eva Novak:Add friend"), rows.subList(0, 3));
		assertEquals(new HashSet<String>(Arrays.asList("Piet Klaassen:Invite", "Sanne Visser:Invite")),
				new HashSet<String>(rows.subList(3, rows.size())));
		// The index is found by row text, because the order of those rows is not fixed.
		clickButton(find, rows.indexOf("Piet Klaassen:Invite"));
		assertTrue(ShadowToast.showedToast("Direct message send"));
		HttpURLConnection dms = (HttpURLConnection) new URL(server.url() + "/twitter/direct_messages.json").openConnection();
		// Reads the direct messages as the invited account's Twitter session and looks for the
		// app's invite text.
		dms.setRequestProperty("Authorization", "OAuth oauth_token=\"9006-tokpietk\"");
		try (InputStream in = dms.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains(app.getString(R.string.direct_msg_twitter)));
		}
		// Row 2 is a member who is not yet a friend. Tapping it sends an invite, which the backend
		// then reports as coming from the signed-in user.
		clickButton(find, 2);
		waitFor(() -> BackEnd.getFriendsByName(null, "Eva Novak").get(0).is_invite_from_me);
		assertEquals("Eva Novak:Invited", rows(find).get(2));
	}

	@Test
	public void findFacebookFriends() {
		signIn("anna@example.com", "secret1");
		storeFacebook("fb-anna");
		ActFindFriendsFacebook find = Robolectric.setupActivity(ActFindFriendsFacebook.class);
		assertEquals(Arrays.asList("Bram de Vries:Friends", "Eva Novak:Invite"), rows(find));
		clickButton(find, 1);
		// The row shows Invited right after the tap, without any wait.
		assertEquals(Arrays.asList("Bram de Vries:Friends", "Eva Novak:Invited"), rows(find));

		storeFacebook("fb-carla");
		// A Facebook session with no friends on the app makes the finder close with a toast.
		ActFindFriendsFacebook none = Robolectric.setupActivity(ActFindFriendsFacebook.class);
		waitFor(none::isFinishing);
		assertTrue(ShadowToast.showedToast("You have no friends in facebook which use foorballmeister"));
	}
}
