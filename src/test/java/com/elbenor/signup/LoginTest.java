/*
 * Fills in the login screen and taps the button, then checks both outcomes. The right password
 * opens ActMatches and stores the session token and first name in the default shared preferences.
 * The wrong one shows a toast, stays on the screen and stores nothing.
 */
package com.elbenor.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.elbenor.AppTest;
import com.elbenor.R;
import com.elbenor.activities.ActLogin;
import com.elbenor.activities.ActMatches;
import com.elbenor.helpers.BackEnd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	private ActLogin logIn(String email, String password) {
		ActLogin a = Robolectric.buildActivity(ActLogin.class).setup().get();
		((EditText) a.findViewById(R.id.username)).setText(email);
		((EditText) a.findViewById(R.id.password)).setText(password);
		// Login runs in the background, so callers must wait before checking its outcome.
		a.findViewById(R.id.btn_login).performClick();
		return a;
	}

	@Test
	public void rightPasswordStoresTokenAndOpensMatches() {
		ActLogin a = logIn("anna@example.com", "secret1");
		// Peeks rather than pops, so the started intent is still there for nextStarted to read.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(ActMatches.class.getName(), nextStarted(a));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// The stored token is the one BackEnd is now using.
		assertEquals(BackEnd.getToken(), prefs.getString("userTOKEN", null));
		assertEquals("Anna", prefs.getString("userFIRSTNAME", null));
		assertEquals("Jansen", BackEnd.getUser(a).lastName);
	}

	@Test
	public void wrongPasswordShowsMessageAndStays() {
		ActLogin a = logIn("anna@example.com", "wrong");
		waitFor(() -> ShadowToast.showedToast("E-mailaddress and/or password incorrect"));
		assertFalse(a.isFinishing());
		assertNull(nextStarted(a));
		// A failed login writes no token key at all.
		assertNull(PreferenceManager.getDefaultSharedPreferences(a).getString("userTOKEN", null));
	}
}
