/*
 * Lists tags from a cursor with name, reference count and a location path built from the path and
 * name columns. MODE_SEARCH shows the path as is and toggles a hot marker from the hot column. The
 * normal mode wraps the path in the tag_location string and leaves the marker's visibility as laid
 * out.
 */
package com.qz.nearby.business.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.GeoUtils;

public class TagFrequencyAdapter extends CursorAdapter {

	private class ViewHolder {
		TextView mName;
		TextView mPath;
		TextView mReferenceCount;
		TextView mStatus;
	}
	
	private LayoutInflater mInflater;
	
	public static final int MODE_NORMAL = 0;
	public static final int MODE_SEARCH = 1;
	
	/**
	 * Set once in the constructor; bindView reads it for the path format and the hot marker.
	 */
	private int mMode = MODE_NORMAL;
	
	
	public TagFrequencyAdapter(Context context, int mode) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		mInflater = LayoutInflater.from(context);
		mMode = mode;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view =  mInflater.inflate(R.layout.item_tag_frequency, null);
		ViewHolder holder = new ViewHolder();
		holder.mName = (TextView) view.findViewById(R.id.name);
		holder.mPath = (TextView) view.findViewById(R.id.path);
		holder.mReferenceCount = (TextView) view
				.findViewById(R.id.reference_count);
		holder.mStatus = (TextView) view.findViewById(R.id.status);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		String name = cursor.getString(cursor
				.getColumnIndexOrThrow("name"));
		holder.mName.setText(name);

		int referenceCount = cursor.getInt(cursor
				.getColumnIndexOrThrow("ref_count"));
		// The count text is shown only for positive counts; a recycled row is cleared otherwise.
		if (referenceCount > 0) {
			holder.mReferenceCount.setText(context.getString(
					R.string.how_many_pubsubs_about_tag, referenceCount));
		} else {
			holder.mReferenceCount.setText("");
		}

		String path = cursor.getString(cursor
				.getColumnIndexOrThrow("path"));
		// Both the stored path and the tag name go to GeoUtils.getAddress to form the displayed
		// location.
		path = GeoUtils.getAddress(path, name);
		if (mMode == MODE_SEARCH){
			holder.mPath.setText(path);
		} else {
			holder.mPath.setText(context.getString(R.string.tag_location, path));
		}
		
		
		// Only search mode reads the hot column, so cursors used in normal mode need not contain
		// it; the value 1 shows the marker.
		if (mMode == MODE_SEARCH) {
			int hot = cursor.getInt(cursor
					.getColumnIndexOrThrow("hot"));
			if (hot == 1) {
				holder.mStatus.setVisibility(View.VISIBLE);
			} else {
				holder.mStatus.setVisibility(View.GONE);
			}

		}
	}

}
