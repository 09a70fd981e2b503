/*
 * Shows the signed-in user's page. When no access token is stored it shows a login/register panel;
 * otherwise it shows a profile header and shortcut rows, each of which opens PubsubActivity with a
 * fixed mode number. Login state arrives in three ways: updateView checks the stored token when
 * the view is built, a local broadcast receiver reacts to login, logout and get-me results from
 * the sync service, and UserCache pushes user changes through onUpdate. mMe holds the current user
 * and is shared by all three; showNormal reads it to decide whether the order-handling rows
 * appear. Both listeners are registered in onAttach and removed in onDetach, which also clears
 * mContext.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qz.nearby.api.types.User;
import com.qz.nearby.business.NearbyApplication;
import com.qz.nearby.business.R;
import com.qz.nearby.business.activities.LoginActivity;
import com.qz.nearby.business.activities.PubsubActivity;
import com.qz.nearby.business.activities.RegisterActivity;
import com.qz.nearby.business.activities.UserProfileActivity;
import com.qz.nearby.business.data.SuperMarket;
import com.qz.nearby.business.utils.ContactPhotoLoader;
import com.qz.nearby.business.utils.ErrorHandler;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.SuperMarketManager;
import com.qz.nearby.business.utils.UserCache;
import com.qz.nearby.business.utils.Utils;

/**
 * Implements UserCache.UpdateListener so that onUpdate hears the user changes the cache reports,
 * but only while attached, since the listener is added in onAttach and removed in onDetach.
 */
public class MeFragment extends Fragment implements UserCache.UpdateListener {
    private static final String TAG = LogUtils.makeLogTag(MeFragment.class);

    private View mLoginView;
    private ImageView mAvatorView;
    private TextView mDisplayNameView;
    private TextView mDescriptionView;
    private View mMyFavoriteView;

    private View mAssignTaskView;
    private View mUndergoingTaskView;
    private View mFinishTaskView;
    private View mCreatedTaskView;

    private View mOrderView;
    private View mAssignedOrderView;
    private View mUndergoingOrderView;
    private View mFinishOrderView;

    private View mMineView;

    private ContactPhotoLoader mContactPhotoLoader;
    private Context mContext;
    /**
     * Holds the last status string taken from a sync broadcast. It is set to empty in onCreate,
     * overwritten on each broadcast, and read only inside onReceive.
     */
    private String mLoginStatus;

    /**
     * Current user, or null before login and after a successful logout broadcast. It is loaded in
     * onCreate when already logged in, reloaded on a GET_ME broadcast, and replaced by onUpdate
     * with a newer copy that has the same id.
     */
    private User mMe;

    /**
     * Receives sync-service results through LocalBroadcastManager, which delivers on the main
     * thread, so this receiver updates views directly.
     */
    private BroadcastReceiver mServiceReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mContext is null once onDetach has run, so a broadcast arriving after detach is
            // dropped instead of touching views.
            if (mContext == null) {
                LogUtils.LOGD(TAG, "onReceive() : not attach");
                return;
            }

            String key = intent.getStringExtra("com.qz.nearby.engine.sync.KEY");
            // Every sync broadcast must carry a key; a missing or empty key throws rather than
            // being skipped.
            if (TextUtils.isEmpty(key)) {
                throw new IllegalStateException("no key");
            }

            mLoginStatus = intent.getStringExtra("com.qz.nearby.engine.sync.STATUS");
            String action = intent.getStringExtra("com.qz.nearby.engine.sync.ACTION_KEY");

            LogUtils.LOGD(TAG,
                    "onReceive() : key=" + key + ", action=" + action
                            + ", status=" + mLoginStatus);

            if (key.equals("login")) {
                // Only the ok and failed statuses change the panel; any other login status leaves
                // the UI as it is.
                if (mLoginStatus.equals("service_status_ok")) {
                    showNormal();
                } else if (mLoginStatus.equals("service_status_failed")) {
                    // The error details come from this same intent, and then the login panel
                    // replaces the user panel.
                    ErrorHandler.showError(getActivity(), intent);
                    showLogin();
                }
            } else if (key.equals("logout")) {
                if (mLoginStatus.equals("service_status_ok")) {
                    // mMe is cleared before showLogin, because showNormal and updateMe both test
                    // it; after a later login the previous user's header and order rows cannot
                    // reappear until GET_ME reloads it.
                    mMe = null;
                    showLogin();
                }
            } else if (key.equals("user")) {
                // For the user key, only the GET_ME action is handled; other actions are ignored.
                if (action.equals("com.qz.nearby.action.GET_ME")) {
                    if (mLoginStatus.equals("service_status_ok")) {
                        // This only logs. The cache is still queried, and updateMe then returns
                        // early if the user is not logged in.
                        if (!Utils.isLogin(mContext)) {
                            LogUtils.LOGE(TAG, "not login but try to get me.");
                        }
                        // getMe(true) is the same call used in onCreate; its result replaces mMe
                        // before updateMe fills the header.
                        mMe = NearbyApplication.sUserCache.getMe(true);
                        updateMe();
                    }
                }
            } else {
                LogUtils.LOGW(TAG, "unknown key=" + key);
            }
        }
    };

    public static MeFragment newInstance() {
        MeFragment f = new MeFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts as an empty string so the field is not null before the first broadcast arrives.
        mLoginStatus = "";
        // Created once per fragment instance with ic_contact_picture, then resumed in onResume and
        // stopped in onStop.
        mContactPhotoLoader = new ContactPhotoLoader(getActivity(),
                R.drawable.ic_contact_picture);

        // Preloads mMe from the cache so that onResume can fill the header without waiting for a
        // GET_ME broadcast.
        if (Utils.isLogin(getActivity())) {
            mMe = NearbyApplication.sUserCache.getMe(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, null);

        mLoginView = view.findViewById(R.id.login_panel);
        Button loginButton = (Button) mLoginView.findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginActivity();
            }
        });
        Button registerButton = (Button) mLoginView.findViewById(R.id.register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRegisterActivity();
            }
        });

        mMineView = view.findViewById(R.id.mine_panel);
        View user = mMineView.findViewById(R.id.user_panel);
        user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile opens only for a loaded user with a positive server id; an id of 0
                // or below counts as no user.
                if (mMe != null && mMe.id > 0) {
                    startOneProfileActivity();
                } else {
                    LogUtils.LOGD(TAG, "no me");
                }
            }
        });
        mAvatorView = (ImageView) mMineView.findViewById(R.id.header);
        mDisplayNameView = (TextView) mMineView.findViewById(R.id.displayName);
        mDescriptionView = (TextView) mMineView.findViewById(R.id.description);

        mMyFavoriteView = mMineView.findViewById(R.id.my_favorite);
        mMyFavoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyFavorite();
            }
        });

        mAssignTaskView = mMineView.findViewById(R.id.assign_task);
        mAssignTaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAssignTask();
            }
        });

        mUndergoingTaskView = mMineView.findViewById(R.id.undergoing_task);
        mUndergoingTaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUndergoingTask();
            }
        });

        mFinishTaskView = mMineView.findViewById(R.id.finish_task);
        mFinishTaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishTask();
            }
        });

        mCreatedTaskView = mMineView.findViewById(R.id.my_task);
        mCreatedTaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreatedTask();
            }
        });

        mOrderView = mMineView.findViewById(R.id.my_order);
        mOrderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOrder();
            }
        });

        mAssignedOrderView = mMineView.findViewById(R.id.assigned_order);
        mAssignedOrderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAssignedOrder();
            }
        });

        mUndergoingOrderView = mMineView.findViewById(R.id.undergoing_order);
        mUndergoingOrderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUndergoingOrder();
            }
        });

        mFinishOrderView = mMineView.findViewById(R.id.finish_order);
        mFinishOrderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishOrder();
            }
        });

        // Must run after every row field above has been assigned, because createItem and
        // showNormal dereference all of them.
        updateView();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // mContext is set before the receiver is registered, so the receiver's null check passes
        // from the first delivery.
        mContext = activity;
        UserCache.addListener(this);

        IntentFilter filter = new IntentFilter("com.qz.nearby.engine.sync.BROADCAST");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mServiceReciver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        mContactPhotoLoader.resume();

        // Refreshes the header each time the fragment returns to the foreground; updateMe still
        // returns if mMe is null.
        if (Utils.isLogin(mContext)) {
            updateMe();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mContactPhotoLoader.stop();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters with the same context that registered in onAttach, before mContext is nulled
        // below.
        UserCache.removeListener(this);

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
                mServiceReciver);
        mContext = null;
    }

    @Override
    public void onUpdate(User updated) {
        LogUtils.LOGD(TAG, "onUpdate() : " + updated);
        if (!Utils.isLogin(mContext)) {
            LogUtils.LOGI(TAG, "onUpdate() : not login, ignore");
            return;
        }

        // Updates that arrive before mMe is set are dropped; mMe itself is first assigned only in
        // onCreate or by a GET_ME broadcast.
        if (mMe == null) {
            LogUtils.LOGW(TAG,
                    "onUpdate() : me has not been assigned, wait to assign after login first.");
            return;
        }

        // Compares server ids, so only an update for the signed-in user replaces mMe.
        if (updated.id != mMe.id) {
            LogUtils.LOGD(TAG, "onUpdate() : " + updated.id
                    + ", it is not Me");
            return;
        }

        mMe = updated;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMe();
            }
        });
    }

    public boolean isOptionsMenuChanged() {
        return true;
    }

    private void updateMe() {
        // Returns without changes when not logged in, when no user is loaded, or when the fragment
        // is not added, so views are left alone after the fragment is removed.
        if (!Utils.isLogin(mContext) || mMe == null) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        LogUtils.LOGD(TAG, "updateMe() : " + mMe.avatar);
        // showNormal runs first, so the user panel is visible and the order rows match the current
        // user before the text is set.
        showNormal();
        mDisplayNameView.setText(mMe.displayName);
        mDescriptionView.setText(mMe.description);
        // The avatar is requested by user id; the avatar field is only logged above.
        mContactPhotoLoader.loadPhoto(mAvatorView, mMe.id);
    }

    /**
     * Scans every supermarket in SuperMarketManager and returns true on the first whose account
     * equals the stored account, or false when none match or the count is 0. Example: with three
     * markets and a match at index 1, index 2 is never read.
     */
    private boolean iamSupermarketManager() {
        String account = PreUtils.getAccount(mContext);
        LogUtils.LOGD(TAG, "iamSupermarketManager() : " + account);

        int count = SuperMarketManager.instance().getSupermarketCount();
        for (int i = 0; i < count; i++) {
            SuperMarket market = SuperMarketManager.instance().getSupermarket(i);
            LogUtils.LOGD(TAG, "iamSupermarketManager() : market anlaibang = "
                    + market.anlaibangAccount);

            if (market.anlaibangAccount.equals(account)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows or hides the three order-handling rows together, given View.VISIBLE or View.GONE; the
     * general order row is not affected.
     */
    private void showOperationOrderViews(int viewState) {
        mAssignedOrderView.setVisibility(viewState);
        mUndergoingOrderView.setVisibility(viewState);
        mFinishOrderView.setVisibility(viewState);
    }

    /**
     * Binds the icon and text of all nine rows, then picks the panel from the stored access token:
     * a missing or empty token gives the login panel, anything else the user panel.
     */
    private void updateView() {
        createItem(mMyFavoriteView, R.drawable.ic_item_care, R.string.my_favorite);

        createItem(mAssignTaskView, R.drawable.ic_item_assgin_task,
                R.string.assign_task);
        createItem(mUndergoingTaskView, R.drawable.ic_item_undergoing,
                R.string.undergoing_task);
        createItem(mFinishTaskView, R.drawable.ic_item_finish_task,
                R.string.finish_task);
        createItem(mCreatedTaskView, R.drawable.ic_item_created_tasks,
                R.string.created_task);

        createItem(mOrderView, R.drawable.ic_item_order, R.string.myorder);
        createItem(mAssignedOrderView, R.drawable.ic_item_assigned_order,
                R.string.assigned_order);
        createItem(mUndergoingOrderView, R.drawable.ic_item_undergoing_order,
                R.string.undergoing_order);
        createItem(mFinishOrderView, R.drawable.ic_item_finish_order,
                R.string.finish_order);

        String token = PreUtils.getAccessToken(mContext);
        if (TextUtils.isEmpty(token)) {
            showLogin();
        } else {
            showNormal();
        }
    }

    private void showLogin() {
        mLoginView.setVisibility(View.VISIBLE);
        mMineView.setVisibility(View.GONE);
    }

    private void showNormal() {
        mLoginView.setVisibility(View.GONE);
        mMineView.setVisibility(View.VISIBLE);

        // employerCount stays 0 when mMe or its employer array is null, so the rows then depend
        // only on the supermarket check. Example: a user with two employers gives 2, and the rows
        // are shown.
        int employerCount = 0;
        if (mMe != null && mMe.employer != null) {
            employerCount = mMe.employer.length;
        }
        LogUtils.LOGD(TAG, "showNormal() : employerCount=" + employerCount);

        // order handling entries are only for supermarket managers and employees
        if (iamSupermarketManager() || employerCount > 0) {
            showOperationOrderViews(View.VISIBLE);
        } else {
            showOperationOrderViews(View.GONE);
        }
    }

    /**
     * Each row view must contain children with the ids icon and text. The row is made visible
     * here, and showNormal may later hide the order-handling rows again.
     */
    private void createItem(View v, int iconRes, int textRes) {
        v.setVisibility(View.VISIBLE);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        icon.setImageResource(iconRes);

        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(textRes);
    }

    /**
     * The row handlers differ only in the fixed mode number they pass to startPubsubActivity.
     */
    private void onMyFavorite() {
        startPubsubActivity(4);
    }

    private void onAssignTask() {
        startPubsubActivity(8);
    }

    private void onUndergoingTask() {
        startPubsubActivity(9);
    }

    private void onFinishTask() {
        startPubsubActivity(10);
    }

    private void onCreatedTask() {
        startPubsubActivity(11);
    }

    private void onOrder() {
        startPubsubActivity(12);
    }

    private void onAssignedOrder() {
        startPubsubActivity(13);
    }

    private void onUndergoingOrder() {
        startPubsubActivity(14);
    }

    private void onFinishOrder() {
        startPubsubActivity(15);
    }

    /**
     * Reads mMe.id, so this relies on the click guard having confirmed that mMe is non-null with a
     * positive id.
     */
    private void startOneProfileActivity() {
        Intent intent = new Intent();
        intent.setClass(mContext, UserProfileActivity.class);
        intent.putExtra("user_server_id", mMe.id);
        mContext.startActivity(intent);
    }

    private void startLoginActivity() {
        Intent intent = new Intent(mContext, LoginActivity.class);
        startActivity(intent);
    }

    private void startRegisterActivity() {
        Intent intent = new Intent(mContext, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * Puts mode into the int extra named "mode" and starts the activity from this fragment, using
     * getActivity() as the intent's context.
     */
    private void startPubsubActivity(int mode) {
        Intent intent = new Intent(getActivity(), PubsubActivity.class);
        intent.putExtra("mode", mode);
        startActivity(intent);
    }
}
