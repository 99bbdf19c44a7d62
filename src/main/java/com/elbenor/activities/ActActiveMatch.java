/*
 * Shows one match taken from GlobalCache.toPredict as a list header (club names and logos, score
 * or start time, and the user's own prediction) above a list of friends' predictions fetched from
 * BackEnd. onCreate fills the header, starts PredictionLoader, and posts a first poll ten seconds
 * later; while the match is unfinished, each poll reposts itself every minute through the Handler.
 * Each poll or manual refresh runs MatchUpdateLoader, which replaces GlobalCache.userMatches and
 * swaps in the fresh copy of this match. When either score has changed, it also reloads the
 * predictions without a dialog. The loaders and the adapter share the predictions field, so it
 * must be non-null before an adapter is attached.
 */
package com.elbenor.activities;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.BackEnd.ImageSize;
import com.elbenor.helpers.BackEnd.ImageType;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.Menu;
import com.elbenor.models.Match;
import com.elbenor.models.Prediction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ActActiveMatch extends ListActivity {
	/**
	 * Result code handed to the caller through setResult when the user presses back.
	 */
	private static final int RESTARTACT = 200;
	Context _context;
	String resultSubmit = "";
	EditText socialEdit;
	int predictionHome;
	int predictionAway;
	/**
	 * The adapter reads this list each time it draws. PredictionLoader replaces it from its worker
	 * thread; PredictionLoaderSilent replaces it on the UI thread after a successful fetch.
	 */
	private List<Prediction> predictions;
	/**
	 * Current snapshot of the match, replaced by the newer object whenever MatchUpdateLoader finds
	 * the same id in the refreshed list.
	 */
	Match _match;

	/**
	 * Assigned in PredictionAdapter.getView only when a row has to be inflated rather than
	 * recycled.
	 */
	private LayoutInflater vi;

	/**
	 * Created with the activity, so posted runnables run on the main thread, where the loaders are
	 * started.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Inflated once in onCreate; initMatchData writes into it and needs it non-null.
	 */
	private View header = null;

	// Polls for match updates every minute until the match is finished
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// When the token equals "0", the task neither loads nor reposts itself, so polling
			// stops until the activity is created again.
			if (!BackEnd.getToken().equals("0")) {
				new MatchUpdateLoader().execute();
				// This test reads _match before the loader just started has finished, so a match
				// that has just ended gets one more poll a minute later before polling stops.
				if (!_match.is_finished)
					mHandler.postDelayed(this, 60 * 1000L);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = this;
		// The caller must set GlobalCache.toPredict before starting this activity; everything
		// below reads fields of _match.
		_match = GlobalCache.toPredict;

		setContentView(R.layout.act_activematch);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);

		// The page path is built from the id and both team names, e.g. id 12 gives
		// "/predicted/12/Home/Away".
		Utils.getTracker(_context).trackPageView(String.format("/predicted/%s/%s/%s", _match.id,
				_match.home_team, _match.away_team));

		// The header is added before any adapter is set. When setListAdapter runs later, ListView
		// wraps the adapter in the HeaderViewListAdapter that the loaders cast to.
		header = getLayoutInflater().inflate(R.layout.row_match_active, null);
		if (header != null) {
			getListView().addHeaderView(header);
			// Passing true also fills in the team names and logos, which never change on later
			// updates.
			initMatchData(true);
		}

		// The starting intent must carry extras. "pressed" picks the highlighted menu tab: 0 for
		// matches, 3 for profile, and any other value leaves Menu uninitialized.
		Bundle b = getIntent().getExtras();
		int pressed = b.getInt("pressed");
		if (pressed == 0)
			Menu.initialize(this, Menu.Pressed.MATCHES);
		if (pressed == 3)
			Menu.initialize(this, Menu.Pressed.PROFILE);

		// The first poll comes after ten seconds rather than a full minute; a match that is
		// already finished is never polled.
		new PredictionLoader().execute();
		if (!_match.is_finished)
			mHandler.postDelayed(mUpdateTimeTask, 10 * 1000L);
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
			// A manual refresh runs one update at once and leaves the polling schedule unchanged.
			new MatchUpdateLoader().execute();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESTARTACT);
		// The pending poll is removed before finish so that no queued run starts a loader for a
		// closing screen.
		mHandler.removeCallbacks(mUpdateTimeTask);
		finish();
	}

	@Override
	public void onDestroy() {
		// This also covers exits other than back. Without it, the Handler would keep reposting a
		// runnable that refers to the activity.
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onDestroy();
	}

	/**
	 * Fills the header from _match; false redraws only the state-dependent part after an update. A
	 * live or finished match shows the active block with score, minute or FT; otherwise the
	 * inactive block shows the localized start time. Both blocks show "-" on each side when the
	 * user has no prediction.
	 */
	private void initMatchData(boolean init) {
		Date start = _match.getUtcStart();
		SimpleDateFormat df = Utils.getLocalFormatter();
		// The pattern from resources replaces the formatter's default; df is used only in the
		// inactive branch.
		df.applyPattern(getResources().getString(R.string.timeformat));
		if (init) {
			ImageLoader il = new ImageLoader(_context, ImageType.CLUB);
			TextView t1 = (TextView) header.findViewById(R.id.club1)
					.findViewById(R.id.clubname);
			TextView t2 = (TextView) header.findViewById(R.id.club2)
					.findViewById(R.id.clubname);
			t1.setText(_match.home_team);
			t2.setText(_match.away_team);

			ImageView club1 = (ImageView) header.findViewById(R.id.club1)
					.findViewById(R.id.clubimage);
			ImageView club2 = (ImageView) header.findViewById(R.id.club2)
					.findViewById(R.id.clubimage);
			// Logo URLs are built from the team ids at medium club size.
			String url1 = BackEnd.getInfostradaUrl(_match.home_team_id,
					ImageType.CLUB, ImageSize.MEDIUM);
			String url2 = BackEnd.getInfostradaUrl(_match.away_team_id,
					ImageType.CLUB, ImageSize.MEDIUM);
			il.DisplayImage(url1, club1);
			il.DisplayImage(url2, club2);
		}
		// The active and inactive blocks swap visibility, so only one of them is shown at a time.
		if (_match.is_live || _match.is_finished) {
			header.findViewById(R.id.active)
					.setVisibility(View.VISIBLE);
			header.findViewById(R.id.inactive)
					.setVisibility(View.GONE);

			((TextView) header.findViewById(R.id.active).findViewById(
					R.id.matchscore1)).setText(Integer
					.toString(_match.home_score));
			((TextView) header.findViewById(R.id.active).findViewById(
					R.id.matchscore2)).setText(Integer
					.toString(_match.away_score));
			((TextView) header.findViewById(R.id.numpredict)).setText(String
					.format(getResources().getString(R.string.friendpredict),
							_match.friend_predictions_count));

			if (_match.me_prediction != null) {
				((TextView) header.findViewById(R.id.predictscore1))
						.setText(Integer
								.toString(_match.me_prediction.home_prediction));
				((TextView) header.findViewById(R.id.predictscore2))
						.setText(Integer
								.toString(_match.me_prediction.away_prediction));
			} else {
				((TextView) header.findViewById(R.id.predictscore1))
						.setText("-");
				((TextView) header.findViewById(R.id.predictscore2))
						.setText("-");
			}

			// A finished match shows FT in place of the minute; otherwise the minute gets an
			// apostrophe, so 67 is shown as 67'.
			if (_match.is_finished)
				((TextView) header.findViewById(R.id.minutes)).setText("FT");
			else
				((TextView) header.findViewById(R.id.minutes)).setText(String
						.format("%s'", Integer.toString(_match.minute)));
		} else {
			header.findViewById(R.id.inactive)
					.setVisibility(View.VISIBLE);
			header.findViewById(R.id.active)
					.setVisibility(View.GONE);

			((TextView) header.findViewById(R.id.matchstartingat))
					.setText(getResources().getString(R.string.startsat) + " "
							+ df.format(start));

			((TextView) header.findViewById(R.id.numpredict_inactive))
					.setText(String.format(getResources().getString(
							R.string.friendpredict),
							_match.friend_predictions_count));
			if (_match.me_prediction != null) {
				((TextView) header.findViewById(R.id.predictscore1_inactive))
						.setText(Integer
								.toString(_match.me_prediction.home_prediction));
				((TextView) header.findViewById(R.id.predictscore2_inactive))
						.setText(Integer
								.toString(_match.me_prediction.away_prediction));
			} else {
				((TextView) header.findViewById(R.id.predictscore1_inactive))
						.setText("-");
				((TextView) header.findViewById(R.id.predictscore2_inactive))
						.setText("-");
			}
		}
	}

	/**
	 * Fetches the user's match list in the background and updates this screen on success. It
	 * returns false when BackEnd.activeError is set or the list is null, and the screen is then
	 * left untouched.
	 */
	class MatchUpdateLoader extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			List<Match> m = BackEnd.getMatchesTimestamp(_context);
			if (BackEnd.activeError) {
				return false;
			} else {
				if (m == null) {
					return false;
				} else {
					// The whole shared list is replaced, so other screens that read
					// GlobalCache.userMatches see the new data.
					GlobalCache.userMatches = m;
				}
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				// Entries are matched by id. The scores are compared before _match is replaced, so
				// old is compared with new: a stored 1-0 and a received 1-1 trigger a silent
				// reload. With no matching id, the header is redrawn from the unchanged _match.
				for (Match m : GlobalCache.userMatches) {
					if (m.id == _match.id) {
						// check for score update
						if (m.away_score != _match.away_score
								|| m.home_score != _match.home_score)
							// got new score, update listing
							new PredictionLoaderSilent().execute();
						GlobalCache.toPredict = m;
						_match = m;
					}
				}
				initMatchData(false);
			} else {
				return;
			}
		}
	}

	/**
	 * Draws one row per entry of the shared predictions field, so a list replaced by a loader
	 * shows up once the list redraws.
	 */
	class PredictionAdapter extends BaseAdapter {
		ImageLoader imageloader = new ImageLoader(_context, ImageType.USER);

		public PredictionAdapter() {
		};

		@Override
		public int getCount() {
			return predictions.size();
		}

		@Override
		public Prediction getItem(int position) {
			return predictions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row positions double as item ids, since predictions carry no id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Prediction p = predictions.get(position);
			// Rows are recycled, which is why the styling is reset to friend defaults below before
			// the VIP and self overrides; otherwise a reused VIP row would keep its colors.
			if (v == null) {
				vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_friend_match, null);
			}
			((TextView) v.findViewById(R.id.fullname)).setText(p.Account.fullName);
			if (p.Account.Team != null) {
				((TextView) v.findViewById(R.id.favclub)).setText(p.Account.Team.display_name);
			} else {
				((TextView) v.findViewById(R.id.favclub)).setText("");
			}

			LinearLayout wrapper = (LinearLayout) v.findViewById(R.id.wrapper);
			LinearLayout bwrapper = (LinearLayout) v
					.findViewById(R.id.badgewrapper);
			TextView badgesemi = (TextView) v.findViewById(R.id.badgesemi);
			TextView mybadge = (TextView) v.findViewById(R.id.latestbadge);

			// The badge slot is reused for the prediction label and a "home - away" pair, e.g. 2
			// and 1 give "2 - 1".
			badgesemi.setText(_context.getResources().getString(
					R.string.prediction));
			bwrapper.setVisibility(View.VISIBLE);
			mybadge.setText(String.format("%s - %s", p.home_prediction,
					p.away_prediction));

			ImageView frame = (ImageView) v.findViewById(R.id.profileframe);
			ImageView scoreframe = (ImageView) v.findViewById(R.id.scoreframe);
			ImageView vipicon = (ImageView) v.findViewById(R.id.vipicon);
			TextView myScore = (TextView) v.findViewById(R.id.score);
			TextView myPosition = (TextView) v.findViewById(R.id.myscore);
			TextView fullname = (TextView) v.findViewById(R.id.fullname);
			TextView team = (TextView) v.findViewById(R.id.clubsemi);
			TextView myteam = (TextView) v.findViewById(R.id.favclub);
			TextView badge = (TextView) v.findViewById(R.id.badgesemi);
			wrapper.setBackgroundResource(R.drawable.grad_middle);
			scoreframe.setImageResource(R.drawable.profile_points);
			vipicon.setVisibility(View.GONE);
			myScore.setTextColor(getResources().getColor(R.color.t_football_name));
			myPosition.setTextColor(getResources().getColor(R.color.t_football_name));
			fullname.setTextColor(getResources().getColor(R.color.t_football_name));
			team.setTextColor(getResources().getColor(R.color.t_titlebar));
			myteam.setTextColor(getResources().getColor(R.color.t_titlebar));
			badge.setTextColor(getResources().getColor(R.color.t_titlebar));
			mybadge.setTextColor(getResources().getColor(R.color.t_titlebar));
			// There are four cases by is_me and is_vip, and each sets its own frame. Only the VIP
			// cases switch background, score frame, icon and colors, and rows for the user draw
			// the rank in white.
			if (p.Account.is_me && p.Account.is_vip) {
				wrapper.setBackgroundResource(R.drawable.grad_vip);
				scoreframe.setImageResource(R.drawable.profile_points_vip);
				frame.setImageResource(R.drawable.profile_frame_you_vip);
				vipicon.setVisibility(View.VISIBLE);
				myScore.setTextColor(getResources().getColor(R.color.t_vipdark));
				myPosition.setTextColor(getResources().getColor(R.color.white));
				fullname.setTextColor(getResources().getColor(R.color.t_vipdark));
				team.setTextColor(getResources().getColor(R.color.t_viplight));
				myteam.setTextColor(getResources().getColor(R.color.t_viplight));
				badge.setTextColor(getResources().getColor(R.color.t_viplight));
				mybadge.setTextColor(getResources().getColor(R.color.t_viplight));
			} else if (!p.Account.is_me && p.Account.is_vip) {
				wrapper.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.grad_vip));
				scoreframe.setImageResource(R.drawable.profile_points_vip);
				frame.setImageResource(R.drawable.profile_frame_vip);
				vipicon.setVisibility(View.VISIBLE);
				myScore.setTextColor(getResources().getColor(R.color.t_vipdark));
				myPosition.setTextColor(getResources().getColor(R.color.t_vipdark));
				fullname.setTextColor(getResources().getColor(R.color.t_vipdark));
				team.setTextColor(getResources().getColor(R.color.t_viplight));
				myteam.setTextColor(getResources().getColor(R.color.t_viplight));
				badge.setTextColor(getResources().getColor(R.color.t_viplight));
				mybadge.setTextColor(getResources().getColor(R.color.t_viplight));
			} else if (p.Account.is_me && !p.Account.is_vip) {
				frame.setImageResource(R.drawable.profile_you_frame);
				myPosition.setTextColor(getResources().getColor(R.color.white));
			} else {
				frame.setImageResource(R.drawable.profile_friend_frame);
			}
			wrapper.setPadding(7, 7, 7, 7);

			myScore.setText(String.valueOf(p.amount));
			// The rank is one-based: the first prediction shows 1.
			myPosition.setText(String.format("%s", position + 1));
			imageloader.DisplayImage(p.Account.avatar,
					(ImageView) v.findViewById(R.id.avatar), 4, 80);
			return v;
		}
	}

	/**
	 * The first load shows a loading dialog and writes the shared predictions field directly from
	 * the worker thread. It attaches the adapter on success and dismisses the dialog either way.
	 */
	class PredictionLoader extends AsyncTask<Void, Void, Boolean> {
		LoadingDialog m_ProgressDialog;

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new LoadingDialog(_context);
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			predictions = BackEnd.getPredictions(_context, _match.id);
			if (BackEnd.activeError) {
				return false;
			} else {
				if (predictions == null) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// On the first run no adapter is set yet, so getAdapter returns null and a new
				// adapter is made. Later runs reattach the wrapped PredictionAdapter so the list
				// reads the replaced data; the cast assumes only PredictionAdapter is ever set.
				HeaderViewListAdapter a = (HeaderViewListAdapter) getListView()
						.getAdapter();
				if (a != null) {
					PredictionAdapter pad;
					pad = (PredictionAdapter) a.getWrappedAdapter();
					setListAdapter(pad);
				} else {
					PredictionAdapter pad = new PredictionAdapter();
					setListAdapter(pad);
				}
			}
			m_ProgressDialog.dismiss();
		}
	}

	/**
	 * Same fetch without a dialog, started by MatchUpdateLoader when a score changes. The result
	 * waits in loaded and reaches predictions only on success, so a failed reload keeps the old
	 * rows.
	 */
	class PredictionLoaderSilent extends AsyncTask<Void, Void, Boolean> {
		private List<Prediction> loaded;

		@Override
		protected Boolean doInBackground(Void... arg0) {
			loaded = BackEnd.getPredictions(_context, _match.id);
			if (BackEnd.activeError) {
				return false;
			} else {
				if (loaded == null) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				predictions = loaded;
				HeaderViewListAdapter a = (HeaderViewListAdapter) getListView()
						.getAdapter();
				if (a != null) {
					PredictionAdapter pad;
					pad = (PredictionAdapter) a.getWrappedAdapter();
					setListAdapter(pad);
				} else {
					PredictionAdapter pad = new PredictionAdapter();
					setListAdapter(pad);
				}
			}
		}
	}
}
