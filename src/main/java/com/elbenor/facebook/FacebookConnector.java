/*
 * Wraps one Facebook object for an app id. The constructor restores token and expiry from private
 * preferences, and login stores them again after a successful authorize, then reports through
 * SessionEvents. getProfile, getFriends and postToWall send Graph requests and turn the JSON into
 * SocialFriend objects or a boolean. They are run from background work, as ActSignup4's
 * ConnectLoader does.
 */
package com.elbenor.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elbenor.models.SocialFriend;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the Facebook session (kept in the private "facebook-session" preferences), signs in, and
 * reads the user's profile and friends from the Graph or posts to the user's feed.
 */
public class FacebookConnector {

	private static final String SHARED = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires";

	/**
	 * Written only by getFriends; null before it runs, and "[]" when no friend was read.
	 */
	public String jsonFriends;
	private Facebook facebook;
	private Activity activity;
	private Context context;
	private String[] permissions;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		this.facebook = new Facebook(appId);
		this.activity = activity;
		this.context = context;
		this.permissions = permissions;

		// With nothing stored, the token is null and the expiry 0, so the session is invalid and
		// login is needed.
		SharedPreferences prefs = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
		facebook.setAccessToken(prefs.getString(TOKEN, null));
		facebook.setAccessExpires(prefs.getLong(EXPIRES, 0));
	}

	public Facebook getFacebook() {
		return facebook;
	}

	/**
	 * Signs in; success stores the session, and either way the SessionEvents listeners are told.
	 */
	public void login() {
		facebook.authorize(activity, permissions, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				// The session is stored before the listeners are told, so a connector created
				// inside a listener already finds it.
				context.getSharedPreferences(SHARED, Context.MODE_PRIVATE).edit()
						.putString(TOKEN, facebook.getAccessToken())
						.putLong(EXPIRES, facebook.getAccessExpires()).commit();
				SessionEvents.onLoginSuccess();
			}

			public void onError(DialogError e) {
				SessionEvents.onLoginError(e.getMessage());
			}

			public void onCancel() {
				// A cancel counts as a failure, with a fixed message.
				SessionEvents.onLoginError("Action Canceled");
			}
		});
	}

	/**
	 * The signed-in user, or null when the Graph can't be read.
	 */
	public SocialFriend getProfile() {
		try {
			// "id" is required: getString throws when it is missing, and the whole profile becomes
			// null; the other fields fall back to null.
			JSONObject me = new JSONObject(facebook.request("me"));
			SocialFriend f = new SocialFriend();
			f.facebookID = me.getString("id");
			f.name = me.optString("name", null);
			f.firstName = me.optString("first_name", null);
			f.lastName = me.optString("last_name", null);
			f.gender = me.optString("gender", null);
			f.avatar = picture(f.facebookID);
			return f;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The user's friends keyed by Facebook id; jsonFriends gets the JSON array of those ids.
	 * A failed read leaves the friends read so far.
	 */
	public Map<String, SocialFriend> getFriends() {
		Map<String, SocialFriend> friends = new HashMap<String, SocialFriend>();
		JSONArray ids = new JSONArray();
		try {
			// Each friend's id keys the map and is added to ids; a repeated id replaces its map
			// entry but appears twice in the array.
			JSONArray data = new JSONObject(facebook.request("me/friends")).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				SocialFriend f = new SocialFriend();
				f.facebookID = data.getJSONObject(i).getString("id");
				f.name = data.getJSONObject(i).optString("name", null);
				f.avatar = picture(f.facebookID);
				friends.put(f.facebookID, f);
				ids.put(f.facebookID);
			}
		} catch (Exception e) {
		}
		// Set even after a failure, with the ids read up to that point.
		jsonFriends = ids.toString();
		return friends;
	}

	/**
	 * Posts the message to the user's feed; true when the Graph answers with the new post's id.
	 */
	public boolean postToWall(String message) {
		Bundle params = new Bundle();
		params.putString("message", message);
		try {
			// Any exception, or an answer without "id", gives false.
			return new JSONObject(facebook.request("me/feed", params, "POST")).has("id");
		} catch (Exception e) {
			return false;
		}
	}

	private static String picture(String facebookID) {
		return System.getProperty("facebook.graph.url", "https://graph.facebook.com/") + facebookID + "/picture?type=large";
	}
}
