/*
 * A picture tile for a GridLayout, holding an image and a delete icon and identified by a string
 * key. Two static factories build tiles with grid parameters. One sizes a single picture across a
 * three-column grid by its aspect ratio. The other makes one cell of a three-column grid with
 * margins set by column, optionally as a "more" tile with a plus image. Clicks on the image and
 * the delete icon report the tile's key, or onClickMore for the more tile, to the listener given.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.Utils;

public class DeletePictureView extends RelativeLayout {
	private static final String TAG = LogUtils.makeLogTag(DeletePictureView.class);
	private String mKey;
	private ImageView mImageView;
	private ImageView mDelectView;
	private boolean mIsMoreView;

	public interface OnClickDeletePictureViewListener {
		void onClickShowImage(String str);

		void onClickDeleteImage(String str);

		void onClickMore();
	}

	public DeletePictureView(Context context) {
		super(context);
		init(context);
	}

	public DeletePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DeletePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public String getKey() {
		return mKey;
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public boolean isMore() {
		return mIsMoreView;
	}

	public void showDeleteButton(boolean show) {
		mDelectView.setVisibility(show ? VISIBLE : GONE);
	}

    @SuppressWarnings("deprecation")
	public static DeletePictureView create(Context context, final String key,
			int w, int h, int margin, boolean isEditMode,
			final OnClickDeletePictureViewListener listener) {
		// Null and empty keys are rejected, since every click reports the key.
		if (TextUtils.isEmpty(key)) {
			throw new IllegalStateException("key is null");
		}

		// w1 is the screen width less both outer margins and w2 is a third of it; e.g. a 1080
		// screen with margin 30 gives w1 1020 and w2 340.
		int w1 = Utils.getScreenWidth(context)
				- 2 * margin;
		int w2 = w1 / 3;
		LogUtils.LOGD(TAG, "createOnlyOneSubView() : screen width=" + w1 + ", bitmap w=" + w + ", h=" + h);
		
		// The ratio is the short side over the long side, so it is at most 1 whatever the
		// orientation; e.g. 800x400 gives 0.5.
		final float bitmapRate;
		if(w > h) {
			bitmapRate = (float) h / w;
		} else if( h > w) {
			bitmapRate = (float) w / h;
		} else {
			bitmapRate = 1;
		}
		
		final DeletePictureView pictureView = new DeletePictureView(
				context);
		pictureView.mKey = key;

		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		// A square picture takes w1 by w1 and spans three rows and three columns.
		if(bitmapRate == 1) { //square
			params.height = w1;
			params.width = w1;
			params.rowSpec = GridLayout.spec(0, 3);
			params.columnSpec = GridLayout.spec(0, 3);
		} else if(bitmapRate < 0.75) {
			if(w > h) {
				params.width = w1; //full width in screen
				params.height = w2 * 2;
				params.rowSpec = GridLayout.spec(0, 3);
				params.columnSpec = GridLayout.spec(0, 2);
			} else { // w < h
				params.width = w2 * 2;
				params.height = w1; //full height in screen
				params.rowSpec = GridLayout.spec(0, 2);
				params.columnSpec = GridLayout.spec(0, 3);
			}
		}
		LogUtils.LOGD(TAG, "rate=" + bitmapRate + ", view w=" + params.width + ", h=" + params.height);
		
		params.setMargins(0, 0, 0, 0);
		pictureView.setLayoutParams(params);

		ImageView imageView = pictureView.mImageView;
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClickShowImage(pictureView.mKey);
			}
		});

		// In edit mode the delete icon is shown and wired; otherwise it is INVISIBLE, which still
		// keeps its space in the layout.
		if (isEditMode) {
			pictureView.mDelectView.setVisibility(View.VISIBLE);
			pictureView.mDelectView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onClickDeleteImage(pictureView.mKey);
				}
			});
		} else {
			pictureView.mDelectView.setVisibility(View.INVISIBLE);
		}

		return pictureView;
	}

    @SuppressWarnings("deprecation")
	public static DeletePictureView create(Context context, final String key,
			int position, int margin, boolean isEditMode, final boolean isMore,
			final OnClickDeletePictureViewListener listener) {
		// Only null is rejected here; an empty key is accepted.
		if (key == null) {
			throw new IllegalStateException("key is null");
		}

		final int screenWidth = Utils.getScreenWidth(context);
		// The cell side w2 is a third of the screen less the outer margins and two item margins;
		// e.g. 1080, margin 30 and item margin 20 give w1 980 and w2 326.
		int marginTemp = context.getResources().getDimensionPixelSize(
				R.dimen.nine_panel_item_margin);
		int w1 = screenWidth - 2 * margin
				- 2 * marginTemp;
		int w2 = w1 / 3;
		LogUtils.LOGD(TAG, "screen w=" + w1 + ", image w=" + w2);
		final DeletePictureView pictureView = new DeletePictureView(
				context);
		pictureView.mIsMoreView = isMore;
		pictureView.mKey = key;

		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.height = w2;
		params.width = w2;
		// Positions 0, 3 and 6 are the left column with no left margin, 1, 4 and 7 the middle with
		// half margins all round, and every other position the right column with no right margin,
		// so the outer edges line up with the container.
		if (position == 0 || position == 3 || position == 6) {
			params.setMargins(0, marginTemp / 2, marginTemp / 2,
					marginTemp / 2);
		} else if (position == 1 || position == 4 || position == 7) {
			params.setMargins(marginTemp / 2, marginTemp / 2,
					marginTemp / 2, marginTemp / 2);
		} else {
			params.setMargins(marginTemp / 2, marginTemp / 2, 0,
					marginTemp / 2);
		}
		pictureView.setLayoutParams(params);

		ImageView imageView = pictureView.getImageView();
		// The more tile shows a centered plus on its own background; a picture tile gets a
		// background color behind an image cropped to fill the square.
		if (isMore) {
			imageView.setImageResource(R.drawable.ic_image_more_plus);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView
					.setBackgroundResource(R.drawable.image_more_background);
		} else {
			imageView.setBackgroundColor(context.getResources().getColor(
					R.color.unload_image_background));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMore) {
					listener.onClickMore();
				} else {
					listener.onClickShowImage(pictureView.mKey);
				}
			}
		});

		// The delete icon is active only on picture tiles in edit mode.
		if (isMore || (!isEditMode)) {
			pictureView.mDelectView.setVisibility(View.INVISIBLE);
		} else {
			pictureView.mDelectView.setVisibility(View.VISIBLE);
			pictureView.mDelectView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onClickDeleteImage(pictureView.mKey);
				}
			});
		}
		return pictureView;
	}

	private void init(Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View v = inflater.inflate(R.layout.item_delete_imageview,
				this);
		// Every constructor resets the key to empty and the more flag to false, and the factories
		// then overwrite both.
		mKey = "";
		mIsMoreView = false;
		mDelectView = (ImageView) v.findViewById(R.id.delete_icon);
		mImageView = (ImageView) v.findViewById(R.id.image);
	}
}
