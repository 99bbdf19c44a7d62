/*
 * Shows the user's past matches, newest start first, and reuses GlobalCache.userMatchesHistory
 * when it is already filled. With no cached list, HistoryLoader fetches from BackEnd behind a
 * loading dialog, sorts with ResultComparator, stores the cache and sets a new MatchAdapter. With
 * a cached list, the list shows at once and HistoryLoaderSilent refetches and notifies the adapter
 * already set. MatchAdapter reads the shared matches field on every call, so a refresh only has to
 * replace that field and notify. Tapping a row puts its match in GlobalCache.toPredict and opens
 * ActActiveMatch for a result, which can make this screen close or restart itself.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ActMatchHistory extends Activity {
	/**
	 * Request code for the ActActiveMatch launch; a RESULT_OK answer to it closes this screen with
	 * RESULT_OK as well, passing the close on to its own caller.
	 */
	private static final int CLOSEME = 1;
	/**
	 * Result code that means "start yourself again"; this screen sends it on Back and obeys it
	 * when a child returns it.
	 */
	private static final int RESTARTACT = 200;

	String token;
	/**
	 * Backing list for MatchAdapter; loaders replace the whole list rather than editing it, and
	 * getCount, getItem and getView always read this field.
	 */
	List<Match> matches = new ArrayList<Match>();
	Context _context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_fixtures_detail);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		_context = this;

		TextView t = (TextView) findViewById(R.id.act_title);
		t.setText(getResources().getString(R.string.latestmatches));

		findViewById(R.id.nofix).setVisibility(View.GONE);

		Menu.initialize(this, Menu.Pressed.PROFILE); //profile tab
		findViewById(R.id.segmented).setVisibility(View.GONE);

		// A null cache means no history was fetched yet, so the blocking loader runs; an empty but
		// non-null list still counts as cached.
		if (GlobalCache.userMatchesHistory == null)
			new HistoryLoader().execute(new Void[] {});
		else {
			this.matches = GlobalCache.userMatchesHistory;
			MatchAdapter ta = new MatchAdapter();
	    	ListView listMatches = (ListView) findViewById(R.id.listView1);
			listMatches.setAdapter(ta);
			// Runs only after the adapter is set above, because HistoryLoaderSilent casts and
			// notifies the existing adapter instead of creating one.
			new HistoryLoaderSilent().execute(new Void[] {});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CLOSEME && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
		// Checked for any request code: a child finishing with RESTARTACT makes this screen launch
		// a fresh copy of itself and finish, so every view and loader starts over.
		if (resultCode == RESTARTACT) {
			Intent intent = new Intent(_context, ActMatchHistory.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back reports RESTARTACT instead of a plain cancel, so a caller that handles that code
		// relaunches itself.
		this.setResult(RESTARTACT);
		this.finish();
	}

	class HistoryLoader extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog m_ProgressDialog = null;

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new LoadingDialog(_context);
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... param) {

			// Assigns the shared field directly; a null from BackEnd is the only failure this task
			// detects.
			matches = BackEnd.getMatchHistory(_context);

			return (matches == null) ? false : true;
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				// Sorting before caching keeps the cached list in newest-first order, so the
				// cached path in onCreate shows it sorted without sorting again.
				Collections.sort(matches, new ResultComparator());
				GlobalCache.userMatchesHistory = matches;
				ListView listMatches = (ListView) findViewById(R.id.listView1);
				MatchAdapter ta = new MatchAdapter();
				listMatches.setAdapter(ta);
			} else
				m_ProgressDialog.setDismissMessage("Error!");

			// Dismissed on both branches; on failure the error message is set first and the list
			// stays as it was.
			m_ProgressDialog.dismiss();
		}
	}

	class HistoryLoaderSilent extends AsyncTask<Void, Void, Boolean> {
		private List<Match> loaded;

		@Override
		protected Boolean doInBackground(Void... param) {

			// the list shown by the adapter changes on the UI thread, and only if loading succeeds
			loaded = BackEnd.getMatchHistory(_context);

			return (loaded == null) ? false : true;
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				matches = loaded;
				Collections.sort(matches, new ResultComparator());
				ListView listMatches = (ListView) findViewById(R.id.listView1);
				// Reuses the adapter set in onCreate; notifying makes it reread the reassigned
				// matches field.
				MatchAdapter ta = (MatchAdapter) listMatches.getAdapter();
				ta.notifyDataSetChanged();
			}
		}
	}

	class MatchAdapter extends BaseAdapter {
		LayoutInflater inflator = null;
		/**
		 * One ImageLoader per adapter, so each new MatchAdapter also brings a new loader.
		 */
		ImageLoader imageloader = new ImageLoader(ActMatchHistory.this._context, BackEnd.ImageType.CLUB);

		public MatchAdapter() {
		}

		public int getCount() {
			return matches.size();
		}

		public Match getItem(int position) {
			return matches.get(position);
		}

		public long getItemId(int position) {
			// Uses the match's own id as the row id rather than its position.
			return matches.get(position).id;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final Match t = matches.get(position);

			MatchAdapter.ViewHolder holder;

			// A new row is inflated only when there is no recycled view; the ViewHolder tag saves
			// the findViewById lookups on reuse.
			if (v == null) {
				holder = new ViewHolder();

				inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflator.inflate(R.layout.row_match_history, null);

				holder.club1 = (TextView) v.findViewById(R.id.club1);
				holder.image1 = (ImageView) v.findViewById(R.id.club1image);
				holder.club2 = (TextView) v.findViewById(R.id.club2);
				holder.image2 = (ImageView) v.findViewById(R.id.club2image);
				holder.score = (TextView) v.findViewById(R.id.score);
				holder.timeleft = (TextView) v.findViewById(R.id.minutesin);
				holder.points = (TextView) v.findViewById(R.id.points);

				v.setTag(holder);
			} else
				holder = (MatchAdapter.ViewHolder) v.getTag();

			String imageURL1 = BackEnd.getInfostradaUrl(t.home_team_id, BackEnd.ImageType.CLUB, BackEnd.ImageSize.SMALL);
			String imageURL2 = BackEnd.getInfostradaUrl(t.away_team_id, BackEnd.ImageType.CLUB, BackEnd.ImageSize.SMALL);

			holder.club1.setText(t.home_team);
			holder.club2.setText(t.away_team);
			imageloader.DisplayImage(imageURL1, holder.image1, 0, 40);
			imageloader.DisplayImage(imageURL2, holder.image2, 0, 40);

			String dateFormat = _context.getResources().getString(R.string.shortdateformat);
			Date d = t.getUtcStart();
			SimpleDateFormat df = Utils.getLocalFormatter();
			// The shared formatter is given the shortdateformat pattern on every row before
			// formatting the start time.
			df.applyPattern(dateFormat);
			String date = df.format(d);

			// Home score 2 and away score 1 give the text "2 - 1".
			holder.score.setText(String.format("%s - %s", t.home_score, t.away_score));
			holder.timeleft.setText(date);
			holder.points.setText(String.valueOf(t.earnedpoints));

			// The listener is rebuilt on every bind, so a recycled row opens the match it now
			// shows, not the one it showed before.
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {
					GlobalCache.toPredict = match;
					Intent in = new Intent(_context, ActActiveMatch.class);
					in.putExtra("pressed", 3);
					startActivityForResult(in, CLOSEME);

				}

				/*each row's listener keeps a reference to its own match */
				Match match;
				public View.OnClickListener init(Match t) {
					match = t;
					return this;
				}

			}.init(t);
			v.setOnClickListener(listener);

			return v;
		}

		class ViewHolder {

			public TextView club1;
			public ImageView image1;
			public TextView club2;
			public ImageView image2;
			public TextView score;
			public TextView timeleft;
			public TextView points;

		}
	}

	public class ResultComparator implements Comparator<Match> {
		@Override
		public int compare(Match o1, Match o2) {
			// Arguments are reversed (o2 against o1), so a later start sorts ahead of an earlier
			// one, giving newest first.
			return o2.getUtcStart().compareTo(o1.getUtcStart());
		}
	}

}
