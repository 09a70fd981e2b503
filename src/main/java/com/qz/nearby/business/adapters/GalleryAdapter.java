/*
 * Wraps a cursor adapter with an extra leading camera cell. Every position-based method shifts by
 * one: the count is increased by 1, and position p maps to cursor row p - 1. Two view types keep
 * the recycled camera ImageView and the picture views apart. The touch and click listeners come
 * from setters and are applied when views are made or returned.
 */
package com.qz.nearby.business.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.widgets.CheckablePictureView;

/**
 * The picture grid of GalleryActivity. Position 0 is the camera cell; position p (p > 0) is row
 * p - 1 of the cursor, shown in a CheckablePictureView.
 */
public class GalleryAdapter extends SimpleCursorAdapter {
    /**
     * These constants index the view types, so they must stay within 0 to getViewTypeCount() - 1.
     */
    private static final int TYPE_PICTURE = 0;
    private static final int TYPE_CAMERA = 1;

    private View.OnTouchListener mOnTouchImageListener;
    private View.OnClickListener mOnClickCameraListener;
    /**
     * The height is read once, and both kinds of cell use it so the grid rows line up.
     */
    private final int mCellHeight;

    public GalleryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        mCellHeight = context.getResources().getDimensionPixelSize(R.dimen.gallery_cell_height);
    }

    public void setOnTouchImageListener(View.OnTouchListener listener) {
        // Only newView applies this listener, so picture views created before a new listener is
        // set keep the old one.
        mOnTouchImageListener = listener;
    }

    public void setOnClickCameraListener(View.OnClickListener listener) {
        mOnClickCameraListener = listener;
    }

    @Override
    public int getCount() {
        // For example, a cursor with 5 rows gives 6 cells, and an empty cursor still shows the
        // camera cell.
        return super.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // For example, position 3 returns cursor row 2. The camera cell has no item.
        return position == 0 ? null : super.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The camera cell reports -1 rather than a row id.
        return position == 0 ? -1 : super.getItemId(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_CAMERA : TYPE_PICTURE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // Recycling keeps the two view types apart, so a convertView at position 0 is always a
            // camera ImageView and this cast holds.
            ImageView camera = (ImageView) convertView;
            if (camera == null) {
                camera = new ImageView(parent.getContext());
                camera.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, mCellHeight));
                camera.setScaleType(ImageView.ScaleType.CENTER);
                camera.setImageResource(R.drawable.ic_gallery_camera);
                camera.setBackgroundResource(R.color.gallery_camera_background);
            }
            // The listener is set outside the null check, so a reused view also gets the current
            // listener.
            camera.setOnClickListener(mOnClickCameraListener);
            return camera;
        }
        // super.getView moves the cursor to the shifted row and calls newView or bindView.
        return super.getView(position - 1, convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The cell takes the parent list's choice mode to show its checked state. The parent must
        // be an AbsListView, or this cast fails.
        CheckablePictureView v = new CheckablePictureView(context, ((AbsListView) parent).getChoiceMode());
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mCellHeight));
        v.setOnTouchImageListener(mOnTouchImageListener);
        return v;
    }
}
