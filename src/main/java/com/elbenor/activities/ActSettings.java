/*
 * Builds a menu of five rows that share one click listener, which dispatches on the view id. The
 * profile and notification rows open screens that need GlobalCache.myProfile, so they go through
 * ProfileLoader, which fetches the profile when it is missing. The other rows start their screen
 * at once, and log out ends the session and returns to sign-up.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.Menu;

/**
 * Settings, opened from the profile with CLOSEME: edit profile, share settings, notification
 * settings, the row-layouts screen and log out. Log out returns RESULT_OK, which closes the
 * profile too.
 */
public class ActSettings extends Activity
{
	private Context _context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_context = this;
		setContentView(R.layout.act_settings);

		// The shared title layout is reused here, with its text set for this screen.
		View v = this.findViewById(R.id.title);
		v = v.findViewById(R.id.titlebar);
		TextView t = (TextView) v.findViewById(R.id.act_title);
		t.setText("Settings");

		this.getWindow().setFormat(PixelFormat.RGBA_8888);

		Menu.initialize(this, Menu.Pressed.PROFILE);

		findViewById(R.id.settings_profile).setOnClickListener(selectionHandler());
		findViewById(R.id.settings_share).setOnClickListener(selectionHandler());
		findViewById(R.id.settings_notifications).setOnClickListener(selectionHandler());
		findViewById(R.id.settings_dev).setOnClickListener(selectionHandler());
		findViewById(R.id.settings_logout).setOnClickListener(selectionHandler());

		Utils.getTracker(_context).trackPageView("/settings");
	}

	/**
	 * Each call builds a new listener; all five behave alike because the switch goes by the
	 * clicked view's id.
	 */
	private OnClickListener selectionHandler() {
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId())
				{
					case R.id.settings_profile:
						// ActSignup2 runs as the profile editor only with a cached profile.
						new ProfileLoader(ActSignup2.class).execute();
						break;
					case R.id.settings_share:
						startActivity(new Intent(_context, ActSettingsShare.class));
						break;
					case R.id.settings_notifications:
						// The notification boxes show the cached profile's push flags.
						new ProfileLoader(ActSettingsNotifications.class).execute();
						break;
					case R.id.settings_dev:
						startActivity(new Intent(_context, ActListRows.class));
						break;
					case R.id.settings_logout:
						// The session is ended before the sign-up screen starts, and RESULT_OK
						// lets the caller close as well.
						BackEnd.logout(_context);
						startActivity(new Intent(_context, ActSignup1.class));
						setResult(RESULT_OK);
						finish();
						break;
				}
			}
		};
		return listener;
	}

	/**
	 * Opens the given screen once GlobalCache.myProfile is there, loading it first when it is not
	 * cached.
	 */
	class ProfileLoader extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog m_ProgressDialog = null;
		private Class<?> next;

		ProfileLoader(Class<?> next) {
			this.next = next;
		}

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new LoadingDialog(_context);
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			// A cached profile is used as is, with no request.
			if (GlobalCache.myProfile == null)
				GlobalCache.myProfile = BackEnd.getUser(_context);
			return GlobalCache.myProfile != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure nothing opens and the dialog closes with "Error!".
			if (result)
				startActivity(new Intent(_context, next));
			else
				m_ProgressDialog.setDismissMessage("Error!");
			m_ProgressDialog.dismiss();
		}
	}
}
