/*
 * Binds rows of a comments cursor to list items. newView inflates a row and caches its child views
 * in a ViewHolder stored as the view tag. bindView turns the current row into a Comments object
 * through DbUtils.toComments and fills in the publisher name, location, relative time, type label,
 * "from" tail, emoticon-rendered text and avatar. The adapter starts without a cursor and
 * registers a content observer, so a cursor supplied later refreshes the list when its data
 * changes. Tapping an avatar opens that publisher's profile.
 */
package com.qz.nearby.business.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qz.nearby.api.types.Comments;
import com.qz.nearby.api.types.Geo;
import com.qz.nearby.api.types.User;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.UserProfileActivity;
import com.qz.nearby.business.utils.ContactPhotoLoader;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.EmoticonUtils;
import com.qz.nearby.business.utils.TimeDateUtils;
import com.qz.nearby.business.widgets.LocationWidget;

public class CommentsCursorAdapter extends CursorAdapter {
    private ContactPhotoLoader mContactPhotoLoader;
    /**
     * Holds the localized "from" label followed by ": ". It is built once in the constructor and
     * put in front of each row's tail column.
     */
    private String tail;

    public CommentsCursorAdapter(Context context, ContactPhotoLoader contactPhotoLoader) {
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        tail = context.getString(R.string.from) + ": ";
        mContactPhotoLoader = contactPhotoLoader;
    }

    /**
     * Always reports non-empty, even with no cursor or zero rows, so a list's empty view is never
     * shown for this adapter.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on newView having stored a ViewHolder as the tag; a row view from anywhere else
        // would fail this cast.
        ViewHolder holder = (ViewHolder) view.getTag();
        Comments comment = DbUtils.toComments(context.getContentResolver(), cursor);
        showUsername(comment.publisher, holder);
        showLocation(comment.source, holder);

        // When no timestamp above 0 can be produced, the date text is cleared.
        long timestamp = TimeDateUtils.getLocalTimestamp(comment.createdAt, 0);
        if (timestamp > 0) {
            holder.mDate.setText(TimeDateUtils.getTimeInterval(mContext, timestamp));
        } else {
            holder.mDate.setText("");
        }

        // Only rows whose type column equals 2 show the type label. Visibility is set in both
        // branches so a recycled row does not keep the previous row's state.
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        if (type == 2) {
            holder.mType.setVisibility(View.VISIBLE);
        } else {
            holder.mType.setVisibility(View.GONE);
        }

        // For example, a tail of "Android" with the label "From" shows "From: Android". A null or
        // empty tail hides the view.
        String temp = cursor.getString(cursor.getColumnIndexOrThrow("tail"));
        if (!TextUtils.isEmpty(temp)) {
            holder.mTail.setVisibility(View.VISIBLE);
            temp = tail + temp;
            holder.mTail.setText(temp);
        } else {
            holder.mTail.setVisibility(View.GONE);
        }

        // EmoticonUtils also receives the target TextView, alongside the raw comment text.
        holder.mComment.setText(EmoticonUtils.replaceIcons(mContext, comment.comment,
                holder.mComment));
        showHeaderImage(context, comment.publisher, holder.mHeader);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent; the holder built here is what bindView reads back through
        // getTag.
        View v = LayoutInflater.from(context).inflate(R.layout.pubsub_comment_item, null);
        ViewHolder holder = new ViewHolder();
        holder.mHeader = (ImageView) v.findViewById(R.id.header);
        holder.mComment = (TextView) v.findViewById(R.id.comment);
        holder.mTail = (TextView) v.findViewById(R.id.tail);
        holder.mName = (TextView) v.findViewById(R.id.name);
        holder.mLocation = (LocationWidget) v.findViewById(R.id.location);
        holder.mDate = (TextView) v.findViewById(R.id.date);
        holder.mType = (TextView) v.findViewById(R.id.type);
        v.setTag(holder);
        return v;
    }

    /**
     * A null or empty address hides the location widget; otherwise the widget is shown again, so
     * recycled rows are reset either way.
     */
    private void showLocation(Geo geo, ViewHolder holder) {
        String address = geo.address;
        if (TextUtils.isEmpty(address)) {
            holder.mLocation.setVisibility(View.GONE);
        } else {
            holder.mLocation.setVisibility(View.VISIBLE);
            // coordinates are cleared before the address is shown
            geo.latitude = 0;
            geo.longitude = 0;
            holder.mLocation.setAddress(geo);
        }
    }

    private void showHeaderImage(Context context, User user, ImageView iv) {
        // Copied into a final local so the click listener opens the profile of this row's
        // publisher. Each bind replaces the listener, so a recycled row never keeps an old id.
        final long userServerId = user.id;
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUserProfileActivity(userServerId);
            }
        });
        mContactPhotoLoader.loadPhoto(iv, userServerId);
    }

    private void showUsername(User user, ViewHolder holder) {
        holder.mName.setText(user.displayName);
    }

    private void startUserProfileActivity(long userServerId) {
        Intent intent = new Intent();
        intent.setClass(mContext, UserProfileActivity.class);
        // The profile screen receives the publisher's server id under "user_server_id".
        intent.putExtra("user_server_id", userServerId);
        mContext.startActivity(intent);
    }

    /**
     * Caches the row's child views so bindView avoids repeated findViewById lookups.
     */
    class ViewHolder {
        ImageView mHeader;
        TextView mComment;
        TextView mTail;
        TextView mName;
        LocationWidget mLocation;
        TextView mDate;
        TextView mType;
    }
}
