package com.elbenor.facebook;

public class SessionEvents {
	public static void addAuthListener(AuthListener listener) {
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}
}
