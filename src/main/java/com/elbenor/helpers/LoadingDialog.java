/*
 * Progress dialog that, once shown, replaces its content with a custom layout playing a frame
 * animation beside an optional message. It can also show a Toast when it is dismissed.
 */
package com.elbenor.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.Toast;

import com.elbenor.R;

public class LoadingDialog extends ProgressDialog {

	private AnimationDrawable animation;
	private String loadingMsg;
	private String dismissMsg;

	public LoadingDialog(Context c)
	{
		super(c);
	}
	public LoadingDialog(Context c, String message) {
		super(c);
		loadingMsg = message;
	}
	
	public void setDismissMessage(String message) {
		dismissMsg = message;
	}

	// The dismiss message, if one was set, shows as a short Toast.
	public void dismiss() {
		super.dismiss();
		if (dismissMsg != null)
			Toast.makeText(getContext(), dismissMsg, Toast.LENGTH_SHORT).show();
	}

	public void show() {
		super.show();
		startAnimation();
	}

	private void startAnimation() {
		// Set after super.show(), so the custom layout replaces the default progress content.
		setContentView(R.layout.popup_loading);
		
		ImageView img = (ImageView) findViewById(R.id.loadinganimation);
		// Without a message from the constructor, none is set.
		if (loadingMsg != null)
			setMessage(loadingMsg);
		
		img.setBackgroundResource(R.drawable.loading);
		animation = (AnimationDrawable) img.getBackground();
		// Starting is posted to the view's queue so that it runs after the layout is in place.
		img.post(new AnimationStarter());
	}

	private class AnimationStarter implements Runnable {
		public void run() {
			animation.start();
		}
	}

}
