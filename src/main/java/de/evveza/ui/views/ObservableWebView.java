/*
 * Passes each scroll change of the WebView, after the WebView itself has handled it, to one
 * optional callback with the new horizontal and vertical offsets.
 */
package de.evveza.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells a callback where it has been scrolled to.
 */
public class ObservableWebView extends WebView {

	private OnScrollChangedCallback mOnScrollChangedCallback;

	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedCallback != null) {
			// Only the new offsets reach the callback; the old ones are dropped. Setting a null
			// callback stops the reports.
			mOnScrollChangedCallback.onScroll(l, t);
		}
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
		mOnScrollChangedCallback = onScrollChangedCallback;
	}

	public interface OnScrollChangedCallback {
		void onScroll(int l, int t);
	}
}
