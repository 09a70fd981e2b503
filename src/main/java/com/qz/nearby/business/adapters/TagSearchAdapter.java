/*
 * Adapts a list of Tag objects given through setData. setData only swaps the reference and does
 * not call notifyDataSetChanged. getView reuses convertView or inflates one through newView, then
 * bindView fills the row from the list entry at that position. Each row shows the name, a
 * reference count, a hot marker and an address formed from the tag's path and name.
 */
package com.qz.nearby.business.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qz.nearby.api.types.Tag;
import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.GeoUtils;

import java.util.List;

public class TagSearchAdapter extends BaseAdapter {

	class ViewHolder {
		TextView mName;
		TextView mReferenceCount;
		TextView mStatus;
		TextView mLocation;
	}
	
	private Context mContext;
	private List<Tag> mTags;
	private LayoutInflater mInflater;
	
	public TagSearchAdapter(Context context){
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}
	
	public void setData(List<Tag> tags){
		mTags = tags;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mTags == null ? 0 : mTags.size();
	}

	@Override
	public Object getItem(int position) {
		return mTags == null ? 0 : mTags.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is replaced or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A recycled view must come from newView, because bindView casts its tag to ViewHolder.
		if (convertView == null){
			view = newView();
		} else{
			view = convertView;
		}
		bindView(position, view);
		return view;
	}
	
	public View newView(){
		View view = mInflater.inflate(R.layout.item_tag_search, null);
		ViewHolder holder = new ViewHolder();
		holder.mName = (TextView) view.findViewById(R.id.name);
		holder.mReferenceCount = (TextView) view
				.findViewById(R.id.reference_count);
		holder.mStatus = (TextView) view.findViewById(R.id.status);
		holder.mLocation = (TextView) view.findViewById(R.id.location);
		view.setTag(holder);
		return view;
	}

	public void bindView(int position, View mAnimView) {
		ViewHolder holder = (ViewHolder) mAnimView.getTag();
		Tag tag = mTags.get(position);
		holder.mName.setText(tag.name);
		// The count text is shown only for a positive refCount; a recycled row is cleared otherwise.
		if (tag.refCount > 0) {
			holder.mReferenceCount.setText(mContext.getString(
					R.string.how_many_pubsubs_about_tag, tag.refCount));
		} else {
			holder.mReferenceCount.setText("");
		}

		// The hot flag shows or hides the status marker on every bind, so recycled rows never keep
		// the previous state.
		if (tag.hot) {
			holder.mStatus.setVisibility(View.VISIBLE);
		} else {
			holder.mStatus.setVisibility(View.GONE);
		}
		
		// The location line combines the tag's path and name through GeoUtils.getAddress.
		holder.mLocation.setText(GeoUtils.getAddress(tag.path, tag.name));
	}

}
