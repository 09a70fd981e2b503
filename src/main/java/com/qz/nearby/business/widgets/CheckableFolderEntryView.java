/*
 * A folder list row that implements Checkable by showing or hiding a check-mark image, so a list's
 * choice mode can mark it. The image's visibility is the only checked state: isChecked reads it
 * back and toggle flips it.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qz.nearby.business.R;

public class CheckableFolderEntryView extends LinearLayout implements Checkable {
	private final ImageView mCheckedView;

	public CheckableFolderEntryView(Context context) {
		this(context, null);
	}

	public CheckableFolderEntryView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Attached to this view; the check image is looked up once and kept.
		View view = inflater.inflate(R.layout.item_folder_entry, this, true);
		mCheckedView = (ImageView) view.findViewById(R.id.checked);
	}

	@Override
	public void setChecked(boolean checked) {
		if(checked) {
			mCheckedView.setVisibility(View.VISIBLE);
		} else {
			mCheckedView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isChecked() {
		return mCheckedView.getVisibility() == View.VISIBLE;
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}
}
