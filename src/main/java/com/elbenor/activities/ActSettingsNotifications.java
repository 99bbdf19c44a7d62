/*
 * Reads seven push flags from GlobalCache.myProfile into checkboxes and writes each change back to
 * the same profile object. Every change starts a SaveSettings task, which snapshots all seven
 * flags on the UI thread and sends them to BackEnd in the background. The backend therefore always
 * gets the full set, not just the flag that changed.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.Menu;

import java.util.Hashtable;

/**
 * Screen with seven push toggles, each one flag of GlobalCache.myProfile (ActSettings opens it
 * with the profile cached). Every change sets the flag and saves all seven to the backend.
 */
public class ActSettingsNotifications extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// GlobalCache.myProfile must not be null here, because the first setBox reads it.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_settings_notifications);

		View v = this.findViewById(R.id.title);
		v = v.findViewById(R.id.titlebar);
		TextView t = (TextView) v.findViewById(R.id.act_title);
		t.setText("Notification Settings");

		this.getWindow().setFormat(PixelFormat.RGBA_8888);

		Menu.initialize(this, Menu.Pressed.PROFILE);

		// The boxes are set before their listeners, so showing the stored flags saves nothing.
		setBox(R.id.settings_noti_pred_of_friends, GlobalCache.myProfile.pushPred);
		setBox(R.id.settings_noti_friend_invite, GlobalCache.myProfile.pushInv);
		setBox(R.id.settings_noti_invite_accepted, GlobalCache.myProfile.pushInvAcc);
		setBox(R.id.settings_noti_earned_badge, GlobalCache.myProfile.pushOwnBadge);
		setBox(R.id.settings_noti_friend_earned_badge, GlobalCache.myProfile.pushOtherBadge);
		setBox(R.id.settings_noti_goals_result_team, GlobalCache.myProfile.pushFavoriteMatch);
		setBox(R.id.settings_noti_goals_result_other, GlobalCache.myProfile.pushPredictedMatch);
	}

	private void setBox(int id, boolean value)
	{
		CheckBox cb = (CheckBox) findViewById(id);
		cb.setChecked(value);
		// Each box gets its own listener object, and all of them run the same switch.
		cb.setOnCheckedChangeListener(changeHandler());
	}

	private OnCheckedChangeListener changeHandler() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The profile object changes in memory at once, before the save, so other screens
				// see the new flag even if the save fails.
				switch(buttonView.getId())
				{
					case R.id.settings_noti_pred_of_friends:
						GlobalCache.myProfile.pushPred = isChecked;
						break;
					case R.id.settings_noti_friend_invite:
						GlobalCache.myProfile.pushInv = isChecked;
						break;
					case R.id.settings_noti_invite_accepted:
						GlobalCache.myProfile.pushInvAcc = isChecked;
						break;
					case R.id.settings_noti_earned_badge:
						GlobalCache.myProfile.pushOwnBadge = isChecked;
						break;
					case R.id.settings_noti_friend_earned_badge:
						GlobalCache.myProfile.pushOtherBadge = isChecked;
						break;
					case R.id.settings_noti_goals_result_team:
						GlobalCache.myProfile.pushFavoriteMatch = isChecked;
						break;
					case R.id.settings_noti_goals_result_other:
						GlobalCache.myProfile.pushPredictedMatch = isChecked;
						break;
				}
				// Each toggle starts its own task, so quick toggles send several saves, each with
				// the flags as they were when it started.
				new SaveSettings().execute();
			}
		};
	}

	class SaveSettings extends AsyncTask<Void, Void, String> {

		/**
		 * Each task gets a new table, so a later toggle cannot change one save's snapshot.
		 */
		private Hashtable<String, Boolean> settings = new Hashtable<String, Boolean>();

		@Override
		protected void onPreExecute() {
			// Read on the UI thread, where the listeners change the flags.
			settings.put("pushPred", GlobalCache.myProfile.pushPred);
			settings.put("pushInv", GlobalCache.myProfile.pushInv);
			settings.put("pushInvAcc", GlobalCache.myProfile.pushInvAcc);
			settings.put("pushOwnBadge", GlobalCache.myProfile.pushOwnBadge);
			settings.put("pushOtherBadge", GlobalCache.myProfile.pushOtherBadge);
			settings.put("pushFavoriteMatch", GlobalCache.myProfile.pushFavoriteMatch);
			settings.put("pushPredictedMatch", GlobalCache.myProfile.pushPredictedMatch);
		}

		@Override
		protected String doInBackground(Void... param) {
			// Runs on a background thread with the snapshot taken in onPreExecute.
			return BackEnd.setNotificationSettings(ActSettingsNotifications.this, settings);
		}
	}
}
