/*
 * Keeps one static list of AuthListener objects for the whole app. FacebookConnector.login calls
 * onLoginSuccess or onLoginError, and every listener registered at that moment is told. Listeners
 * stay until removed, so each caller removes itself, as ActSignup4 does.
 */
package com.elbenor.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners how a Facebook login ended.
 */
public class SessionEvents {

	/**
	 * Not synchronized, and duplicates are allowed: a listener added twice is told twice.
	 */
	private static final List<AuthListener> mAuthListeners = new ArrayList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		mAuthListeners.remove(listener);
	}

	// Copies are walked, so a listener may remove itself while it is told.
	public static void onLoginSuccess() {
		for (AuthListener listener : new ArrayList<AuthListener>(mAuthListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new ArrayList<AuthListener>(mAuthListeners)) {
			listener.onAuthFail(error);
		}
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}
}
