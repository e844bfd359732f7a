package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Preview's WebView. A single tap is passed to Preview.progress.onSingleTab, which shows or hides
 * the action bar; all other touches are the WebView's own.
 */
public class MyWebView extends WebView {

	GestureDetector gestureDetector = null;

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						Preview.progress.onSingleTab();
						return true;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
