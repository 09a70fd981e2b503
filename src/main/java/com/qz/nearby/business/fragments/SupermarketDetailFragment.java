/*
 * Shows the details of one supermarket, looked up by the id passed to newInstance. onCreate
 * fetches the record from SuperMarketManager, and onCreateView then fills the layout from it. The
 * view shows the name, an icon drawn from the name, average delivery time, rating as text and
 * stars, announcement, activity, address, opening time, group number and user comments. The
 * activity is held as a Context from onAttach to onDetach and is used to read resources and build
 * comment rows. Empty text fields fall back to the shared "empty" string.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.SuperMarket;
import com.qz.nearby.business.utils.SuperMarketManager;
import com.qz.nearby.business.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class SupermarketDetailFragment extends Fragment {
    private static final String TAG = SuperMarket.TAG;
    private SuperMarket mSuperMarket;
    private Context mContext;

    /**
     * The id travels in the argument bundle under "supermarket_id", which onCreate reads back.
     */
    public static SupermarketDetailFragment newInstance(String supermarketId) {
        SupermarketDetailFragment fragment = new SupermarketDetailFragment();
        Bundle args = new Bundle();
        args.putString("supermarket_id", supermarketId);
        fragment.setArguments(args);
        return fragment;
    }

    public SupermarketDetailFragment() { }

    /**
     * The Context stays valid only while attached, and onCreateView and commentsItemView depend on
     * it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mContext = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String id = getArguments().getString("supermarket_id");
            // If there are no arguments, or the id is unknown to the manager, mSuperMarket is left
            // without a record; onCreateView uses it without a check, so a valid id is a
            // precondition.
            mSuperMarket = SuperMarketManager.instance().getSupermarket(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_supermarket_detail, container, false);
        ImageView iv = (ImageView)v.findViewById(R.id.supermarket_icon);
        iv.setImageDrawable(Utils.getTextDrawable(mSuperMarket.name));

        TextView tv = (TextView)v.findViewById(R.id.supermarket_name);
        tv.setText(mSuperMarket.name);

        View sub = v.findViewById(R.id.supermarket_average_speed);
        // The triple big tag enlarges the number above the unit, e.g. 25 renders as a large black
        // "25" followed by the minutes string; the markup is parsed in updateTwoRowTextView.
        String temp = "<big><big><big><font color=\"#000000\">" + String.valueOf(mSuperMarket.averageDeliverSpeed)
                + "</font></big></big></big> " + mContext.getResources().getString(R.string.minutes);
        updateTwoRowTextView(sub, temp, getString(R.string.supermarket_average_speed));

        sub = v.findViewById(R.id.supermarket_average_points);
        // Locale.US forces a '.' decimal separator so Float.parseFloat can read the result back;
        // e.g. a rate of 4.26 formats as "4.3" and becomes 4.3f, which is used for both the text
        // and the stars.
        NumberFormat nf = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
        float ratingFloat = Float.parseFloat(nf.format(mSuperMarket.rate));
        temp = "<big><big><big><font color=\"#000000\">" + String.valueOf(ratingFloat) + "</font></big></big></big> "
             + mContext.getResources().getString(R.string.points);
        updateTwoRowTextView(sub, temp, getString(R.string.supermarket_rate));

        RatingBar ratingBar = (RatingBar)v.findViewById(R.id.supermarket_rating);
        ratingBar.setRating(ratingFloat);

        // In the standard rating bar drawable, layer index 2 is the filled-star progress layer;
        // only those stars are tinted with the accent colour.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

        tv = (TextView)v.findViewById(R.id.announcement_content);
        tv.setText(mSuperMarket.description);

        tv = (TextView)v.findViewById(R.id.supermarket_activity_content);
        if (TextUtils.isEmpty(mSuperMarket.activity)) {
            tv.setText(R.string.empty);
        } else {
            tv.setText(mSuperMarket.activity);
        }

        tv = (TextView)v.findViewById(R.id.supermarket_detail_address);
        if (TextUtils.isEmpty(mSuperMarket.address)) {
            tv.setText(getString(R.string.contact_address) + " : " + getString(R.string.empty));
        } else {
            tv.setText(getString(R.string.contact_address) + " : " + mSuperMarket.address);
        }

        tv = (TextView)v.findViewById(R.id.supermarket_detail_opening_time);
        if (TextUtils.isEmpty(mSuperMarket.openingtime)) {
            tv.setText(getString(R.string.opening_time) + " : " + getString(R.string.empty));
        } else {
            tv.setText(getString(R.string.opening_time) + " : " + mSuperMarket.openingtime);
        }

        tv = (TextView)v.findViewById(R.id.supermarket_detail_qqgroup);
        if (TextUtils.isEmpty(mSuperMarket.qqGroup)) {
            tv.setText(getString(R.string.qq_group) + " : " + getString(R.string.empty));
        } else {
            tv.setText(getString(R.string.qq_group) + " : " + mSuperMarket.qqGroup);
        }

        LinearLayout commensLayout = (LinearLayout)v.findViewById(R.id.comment_list);
        addComments(commensLayout);

        return v;
    }

    /**
     * Loads the first image URL, centre-cropped, into iv with Glide; it does nothing when there
     * are no image URLs.
     */
    private void showSupermarketPanelBackground(ImageView iv) {
        if (mSuperMarket.imageUrls != null && mSuperMarket.imageUrls.length > 0) {
            String imageUrl = mSuperMarket.imageUrls[0];
            Glide.with(getActivity()).load(imageUrl).centerCrop().into(iv);
        }
    }

    /**
     * v must contain line1 and line2; the top text is parsed as HTML and the bottom text is set as
     * plain text.
     */
    private void updateTwoRowTextView(View v, String contentTop, String contentBottom) {
        TextView tv = (TextView)v.findViewById(R.id.line1);
        tv.setText(Html.fromHtml(contentTop));
        TextView tv1 = (TextView)v.findViewById(R.id.line2);
        tv1.setText(contentBottom);
    }

    /**
     * Adds one row per comment, or a single "empty" row when the array is null or has no items, so
     * the section is never blank.
     */
    private void addComments(LinearLayout commentsLayout) {
        if (mSuperMarket.userComments != null && mSuperMarket.userComments.length > 0) {
            for (String c : mSuperMarket.userComments) {
                commentsLayout.addView(commentsItemView(c));
            }
        } else {
            commentsLayout.addView(commentsItemView(getString(R.string.empty)));
        }
    }

    /**
     * Rows are built in code with mContext, so they need the fragment attached; each row is one
     * ellipsized line with 20 pixels of vertical padding.
     */
    private View commentsItemView(String content) {
        TextView tv = new TextView(mContext);
        tv.setText(content);
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setPadding(0, 20, 0, 20);
        tv.setLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextColor(Color.BLACK);
        tv.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
        return tv;
    }
}
