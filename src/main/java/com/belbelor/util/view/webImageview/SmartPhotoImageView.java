/*
 * Adds no behaviour of its own: both constructors pass straight to SmartImageView, so loading,
 * caching and cancelling work exactly as they do there.
 */
package com.belbelor.util.view.webImageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The full-size picture of a picture pager page; loads like SmartImageView (as a BitmapDrawable).
 */
public class SmartPhotoImageView extends SmartImageView {

	public SmartPhotoImageView(Context context) {
		super(context);
	}

	public SmartPhotoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
