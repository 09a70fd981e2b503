package com.qz.nearby.business.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qz.nearby.api.types.Tag;
import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.GeoUtils;

/**
 * Tag rows of a tags lookup cursor for choosing tags: the name, its place, how many posts use it
 * and a mark on hot tags. The cursor comes from the caller's loader through swapCursor.
 */
public class TagAdapter extends CursorAdapter {

    private LayoutInflater mInflater;

    public TagAdapter(Context context) {
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.item_tag_frequency, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Tag tag = DbUtils.toTag(cursor);
        ((TextView) view.findViewById(R.id.name)).setText(tag.name);
        ((TextView) view.findViewById(R.id.path)).setText(GeoUtils.getAddress(tag.path, tag.name));
        TextView count = (TextView) view.findViewById(R.id.reference_count);
        count.setText(tag.refCount > 0
                ? context.getString(R.string.how_many_pubsubs_about_tag, tag.refCount) : "");
        view.findViewById(R.id.status).setVisibility(tag.hot ? View.VISIBLE : View.GONE);
    }
}
