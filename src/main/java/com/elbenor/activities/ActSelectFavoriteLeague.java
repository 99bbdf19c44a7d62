/*
 * Loads the full league list and the user's profile, then shows one checkbox row per league. The
 * set of checked league ids is the only selection state: LeagueLoader seeds it from the profile,
 * list taps toggle it and the adapter redraws each box from it. SaveLeagues sends the checked ids
 * to BackEnd.
 */
package com.elbenor.activities;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.models.League;
import com.elbenor.models.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The leagues the user follows, opened from the matches placeholder and the profile (both with
 * the extra "multi", so several leagues can be checked). Every league is listed, checked when the
 * profile follows it. Done saves the checked leagues, drops the caches built on them and returns
 * RESTARTACT so the caller reopens and reloads; back returns RESTARTACT too.
 */
public class ActSelectFavoriteLeague extends ListActivity {

	/**
	 * The result code the calling screens look for before reopening and reloading; 200 differs
	 * from the platform's RESULT_OK and RESULT_CANCELED.
	 */
	private static final int RESTARTACT = 200;

	private Context _context;
	/**
	 * Stays empty until LeagueLoader succeeds; row positions index into it.
	 */
	private List<League> leagues = new ArrayList<League>();
	/**
	 * Holds league ids rather than positions, so the choice stays right whatever order the list
	 * has.
	 */
	private Set<Integer> checked = new HashSet<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_context = this;
		setContentView(R.layout.select_favorite_league);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		Button done = (Button) findViewById(R.id.title).findViewById(R.id.appbar).findViewById(R.id.done);
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new SaveLeagues().execute();
			}
		});

		new LeagueLoader().execute();

		Utils.getTracker(_context).trackPageView("/leagues");
	}

	@Override
	public void onBackPressed() {
		// Back saves nothing, yet it still asks the caller to reload.
		setResult(RESTARTACT);
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A tap toggles the row's league; the checkbox is redrawn from the set.
		int leagueID = leagues.get(position).id;
		// remove returns true when the id was present; otherwise the id is added. For example,
		// with id 7 checked, remove succeeds and the row turns off; tapped again, remove fails and
		// 7 is added back.
		if (!checked.remove(leagueID))
			checked.add(leagueID);
		((LeagueAdapter) getListAdapter()).notifyDataSetChanged();
	}

	class LeagueLoader extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog m_ProgressDialog = null;
		private List<League> loaded;

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new LoadingDialog(_context);
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			// The followed leagues come from the profile, loaded here when it is not cached.
			if (GlobalCache.myProfile == null)
				GlobalCache.myProfile = BackEnd.getUser(_context);
			// Without a profile the checked set cannot be seeded, so the load counts as failed.
			if (GlobalCache.myProfile == null)
				return false;
			loaded = BackEnd.getLeagues(_context);
			return !BackEnd.activeError && loaded != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Leagues the profile follows are checked; an id that is not in the loaded list
				// simply stays in the set unseen.
				leagues = loaded;
				if (GlobalCache.myProfile.Leagues != null)
					for (User.League l : GlobalCache.myProfile.Leagues)
						checked.add(l.id);
				// The adapter is set only on success, so after an error the list stays empty.
				setListAdapter(new LeagueAdapter());
			} else
				m_ProgressDialog.setDismissMessage("Error!");
			m_ProgressDialog.dismiss();
		}
	}

	class SaveLeagues extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog m_ProgressDialog = null;

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new LoadingDialog(_context, "Saving...");
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			// Saved in the order of the list.
			List<Integer> ids = new ArrayList<Integer>();
			// Only the ids of listed leagues are sent, so a checked id missing from the list is
			// dropped on save.
			for (League l : leagues)
				if (checked.contains(l.id))
					ids.add(l.id);
			// Any reply other than "0" counts as success.
			return !"0".equals(BackEnd.setLeagues(_context, ids.toArray(new Integer[ids.size()])));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				m_ProgressDialog.setDismissMessage("Success!");
				// Today's matches and the profile's league list follow the leagues; both reload.
				GlobalCache.userMatches = null;
				GlobalCache.myProfile = null;
				setResult(RESTARTACT);
				finish();
			} else
				m_ProgressDialog.setDismissMessage("Failed!");
			m_ProgressDialog.dismiss();
		}
	}

	class LeagueAdapter extends BaseAdapter {

		ImageLoader imageloader = new ImageLoader(_context, BackEnd.ImageType.COMPETITION);

		public int getCount() {
			return leagues.size();
		}

		public League getItem(int position) {
			return leagues.get(position);
		}

		public long getItemId(int position) {
			return leagues.get(position).id;
		}

		/**
		 * Rows are recycled, so every field, the checkbox included, is set again on each call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			League t = leagues.get(position);

			if (v == null) {
				LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflator.inflate(R.layout.row_league_multi, null);
			}

			((TextView) v.findViewById(R.id.text)).setText(t.name);
			((CheckBox) v.findViewById(R.id.checkbox)).setChecked(checked.contains(t.id));
			imageloader.DisplayImage(BackEnd.getInfostradaUrl(t.id, BackEnd.ImageType.COMPETITION, BackEnd.ImageSize.SMALL),
					(ImageView) v.findViewById(R.id.image), 0, 40);
			return v;
		}
	}
}
