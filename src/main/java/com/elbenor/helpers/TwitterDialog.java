/*
 * Shows the given URL in a full-size WebView with no title. A page asking for a URL that starts
 * with TwitterHelper.CALLBACK_URL is stopped, and that whole URL goes to onComplete before the
 * dialog closes. A load error passes its description to onError.
 */
package com.elbenor.helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbenor.helpers.TwitterHelper.TwDialogListener;

/**
 * Opens Twitter's authorization page; hands the callback URL to the listener's onComplete, or an
 * error to its onError.
 */
public class TwitterDialog extends Dialog {

	private final String mUrl;
	private final TwDialogListener mListener;

	public TwitterDialog(Context context, String url, TwDialogListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, which window features require.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(getContext());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(TwitterHelper.CALLBACK_URL)) {
					mListener.onComplete(url);
					dismiss();
					// Returning true keeps the WebView from loading the callback URL itself.
					return true;
				}
				// Every other URL loads in the WebView as usual.
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				mListener.onError(description);
				dismiss();
			}
		});
		webView.loadUrl(mUrl);
		setContentView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
