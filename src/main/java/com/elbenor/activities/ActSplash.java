/*
 * Chooses the first screen from the stored "userTOKEN": its default "0" means no sign-in and leads
 * to ActSignup1, and any other value is handed to BackEnd before ActMatches opens. The splash then
 * finishes, so Back does not return to it.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.elbenor.R;
import com.elbenor.helpers.BackEnd;

/**
 * The launcher: with a stored token the matches open, without one the sign-up start.
 */
public class ActSplash extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splash);

		String token = PreferenceManager.getDefaultSharedPreferences(this).getString("userTOKEN", "0");
		Intent intent;
		if (token.equals("0")) {
			intent = new Intent(this, ActSignup1.class);
		} else {
			BackEnd.setToken(token);
			intent = new Intent(this, ActMatches.class);
		}
		startActivity(intent);
		finish();
	}
}
