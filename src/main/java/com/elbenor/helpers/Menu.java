/*
 * Sets up the bottom navigation bar of an activity. It pins the bar to the parent's bottom and
 * highlights the entry for the current screen. It labels the profile entry with the stored first
 * name. It makes each entry open its screen and close the current one.
 */
package com.elbenor.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbenor.R;
import com.elbenor.activities.ActFixtures;
import com.elbenor.activities.ActFriends;
import com.elbenor.activities.ActMatches;
import com.elbenor.activities.ActPlaces;
import com.elbenor.activities.ActProfile;

public class Menu {
	/**
	 * The activity's layout must contain the menubar LinearLayout directly inside a
	 * RelativeLayout, because its layout params are cast to RelativeLayout.LayoutParams.
	 */
	public static void initialize(Activity act, Pressed option) {
		// Every listener acts on the activity whose bar this is.
		final Activity activity = act;
		LinearLayout menu = (LinearLayout) act.findViewById(R.id.menubar);
		RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) menu
				.getLayoutParams();
		// Pins the bar to the bottom edge of its RelativeLayout parent.
		mParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		menu.setLayoutParams(mParams);

		// The buttons are looked up inside the bar, so each needs its own id there.
		RelativeLayout matchButton = (RelativeLayout) menu
				.findViewById(R.id.menu_matches);
		RelativeLayout placesButton = (RelativeLayout) menu
				.findViewById(R.id.menu_places);
		RelativeLayout friendsButton = (RelativeLayout) menu
				.findViewById(R.id.menu_friends);
		RelativeLayout fixturesButton = (RelativeLayout) menu
				.findViewById(R.id.menu_fixtures);
		RelativeLayout profileButton = (RelativeLayout) menu
				.findViewById(R.id.menu_profile);

		// Only the entry for the current screen changes, to white text and its pressed icon; the
		// rest keep their layout defaults.
		switch (option) {
		case MATCHES:
			// Each entry's icon has a different id (image1 to image5), while four of the labels
			// share the id text.
			ImageView pressedImage1 = (ImageView) matchButton
					.findViewById(R.id.image1);
			TextView pressedText1 = (TextView) matchButton
					.findViewById(R.id.text);
			pressedText1.setTextColor(Color.parseColor("#ffffff"));
			pressedImage1.setImageResource(R.drawable.menu_matches_pressed);
			break;
		case PLACES:
			ImageView pressedImage2 = (ImageView) placesButton
					.findViewById(R.id.image2);
			TextView pressedText2 = (TextView) placesButton
					.findViewById(R.id.text);
			pressedText2.setTextColor(Color.parseColor("#ffffff"));
			pressedImage2.setImageResource(R.drawable.menu_places_pressed);
			break;
		case FRIENDS:
			ImageView pressedImage3 = (ImageView) friendsButton
					.findViewById(R.id.image3);
			TextView pressedText3 = (TextView) friendsButton
					.findViewById(R.id.text);
			pressedText3.setTextColor(Color.parseColor("#ffffff"));
			pressedImage3.setImageResource(R.drawable.menu_friends_pressed);
			break;
		case FIXTURES:
			ImageView pressedImage4 = (ImageView) fixturesButton
					.findViewById(R.id.image4);
			TextView pressedText4 = (TextView) fixturesButton
					.findViewById(R.id.text);
			pressedText4.setTextColor(Color.parseColor("#ffffff"));
			pressedImage4.setImageResource(R.drawable.menu_fixtures_pressed);
			break;
		case PROFILE:
			ImageView pressedImage5 = (ImageView) profileButton
					.findViewById(R.id.image5);
			TextView pressedText5 = (TextView) profileButton
					.findViewById(R.id.text_profile);
			pressedText5.setTextColor(Color.parseColor("#ffffff"));
			pressedImage5.setImageResource(R.drawable.menu_profile_pressed);
			break;
		}

		TextView profileText = (TextView) profileButton
				.findViewById(R.id.text_profile);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(act);
		// Falls back to "Profile" when no first name is stored.
		String name = prefs.getString("userFIRSTNAME", "Profile");
		profileText.setText(name);

		// Each listener starts its target, sets RESULT_OK and finishes this activity. Pressing the
		// current screen's entry therefore replaces the screen with a fresh copy.
		profileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, ActProfile.class));
				// Set before finish so that a caller waiting for a result receives RESULT_OK.
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		});

		friendsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, ActFriends.class));
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		});

		fixturesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, ActFixtures.class));
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		});

		matchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, ActMatches.class));
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		});

		placesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, ActPlaces.class));
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		});
	}

	/**
	 * Chooses which entry initialize highlights, one value per entry in the bar.
	 */
	public enum Pressed {
		MATCHES, PLACES, FRIENDS, FIXTURES, PROFILE
	}
}
