/*
 * Feeds a fixed list of prebuilt views to a ViewPager and supplies an icon for each page to the
 * page indicator. Each ViewWrapper holds one view and one icon id. instantiateItem adds the
 * wrapped view to the pager and returns that view as the page key; isViewFromObject compares keys
 * by identity, and destroyItem removes the same view.
 */
package com.qz.nearby.business.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.qz.nearby.business.utils.ViewWrapper;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class MyViewPagerAdapter<T extends ViewWrapper<View>>
        extends PagerAdapter implements IconPagerAdapter {
    /**
     * Stays null until setData is called; getCount treats that as zero pages.
     */
    private List<ViewWrapper<View>> data;

    public void setData(List<ViewWrapper<View>> data) {
        this.data = data;
    }

    private List<ViewWrapper<View>> getData() {
        return this.data;
    }

    @Override
    public int getIconResId(int index) {
        ViewWrapper<View> viewWrapper = data.get(index);
        return viewWrapper.getResIconId();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ViewPager viewPager = (ViewPager) container;
        // Removes the same View instance that instantiateItem added, looked up by position.
        View view = data.get(position).getData();
        viewPager.removeView(view);
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ViewPager viewPager = (ViewPager) container;

        // The same View instance is reused whenever a page returns. destroyItem must have removed
        // it first, since an Android view can have only one parent.
        View view = data.get(position).getData();
        viewPager.addView(view);
        return view;
    }
}
