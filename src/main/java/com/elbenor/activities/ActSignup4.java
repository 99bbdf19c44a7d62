/*
 * Routes the screen's four choices: the address-book and full-name finders open at once, while
 * Twitter and Facebook first make sure a session exists and then run ConnectLoader. ConnectLoader
 * saves the account to BackEnd off the main thread and opens the matching finder. Twitter reaches
 * the loader through the TwitterHelper listener and Facebook through a one-shot SessionEvents
 * listener. onActivityResult must pass results on to the Facebook object, or a sign-in started by
 * login never completes.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.elbenor.R;
import com.elbenor.facebook.FacebookConnector;
import com.elbenor.facebook.SessionEvents;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.Menu;
import com.elbenor.helpers.TwitterHelper;
import com.elbenor.models.SocialFriend;

/**
 * Sign-up step 4, and "add friends" from the friends and profile screens (extra hidestuff, with
 * menupressed 1 for friends or 3 for profile): the four ways to find friends. Twitter and Facebook
 * are connected first, signing in when there is no session, and the account is saved to the
 * backend so that friends can find this user there.
 */
public class ActSignup4 extends Activity {

	/**
	 * The only permission asked for at Facebook sign-in, passed to FacebookConnector as a
	 * one-element array.
	 */
	private static final String FACEBOOK_PERMISSION = "publish_stream";
	private Context _context;
	/**
	 * Both connectors are replaced on each tap and read later by ConnectLoader's background work,
	 * so each must be assigned before its loader is executed.
	 */
	private TwitterHelper _twitterHelper;
	private FacebookConnector facebookConnector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = this;
		setContentView(R.layout.act_signup4);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Without the extra this is a sign-up step; a menupressed of 3 highlights PROFILE, and any
		// other value (default 1) highlights FRIENDS.
		if (getIntent().getBooleanExtra("hidestuff", false)) {
			findViewById(R.id.stepindicator).setVisibility(View.GONE);
			findViewById(R.id.step4top).setVisibility(View.GONE);
			findViewById(R.id.next).setVisibility(View.GONE);
			Menu.initialize(this, getIntent().getIntExtra("menupressed", 1) == 3 ? Menu.Pressed.PROFILE : Menu.Pressed.FRIENDS);
		} else {
			findViewById(R.id.menubar).setVisibility(View.GONE);
			// Next finishes this step, so Back from the matches does not return to sign-up.
			findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(_context, ActMatches.class));
					finish();
				}
			});
		}

		findViewById(R.id.lnScanAdressBook).setOnClickListener(opens(ActFindFriendsContacts.class));
		findViewById(R.id.lnFindByFullname).setOnClickListener(opens(ActFindFriendsByName.class));
		findViewById(R.id.lnScanTwitterFriends).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				connectTwitter();
			}
		});
		findViewById(R.id.lnScanFacebookFriends).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				connectFacebook();
			}
		});
	}

	/**
	 * Builds a listener that opens the given screen with no extras; used for the two finders that
	 * need no sign-in.
	 */
	private View.OnClickListener opens(final Class<?> finder) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(_context, finder));
			}
		};
	}

	private void connectTwitter() {
		// A new helper on every tap, so the listener set below is the only one this session
		// reports to.
		_twitterHelper = new TwitterHelper(this, "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		_twitterHelper.setListener(new TwitterHelper.TwDialogListener() {
			public void onComplete(String value) {
				new ConnectLoader().execute(true);
			}

			public void onError(String value) {
				Toast.makeText(_context, "Twitter connection failed", Toast.LENGTH_LONG).show();
			}
		});
		// A stored token skips the dialog; otherwise authorize leads to onComplete on success or
		// onError on failure.
		if (_twitterHelper.hasAccessToken()) {
			new ConnectLoader().execute(true);
		} else {
			_twitterHelper.authorize();
		}
	}

	private void connectFacebook() {
		facebookConnector = new FacebookConnector("YOUR_FACEBOOK_APP_ID", this, getApplicationContext(),
				new String[] { FACEBOOK_PERMISSION });
		// The session restored from stored preferences is enough; only an invalid one goes through
		// login.
		if (facebookConnector.getFacebook().isSessionValid()) {
			new ConnectLoader().execute(false);
		} else {
			// The listener removes itself in both outcomes; if it stayed, every earlier tap's
			// listener would start its own loader on the next login.
			SessionEvents.addAuthListener(new SessionEvents.AuthListener() {
				public void onAuthSucceed() {
					SessionEvents.removeAuthListener(this);
					new ConnectLoader().execute(false);
				}

				public void onAuthFail(String error) {
					SessionEvents.removeAuthListener(this);
					Toast.makeText(_context, "Facebook connection failed", Toast.LENGTH_LONG).show();
				}
			});
			facebookConnector.login();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Null until Facebook is tapped; once it is set, every result reaching this screen is
		// passed to the Facebook object.
		if (facebookConnector != null) {
			facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Saves the connected account to the backend (param true: Twitter's screen name, false: the
	 * Facebook id), then opens that finder.
	 */
	class ConnectLoader extends AsyncTask<Boolean, Void, Boolean> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
		 */
		private LoadingDialog m_ProgressDialog = null;

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new LoadingDialog(_context, "Connecting...");
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Boolean... twitter) {
			// The flag picks the source; a null profile saves nothing, but onPostExecute still
			// opens the finder.
			SocialFriend me = twitter[0] ? _twitterHelper.getCurrentUser() : facebookConnector.getProfile();
			if (me != null && twitter[0]) {
				BackEnd.setTwitterName(_context, me.twittername);
			} else if (me != null) {
				BackEnd.setFacebookID(_context, me.facebookID);
			}
			// The flag is returned unchanged so onPostExecute knows which finder to open.
			return twitter[0];
		}

		@Override
		protected void onPostExecute(Boolean twitter) {
			m_ProgressDialog.dismiss();
			startActivity(new Intent(_context, twitter ? ActFindFriendsTwitter.class : ActFindFriendsFacebook.class));
		}
	}
}
