/*
 * Shows a detail page for one tag, given by the "path" and "tag_type" extras of the starting
 * intent. The tag name taken from the path becomes the toolbar title. show() then compares that
 * name with seven fixed names, each mapped to its own image, title and description. Any other name
 * gets a text drawable, plus a description that depends on whether the tag is custom or
 * geographic.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.GeoUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

public class PubsubTagDetailActivity extends ToolbarActivity {
	private String mTagPath;
	private int mTagType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pubsub_tag_detail);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));
		Intent intent = getIntent();
		mTagPath = intent.getStringExtra("path");
		// Defaults to 0 when the extra is absent, which selects the geographic description in
		// show().
		mTagType = intent.getIntExtra("tag_type", 0);
		
		getSupportActionBar().setTitle(GeoUtils.getTagNameFromPath(mTagPath));
		show();
	}
	
	private void show() {
		ImageView headerView = (ImageView)findViewById(R.id.header);
		TextView titleView = (TextView)findViewById(R.id.title);
		TextView descriptionView = (TextView)findViewById(R.id.description);
		
		String tag = GeoUtils.getTagNameFromPath(mTagPath);
		// Putting the literal first means a null tag matches none of these names and falls through
		// to the generic branch.
		if("\u53eb\u5e8a\u884c\u52a8".equals(tag)) {
			headerView.setImageResource(R.drawable.ic_item_category_jiaochuang);
			titleView.setText(R.string.category_jiaochuang);
			descriptionView.setText(R.string.category_jiaochuang_description);
		} else if("\u987a\u5e26\u8dd1\u817f".equals(tag)) {
			headerView.setImageResource(R.drawable.ic_item_category_shundai);
			titleView.setText(R.string.category_shundai);
			descriptionView.setText(R.string.category_shundai_description);
		} else if("\u8fd0\u52a8\u4f34\u4fa3".equals(tag)) {
			headerView.setImageResource(R.drawable.ic_item_category_sports);
			titleView.setText(R.string.category_banlv);
			descriptionView.setText(R.string.category_banlv_description);
		} else if("\u5360\u5ea7\u6392\u961f".equals(tag)) {
			headerView.setImageResource(R.drawable.ic_item_category_position);
			titleView.setText(R.string.category_take);
			descriptionView.setText(R.string.category_take_description);
		} else if("\u7535\u5f71\u6709\u7ea6".equals(tag)) {
			headerView.setImageResource(R.drawable.ic_item_category_movie);
			titleView.setText(R.string.category_movie);
			descriptionView.setText(R.string.category_movie_description);
		} else if("\u96be\u9898\u7b54\u7591".equals(tag)) {
			headerView.setImageResource(R.drawable.ic_item_category_share_resources);
			titleView.setText(R.string.category_solve_problem);
			descriptionView.setText(R.string.category_solve_problem_description);
		} else if("\u8bf7\u4eba\u5e2e\u5fd9".equals(tag)) {
			headerView.setImageResource(R.drawable.ic_item_category_help);
			titleView.setText(R.string.category_help);
			descriptionView.setText(R.string.category_help_description);
		} else {
			// For a name outside the fixed set, the image is drawn from the tag text itself.
			headerView.setImageDrawable(Utils.getTextDrawable(tag));
			titleView.setText(tag);
			
			// custom tag
			if(mTagType == 1) {
				descriptionView.setText(getString(R.string.category_custom_description, tag));
			}else {
				// The geographic description gets the tag as its first format argument; its second
				// is the address from GeoUtils.getAddress with the tag appended to it.
				String address = GeoUtils.getAddress(mTagPath, tag) + tag;
				descriptionView.setText(getString(R.string.category_geo_description, tag, address));
			}
		}
	}
}
