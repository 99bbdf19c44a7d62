/*
 * Lists the user's current matches from GlobalCache.userMatches, or loads them from
 * BackEnd.getMatchesTimestamp when the cache is null. MatchLoader runs behind a loading dialog and
 * installs a new MatchesAdapter; it runs on first open and from the refresh menu item.
 * MatchLoaderSilent refetches without a dialog and notifies the adapter already set. Both loaders
 * count a set BackEnd.activeError or a null list as failure and then keep the current list. An
 * empty list swaps the list for a placeholder offering league selection, and tapping a row opens
 * either ActActiveMatch or ActPredict depending on the match's state.
 */
package com.elbenor.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.Menu;
import com.elbenor.models.Match;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ActMatches extends ListActivity {

	/**
	 * Request code for child screens whose return ends this one: RESTARTACT makes it relaunch, and
	 * any other result just finishes it.
	 */
	private static final int CLOSEME = 2;
	private static final int RESTARTACT = 200;
	/**
	 * Request code for ActPredict; a RESULT_OK answer refreshes the list in place instead of
	 * closing.
	 */
	private static final int PREDICT_RESULT = 1;

	/**
	 * Backing list read by MatchesAdapter on every call; loaders and onActivityResult replace the
	 * reference, and the cache holds the same list object.
	 */
	private List<Match> matches;
	private ImageLoader imageloader;

	private Context _context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_matches);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		_context = this;
		Utils.getTracker(_context).trackPageView("/matches");
		imageloader = new ImageLoader(_context, BackEnd.ImageType.CLUB);

		Menu.initialize(this, Menu.Pressed.MATCHES); //matches tab
		// Starts with the list visible; the placeholder appears only once a known list turns out
		// to be empty.
		showPlaceholder(false);

		if (GlobalCache.userMatches == null)
			new MatchLoader().execute(new Void[] {});
		else {
			matches = GlobalCache.userMatches;
			setListAdapter(new MatchesAdapter());
			// An empty cached list shows the placeholder at once, while the silent reload may
			// still fill it.
			if (matches.size() == 0)
				showPlaceholder(true);

			new MatchLoaderSilent().execute(new Void[] {});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// A manual refresh uses the blocking loader, which replaces the adapter rather than
			// notifying it.
			new MatchLoader().execute(new Void[] {});
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * true shows the placeholder and hides the list, and attaches the league-select listener each
	 * time; false does the reverse.
	 */
	private void showPlaceholder(boolean b) {
		View v = findViewById(R.id.placeholder);
		if (b) {
			v.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
			v.findViewById(R.id.leagueselect).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Log.i("PXR", "leagueselect");
		        	Intent i1 = new Intent(_context,ActSelectFavoriteLeague.class);
		        	i1.putExtra("multi", true);
		        	// Launched with CLOSEME, so when the league screen returns, this screen either
		        	// restarts or finishes.
		        	startActivityForResult(i1, CLOSEME);
				}
			});
		} else {
			v.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Captures the match in a final local so each row's listener keeps its own match.
	 */
	private View.OnClickListener layoutClick(Match m) {
		final Match t = m;
		return new View.OnClickListener() {
			Intent in;
			public void onClick(View v) {
				GlobalCache.toPredict = t;
				// A live, finished or already predicted match opens the active-match screen; only
				// a match not yet started with no prediction goes to ActPredict.
				if (t.is_live || t.me_has_predicted || t.is_finished) {
					in = new Intent(_context, ActActiveMatch.class);
					in.putExtra("pressed", 0);
					startActivityForResult(in, CLOSEME);
				} else {
					in = new Intent(_context, ActPredict.class);
					startActivityForResult(in, PREDICT_RESULT);
				}
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result under CLOSEME ends this screen, including a cancel; only RESTARTACT adds a
		// relaunch first.
		if (requestCode == CLOSEME) {
			if (resultCode == RESTARTACT) {
				Intent intent = new Intent(_context, ActMatches.class);
				startActivity(intent);
				finish();
			} else
				finish();
		}

		// After a saved prediction, rereads GlobalCache.userMatches so any change made there shows
		// at once, then fetches a fresh copy in the background.
		if (resultCode == RESULT_OK && requestCode == PREDICT_RESULT) {
			//update matches cache, reread myadapter
			matches = GlobalCache.userMatches;
			((MatchesAdapter) getListAdapter()).notifyDataSetChanged();

			//reload silently
			new MatchLoaderSilent().execute(new Void[] {});
		}
	}

	/**
	 * Blocking load: shows a LoadingDialog and, on success, installs a new adapter and updates the
	 * cache.
	 */
	class MatchLoader extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog m_ProgressDialog = null;
		private List<Match> loaded;

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new LoadingDialog(_context);
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... param) {

			// the list shown by the adapter changes on the UI thread, and only if loading succeeds
			loaded = BackEnd.getMatchesTimestamp(_context);

			boolean result;
			// A set BackEnd.activeError counts as failure even when a list came back.
			if (BackEnd.activeError)
				result = false;
			else
				result = (loaded == null) ? false : true;
			return result;
		}

		/**
		 * Runs on the UI thread, so the shared list and adapter change only here, never from the
		 * background thread.
		 */
		protected void onPostExecute(Boolean result) {
			if (result) {
				matches = loaded;
				GlobalCache.userMatches = matches;
				MatchesAdapter adapter = new MatchesAdapter();
				setListAdapter(adapter);
				// An empty result shows the placeholder; any other hides it.
				showPlaceholder(matches.size() == 0);
			}
			// Dismissed whether or not loading worked; a failed load leaves the previous list and
			// placeholder state untouched.
			m_ProgressDialog.dismiss();
		}
	}

	/**
	 * Background refresh with no dialog; it reuses the adapter already set instead of creating
	 * one.
	 */
	class MatchLoaderSilent extends AsyncTask<Void, Void, Boolean> {
		private List<Match> loaded;

		@Override
		protected void onPreExecute() {}

		@Override
		protected Boolean doInBackground(Void... param) {

			loaded = BackEnd.getMatchesTimestamp(_context);

			boolean result;
			if (BackEnd.activeError)
				result = false;
			else
				result = (loaded == null) ? false : true;
			return result;
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				matches = loaded;
				GlobalCache.userMatches = matches;
				// Casts the current adapter and notifies it, so it only works after setListAdapter
				// has been called.
				MatchesAdapter ta = (MatchesAdapter) getListAdapter();
				ta.notifyDataSetChanged();
				// Rechecks emptiness, since a refresh can turn an empty list into a full one or
				// the other way round.
				showPlaceholder(matches.size() == 0);
			}
		}
	}

	class MatchesAdapter extends BaseAdapter {
		public MatchesAdapter() {

		}

		/**
		 * No view holder here: each bind looks its views up again and sets every field, because
		 * one row layout holds both panels.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			Match match = matches.get(position);

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_match_active, null);
			}

			Date d = match.getUtcStart();
			SimpleDateFormat df = Utils.getLocalFormatter();
			df.applyPattern(getResources().getString(R.string.timeformat));

			// Live or finished matches show the active panel with scores; others show the inactive
			// panel with the start time.
			if (match.is_live || match.is_finished) {
				Log.i("PXR", "" + match.earned_points);
				v.findViewById(R.id.active).setVisibility(View.VISIBLE);
				v.findViewById(R.id.inactive).setVisibility(View.GONE);

				((TextView) v.findViewById(R.id.active).findViewById(R.id.matchscore1)).setText(Integer.toString(match.home_score));
				((TextView) v.findViewById(R.id.active).findViewById(R.id.matchscore2)).setText(Integer.toString(match.away_score));
				((TextView) v.findViewById(R.id.numpredict)).setText(String.format(getResources().getString(R.string.friendpredict), match.friend_predictions_count));

				// Without a prediction of the user's own, both predicted scores show "-".
				if (match.me_prediction != null) {
					((TextView) v.findViewById(R.id.predictscore1)).setText(Integer.toString(match.me_prediction.home_prediction));
					((TextView) v.findViewById(R.id.predictscore2)).setText(Integer.toString(match.me_prediction.away_prediction));
				} else {
					((TextView) v.findViewById(R.id.predictscore1)).setText("-");
					((TextView) v.findViewById(R.id.predictscore2)).setText("-");
				}

				// Finished matches show "FT"; a live match at minute 67 shows "67'".
				if (match.is_finished) {
					((TextView) v.findViewById(R.id.middletext)).setText(getResources().getString(R.string.finished));
					((TextView) v.findViewById(R.id.minutes)).setText("FT");
				} else {
					((TextView) v.findViewById(R.id.middletext)).setText(getResources().getString(R.string.yourprediction));
					((TextView) v.findViewById(R.id.minutes)).setText(String.format("%s'", Integer.toString(match.minute)));
				}
			} else {
				v.findViewById(R.id.inactive).setVisibility(View.VISIBLE);
				v.findViewById(R.id.active).setVisibility(View.GONE);

				((TextView) v.findViewById(R.id.matchstartingat)).setText(getResources().getString(R.string.startsat) + " " + df.format(d));
				((TextView) v.findViewById(R.id.numpredict_inactive)).setText(String.format(getResources().getString(R.string.friendpredict), match.friend_predictions_count));

				if (match.me_prediction != null) {
					((TextView) v.findViewById(R.id.predictscore1_inactive)).setText(Integer.toString(match.me_prediction.home_prediction));
					((TextView) v.findViewById(R.id.predictscore2_inactive)).setText(Integer.toString(match.me_prediction.away_prediction));
				} else {
					((TextView) v.findViewById(R.id.predictscore1_inactive)).setText("-");
					((TextView) v.findViewById(R.id.predictscore2_inactive)).setText("-");
				}
			}

			// set common things
			((TextView) v.findViewById(R.id.club1).findViewById(R.id.clubname)).setText(match.home_team);
			((TextView) v.findViewById(R.id.club2).findViewById(R.id.clubname)).setText(match.away_team);
			// Club images use the MEDIUM size with 80 passed to the loader, against SMALL and 40
			// on the history rows.
			imageloader.DisplayImage(BackEnd.getInfostradaUrl(match.home_team_id, BackEnd.ImageType.CLUB, BackEnd.ImageSize.MEDIUM), (ImageView) v.findViewById(R.id.club1).findViewById(R.id.clubimage), 0, 80);
			imageloader.DisplayImage(BackEnd.getInfostradaUrl(match.away_team_id, BackEnd.ImageType.CLUB, BackEnd.ImageSize.MEDIUM), (ImageView) v.findViewById(R.id.club2).findViewById(R.id.clubimage), 0, 80);

			// A new listener on every bind keeps a recycled row tied to the match it now shows.
			v.setOnClickListener(layoutClick(match));

			return v;

		}

		@Override
		public int getCount() {
			return matches.size();
		}

		@Override
		public Match getItem(int position) {
			return matches.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the row id, not a match id.
			return position;
		}

	}
}
