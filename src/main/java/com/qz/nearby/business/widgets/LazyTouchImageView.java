/*
 * Image view with the parent's touch handling that waits until it is attached to a window before
 * loading its picture with Glide, using a path given earlier through setPath.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.ImageUtils;
import com.qz.nearby.business.utils.Utils;

public class LazyTouchImageView extends TouchImageView {

	private String mPath;
	
	public LazyTouchImageView(Context context) {
		super(context);
	}
	public LazyTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public LazyTouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setPath(String path) {
		mPath = path;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A path set after attachment loads only on the next attach, and a converted upload key
		// overwrites mPath.
		if (mPath != null) {
			if (ImageUtils.isUploadKey(mPath)) {
				mPath = Utils.getDownloadOriginPath(mPath);
			}
			Glide.with(getContext())
			.load(mPath)
			.placeholder(R.drawable.ic_launcher)
			.crossFade()
			.into(this);
		}
	}

}
