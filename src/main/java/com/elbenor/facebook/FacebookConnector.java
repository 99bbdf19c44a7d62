package com.elbenor.facebook;

import android.app.Activity;
import android.content.Context;

import com.elbenor.models.SocialFriend;
import com.facebook.android.Facebook;

import java.util.Map;

public class FacebookConnector {
	public String jsonFriends;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
	}

	public Facebook getFacebook() {
		return new Facebook();
	}

	public SocialFriend getProfile() {
		return null;
	}

	public Map<String, SocialFriend> getFriends() {
		return null;
	}

	public void login() {
	}
}
