/*
 * Opens one supermarket from the "supermarket_id" extra. The toolbar is titled with the name that
 * SuperMarketManager gives for that id, and a ViewPager with two fragment pages is linked to a
 * TabLayout.
 */
package com.qz.nearby.business.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.qz.nearby.business.R;
import com.qz.nearby.business.fragments.SupermarketDetailFragment;
import com.qz.nearby.business.fragments.SupermarketMenuFragment;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.SuperMarketManager;

/**
 * One supermarket in two tabs: its menu (goods and cart) and its store details. Takes the
 * "supermarket_id" extra.
 */
public class SuperMarketActivity extends ToolbarActivity {
    private static final String TAG = LogUtils.makeLogTag(SuperMarketActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));
        setContentView(R.layout.activity_super_market);

        // The id is final because the anonymous adapter captures it. A missing extra gives null,
        // which goes to the manager and to both fragments.
        final String id = getIntent().getStringExtra("supermarket_id");
        LogUtils.LOGD(TAG, "onCreate() : supermarket " + id);
        // This must come after setContentView, because ToolbarActivity.setContentView installs the
        // toolbar as the action bar.
        getSupportActionBar().setTitle(SuperMarketManager.instance().getSupermarketName(id));

        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        // FragmentPagerAdapter calls getItem only when that page's fragment is not already in the
        // fragment manager, so each page is built once.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? SupermarketMenuFragment.newInstance(id)
                        : SupermarketDetailFragment.newInstance(id);
            }

            @Override
            public int getCount() {
                // There are two pages, so getItem and getPageTitle only ever see positions 0 and
                // 1.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The titles follow the same order as getItem: 0 is the menu and 1 is the details.
                return getString(position == 0 ? R.string.supermarket_menu : R.string.supermarket_detail);
            }
        });
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // The tabs are built from the adapter's count and titles, so the adapter must be set
        // first.
        tabs.setupWithViewPager(pager);
    }
}
