/*
 * Shows a "coming soon" placeholder under the places tab, with no list data. The settings and
 * friend controls are hidden and the title bar shows the commingsoon text. A child returning
 * RESULT_OK closes this screen, and one returning RESTARTACT makes it relaunch itself.
 */
package com.elbenor.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.helpers.Menu;

public class ActPlaces extends ListActivity {

	private static final int RESTARTACT = 200;

	private Context _context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_places);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		_context = this;

		// The placeholder is always shown here; nothing in this class ever hides it.
		showPlaceholder(true);
		Menu.initialize(this, Menu.Pressed.PLACES); //places tab
		findViewById(R.id.settings).setVisibility(View.GONE);
		findViewById(R.id.friend).setVisibility(View.GONE);
		findViewById(R.id.titlebar).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.titlebar).findViewById(R.id.act_title)).setText(getResources().getString(R.string.commingsoon));
		// Records a page view under "/places" each time the screen is created.
		Utils.getTracker(_context).trackPageView("/places");
	}

	private void showPlaceholder(boolean b) {
		View v = findViewById(R.id.placeholder);
		if (b) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK closes this screen, whatever the request code.
		if (resultCode == RESULT_OK) {
			finish();
		}

		// Checked separately from the block above; RESTARTACT starts a fresh copy of this screen
		// and finishes the current one.
		if (resultCode == RESTARTACT) {
			Intent intent = new Intent(_context, ActPlaces.class);
			startActivity(intent);
			finish();
		}
	}
}
