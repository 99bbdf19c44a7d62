/*
 * Shows the signed-in user's profile: a header with name, league count, favourite team, counters,
 * avatar and a points progress bar, placed above a leaderboard list of predictions. onCreate wires
 * the buttons, attaches the header to the list and starts PredictionLoader, then either
 * LoadProfile, which shows a loading dialog, or LoadProfileSilent when both a cached profile and a
 * cached leaderboard exist in GlobalCache. PredictionLoader and LoadProfile share the
 * otherTaskdone flag so that, when both run together, the one finishing last dismisses the dialog.
 * Loaded data is written back to GlobalCache so later openings can draw cached data first, and
 * onActivityResult finishes or restarts the screen depending on what a child screen returns.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.Menu;
import com.elbenor.models.Prediction;
import com.elbenor.models.User;

import java.util.List;

public class ActProfile extends Activity {

	/**
	 * Request code for child screens; a child returning RESULT_OK with this code finishes the
	 * profile screen as well.
	 */
	private static final int CLOSEME = 1;
	/**
	 * Used as the request code for league selection, while onActivityResult compares it against
	 * the result code of any child.
	 */
	private static final int RESTARTACT = 200;
	private Activity _context;

	/**
	 * Set to true by whichever of PredictionLoader and LoadProfile finishes first, and reset to
	 * false in LoadProfile.onPreExecute.
	 */
	private boolean otherTaskdone;
	private LayoutInflater vi;
	/**
	 * Read by PredictionAdapter on each call, so replacing this reference and notifying the
	 * adapter shows a new list; it is only reassigned on the UI thread.
	 */
	private List<Prediction> predictions;
	/**
	 * Created only by LoadProfile, so it stays null on the silent loading path.
	 */
	private LoadingDialog m_ProgressDialog = null;
	private ImageLoader imageloader;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_context = this;

		setContentView(R.layout.act_profile);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		Menu.initialize(this, Menu.Pressed.PROFILE);

		Utils.getTracker(_context).trackPageView("/profile");

		// Initialize the image loader
		imageloader = new ImageLoader(_context, BackEnd.ImageType.USER);

		// Each child screen here is opened for a result with CLOSEME, so an OK result from it
		// closes this screen too.
		Button settings = (Button) findViewById(R.id.settings);
		settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(_context, ActSettings.class);
				startActivityForResult(i, CLOSEME);
			}
		});

		Button friend = (Button) findViewById(R.id.friend);
		friend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(_context, ActSignup4.class);
				i.putExtra("hidestuff", true);
				i.putExtra("menupressed", 3);
				startActivityForResult(i, CLOSEME);
			}
		});

		// Inflated without a parent because the ListView adopts it as a header view.
		View header = getLayoutInflater().inflate(R.layout.inc_profile_header, null);
		ImageView profileMatches = (ImageView) header.findViewById(R.id.btnProfileMatches);
		profileMatches.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent i = new Intent(_context, ActMatchHistory.class);
				startActivityForResult(i, CLOSEME);
				Utils.getTracker(_context).trackPageView("/profile/matches");
			}
		});

		ImageView profileBadges = (ImageView) header.findViewById(R.id.btnProfileBadges);
		profileBadges.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent i = new Intent(_context, ActBadges.class);
				startActivityForResult(i, CLOSEME);
				Utils.getTracker(_context).trackPageView("/profile/badges");
			}
		});

		ImageView profileMeisters = (ImageView) header.findViewById(R.id.btnProfileMeisters);
		profileMeisters.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Utils.MoreFeatureDialog(_context);
			}
		});

		ListView lv = (ListView) findViewById(R.id.leaderboard);
		// The header is added before any adapter is set, including the one
		// PredictionLoader.onPreExecute may attach synchronously on the next call; older Android
		// versions reject addHeaderView after setAdapter.
		lv.addHeaderView(header);

		// Started first so its onPreExecute can show a cached leaderboard at once, before the
		// network result arrives.
		new PredictionLoader().execute();

		// Both caches must be present to skip the dialog; the header is filled from the cached
		// profile immediately and refreshed quietly in the background.
		if (GlobalCache.myProfile != null && GlobalCache.profileLeaderboard != null) {
			updateProfile(GlobalCache.myProfile, true);
			new LoadProfileSilent().execute();
		} else {
			new LoadProfile().execute();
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
	        	// LoadProfile is executed first so its onPreExecute resets otherTaskdone and
	        	// creates the dialog before PredictionLoader can finish.
	        	new LoadProfile().execute();
	        	new PredictionLoader().execute();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Fills the list header and the menu bar name from the user; a null user leaves everything
	 * unchanged.
	 */
	private void updateProfile(final User userInfo, boolean all) {
		if(userInfo == null)
			return;

		// The header is found through the list because it lives inside the ListView as a header
		// view.
		View header = ((ListView) findViewById(R.id.leaderboard)).findViewById(R.id.listheader);

		((TextView) header.findViewById(R.id.txtName)).setText(userInfo.firstName + " " + userInfo.lastName);
		((TextView) findViewById(R.id.menubar).findViewById(R.id.text_profile)).setText(userInfo.firstName);
		((TextView) header.findViewById(R.id.txtNumleagues)).setText(String.valueOf(userInfo.Leagues.size()));

		// The listener is replaced on every call, so repeated refreshes do not stack listeners.
		Button selectLeague = (Button) header.findViewById(R.id.leagueselect);
		selectLeague.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(_context, ActSelectFavoriteLeague.class);
				i.putExtra("multi", true);
				startActivityForResult(i, RESTARTACT);
				Utils.getTracker(_context).trackPageView("/profile/leagues");
			}
		});

		if(userInfo.Team != null)
			((TextView) header.findViewById(R.id.txtFavTeamName)).setText(userInfo.Team.display_name);
		else
			((TextView) header.findViewById(R.id.txtFavTeamName)).setText("");

		((TextView) header.findViewById(R.id.txtProfileMatches)).setText(String.valueOf((userInfo.count_total_predictions > 0) ? userInfo.count_total_predictions_match_finished : 0));
		((TextView) header.findViewById(R.id.txtProfileBadges)).setText(String.valueOf((userInfo.count_total_badges > 0) ? userInfo.count_total_badges : 0));
		((TextView) header.findViewById(R.id.txtProfileMeisters)).setText(String.valueOf((userInfo.count_total_meisters > 0) ? userInfo.count_total_meisters : 0));

		// The three counters above fall back to 0 for non-positive totals; the matches counter
		// shows finished-match predictions only when there is at least one prediction.
		imageloader.DisplayImage(userInfo.avatar, ((ImageView) header.findViewById(R.id.avatar)), 4);
		// The progress target is the next multiple of 25 points
		int bracket = (userInfo.points / 25) + 1;
		// For 60 points, bracket is 3 and progressEnd 75, giving 80.0 percent; exactly 50 points
		// also gives 75, so the target is always above the current points, and 0 points gives 25
		// and 0 percent.
		int progressEnd = bracket * 25;
		((TextView) header.findViewById(R.id.totalpoints)).setText(String.valueOf(progressEnd));
		double progress = (((double) userInfo.points) / progressEnd) * 100;
		// The percentage is truncated to an int; below 10 only the points text changes.
		ProgressBar.set(_context, (int) progress, userInfo.points);
	}

	/**
	 * Binds each Prediction to a row_friend_match row, reading the outer predictions list at call
	 * time.
	 */
	class PredictionAdapter extends BaseAdapter {

		ImageLoader imageloader = new ImageLoader(_context, BackEnd.ImageType.USER);

		public PredictionAdapter() {}

		public View getView(int position, View convertView, ViewGroup parent) {		
			View v = convertView;
			// The position excludes the header row because the ListView wraps this adapter in a
			// HeaderViewListAdapter that offsets positions.
			final Prediction p = predictions.get(position);

			// Rows are recycled, so a reused row still carries the styling of its previous
			// prediction until it is reset below.
			if (v == null) {
				vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_friend_match, null);					        
			}

			((TextView) v.findViewById(R.id.fullname)).setText(p.account.fullName);
			if(p.account.Team != null)
				((TextView) v.findViewById(R.id.favclub)).setText(p.account.Team.display_name);
			else
				((TextView) v.findViewById(R.id.favclub)).setText("");

			LinearLayout wrapper = (LinearLayout) v.findViewById(R.id.wrapper);
			
			LinearLayout bwrapper = (LinearLayout) v.findViewById(R.id.badgewrapper);
			TextView mybadge = (TextView) v.findViewById(R.id.latestbadge);

			// The badge line is hidden when the latest badge is null or empty.
			if(p.account.latest_badge != null && !(p.account.latest_badge.equals(""))) {
				bwrapper.setVisibility(View.VISIBLE);
				mybadge.setText(p.account.latest_badge);
			}
			else
				bwrapper.setVisibility(View.GONE);
			
			ImageView frame = (ImageView) v.findViewById(R.id.profileframe);
			ImageView scoreframe = (ImageView) v.findViewById(R.id.scoreframe);
			ImageView vipicon = (ImageView) v.findViewById(R.id.vipicon);
			TextView myScore = (TextView) v.findViewById(R.id.score);
			TextView myPosition = (TextView) v.findViewById(R.id.myscore);
			TextView fullname = (TextView) v.findViewById(R.id.fullname);
			TextView team = (TextView) v.findViewById(R.id.clubsemi);
			TextView myteam = (TextView) v.findViewById(R.id.favclub);
			TextView badge = (TextView) v.findViewById(R.id.badgesemi);

			// Default values
			wrapper.setBackgroundResource(R.drawable.grad_middle);
			// These resets undo VIP colours and backgrounds left on a recycled row; the frame
			// image is not reset here because each of the four branches below sets it.
			scoreframe.setImageResource(R.drawable.profile_points);
			vipicon.setVisibility(View.GONE);
			myScore.setTextColor(getResources().getColor(R.color.t_football_name));
			myPosition.setTextColor(getResources().getColor(R.color.t_football_name));
			fullname.setTextColor(getResources().getColor(R.color.t_football_name));
			team.setTextColor(getResources().getColor(R.color.t_titlebar));
			myteam.setTextColor(getResources().getColor(R.color.t_titlebar));
			badge.setTextColor(getResources().getColor(R.color.t_titlebar));
			mybadge.setTextColor(getResources().getColor(R.color.t_titlebar));

			// Four cases by is_me and is_vip: VIP rows get the VIP background, score frame, icon
			// and colours, and the user's own rows get the "you" frame and a white position
			// number.
			if(p.account.is_me && p.account.is_vip) {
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
			}
			else if(!p.account.is_me && p.account.is_vip) {
				wrapper.setBackgroundDrawable(getResources().getDrawable(R.drawable.grad_vip));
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
			}
			else if(p.account.is_me && !p.account.is_vip) {
				frame.setImageResource(R.drawable.profile_you_frame);
				myPosition.setTextColor(getResources().getColor(R.color.white));
			}
			else {
				frame.setImageResource(R.drawable.profile_friend_frame);
			}
			
			// Setting a background resource can replace the view's padding with the drawable's own
			// padding, so the 7 px padding is applied after it.
			wrapper.setPadding(7, 7, 7, 7);

			myScore.setText(String.valueOf(p.totalPoints));
			// Rank is the list position plus one, so position 0 shows "1" and the backend order is
			// taken as the ranking.
			myPosition.setText(String.format("%s", position + 1));

			imageloader.DisplayImage(p.account.avatar, ((ImageView) v.findViewById(R.id.avatar)), 4, 80);

			return v;
		}	

		public int getCount() {
			// Reports 0 rows while predictions is null, so an adapter attached before any data
			// shows an empty list.
			return (predictions == null) ? 0 : predictions.size();
		}

		public Prediction getItem(int position) {
			return predictions.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

	}

	class PredictionLoader extends AsyncTask<Void, Void, Boolean> {
		private List<Prediction> loaded;

		protected void onPreExecute() {
			// A cached leaderboard is displayed immediately and later replaced if the network load
			// succeeds.
			if(GlobalCache.profileLeaderboard != null) {
				predictions = GlobalCache.profileLeaderboard;
				PredictionAdapter adapter = new PredictionAdapter();
				ListView lv = (ListView) findViewById(R.id.leaderboard);
				lv.setAdapter(adapter);
			}
		}

		protected Boolean doInBackground(Void... param) {
			// the list shown by the adapter changes on the UI thread, and only if loading succeeds
			loaded = BackEnd.getLeaderboard(_context);

			// Fails when BackEnd.activeError is set or no list came back; on failure predictions
			// and the cache are left as they were.
			return (BackEnd.activeError) ? false : (loaded == null) ? false : true;
		}

		protected void onPostExecute(Boolean result) {
			if(result) {
				predictions = loaded;
				// Without a cache, onPreExecute attached no adapter, so a new one is attached
				// here.
				if(GlobalCache.profileLeaderboard == null) {
					GlobalCache.profileLeaderboard = predictions;
					PredictionAdapter adapter = new PredictionAdapter();
					ListView lv = (ListView) findViewById(R.id.leaderboard);
					lv.setAdapter(adapter);
				}
				else {
					GlobalCache.profileLeaderboard = predictions;
					// With a header view, getAdapter returns the HeaderViewListAdapter wrapper,
					// which is unwrapped to reach the PredictionAdapter.
					HeaderViewListAdapter adapter = (HeaderViewListAdapter) ((ListView) findViewById(R.id.leaderboard)).getAdapter();
					if(adapter != null) {
						PredictionAdapter pad = (PredictionAdapter) adapter.getWrappedAdapter();				
						pad.notifyDataSetChanged();
					}
					else {
						PredictionAdapter newAdapter = new PredictionAdapter();
						ListView lv = (ListView) findViewById(R.id.leaderboard);
						lv.setAdapter(newAdapter);
					}
				}
			}

			// The dialog is dismissed only if LoadProfile already finished; the null check covers
			// the silent path, where no dialog exists.
			if(otherTaskdone && m_ProgressDialog != null)
				m_ProgressDialog.dismiss();	

			otherTaskdone = true;
		}
	}

	/**
	 * Reloads the profile behind a loading dialog and cooperates with PredictionLoader through
	 * otherTaskdone.
	 */
	private class LoadProfile extends AsyncTask<Void, Void, Boolean> {

		protected void onPreExecute() {
			otherTaskdone = false;

			m_ProgressDialog = new LoadingDialog(_context);
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The fetched user is cached even when null; the return value is always true and is
			// not used by onPostExecute.
			GlobalCache.myProfile = BackEnd.getUser(_context);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null profile leaves the header as it was, but the dialog handshake below still
			// runs.
			if(GlobalCache.myProfile != null)
				updateProfile(GlobalCache.myProfile, false);
			if(otherTaskdone)
				m_ProgressDialog.dismiss();	
			otherTaskdone = true;
		}

	}

	/**
	 * Refreshes the cached profile without a dialog and without touching otherTaskdone; a null
	 * result is ignored by updateProfile.
	 */
	private class LoadProfileSilent extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			GlobalCache.myProfile = BackEnd.getUser(_context);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			updateProfile(GlobalCache.myProfile, false);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Finishes only when a CLOSEME child reports RESULT_OK; other results keep this screen
		// open.
		if(requestCode == CLOSEME && resultCode == RESULT_OK)
			finish();

		// A child returning RESTARTACT as its result code, from any request, causes a fresh
		// ActProfile to be started and this one finished, so the header and list are rebuilt.
		if(resultCode == RESTARTACT) {
			Intent i = new Intent(_context, ActProfile.class);				
			startActivity(i);
			finish();					
		}
	}

	/**
	 * Reads views through the given ActProfile.
	 */
	static class ProgressBar {
		// Sizes the progress bar and its indicator from the percentage and shows the points
		public static void set(Activity _context, int perc, int points) {

			// Below 10 percent the bar and indicator keep their layout size, and only the points
			// text is updated.
			if (perc >= 10) {
				if (perc > 100)
					perc = 100;
				
				Bitmap back = BitmapFactory.decodeResource(_context.getResources(), R.drawable.progress_back);
				int maxWidth = back.getWidth();
				// maxPerc scales the percentage to the width of the progress_back bitmap; it falls
				// to 0.0 only when that width is 0.
				double maxPerc = maxWidth / 88.0;
				if (maxPerc == 0.0)
					maxPerc = 1.0;

				// perc / 16 is integer division, so offsetDivisor is a whole number; for perc 10 to
				// 15 it is 0 and is replaced by 1.0 so 35 / offsetDivisor cannot divide by zero.
				double offsetDivisor = perc / 16;
				if (offsetDivisor == 0.0)
					offsetDivisor = 1.0;

				// Example: a 176 px background gives maxPerc 2.0, and perc 50 gives offsetDivisor 3.0,
				// so barwidth = (int)(100 + 11.67) = 111 and the indicator's left padding becomes 71.
				int barwidth = (int) ((maxPerc * perc) + (35 / offsetDivisor));

				// The new width takes effect only when the layout params are set back on the view.
				ViewGroup.LayoutParams params = _context.findViewById(R.id.progressbar).getLayoutParams();
				params.width = barwidth;
				_context.findViewById(R.id.progressbar).setLayoutParams(params);

				RelativeLayout indic = (RelativeLayout) _context.findViewById(R.id.indicator);
				// The indicator's left padding follows the end of the bar, 40 px before it, while
				// the other paddings are kept.
				indic.setPadding(barwidth - 40, indic.getPaddingTop(), indic.getPaddingRight(), indic.getPaddingBottom());
			}
			// The points text is set at every percentage, including those below 10.
			TextView indicText = (TextView) _context.findViewById(R.id.indicatortext);
			indicText.setText(String.format("%s", points));
		}
	}
}
