/*
 * Shows a list of message categories. Four comment and like rows appear only when logged in;
 * otherwise a login row appears in their place. The choice is made from the stored access token
 * when the view is built, and a local broadcast receiver keeps it current with login and logout
 * results from the sync service. The receiver is registered in onAttach and removed in onDetach,
 * which clears mContext so that later broadcasts are ignored. Tapping a category row only logs the
 * handler's name.
 */
package com.qz.nearby.business.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.LoginActivity;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;

public class MessageFragment extends Fragment {
    private static final String TAG = LogUtils.makeLogTag(MessageFragment.class);

    private View mSystemView;
    private View mAdView;
    private View mPeopleCommentPubsubView;
    private View mPeopleLikePubsubView;
    private View mPeopleCommentTradeView;
    private View mPeopleLikeTradeView;
    private View mLoginView;

    private Context mContext;
    /**
     * Last status taken from a sync broadcast; it is empty until the first broadcast arrives.
     */
    private String mLoginStatus;

    /**
     * Handles only the login and logout keys from the sync service; any other key is logged as
     * unknown.
     */
    private BroadcastReceiver mServiceReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mContext is null after onDetach, so a broadcast that arrives later is dropped.
            if (mContext == null) {
                LogUtils.LOGD(TAG, "onReceive() : not attach");
                return;
            }

            String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
            // A missing or empty key throws IllegalStateException instead of being skipped.
            if (TextUtils.isEmpty(key)) {
                throw new IllegalStateException("no key");
            }
            LogUtils.LOGD(TAG, "key=" + key);
            mLoginStatus = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
            LogUtils.LOGD(TAG, "onReceive() : " + mLoginStatus);

            if (key.equals("login")) {
                // Only the ok and failed login statuses change the panel; other statuses leave it
                // unchanged.
                if (mLoginStatus.equals("service_status_ok")) {
                    showNormal();
                } else if (mLoginStatus
                        .equals("service_status_failed")) {
                    // Shows the error carried by this intent, then brings back the login row.
                    ErrorHandler.showError(getActivity(), intent);
                    showLogin();
                }
            } else if (key.equals("logout")) {
                // A logout hides the personal rows only when its status is ok.
                if (mLoginStatus.equals("service_status_ok")) {
                    showLogin();
                }
            } else {
                LogUtils.LOGW(TAG, "unknown key=" + key);
            }
        }
    };

    public static MessageFragment newInstance() {
        MessageFragment f = new MessageFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized to empty so it is not null before any broadcast arrives.
        mLoginStatus = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, null);

        mLoginView = view.findViewById(R.id.login);
        mLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginActivity();
            }
        });

        mSystemView = view.findViewById(R.id.system);
        mSystemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSystem();
            }
        });

        mAdView = view.findViewById(R.id.ad);
        mAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAd();
            }
        });

        mPeopleCommentPubsubView = view.findViewById(R.id.people_comment_pubsub);
        mPeopleCommentPubsubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPeopleCommentPubsub();
            }
        });

        mPeopleLikePubsubView = view.findViewById(R.id.people_like_pubsub);
        mPeopleLikePubsubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPeopleLikePubsub();
            }
        });

        mPeopleCommentTradeView = view.findViewById(R.id.people_comment_trade);
        mPeopleCommentTradeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPeopleCommentTrade();
            }
        });

        mPeopleLikeTradeView = view.findViewById(R.id.people_like_trade);
        mPeopleLikeTradeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPeopleLikeTrade();
            }
        });

        // Runs after all row fields have been assigned, because createItem and the show methods
        // dereference them.
        updateView();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set before the receiver is registered, so the receiver's null check passes from the
        // first delivery.
        mContext = activity;

        IntentFilter filter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mServiceReciver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters with the same context used in onAttach, before clearing it.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mServiceReciver);
        mContext = null;
    }

    public boolean isOptionsMenuChanged() {
        return true;
    }

    /**
     * Every row gets the same ic_item_my_favorite icon and differs only in its text. The panel
     * then follows the stored access token: a missing or empty token shows the login row.
     */
    private void updateView() {
        createItem(mSystemView, R.drawable.ic_item_my_favorite, R.string.system);
        createItem(mAdView, R.drawable.ic_item_my_favorite, R.string.ad);
        createItem(mPeopleCommentPubsubView, R.drawable.ic_item_my_favorite,
                R.string.people_comment_pubsub);
        createItem(mPeopleLikePubsubView, R.drawable.ic_item_my_favorite,
                R.string.people_like_pubsub);
        createItem(mPeopleCommentTradeView, R.drawable.ic_item_my_favorite,
                R.string.people_comment_trade);
        createItem(mPeopleLikeTradeView, R.drawable.ic_item_my_favorite,
                R.string.people_like_trade);

        String token = PreUtils.getAccessToken(mContext);
        if (TextUtils.isEmpty(token)) {
            showLogin();
        } else {
            showNormal();
        }
    }

    /**
     * The system and ad rows stay visible in both states; only the four people rows and the login
     * row are toggled.
     */
    private void showNormal() {
        mLoginView.setVisibility(View.GONE);

        mPeopleCommentPubsubView.setVisibility(View.VISIBLE);
        mPeopleLikePubsubView.setVisibility(View.VISIBLE);
        mPeopleCommentTradeView.setVisibility(View.VISIBLE);
        mPeopleLikeTradeView.setVisibility(View.VISIBLE);
    }

    private void showLogin() {
        mPeopleCommentPubsubView.setVisibility(View.GONE);
        mPeopleLikePubsubView.setVisibility(View.GONE);
        mPeopleCommentTradeView.setVisibility(View.GONE);
        mPeopleLikeTradeView.setVisibility(View.GONE);

        mLoginView.setVisibility(View.VISIBLE);
    }

    /**
     * Each row must contain the children icon, new_info, text and description. The new-info badge
     * and the description start hidden and are switched by showNewIcon and showDescription.
     */
    private void createItem(View v, int iconRes, int textRes) {
        v.setVisibility(View.VISIBLE);

        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        icon.setImageResource(iconRes);

        TextView newIcon = (TextView) v.findViewById(R.id.new_info);
        newIcon.setVisibility(View.GONE);

        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(textRes);

        TextView description = (TextView) v.findViewById(R.id.description);
        description.setVisibility(View.GONE);
    }

    /**
     * Toggles the new_info badge on a row laid out by createItem.
     */
    private void showNewIcon(View v, boolean hasNew) {
        TextView newIcon = (TextView) v.findViewById(R.id.new_info);
        if (hasNew) {
            newIcon.setVisibility(View.VISIBLE);
        } else {
            newIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty text hides the description instead of showing a blank line.
     */
    private void showDescription(View v, String des) {
        TextView description = (TextView) v.findViewById(R.id.description);
        if (TextUtils.isEmpty(des)) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(des);
        }
    }

    private void startLoginActivity() {
        LogUtils.LOGD(TAG, "startLoginActivity()");
        Intent intent = new Intent(mContext, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * The click handlers from here down only log; none of them opens a screen.
     */
    private void onPeopleLikeTrade() {
        LogUtils.LOGD(TAG, "onPeopleLikeTrade()");
    }

    private void onPeopleCommentTrade() {
        LogUtils.LOGD(TAG, "onPeopleCommentTrade()");
    }

    private void onPeopleLikePubsub() {
        LogUtils.LOGD(TAG, "onPeopleLikePubsub()");
    }

    private void onPeopleCommentPubsub() {
        LogUtils.LOGD(TAG, "onPeopleCommentPubsub()");
    }

    private void onAd() {
        LogUtils.LOGD(TAG, "onAd()");
    }

    private void onSystem() {
        LogUtils.LOGD(TAG, "onSystem()");
    }
}
