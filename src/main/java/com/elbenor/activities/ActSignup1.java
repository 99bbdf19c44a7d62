/*
 * Offers three ways to start signup, Twitter, Facebook or manual entry, and each ends by opening
 * ActSignup2. When a social profile is available it is serialized with Gson and passed as the
 * "socialfriend" extra; the manual path passes nothing. A separate sign-in row opens ActLogin for
 * a result, and a successful return finishes this screen as well. onActivityResult also forwards
 * every result to the Facebook library so its login flow can complete.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elbenor.R;
import com.elbenor.facebook.FacebookConnector;
import com.elbenor.facebook.SessionEvents;
import com.elbenor.helpers.TwitterHelper;
import com.elbenor.models.SocialFriend;
import com.google.gson.Gson;

public class ActSignup1 extends Activity {

	private Context _context;
	private TwitterHelper _twitterHelper;
	private FacebookConnector facebookConnector;
	private static final String FACEBOOK_PERMISSION = "publish_stream";
	/**
	 * TwitterHelper calls this back after authorize finishes; the returned value is ignored and
	 * the profile is taken from the helper instead.
	 */
	private final TwitterHelper.TwDialogListener mTwLoginDialogListener = new TwitterHelper.TwDialogListener() {
		public void onComplete(String value) {
			Intent i = new Intent(_context, ActSignup2.class);
			SocialFriend fr = _twitterHelper.getCurrentUser();
			if (fr != null)
				i.putExtra("socialfriend", new Gson().toJson(fr));
			startActivity(i);
		}

		public void onError(String value) {
			Toast.makeText(ActSignup1.this, "Twitter connection failed",
					Toast.LENGTH_LONG).show();
		}
	};
	/**
	 * Request code used only to recognize the result coming back from ActLogin.
	 */
	private static final int FINISHACT = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		_context = this;

		setContentView(R.layout.act_signup1);

		this.getWindow().setFormat(PixelFormat.RGBA_8888);

		LinearLayout signin = (LinearLayout) findViewById(R.id.signin);
		signin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(_context, ActLogin.class);
				startActivityForResult(i, FINISHACT);
			}
		});

		Button twitter = (Button) findViewById(R.id.twitter);
		Button facebook = (Button) findViewById(R.id.facebook);
		Button email = (Button) findViewById(R.id.manually);

		twitter.setOnClickListener(buttonClick());
		facebook.setOnClickListener(buttonClick());
		email.setOnClickListener(buttonClick());
	}

	private OnClickListener buttonClick() {
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (v.getId() == R.id.twitter) {
					_twitterHelper = new TwitterHelper(ActSignup1.this,
							"YOUR_TWITTER_CONSUMER_KEY",
							"YOUR_TWITTER_CONSUMER_SECRET");
					_twitterHelper.setListener(mTwLoginDialogListener);

					// A stored access token skips authorization and goes straight to the next
					// screen; otherwise the listener above continues the flow once authorize
					// completes.
					if (_twitterHelper.hasAccessToken()) {
						Intent i = new Intent(_context, ActSignup2.class);
						SocialFriend fr = _twitterHelper.getCurrentUser();
						if (fr != null)
							i.putExtra("socialfriend", new Gson().toJson(fr));
						startActivity(i);
					} else {
						_twitterHelper.authorize();
					}
				} else if (v.getId() == R.id.facebook) {

					facebookConnector = new FacebookConnector(
							"YOUR_FACEBOOK_APP_ID", ActSignup1.this,
							getApplicationContext(),
							new String[] { FACEBOOK_PERMISSION });

					// Same shortcut for Facebook: a valid session skips login.
					if (facebookConnector.getFacebook().isSessionValid()) {
						Intent i = new Intent(_context, ActSignup2.class);
						SocialFriend fr = facebookConnector.getProfile();
						if (fr != null)
							i.putExtra("socialfriend", new Gson().toJson(fr));
						startActivity(i);

					} else {

						// Registered before login so that a successful login opens ActSignup2 with
						// the profile; a failed login leaves the user on this screen.
						SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {
							@Override
							public void onAuthSucceed() {
								Intent i = new Intent(_context, ActSignup2.class);
								SocialFriend fr = facebookConnector
										.getProfile();
								if (fr != null)
									i.putExtra("socialfriend",
											new Gson().toJson(fr));
								startActivity(i);
							}

							@Override
							public void onAuthFail(String error) {
							}
						};

						SessionEvents.addAuthListener(listener);
						facebookConnector.login();
					}
				} else {
					// Only the three buttons share this listener, so this branch is the manual
					// button, which opens ActSignup2 with no profile extra.
					Intent i = new Intent(_context, ActSignup2.class);
					startActivity(i);
				}
			}
		};
		return listener;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case FINISHACT:
			if (resultCode == Activity.RESULT_OK) {
				finish();
			}
			break;
		}

		// Runs for every request code. When the Facebook button was never tapped,
		// facebookConnector is still null, and that exception, like any thrown by the callback, is
		// swallowed here.
		try {
			// For android.facebook lib
			facebookConnector.getFacebook().authorizeCallback(requestCode,
					resultCode, data);
		} catch (Exception ignored) {
		}
	}
}
