package com.facebook.android;

/**
 * Stand-in for the old Facebook Android SDK's DialogError (not served): a failed login dialog.
 */
public class DialogError extends Throwable {

	/**
	 * Takes only a message; the SDK's constructor also takes an error code and failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
