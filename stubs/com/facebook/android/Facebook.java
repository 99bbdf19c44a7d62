package com.facebook.android;

import android.content.Intent;

public class Facebook {
	public boolean isSessionValid() {
		return false;
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
