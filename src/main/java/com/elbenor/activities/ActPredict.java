/*
 * Lets the user set a home and away score with up/down buttons, and shows the match's clubs,
 * kick-off time and vote counts. It also keeps a share message in socialEdit in step with the
 * score. Vote runs PredictLoader, which reads the checkboxes and message on the UI thread and
 * submits through BackEnd; it then posts to Twitter and Facebook when they are checked and signed
 * in. The share boxes are preset by initShare, which needs GlobalCache.myProfile, so a
 * ProfileLoader fetches the profile first when it is not cached.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.facebook.FacebookConnector;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.Menu;
import com.elbenor.helpers.TwitterHelper;
import com.elbenor.models.Match;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Predicts the score of GlobalCache.toPredict. A successful vote marks the cached match as
 * predicted, shares the prediction where checked and returns RESULT_OK; a refused vote stays.
 */
public class ActPredict extends Activity {

	private static final String FACEBOOK_PERMISSION = "publish_stream";
	/**
	 * The chars-left label shows this minus the text length; for example, 140 - 32 = 108.
	 */
	private static final int TWITTER_MAX = 140;

	private Context _context;
	private Match _match;
	/**
	 * Both scores start at 0-0, and these are the values that are submitted and shared.
	 */
	private int predictionHome = 0;
	private int predictionAway = 0;

	private EditText socialEdit;
	private TwitterHelper _twitterHelper;
	private FacebookConnector facebookConnector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_predict);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		_context = this;
		// The caller must set GlobalCache.toPredict before starting this screen, because the
		// tracking call on the next line reads it at once.
		_match = GlobalCache.toPredict;
		Utils.getTracker(_context).trackPageView(String.format("/predict/%s/%s/%s", _match.id,
				_match.home_team, _match.away_team));
		Menu.initialize(this, Menu.Pressed.MATCHES);

		_twitterHelper = new TwitterHelper(this, "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		facebookConnector = new FacebookConnector("YOUR_FACEBOOK_APP_ID", this, getApplicationContext(),
				new String[] { FACEBOOK_PERMISSION });

		initMatchData();

		socialEdit = (EditText) findViewById(R.id.socialtext);
		// The watcher is attached before updateScores writes the first message, so the chars-left
		// label is filled from the start.
		socialEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				((TextView) findViewById(R.id.charsleft)).setText(String.valueOf(TWITTER_MAX - s.length()));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// socialEdit must already be looked up at this point, since updateScores writes into it.
		updateScores();

		findViewById(R.id.up_1).setOnClickListener(scoreClick(1, 1));
		findViewById(R.id.down_1).setOnClickListener(scoreClick(1, -1));
		findViewById(R.id.up_2).setOnClickListener(scoreClick(2, 1));
		findViewById(R.id.down_2).setOnClickListener(scoreClick(2, -1));

		findViewById(R.id.btnVote).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new PredictLoader().execute();
			}
		});

		// The share choices need the user's team; without a cached profile it is loaded first.
		if (GlobalCache.myProfile != null)
			initShare();
		else
			new ProfileLoader().execute();
	}

	/**
	 * Fills the two club boxes, the kick-off time in the device's time zone and the countdown. For
	 * example, a start 135 minutes away shows "2:15", and one 5 minutes past shows "0:00".
	 */
	private void initMatchData() {
		ImageLoader il = new ImageLoader(_context, BackEnd.ImageType.CLUB);
		View club1 = findViewById(R.id.club1);
		View club2 = findViewById(R.id.club2);
		((TextView) club1.findViewById(R.id.clubname)).setText(_match.home_team);
		((TextView) club2.findViewById(R.id.clubname)).setText(_match.away_team);
		il.DisplayImage(BackEnd.getInfostradaUrl(_match.home_team_id, BackEnd.ImageType.CLUB, BackEnd.ImageSize.MEDIUM),
				(ImageView) club1.findViewById(R.id.clubimage), 0, 80);
		il.DisplayImage(BackEnd.getInfostradaUrl(_match.away_team_id, BackEnd.ImageType.CLUB, BackEnd.ImageSize.MEDIUM),
				(ImageView) club2.findViewById(R.id.clubimage), 0, 80);

		Date d = _match.getUtcStart();
		SimpleDateFormat df = Utils.getLocalFormatter();
		df.applyPattern(getResources().getString(R.string.timeformat));
		((TextView) findViewById(R.id.startsat)).setText(df.format(d));
		((TextView) findViewById(R.id.numvotes)).setText(String.valueOf(_match.friend_predictions_count));
		((TextView) findViewById(R.id.totalvotes)).setText(String.valueOf(_match.total_prediction_count));

		// Hours and minutes until kick-off, 0:00 once it has passed.
		long minutes = Math.max(0, (d.getTime() - new Date().getTime()) / 60000);
		((TextView) findViewById(R.id.timeleft)).setText(String.format("%d:%02d", minutes / 60, minutes % 60));
	}

	/** side 1 is the home score, 2 the away score; a score never drops below 0. */
	private View.OnClickListener scoreClick(final int side, final int step) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Math.max holds a score at 0 when down is pressed at 0: 0 + -1 gives 0.
				if (side == 1)
					predictionHome = Math.max(0, predictionHome + step);
				else
					predictionAway = Math.max(0, predictionAway + step);
				updateScores();
			}
		};
	}

	/** Shows both scores and writes the share message for them. */
	private void updateScores() {
		((TextView) findViewById(R.id.score_1)).setText(String.valueOf(predictionHome));
		((TextView) findViewById(R.id.score_2)).setText(String.valueOf(predictionAway));
		// Rewrites the whole message, so any text the user typed is replaced on every score
		// change; for example, 2-1 gives the prediction label followed by "Home 2 - 1 Away".
		socialEdit.setText(String.format("%s: %s %d - %d %s", getResources().getString(R.string.prediction),
				_match.home_team, predictionHome, predictionAway, _match.away_team));
	}

	/**
	 * A match is shared when all predictions are, or when those of the user's team are and it
	 * plays; then each box starts as its network's stored choice.
	 */
	private void initShare() {
		SharedPreferences prefs = getSharedPreferences("elbenor", MODE_PRIVATE);
		// Defaults when never set: sharing for the user's team is on and sharing for all matches
		// is off, while both network settings below default to off.
		boolean favTeam = prefs.getBoolean("SettingsSharePreMatchFavTeam", true);
		boolean any = prefs.getBoolean("SettingsSharePreMatchAny", false);
		boolean myTeam = GlobalCache.myProfile != null && GlobalCache.myProfile.Team != null
				&& (GlobalCache.myProfile.Team.id == _match.home_team_id || GlobalCache.myProfile.Team.id == _match.away_team_id);
		// For example, with the defaults and the user's team at home, share is true, yet each box
		// is checked only if its network's setting is also true.
		boolean share = any || (favTeam && myTeam);
		((CheckBox) findViewById(R.id.checktwitter)).setChecked(share && prefs.getBoolean("SettingsShareOnTwitter", false));
		((CheckBox) findViewById(R.id.checkfacebook)).setChecked(share && prefs.getBoolean("SettingsShareOnFacebook", false));
	}

	/**
	 * Runs initShare even when loading failed; myTeam is then false, so only the "any" setting can
	 * check the boxes.
	 */
	class ProfileLoader extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			GlobalCache.myProfile = BackEnd.getUser(_context);
			return GlobalCache.myProfile != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			initShare();
		}
	}

	class PredictLoader extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog m_ProgressDialog;
		private boolean twitter;
		private boolean facebook;
		private String message;

		@Override
		protected void onPreExecute() {
			// The views are read here on the UI thread, because doInBackground must not touch
			// them.
			twitter = ((CheckBox) findViewById(R.id.checktwitter)).isChecked();
			facebook = ((CheckBox) findViewById(R.id.checkfacebook)).isChecked();
			message = socialEdit.getText().toString();
			m_ProgressDialog = new LoadingDialog(_context);
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Either BackEnd's error flag or the reply "0" counts as a refused vote.
			String result = BackEnd.submitPredict(_context, _match.id, predictionHome, predictionAway);
			if (BackEnd.activeError || "0".equals(result))
				return false;

			// Sharing is best effort: a failed share does not undo the prediction.
			if (twitter && _twitterHelper.hasAccessToken()) {
				try {
					_twitterHelper.updateStatus(message);
				} catch (Exception e) {
					Log.e("PXR", "Twitter share failed", e);
				}
			}
			// Facebook likewise posts only when the session is valid.
			if (facebook && facebookConnector.getFacebook().isSessionValid())
				facebookConnector.postToWall(message);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The new prediction is written into the local models, so the match list shows it
				// without a reload.
				Match.Prediction p = new Match.Prediction();
				p.match_id = _match.id;
				p.home_prediction = predictionHome;
				p.away_prediction = predictionAway;
				_match.me_has_predicted = true;
				_match.me_prediction = p;
				// The cached list may hold a different Match object with the same id, so every
				// entry with that id gets the prediction too.
				if (GlobalCache.userMatches != null)
					for (Match m : GlobalCache.userMatches)
						if (m.id == _match.id) {
							m.me_has_predicted = true;
							m.me_prediction = p;
						}
				m_ProgressDialog.dismiss();
				setResult(RESULT_OK);
				finish();
			} else {
				// On failure the screen stays open with the chosen scores, so Vote can be tapped
				// again.
				m_ProgressDialog.setDismissMessage(getResources().getString(R.string.loading_error));
				m_ProgressDialog.dismiss();
			}
		}
	}
}
