/*
 * Checks the launch routing without a backend: with no stored token the splash opens ActSignup1,
 * and with "abc" it opens ActMatches and hands BackEnd the token. It does not extend AppTest, so
 * no server runs and nothing is cleared first; each Robolectric test starts with fresh
 * preferences.
 */
package com.elbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.elbenor.activities.ActMatches;
import com.elbenor.activities.ActSignup1;
import com.elbenor.activities.ActSplash;
import com.elbenor.helpers.BackEnd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Intent launch() {
		Activity splash = Robolectric.buildActivity(ActSplash.class).setup().get();
		// The splash must finish itself so it is not left on the back stack.
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void withoutTokenOpensSignupStart() {
		assertEquals(ActSignup1.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void withTokenOpensMatches() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("userTOKEN", "abc").commit();
		assertEquals(ActMatches.class.getName(), launch().getComponent().getClassName());
		assertEquals("abc", BackEnd.getToken());
	}
}
