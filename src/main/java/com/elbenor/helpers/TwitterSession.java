/*
 * Persists the Twitter access token, its secret and the user's name in the private
 * "Twitter_Preferences" preferences, through one editor kept from construction. TwitterHelper
 * reads the token when it starts, stores it after a verified login and clears it through
 * resetAccessToken.
 */
package com.elbenor.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

public class TwitterSession {

    private static final String TWEET_AUTH_KEY = "auth_key";
    private static final String TWEET_AUTH_SECRET_KEY = "auth_secret_key";
    private static final String TWEET_USER_NAME = "user_name";
    private static final String SHARED = "Twitter_Preferences";

    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;



    public TwitterSession(Context context) {
        sharedPref = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
        // One editor is reused by every write, and each write method commits it.
        editor = sharedPref.edit();
    }

    /**
     * Saves AccessToken on SharedPrefences
     *
     * @param accessToken
     */
    public void storeAccessToken(AccessToken accessToken, String username) {
        editor.putString(TWEET_AUTH_KEY, accessToken.getToken());
        editor.putString(TWEET_AUTH_SECRET_KEY, accessToken.getTokenSecret());
        editor.putString(TWEET_USER_NAME, username);
        editor.commit();
    }

    /**
     * Reset access token and secret on SharedPrefernces
     *
     */
    public void resetAccessToken() {
        // Putting null removes the key, so afterwards getAccessToken returns null and getUsername
        // returns an empty string.
        editor.putString(TWEET_AUTH_KEY, null);
        editor.putString(TWEET_AUTH_SECRET_KEY, null);
        editor.putString(TWEET_USER_NAME, null);
        editor.commit();
    }

    /**
     * Get username from SharedPrefences
     *
     * @return username
     */
    public String getUsername() {
        return sharedPref.getString(TWEET_USER_NAME, "");
    }

    /**
     * Get access token from SharedPrefernces
     *
     * @return accesstoken
     */
    public AccessToken getAccessToken() {
        String token = sharedPref.getString(TWEET_AUTH_KEY, null);
        String secret = sharedPref.getString(TWEET_AUTH_SECRET_KEY, null);

        // Both parts must be present; a token without its secret counts as no token.
        if (token != null && secret != null)
            return new AccessToken(token, secret);
        else
            return null;
    }
}
