/*
 * Shows a swipeable set of introduction pages, either on first launch or when opened as help.
 * onCreate decides which: the help extra forces the pages, and otherwise showWelcome reads a
 * stored flag. When the flag is cleared it jumps straight to HomeActivity and finishes; when it is
 * set, the flag is cleared so later launches skip it. init inflates four or five pages, wraps each
 * with an indicator icon, hands them to MyViewPagerAdapter and binds an IconPageIndicator to the
 * pager.
 */
package com.qz.nearby.business.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.qz.nearby.business.R;
import com.qz.nearby.business.adapters.MyViewPagerAdapter;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.ViewWrapper;
import com.viewpagerindicator.IconPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * If first launch apk, then show welcome page.
 *
 */
public class WelcomeActivity extends Activity {
    private static final String TAG = LogUtils.makeLogTag(WelcomeActivity.class);

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean showAsHelp = getIntent().getBooleanExtra("show_welcome_as_help", false);
        // When showAsHelp is true the || short-circuits, so showWelcome never runs and the stored
        // flag is left untouched. When both are false no layout is set, because showWelcome has
        // already started HomeActivity and finished this activity.
        if (showAsHelp || showWelcome()) {
            setContentView(R.layout.welcome_activity);
            init(showAsHelp);
        }
    }

    private void init(boolean asHelp) {
        LogUtils.LOGD(TAG, "init() : from help=" + asHelp);
        // Pages are inflated without a parent because the pager adapter adds each view to the
        // ViewPager itself.
        View viewIntro = LayoutInflater.from(this).inflate(R.layout.welcome_intro, null);
        View viewPage1 = LayoutInflater.from(this).inflate(R.layout.welcome_1, null);
        View viewPage2 = LayoutInflater.from(this).inflate(R.layout.welcome_2, null);
        View viewPage3 = LayoutInflater.from(this).inflate(R.layout.welcome_3, null);
        View viewStart = null;

        // Only the first-launch flow gets a final start page, whose button opens HomeActivity and
        // closes this screen. In help mode there are four pages and no such button.
        if (!asHelp) {
            viewStart = LayoutInflater.from(this).inflate(R.layout.welcome_start, null);
            View btn = viewStart.findViewById(R.id.start);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startHomeActivity();
                    finish();
                }
            });
        }

        // Every page uses the same indicator icon, so the indicator only shows the position, not
        // what each page contains.
        int resIconId = R.drawable.welcome_indicator;
        List<ViewWrapper<View>> list = new ArrayList<ViewWrapper<View>>();
        list.add(new ViewWrapper<View>(resIconId, viewIntro));
        list.add(new ViewWrapper<View>(resIconId, viewPage1));
        list.add(new ViewWrapper<View>(resIconId, viewPage2));
        list.add(new ViewWrapper<View>(resIconId, viewPage3));
        if (viewStart != null) {
            list.add(new ViewWrapper<View>(resIconId, viewStart));
        }

        MyViewPagerAdapter pagerAdapter = new MyViewPagerAdapter();
        pagerAdapter.setData(list);
        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        mViewPager.setAdapter(pagerAdapter);

        IconPageIndicator iconPageIndicator =
                (IconPageIndicator)findViewById(R.id.icon_page_indicator);
        iconPageIndicator.setViewPager(mViewPager);
    }

    private void startHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    private boolean showWelcome() {
        boolean showWelcome = PreUtils.getShowWelcome(this);
        LogUtils.LOGD(TAG, "showWelcome() : " + showWelcome);

        // The flag is cleared as soon as the pages are about to be shown, so leaving the intro
        // early still skips it on the next launch.
        if (!showWelcome) {
            startHomeActivity();
            finish();
        } else {
            PreUtils.setShowWelcome(this, false);
        }
        return showWelcome;
    }
}
