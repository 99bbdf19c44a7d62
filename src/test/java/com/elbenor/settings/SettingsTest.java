/*
 * Drives the settings screen of a signed-in seed user through Robolectric and follows each row
 * into the screen it starts: the profile editor, share and notification settings, logout and the
 * row-layout list. settings() signs in and builds ActSettings. open() taps a row and builds
 * whichever activity its intent names, and save() taps done on the profile editor and waits for it
 * to finish. Each test then reads the outcome back through BackEnd and the default shared
 * preferences, which hold the session token under "userTOKEN".
 */
package com.elbenor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenor.AppTest;
import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.activities.ActListRows;
import com.elbenor.activities.ActSettings;
import com.elbenor.activities.ActSettingsNotifications;
import com.elbenor.activities.ActSettingsShare;
import com.elbenor.activities.ActSignup1;
import com.elbenor.activities.ActSignup2;
import com.elbenor.helpers.BackEnd;
import com.elbenor.models.User;

import cytaro.util.cropimage.CropImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen as the profile opens it, signed in as Anna, and the screens it leads to. */
public class SettingsTest extends AppTest {

	private ActSettings settings() {
		// Signs in before the activity is built, so ActSettings starts with the seed user's token
		// already set.
		signIn("anna@example.com", "secret1");
		return Robolectric.buildActivity(ActSettings.class).setup().get();
	}

	/** Taps a settings row and opens the screen it starts (after any profile load). */
	private static <T extends Activity> T open(ActSettings s, int row, Class<T> screen) {
		s.findViewById(row).performClick();
		// A one-element array, because the lambda can only assign into an effectively final
		// holder. The wait keeps polling until a started intent appears, since the row may first
		// load the profile.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(s).getNextStartedActivity()) != null);
		// Fails fast if the row started a different screen. The screen is then built from that
		// same intent, so its extras reach the new activity.
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, next[0]).setup().get();
	}

	private static void save(ActSignup2 a) {
		a.findViewById(R.id.done).performClick();
		// Done works in the background, so the editor counts as saved only once it has finished
		// itself.
		waitFor(a::isFinishing);
	}

	@Test
	public void editedProfilePhotoAndPasswordAreSaved() throws Exception {
		ActSettings s = settings();
		// Kept so the test can show that changing the password replaces the token.
		String oldToken = BackEnd.getToken();
		ActSignup2 a = open(s, R.id.settings_profile, ActSignup2.class);
		assertEquals("Anna", text(root(a), R.id.firstname));
		// The editor opened from settings shows the stored profile and keeps the e-mail field
		// disabled.
		assertFalse(a.findViewById(R.id.email).isEnabled());
		((EditText) a.findViewById(R.id.firstname)).setText("Annie");
		((EditText) a.findViewById(R.id.lastname)).setText("de Boer");
		((EditText) a.findViewById(R.id.phone)).setText("0611112222");
		((EditText) a.findViewById(R.id.password)).setText("newpass7");

		pickCountry(a, "Belgium");

		a.findViewById(R.id.birthday).performClick();
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 2 is March and the saved birthday reads
		// 1991-03-03.
		birthday.updateDate(1991, 2, 3);
		birthday.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

		a.findViewById(R.id.photoframe).performClick();
		// Item 1 of the photo dialog is the camera; its intent carries the file URI the photo must
		// be written to.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 60 by 40 JPEG is written at that path as the captured photo before the result is
		// delivered.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		// The crop screen is built from the intent the editor started, and its save result code
		// goes back to the editor as the crop result.
		Activity c = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		c.findViewById(R.id.save).performClick();
		shadowOf(a).receiveResult(crop.intent, shadowOf(c).getResultCode(), null);
		save(a);

		User u = BackEnd.getUser(a);
		assertEquals("Annie", u.firstName);
		assertEquals("de Boer", u.lastName);
		assertEquals("BE", u.country);
		assertEquals("0611112222", u.phone);
		assertEquals("1991-03-03", u.birthday);
		// The uploaded avatar is 40 wide because the 60 by 40 photo comes back cropped to a square
		// on its shorter side.
		assertEquals(40, ImageIO.read(new URL(u.avatar)).getWidth());
		// the new password's token is in use and stored
		assertNotEquals(oldToken, BackEnd.getToken());
		assertEquals(BackEnd.getToken(), PreferenceManager.getDefaultSharedPreferences(a).getString("userTOKEN", null));
		BackEnd.clearToken();
		// With the token cleared, a fresh login with the new password must return a token, which
		// shows the password changed at the backend.
		assertNotNull(BackEnd.getToken(a, "anna@example.com", "newpass7"));
	}

	@Test
	public void profileSavedUnchangedTwiceKeepsBirthdayAndCountry() {
		ActSettings s = settings();
		// Opening and saving without edits must leave the profile as it was.
		save(open(s, R.id.settings_profile, ActSignup2.class));
		// the second time the editor reads the profile as the first save left it in the cache
		save(open(s, R.id.settings_profile, ActSignup2.class));
		User u = BackEnd.getUser(s);
		assertEquals("1988-04-12", u.birthday);
		assertEquals("NL", u.country);
		assertEquals(BackEnd.getToken(), PreferenceManager.getDefaultSharedPreferences(s).getString("userTOKEN", null));
	}

	@Test
	public void shareSettingsStayAfterReopening() {
		ActSettings s = settings();
		ActSettingsShare a = open(s, R.id.settings_share, ActSettingsShare.class);
		// Tapping the row rather than its checkbox must also toggle the Twitter share setting.
		a.findViewById(R.id.settings_share_pre_on_twitter).performClick();
		a.findViewById(R.id.settings_share_pre_match_fav_team_checkbox).performClick();
		// Finishing and reopening builds a new activity from a new intent, so the checkboxes below
		// must come from the saved settings and not from the old views.
		a.finish();
		a = open(s, R.id.settings_share, ActSettingsShare.class);
		assertTrue(((CheckBox) a.findViewById(R.id.settings_share_pre_on_twitter_checkbox)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.settings_share_pre_match_fav_team_checkbox)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.settings_share_pre_match_any_checkbox)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.settings_share_pre_on_facebook_checkbox)).isChecked());
	}

	@Test
	public void notificationSettingsReachTheBackend() {
		ActSettings s = settings();
		ActSettingsNotifications a = open(s, R.id.settings_notifications, ActSettingsNotifications.class);
		assertTrue(((CheckBox) a.findViewById(R.id.settings_noti_friend_invite)).isChecked());
		a.findViewById(R.id.settings_noti_friend_invite).performClick();
		a.findViewById(R.id.settings_noti_goals_result_other).performClick();
		// Polls the backend's copy of the user until pushPredictedMatch reads false after the
		// second tap, then reads the user again to check the other flags.
		waitFor(() -> !BackEnd.getUser(a).pushPredictedMatch);
		User u = BackEnd.getUser(a);
		assertFalse(u.pushInv);
		// Only the tapped invite flag changes; every other flag checked here stays on.
		assertTrue(u.pushPred && u.pushInvAcc && u.pushOwnBadge && u.pushOtherBadge && u.pushFavoriteMatch);
	}

	@Test
	public void logoutClearsTokenAndCacheAndReturnsToSignup() {
		ActSettings s = settings();
		// Fills the cache first, so the null check at the end proves that logout emptied it.
		GlobalCache.myProfile = BackEnd.getUser(s);
		s.findViewById(R.id.settings_logout).performClick();
		assertEquals(ActSignup1.class.getName(), nextStarted(s));
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertTrue(s.isFinishing());
		// Logout leaves the token as "0", both in memory and in preferences, rather than removing
		// it.
		assertEquals("0", BackEnd.getToken());
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(s).getString("userTOKEN", null));
		assertNull(GlobalCache.myProfile);
	}

	@Test
	public void rowLayoutsScreenShowsItsSevenRows() {
		ActListRows a = open(settings(), R.id.settings_dev, ActListRows.class);
		ListAdapter rows = a.getListView().getAdapter();
		// The adapter holds exactly seven rows, and each one builds a view without a convert view.
		assertEquals(7, rows.getCount());
		for (int i = 0; i < 7; i++)
			assertNotNull(rows.getView(i, null, a.getListView()));
		assertEquals("16", ((TextView) rows.getView(4, null, a.getListView()).findViewById(R.id.myscore)).getText().toString());
		// a list too short for all rows recycles them: each row still shows its own layout
		ListView list = a.getListView();
		// Lays the list out 150 pixels tall, so not all seven rows fit and scrolling has to
		// recycle row views.
		list.layout(0, 0, list.getWidth(), 150);
		for (int k = 0; k < 7; k++) {
			// Seven steps of 60 pixels carry the list past its last row, and the visible children
			// are compared after every step.
			list.scrollListBy(60);
			// Every shown child must match a fresh view for its adapter position, so a recycled
			// view never keeps the layout of the row it showed before.
			for (int i = 0; i < list.getChildCount(); i++)
				assertEquals(tree(rows.getView(list.getFirstVisiblePosition() + i, null, list)), tree(list.getChildAt(i)));
		}
	}

	/** The view's class, id and text, and those of its children. */
	private static String tree(View v) {
		// Builds the class name, the id and, for text views, the text, followed depth-first by
		// every child's string. Two views give equal strings only when their trees agree on all of
		// these.
		String s = v.getClass().getName() + v.getId() + (v instanceof TextView ? ((TextView) v).getText() : "");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += tree(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
