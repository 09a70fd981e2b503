/*
 * Grid of up to nine pictures named by keys, used to show pictures and, in editable mode, to pick
 * and remove them. Each add method first clears the grid and mImageKeys, then creates one
 * DeletePictureView per key, so grid child i matches key i; a "+" view, when present, comes after
 * the last picture. A tap on a picture opens ImageDisplayActivity at its index, and a tap on "+"
 * calls the listener's onMore. A delete removes the key and its view together, then tells the
 * listener the index.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import com.qz.nearby.api.types.Media;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.ImageDisplayActivity;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.ImageUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NineImagesPanel extends FrameLayout {
	private static final String TAG = LogUtils.makeLogTag(NineImagesPanel.class);

	private GridLayout mGridLayout;
	private OnClickImageListener mListener;
	/**
	 * Read when views are created, so it affects only views built after setEditable.
	 */
	private boolean mEditable = false;
	/**
	 * Set by addMedia and added to the common margin of every view created afterwards.
	 */
	private int mExtraMargin;
	/**
	 * Keys in grid order; an index into this list is the same as the child index in mGridLayout.
	 */
	private ArrayList<String> mImageKeys;
	
	public NineImagesPanel(Context context) {
        this(context, null);
    }

    public NineImagesPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public NineImagesPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.nine_images_panel, this);
        mGridLayout = (GridLayout)findViewById(R.id.images_panel);
        mImageKeys = new ArrayList<String>();
    }

    public void setEditable(boolean editable) {
    	if (editable) {
    		// The "+" view is added at position 0 without clearing the grid and before the flag
    		// changes, so it is built with the previous editable value.
    		showMoreView(0);
    	}
    	mEditable = editable;
    }
    
    public void setListener(OnClickImageListener l) {
    	mListener = l;
    }
    
    /**
     * 动态显示图片（只显示，不显示删除按钮和“More”图标）
     * @param imagesUrls
     */
	public void addImages(String[] imagesUrls) {
		mGridLayout.removeAllViews(); // 先清空所有视图
		mImageKeys.clear(); // 先清所有图片名
		if (imagesUrls == null || imagesUrls.length == 0) { // 没有图片
			return;
		}
        // More than nine keys leave the panel empty, because the grid and the key list were
        // already cleared above.
        if (imagesUrls.length > 9) { // 图片不能大于9张
            LogUtils.LOGE(TAG, "images count more than 9");
            return;
        }

        mImageKeys.addAll(Arrays.asList(imagesUrls));
        Utils.dumpList(mImageKeys);
        createSubViews(mImageKeys);
		
		// 从服务器下载图片并显示
		for (int i = 0; i < mImageKeys.size(); i++) {
			DeletePictureView dv = (DeletePictureView)mGridLayout.getChildAt(i);
			dv.showDeleteButton(false); // 显示时为下载模式，需要屏蔽删除按钮
			ImageUtils.showImage(getContext(), dv.getImageView(), dv.getKey(), true); // 下载原图
		}
	}
	
    /**
     * 动态显示图片，如果图片数量小于9张则显示“More”图标
     * @param images
     */
	public void addImages(List<String> images) {
		LogUtils.LOGD(TAG, "addImages()");
		mGridLayout.removeAllViews(); // 先清空所有视图
		mImageKeys.clear(); // 先清所有图片名
		if (images == null || images.size() == 0) { // 没有图片
			return;
		}

        mImageKeys.addAll(images);
        Utils.dumpList(mImageKeys);
        createSubViews(mImageKeys);
		
		// 从服务器下载图片并显示
		for (int i = 0; i < mImageKeys.size(); i++) {
			DeletePictureView dv = (DeletePictureView)mGridLayout.getChildAt(i);
			ImageUtils.showImage(getContext(), dv.getImageView(), dv.getKey(), true); // 下载原图
		}
		// Nine pictures fill the grid, so the "+" view appears only with eight or fewer, at the
		// index right after the last picture.
		if (mImageKeys.size() < 9) {
			showMoreView(mImageKeys.size());
		}
	}

	public void addMedia(Media[] medias, int extraMargin) {
		if (medias == null) {
			LogUtils.LOGW(TAG, "media is null");
			return;
		}

		// Saved before any view is created, so getParantViewMargin includes it for this batch.
		mExtraMargin = extraMargin;
		mGridLayout.removeAllViews(); // 先清空所有视图
		mImageKeys.clear(); // 先清所有图片

		// A single picture is created with its own width and height from the key so it keeps its
		// proportions; several pictures use the position-based create instead.
		if (medias.length == 1) { // 单张图片
			// 先加下载的图片
			final String key = DbUtils.getMediaKey(medias[0]);
			mImageKeys.add(key);
			LogUtils.LOGD(TAG, "addMedia() : download image key=" + key);
			
			// 按照图片自身大小的比例显示
			int[] dimen = getImageWidthAndHeight(key);
			DeletePictureView dv = DeletePictureView.create(getContext(),
					key,
					dimen[0], dimen[1],
					getParantViewMargin(),
					mEditable, new DeletePictureView.OnClickDeletePictureViewListener() {

						@Override
						public void onClickMore() {
							if (mListener != null) {
								mListener.onMore();
							}
						}

						@Override
						public void onClickDeleteImage(String key) {
							// The index is looked up at tap time because each delete shifts the
							// later keys down by one.
							deleteImage(getIndex(key));
						}

						@Override
						public void onClickShowImage(String key) {
							startImageDisplayActivity(mImageKeys, getIndex(key));
						}
					}); 
	        ImageUtils.showImage(getContext(), dv.getImageView(), key, false); // 下载缩略图
	        mGridLayout.addView(dv);
		} else { // 多张图片
			for (int i = 0; i < medias.length; i++) {
				String key = DbUtils.getMediaKey(medias[i]);
				mImageKeys.add(key);
			}
			createSubViews(mImageKeys);
			for (int i = 0; i < medias.length; i++) {
				DeletePictureView v = (DeletePictureView)mGridLayout.getChildAt(i);
				ImageUtils.showImage(getContext(), v.getImageView(), v.getKey(), true); // 下载原图
			}
		}
	}
	
	private int getIndex(String key) {
		// With duplicate keys, this returns the first match, so a tap on any copy acts on the
		// earliest one.
		return mImageKeys.indexOf(key);
	}
	
	/**
	 * 根据图片的数量初始化每个图标
	 * @param medias
	 */
	private void createSubViews(List<String> medias) {
		// Views are added in list order, so child i shows medias.get(i), and i is also passed to
		// create as the position.
		for (int i = 0; i < medias.size(); i++) {
			View v = DeletePictureView.create(getContext(),
					medias.get(i), 
					i, getParantViewMargin(),
					mEditable, false /* 非“+”图标 */, 
					new DeletePictureView.OnClickDeletePictureViewListener() {
						
						@Override
						public void onClickMore() {
							if (mListener != null) {
								mListener.onMore();
							}
						}
						
						@Override
						public void onClickDeleteImage(String key) {
							deleteImage(getIndex(key));
						}

						@Override
						public void onClickShowImage(String key) {
							startImageDisplayActivity(mImageKeys, getIndex(key));
						}
					});
			mGridLayout.addView(v);
		}
		LogUtils.LOGD(TAG, "init() : image count=" + mGridLayout.getChildCount());
	}
	
	private void showMoreView(int position) {
		// The grid holds at most nine cells, so a "+" at position 9 or beyond is rejected.
		if (position >= 9) {
			throw new IllegalStateException("invalid position=" + position);
		}
		View v = DeletePictureView.create(getContext(),
				"",
				position, getParantViewMargin(),
				mEditable, true /* “+”图标 */, 
				new DeletePictureView.OnClickDeletePictureViewListener() {
					
					@Override
					public void onClickMore() {
						if (mListener != null) {
							mListener.onMore();
						}
					}
					
					@Override
					public void onClickDeleteImage(String key) {
						deleteImage(getIndex(key));
					}

					@Override
					public void onClickShowImage(String key) {
						startImageDisplayActivity(mImageKeys, getIndex(key));
					}
				});
		mGridLayout.addView(v);
	}
	
	private int getParantViewMargin() {
		int margin = getContext().getResources().getDimensionPixelSize(R.dimen.pubsub_common_margin);
		margin += mExtraMargin;
		return margin;
	}
	
	/**
	 * Example: with five pictures and "+" at child 5, deleting index 2 leaves four keys and child
	 * 4 is now the "+", so nothing is added; with nine pictures and no "+", deleting one leaves
	 * eight, child 8 is null, and a "+" is added at 8.
	 */
	private void deleteImage(int index) {
		// mImageKeys is assigned only in the constructor; this check keeps an empty list from
		// being removed from.
		if (mImageKeys == null || mImageKeys.size() <= 0) {
			return;
		}
		mImageKeys.remove(index);
		mGridLayout.removeViewAt(index);
		if (mListener != null) {
			mListener.onDeleteImage(index); // 通知监听者图片已删除
		}
		int size = mImageKeys.size();
		if (!isMoreView(size)) {
			showMoreView(mImageKeys.size());
		}
	}
	
	private boolean isMoreView(int index) {
		DeletePictureView dv = (DeletePictureView)mGridLayout.getChildAt(index);
		// A missing child, as when the grid holds only pictures, counts as having no "+" view.
		return dv == null ? false : dv.isMore();
	}
	
	private void startImageDisplayActivity(ArrayList<String> paths, int position) {
		LogUtils.LOGD(TAG, "startImageDisplayActivity() : position=" + position);
		Intent intent = new Intent(getContext(), ImageDisplayActivity.class);
		// The current key list is passed, so the display starts at the tapped index among the
		// pictures now shown.
		intent.putStringArrayListExtra("image_paths", paths);
		intent.putExtra("start_position", position);
		getContext().startActivity(intent);
	}
	
	public interface OnClickImageListener {
		public void onDeleteImage(int index);
		public void onMore();
	}

	/**********************************************************************
	 ***********************sub methods**********************************
	 ***********************************************************************/
	
	private int[] getImageWidthAndHeight(String key) {
		int[] widthAndHeight;
		if (ImageUtils.isUploadKey(key)) {
			// 上传的图片名中倒数第三、二段为宽和高
			String[] temp = key.split("_|\\.");
			int w = Integer.valueOf(temp[temp.length - 3]);
			int h = Integer.valueOf(temp[temp.length - 2]);
			widthAndHeight = new int[] { w, h };
		} else {
			widthAndHeight = ImageUtils.getImageWidthAndHeight(key);
		}
		return widthAndHeight;
	}
}
