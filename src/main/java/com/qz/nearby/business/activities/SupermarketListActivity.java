/*
 * Shows the supermarkets that lie within 1000 metres of the device, and switches between a loading
 * panel, a failure message, the list and a feedback prompt. onCreate registers
 * mSuperMarketLoadListener with the SuperMarketManager singleton and asks it to sync. On success,
 * the manager's markets are filtered by distance into mAvailableSupermarkets, which the inner
 * adapter reads directly; on failure, a retry message is shown. The mLoading flag makes the
 * loading text ignore taps while it is set. Tapping a row opens SuperMarketActivity with that
 * market's id, and the listener is removed in onDestroy.
 */
package com.qz.nearby.business.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.SelectedGoods;
import com.qz.nearby.business.data.SuperMarket;
import com.qz.nearby.business.utils.GeoUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.SuperMarketManager;
import com.qz.nearby.business.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SupermarketListActivity extends ToolbarActivity {

    private static final String TAG = SuperMarket.TAG;
    private ListView mList;
    private View mFeedbackView;
    private View mLoadingView;
    private List<SuperMarket> mAvailableSupermarkets;
    private SuperMarketItemAdapter mAdapter;
    /**
     * Set in onCreate and showLoading, and cleared by showSyncSuccess and showSyncFailed; the
     * loading text's click handler starts a resync only while it is false.
     */
    private boolean mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        setContentView(R.layout.activity_supermarket_list);

        mAvailableSupermarkets = new ArrayList<SuperMarket>();

        // show the loading view first
        mLoading = true;

        // The listener callbacks use mAdapter and the views that init looks up, so init has to run
        // before the listener is registered and the sync starts.
        init();

        SuperMarketManager sm = SuperMarketManager.instance();
        sm.setOnSuperMarketLoadListener(mSuperMarketLoadListener);
        // The sync result does not come back as a return value; it arrives later through
        // onLoadSuccess or onLoadFailed on the registered listener.
        sm.syncSupermarkets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding all rows here refreshes the selected-goods badges, because bindView reads the
        // count from SelectedGoods on every bind, so changes made while another activity was in
        // front show on return.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same listener instance that was registered, so the manager singleton no
        // longer calls back into this destroyed activity.
        SuperMarketManager.instance().removeOnSuperMarketLoadListener(mSuperMarketLoadListener);
    }

    private void init() {

        mList = (ListView) findViewById(R.id.supermarket_list);
        mAdapter = new SuperMarketItemAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter serves mAvailableSupermarkets, so position indexes the
                // distance-filtered list, not the manager's full list.
                SuperMarket market = (SuperMarket)parent.getAdapter().getItem(position);
                startSupermarketActivity(market);
            }
        });

        // loading view
        mLoadingView = findViewById(R.id.loading_markets);
        TextView tv = (TextView)mLoadingView.findViewById(R.id.loading_markets_text);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made while a sync is in progress are ignored, so a second sync is not
                // started on top of the first.
                if (!mLoading) {
                    // reload supermarket list
                    showLoading();
                    SuperMarketManager.instance().syncSupermarkets();
                }
            }
        });

        // feedback view
        mFeedbackView = findViewById(R.id.empty_markets);
        Button btn = (Button)mFeedbackView.findViewById(R.id.want_supermarket);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onWantSuperMarket();
            }
        });

    }

    /**
     * The manager reports the sync outcome here: success leads to filtering and showing markets,
     * failure to the retry message.
     */
    SuperMarketManager.OnLoadListener mSuperMarketLoadListener = new SuperMarketManager.OnLoadListener() {
        @Override
        public void onLoadSuccess() {
            showMarkets();
        }

        @Override
        public void onLoadFailed() {
            showSyncFailed();
        }
    };

    /**
     * Refills the filtered list and notifies the adapter before choosing which view to show, so
     * the list never appears with stale rows. A successful sync with no market in range shows the
     * feedback prompt instead of an empty list.
     */
    private void showMarkets() {
        int count = addSupermarkets();
        mAdapter.notifyDataSetChanged();
        if (count > 0) {
            showSyncSuccess();
        } else {
            showFeedback();
        }
    }

    /**
     * Also restores the progress bar and loading text, because showSyncFailed hides the bar and
     * replaces the text in this same panel.
     */
    private void showLoading() {
        mLoading = true;
        mList.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        View v = mLoadingView.findViewById(R.id.loading_markets_progressbar);
        v.setVisibility(View.VISIBLE);

        TextView tv = (TextView)mLoadingView.findViewById(R.id.loading_markets_text);
        tv.setText(R.string.loading_data);

        mFeedbackView.setVisibility(View.GONE);
    }

    private void showSyncSuccess() {

        mLoading = false;

        mList.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mFeedbackView.setVisibility(View.GONE);
    }

    /**
     * The failure state reuses the loading panel with its progress bar hidden and a failure
     * message. Clearing mLoading here is what lets a tap on that message start a new sync.
     */
    private void showSyncFailed() {

        mLoading = false;

        mList.setVisibility(View.GONE);

        mFeedbackView.setVisibility(View.GONE);

        mLoadingView.setVisibility(View.VISIBLE);
        View v = mLoadingView.findViewById(R.id.loading_markets_progressbar);
        v.setVisibility(View.GONE);

        TextView tv = (TextView)mLoadingView.findViewById(R.id.loading_markets_text);
        tv.setText(R.string.help_get_supermarket_list_failed);
    }

    /**
     * Used when the sync succeeded but no market passed the distance filter; its button leads to
     * FeedbackActivity.
     */
    private void showFeedback() {

        mList.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mFeedbackView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds mAvailableSupermarkets from scratch and keeps only markets whose
     * GeoUtils.getDistance value is below 1000 (metres, per the inline note). For example, a
     * market at 999 is kept and one at 1000 is dropped. Returns how many were kept.
     */
    private int addSupermarkets() {
        mAvailableSupermarkets.clear();
        // The manager's count and items are read again on every iteration instead of being held in
        // a local list.
        for (int i=0; i<SuperMarketManager.instance().getSupermarketCount(); i++) {
            SuperMarket sm = SuperMarketManager.instance().getSupermarket(i);
            // check if is available to switch in
            int mile = GeoUtils.getDistance(this, sm.latitude, sm.longitude);
            LogUtils.LOGD(TAG, sm.name + " distance " + mile);
            if (mile < 1000) { // meter
                mAvailableSupermarkets.add(sm);
            }
        }
        return mAvailableSupermarkets.size();
    }

    private void onWantSuperMarket() {
        startFeedbackActivity();

    }

    private void startSupermarketActivity(SuperMarket market) {
        Intent intent = new Intent(this, SuperMarketActivity.class);
        // Only the market id is passed, under the key "supermarket_id".
        intent.putExtra("supermarket_id", market.id);
        startActivity(intent);
    }

    private void startFeedbackActivity() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * Backed directly by mAvailableSupermarkets, so any change to that list needs
     * notifyDataSetChanged. Item ids are simply the positions.
     */
    private class SuperMarketItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAvailableSupermarkets.size();
        }

        @Override
        public Object getItem(int position) {
            return mAvailableSupermarkets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView already carries the ViewHolder tag that newView set. bindView
            // runs in both cases, so every field of a reused row is overwritten.
            View v = null;
            if (convertView == null) {
                v = newView();
            } else {
                v = convertView;
            }
            bindView(position, v);
            return v;
        }

        public View newView() {
            // The row is inflated without a parent and tagged with a ViewHolder, so later binds
            // skip the findViewById lookups.
            View v = LayoutInflater.from(SupermarketListActivity.this)
                    .inflate(R.layout.item_supermarket, null);
            ViewHolder holder = new ViewHolder();

            holder.mName = (TextView)v.findViewById(R.id.supermarket_name);
            holder.mLogo = (ImageView)v.findViewById(R.id.supermarket_logo);
            holder.mMemo = (TextView)v.findViewById(R.id.supermarket_memo);
            holder.mRatingBar = (RatingBar)v.findViewById(R.id.supermarket_rating);
            holder.mBall = (ImageView)v.findViewById(R.id.supermarket_select_goods_count_indicator);

            v.setTag(holder);
            return v;
        }

        public void bindView(int position, View view) {

            // Expects a view made by newView; any other view would lack the ViewHolder tag.
            ViewHolder holder = (ViewHolder)view.getTag();

            SuperMarket market = (SuperMarket)getItem(position);

            holder.mName.setText(market.name);

            Drawable letter = Utils.getTextDrawable(market.name);
            holder.mLogo.setImageDrawable(letter);

            // Rounds the rate to one decimal using US symbols so the result always has a dot
            // separator, which Float.parseFloat needs whatever the device locale. For example,
            // 4.26 formats as "4.3" and becomes 4.3f.
            NumberFormat nf = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
            float ratingFloat = Float.parseFloat(nf.format(market.rate));
            holder.mRatingBar.setRating(ratingFloat);
            // Index 2 of the rating bar's layered progress drawable is tinted with the accent
            // colour; in the standard rating drawable that layer is the filled-star layer.
            LayerDrawable stars = (LayerDrawable)holder.mRatingBar.getProgressDrawable();
            // setting the highlight color
            stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.colorAccent),
                    PorterDuff.Mode.SRC_ATOP);

            // get distance
            String distance = GeoUtils.getDistanceString(SupermarketListActivity.this,
                    market.latitude, market.longitude);

            // average delivery speed
            String speed = getString(R.string.supermarket_average_speed) + String.valueOf(market.averageDeliverSpeed) + getString(R.string.minutes);

            // The memo line joins the speed and distance texts with " / ".
            holder.mMemo.setText(speed + " / " + distance);

            // check if have product selected
            int selectedGoodsCount = SelectedGoods.instance().getSelectedGoodsCount(market.id);
            // The round red count badge appears only when at least one item is selected for this
            // market; otherwise it is hidden, so a recycled row does not keep another market's
            // badge.
            if (selectedGoodsCount > 0) {
                holder.mBall.setVisibility(View.VISIBLE);

                TextDrawable ball = TextDrawable.builder().buildRound(String.valueOf(selectedGoodsCount),
                        getResources().getColor(R.color.apple_red));

                holder.mBall.setImageDrawable(ball);
            } else {
                holder.mBall.setVisibility(View.GONE);
            }
        }

        class ViewHolder {
            TextView mName;
            ImageView mLogo;
            TextView mMemo;
            RatingBar mRatingBar;
            ImageView mBall;
        }
    }

}
