/*
 * Wraps a twitter4j client and a signpost OAuth consumer and provider to log a user in, then read
 * friends, post and send messages. The constructor loads any saved token through TwitterSession
 * and, if it finds one, configures the client at once. Login runs in steps: authorize fetches a
 * request token on a background thread, and mHandler then shows TwitterDialog with the
 * authorization URL. The dialog's callback URL goes to processToken, which trades the verifier for
 * an access token, verifies it and saves it, after which mHandler reports to the listener.
 * setListener must be called before authorize, since every outcome goes through mListener.
 */
package com.elbenor.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.facebook.android.Util;
import com.elbenor.models.SocialFriend;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterHelper {

    public static final String CALLBACK_URL = "twitterhelper://connect";

    private static final String TAG = "TwitterApp";

    private TwitterSession mSession;
    private AccessToken mAccessToken;
    private CommonsHttpOAuthConsumer mHttpOauthConsumer;
    private OAuthProvider mHttpOauthprovider;
    private String mConsumerKey;
    private String mSecretKey;
    private ProgressDialog mProgressDlg;
    /**
     * Set by getFriends to a JSON array of quoted screen names, such as ["ann","bob"], and reset
     * to empty when getFriends starts.
     */
    public String jsonFriends;
    private Twitter mTwitter;
    private TwDialogListener mListener;
    private Context context;
    
    public TwitterHelper(Context context, String consumerKey, String secretKey) {

        this.context = context;
    	// mHandler, a field initializer, binds to the Looper of the thread that constructs this
    	// object, so constructing it on a thread without a Looper throws.
    	mTwitter = new TwitterFactory().getInstance();
        mSession = new TwitterSession(context);
        mProgressDlg = new ProgressDialog(context);
        mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mConsumerKey = consumerKey;
        mSecretKey = secretKey;
        mHttpOauthConsumer = new CommonsHttpOAuthConsumer(mConsumerKey,
                mSecretKey);
        mHttpOauthprovider = new DefaultOAuthProvider(
                "https://twitter.com/oauth/request_token",
                "https://twitter.com/oauth/access_token",
                "https://twitter.com/oauth/authorize");

        // A null token, meaning nothing complete is stored, leaves the client unconfigured until
        // processToken succeeds.
        mAccessToken = mSession.getAccessToken();

        configureToken();
    }

    public void setListener(TwDialogListener listener) {
        mListener = listener;
    }

    @SuppressWarnings("deprecation")
	private void configureToken() {
        // Uses whatever mAccessToken holds. It is called from the constructor and again after
        // processToken builds a new token.
        if (mAccessToken != null) {
            mTwitter.setOAuthConsumer(mConsumerKey, mSecretKey);
            mTwitter.setOAuthAccessToken(mAccessToken);
        }
    }

    public boolean hasAccessToken() {
        return (mAccessToken == null) ? false : true;
    }

    public void resetAccessToken() {
        if (mAccessToken != null) {
            // Does nothing when no token is held, so a second call has no effect.
            mSession.resetAccessToken();

            mAccessToken = null;
        }
    }

    public String getUsername() {
        return mSession.getUsername();
    }

    public void updateStatus(String status) throws Exception {
        try {
            mTwitter.updateStatus(status);
        } catch (TwitterException e) {
            throw e;
        }
    }

    public Map<String, SocialFriend> getFriends() throws TwitterException {

        String seperator="";
        StringBuilder names = new StringBuilder();
        jsonFriends = "";
        names.append("[");
        
        Map<String, SocialFriend> mUitadresboek = new HashMap<String, SocialFriend>();	
        // Friends ids
        IDs FriendsIDS = null;

        // Fetches the first cursor page of followed account ids.
        FriendsIDS = mTwitter.getFriendsIDs(-1);
        // fullBatches is the id count divided by 99, rounded down. For 250 ids, 2.525 becomes 2,
        // so the loop runs for i = 0 and 1 with start offsets 0 and 100.
        int fullBatches = (int) Math.abs(FriendsIDS.getIDs().length / 99.);
        for (int i = 0; i <= (fullBatches - 1); i++) {
            // User ids
            int van = i * 100;
            ResponseList<User> users = mTwitter.lookupUsers(Util.getSub(
                    FriendsIDS.getIDs(), van, 99));
            for (User us : users) {
                SocialFriend f = new SocialFriend();
                // Every "normal" in the profile image URL becomes "bigger", so a URL ending in
                // _normal.jpg ends in _bigger.jpg.
                f.avatar = us.getProfileImageURL().toString().replace("normal", "bigger");
                f.name = us.getName();
                f.id = us.getId();
                f.twittername = us.getScreenName();

                // The separator is empty before the first name and a comma afterwards, so names
                // join as "a","b" without a leading comma.
                names.append(seperator);
                seperator=",";
                names.append("\"");
                names.append(f.twittername);
                names.append("\"");
                // Keyed by screen name, so a repeated name keeps only the last SocialFriend.
                mUitadresboek.put(f.twittername, f);
            }
        }
        // The remainder starts at fullBatches*100. For 250 ids it starts at 200 with count
        // 250-200-1=49.
        ResponseList<User> users = mTwitter.lookupUsers(Util.getSub(
                FriendsIDS.getIDs(), fullBatches * 100, FriendsIDS.getIDs().length
                        - fullBatches * 100 - 1));
        
        // Same mapping as the batched loop. seperator and names carry over, so these names
        // continue the same array.
        for (User us : users) {
            SocialFriend f = new SocialFriend();
            f.avatar = us.getProfileImageURL().toString().replace("normal", "bigger");
            f.name = us.getName();
            f.id = us.getId();
            f.twittername = us.getScreenName();
            names.append(seperator);
            seperator=",";
            names.append("\"");
            names.append(f.twittername);
            names.append("\"");
            mUitadresboek.put(f.twittername, f);
        }

        names.append("]");
        jsonFriends = names.toString();

        return mUitadresboek;
    }

    public String getFriendName(int ID) throws TwitterException {
        User TwitterUser = mTwitter.showUser(ID);
        return TwitterUser.getName();
    }

    public void sendDirectMessage(long id, String message)
            throws TwitterException {
        mTwitter.sendDirectMessage(id, message);
    }

    public SocialFriend getCurrentUser() {
        SocialFriend f;
		try {
			f = new SocialFriend();
			twitter4j.User user;
			user = mTwitter.verifyCredentials();
            f.avatar = user.getProfileImageURL().toString().replace("normal", "bigger");
            f.name = user.getName();
            f.id = user.getId();
            f.twittername = user.getScreenName();
            // First and last names are filled only when the name has exactly two space-separated
            // parts. "Ann Lee" gives Ann and Lee, while "Ann" or "Ann Marie Lee" leaves both
            // unset.
            if (f.name.split(" ").length==2) {
            f.firstName = f.name.split(" ")[0];
            f.lastName = f.name.split(" ")[1];
            }
		} catch (TwitterException e) {
			e.printStackTrace();
			// A TwitterException from verifyCredentials makes the method return null instead of a
			// partly filled friend.
			f = null;
		}
        return f;
    }

    public void authorize() {
        mProgressDlg.setMessage("Initializing ...");
        mProgressDlg.show();

        new Thread() {
            @Override
            public void run() {
                String authUrl = "";
                // what stays 1 unless the request token arrives. arg1 = 1 tells mHandler this is
                // the request-token step, and obj carries the authorization URL.
                int what = 1;

                try {
                    authUrl = mHttpOauthprovider.retrieveRequestToken(
                            mHttpOauthConsumer, CALLBACK_URL);
                    what = 0;
                    Log.d(TAG, "Request token url " + authUrl);
                } catch (Exception e) {
                    Log.d(TAG, "Failed to get request token");
                    e.printStackTrace();
                }
                mHandler.sendMessage(mHandler.obtainMessage(what, 1, 0,
                        authUrl));
            }
        }.start();
    }

    public void processToken(String callbackUrl) {
        mProgressDlg.setMessage("Finalizing ...");
        mProgressDlg.show();

        // The verifier is parsed on the calling thread, before the network work moves to a
        // background thread.
        final String verifier = getVerifier(callbackUrl);
        new Thread() {
            @Override
            public void run() {
                int what = 1;

                try {
                    mHttpOauthprovider.retrieveAccessToken(mHttpOauthConsumer,
                            verifier);

                    mAccessToken = new AccessToken(
                            mHttpOauthConsumer.getToken(),
                            mHttpOauthConsumer.getTokenSecret());

                    // The client must hold the new token before verifyCredentials uses it in a
                    // server call.
                    configureToken();

                    // If this throws, nothing is stored, the catch clears mAccessToken and what
                    // stays 1.
                    User user = mTwitter.verifyCredentials();

                    mSession.storeAccessToken(mAccessToken, user.getName());
                    what = 0;
                } catch (Exception e) {
                    Log.d(TAG, "Error getting access token");
                    e.printStackTrace();
                    mAccessToken = null;
                }

                // arg1 = 2 marks the access-token step. No obj is needed, because on success the
                // listener only gets an empty string.
                mHandler.sendMessage(mHandler.obtainMessage(what, 2, 0));
            }
        }.start();
    }

    private String getVerifier(String callbackUrl) {
        String verifier = "";

        try {
            callbackUrl = callbackUrl.replace("twitterhelper", "http");

            URL url = new URL(callbackUrl);
            String query = url.getQuery();

            String array[] = query.split("&");

            for (String parameter : array) {
                String v[] = parameter.split("=");

                if (URLDecoder.decode(v[0]).equals("oauth_verifier")) {
                    verifier = URLDecoder.decode(v[1]);
                    return verifier;
                }
            }


        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Returns an empty string when the URL can't be parsed or has no oauth_verifier pair.
        return verifier;
    }

    private void showLoginDialog(String url) {
        final TwDialogListener listener = new TwDialogListener() {

            @Override
            public void onComplete(String value) {
                // The callback URL from the dialog feeds the access-token step.
                processToken(value);
            }

            @Override
            public void onError(String value) {
                // The dialog's own error text is dropped in favor of a fixed message.
                mListener.onError("Failed opening authorization page");
            }
        };

        new TwitterDialog(context, url, listener).show();
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // what 1 means failure and 0 means success; arg1 1 marks the request-token step and
            // any other value the access-token step. Success at the first step opens the login
            // dialog, and success at the second ends with onComplete("").
            mProgressDlg.dismiss();

            if (msg.what == 1) {
                if (msg.arg1 == 1)
                    mListener
                            .onError("Error getting request token");
                else
                    mListener.onError("Error getting access token");
            } else {
                if (msg.arg1 == 1)
                    showLoginDialog((String) msg.obj);
                else
                    mListener.onComplete("");
            }
        }
    };

    /**
     * Used both for the caller's login result and, inside showLoginDialog, for the dialog's
     * callback URL.
     */
    public interface TwDialogListener {
        void onComplete(String value);

        void onError(String value);
    }

}
