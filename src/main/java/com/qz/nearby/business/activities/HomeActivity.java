/*
 * Hosts three tab pages (pubsub, tag, me) in a ViewPager under a custom tab bar, and keeps the two
 * in step both ways. A click on a tab view calls showFragment, which moves the pager. A page
 * change calls setTabSelected, which updates the tabs' selected state and rebuilds the options
 * menu only when a fragment reports a changed menu. Draft counts from DbUtils drive an indicator
 * on the me tab; they are rechecked on each resume and whenever the pubsub content URI is
 * notified, through an observer that lives from onCreate to onDestroy. onCreate also starts a
 * version check at most once per 24 hours.
 */
package com.qz.nearby.business.activities;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGE;
import static com.qz.nearby.business.utils.LogUtils.LOGI;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.fragments.MeFragment;
import com.qz.nearby.business.fragments.PubsubFragment;
import com.qz.nearby.business.fragments.TagsFragment;
import com.qz.nearby.business.provider.Columns;
import com.qz.nearby.business.utils.DbUtils;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.TimeDateUtils;
import com.qz.nearby.business.utils.Utils;
import com.qz.nearby.business.utils.VersionManager;

public class HomeActivity extends ActionBarActivity {

    private static final String TAG = LogUtils.makeLogTag(HomeActivity.class);

    /**
     * Tab indices equal pager positions; getItem, setTabSelected and onPrepareOptionsMenu all
     * switch on these values, and TAB_COUNT must cover all of them.
     */
    private static final int TAB_COUNT = 3;
    private static final int TAB_PUBSUB = 0;
    private static final int TAB_TAG = 1;
    private static final int TAB_ME = 2;

    /**
     * Created lazily by the adapter's getItem and cached here; they stay null until the pager
     * first asks for their page, which isOptionsMenuChanged allows for.
     */
    private PubsubFragment mPubsubFragment;
    private TagsFragment mTagsFragment;
    private MeFragment mMeFragment;
    private ViewPager mViewPager;

    /**
     * Kept so that pubsubChanged can toggle the draft indicator inside the me tab.
     */
    private View mMeTabView;

    /**
     * The Handler is bound to the looper of the thread that constructs the activity, so onChange,
     * and with it the draft recount and view update, runs on that thread.
     */
    private final ContentObserver mPubsubObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            pubsubChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initTabView();

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new TabSectionsPagerAdapter(getSupportFragmentManager()));
        // Swiping between pages keeps the tab bar's selected state in step with the pager.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTabSelected(position);
            }
        });
        // Marks the first tab explicitly, because the page listener is only set after the adapter
        // is attached.
        setTabSelected(TAB_PUBSUB);

        // Paired with unregisterObservers in onDestroy, so drafts are tracked for the activity's
        // whole lifetime, not just while it is visible.
        registerObservers();

        long timestamp = PreUtils.getVersionCheckTimestamp(this);
        long now = System.currentTimeMillis();
        // check for a new version at most once a day
        if (now - timestamp > 86400000L) {
            LOGI(TAG, "onCreate() : check new version at " +
                    TimeDateUtils.getLocalDateString(now));
            PreUtils.setVersionCheckTimestamp(this, now);
            VersionManager.instance().checkVersion();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounts drafts on every resume as well as on observer notifications.
        checkChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterObservers();
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        MenuItem settingMenu = menu.findItem(R.id.menu_setting);
        // The setting item is hidden by default and shown only for the me tab. This method runs
        // again only when the menu is invalidated, which setTabSelected does only if a fragment
        // reports a changed menu.
        settingMenu.setVisible(false);

        int position = mViewPager.getCurrentItem();
        switch (position) {
            case TAB_PUBSUB:
                break;

            case TAB_TAG:
                break;

            case TAB_ME:
                settingMenu.setVisible(true); // only show in Tab-me
                break;

            default:
                LOGE(TAG, "unknown " + position);
                break;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_setting:
                startSettingActivity();
                break;

            case R.id.menu_composed:
                onComposed();
                break;

            default:
                LOGE(TAG, "unknown " + id);
                break;
        }

        // Handled items also pass through to the superclass, and its result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    private void registerObservers() {
        LOGD(TAG, "registerObservers()");
        // With notifyForDescendants set to false, only notifications on this exact URI reach the
        // observer, not on URIs below it.
        getContentResolver().registerContentObserver(Columns.PubsubColumns.CONTENT_URI,
                false, mPubsubObserver);
    }

    private void unregisterObservers() {
        LOGD(TAG, "unregisterObservers()");
        getContentResolver().unregisterContentObserver(mPubsubObserver);
    }

    private void initTabView() {
        View pubsubTabView = findViewById(R.id.tab_pubsub);
        pubsubTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(TAB_PUBSUB);
            }
        });
        ((TextView) pubsubTabView.findViewById(R.id.name))
                .setText(R.string.local);
        ((ImageView) pubsubTabView.findViewById(R.id.icon))
                .setImageResource(R.drawable.ic_tab_pubsub);

        View v = findViewById(R.id.tab_tag);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(TAB_TAG);
            }
        });
        ((TextView) v.findViewById(R.id.name))
                .setText(R.string.tag);
        ((ImageView) v.findViewById(R.id.icon))
                .setImageResource(R.drawable.ic_tab_tag);

        mMeTabView = findViewById(R.id.tab_me);
        mMeTabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                onTabMe();
            }
        });
        ((TextView) mMeTabView.findViewById(R.id.name))
                .setText(R.string.me);
        ((ImageView) mMeTabView.findViewById(R.id.icon))
                .setImageResource(R.drawable.ic_tab_me);
    }

    private void invalidateOptionsMenuIfNeeded() {
        if (isOptionsMenuChanged()) {
            invalidateOptionsMenu();
        }
    }

    /**
     * True if any fragment created so far reports a changed menu; fragments not yet created count
     * as unchanged.
     */
    public boolean isOptionsMenuChanged() {
        return ((mPubsubFragment != null && mPubsubFragment.isOptionsMenuChanged()) ||
                (mTagsFragment != null && mTagsFragment.isOptionsMenuChanged()) ||
                (mMeFragment != null && mMeFragment.isOptionsMenuChanged()));
    }

    private void checkChanged() {
        pubsubChanged();
    }

    /**
     * Shows the me-tab indicator while at least one draft exists. A count of 0, for example after
     * the last draft is deleted, hides it with GONE.
     */
    private void pubsubChanged() {
        int count = DbUtils.getDraftCount(getContentResolver());
        if (count > 0) {
            mMeTabView.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
        } else {
            mMeTabView.findViewById(R.id.indicator).setVisibility(View.GONE);
        }
    }

    private void showFragment( int index ) {
        LOGD(TAG, "showFragment() : " + index);

        // Skips setCurrentItem when the tab is already showing, so nothing else happens.
        int currentIndex = mViewPager.getCurrentItem();
        if (index == currentIndex) {
            LOGD(TAG, "showFragment() : same " + index);
            return;
        }

        mViewPager.setCurrentItem(index);
    }

    private void setTabSelected( int tabIndex ) {
        LOGD(TAG, "setTabSelected() : " + tabIndex);
        // An index outside the three tabs leaves selectedId at 0, and since no view ID is 0, all
        // three tabs end up unselected.
        int selectedId = 0;
        switch (tabIndex) {
            case TAB_PUBSUB:
                selectedId = R.id.tab_pubsub;
                break;

            case TAB_TAG:
                selectedId = R.id.tab_tag;
                break;

            case TAB_ME:
                selectedId = R.id.tab_me;
                break;

            default:
                break;
        }
        // Every tab view gets an explicit state on each call, so the previously selected one is
        // cleared without tracking it.
        findViewById(R.id.tab_tag).setSelected(R.id.tab_tag == selectedId);
        findViewById(R.id.tab_pubsub).setSelected(R.id.tab_pubsub == selectedId);
        findViewById(R.id.tab_me).setSelected(R.id.tab_me == selectedId);

        invalidateOptionsMenuIfNeeded();
    }

    /**
     * Supplies the three fragments in tab order; getItem creates each one once and stores it in
     * the activity's fields for later reuse.
     */
    public class TabSectionsPagerAdapter extends FragmentPagerAdapter {

        public TabSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem( int i ) {
            LOGI(TAG, "getItem() : " + i);
            Fragment fragment;
            switch (i) {
                case TAB_PUBSUB:
                    if (mPubsubFragment == null) {
                        mPubsubFragment = PubsubFragment.newInstance(1, "");
                    }
                    fragment = mPubsubFragment;
                    break;

                case TAB_TAG:
                    if (mTagsFragment == null) {
                        mTagsFragment = TagsFragment.newInstance();
                    }
                    fragment = mTagsFragment;
                    break;

                case TAB_ME:
                    if (mMeFragment == null) {
                        mMeFragment = MeFragment.newInstance();
                    }
                    fragment = mMeFragment;
                    break;

                default:
                    // Positions are limited to 0 to 2 by getCount, so any other value is a logic
                    // error.
                    throw new IllegalStateException("unknown " + i);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle( int position ) {
            // Titles are 1-based, so position 0 gives "tab 1".
            return "tab " + (position + 1);
        }
    }

    private void onTabMe() {
        showFragment(TAB_ME);
    }

    private void startSettingActivity() {
        LOGD(TAG, "startSettingActivity()");
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    /**
     * Composing requires a login; without one, the login screen opens instead of the compose
     * screen.
     */
    private void onComposed() {
        if (!Utils.isLogin(this)) {
            startLoginActivity();
        } else {
            startComposeActivity();
        }
    }

    private void startComposeActivity() {
        Intent intent = new Intent(this, ComposeActivity.class);
        startActivity(intent);
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
