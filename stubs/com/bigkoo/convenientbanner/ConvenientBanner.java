// Stand-in for the ConvenientBanner library (com.bigkoo, not served): a FrameLayout with a
// ViewPager that pages the data through holders from the CBViewHolderCreator, a row of indicator
// dots, a page transformer and timed turning.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public class ConvenientBanner<T> extends FrameLayout {

    /**
     * Only the accordion effect is offered; the library's Transformer enum has many more, such as
     * DefaultTransformer and CubeInTransformer.
     */
    public enum Transformer {
        AccordionTransformer(new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setPivotX(position < 0 ? 0 : page.getWidth());
                page.setScaleX(position < 0 ? 1f + position : 1f - position);
            }
        });

        final ViewPager.PageTransformer mTransformer;

        Transformer(ViewPager.PageTransformer transformer) {
            mTransformer = transformer;
        }
    }

    private final ViewPager mPager;
    private final LinearLayout mIndicator;
    private CBPageAdapter<T> mAdapter;
    private int[] mIndicatorIds;
    private long mTurningTime;

    /**
     * A touch does not pause this timer. The library stops turning when a finger goes down and
     * restarts it when the finger lifts or the touch is cancelled.
     */
    private final Runnable mTurn = new Runnable() {
        @Override
        public void run() {
            int count = mAdapter == null ? 0 : mAdapter.getCount();
            if (count > 0) {
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % count);
            }
            postDelayed(this, mTurningTime);
        }
    };

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        mPager.setId(View.generateViewId());
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicator = new LinearLayout(context);
        addView(mIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectIndicator(position);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public ConvenientBanner setPages(CBViewHolderCreator holderCreator, List<T> data) {
        mAdapter = new CBPageAdapter<T>(holderCreator, data);
        mPager.setAdapter(mAdapter);
        buildIndicator();
        return this;
    }

    public ConvenientBanner setPageIndicator(int[] pageIndicatorIds) {
        mIndicatorIds = pageIndicatorIds;
        buildIndicator();
        return this;
    }

    public ConvenientBanner setPageTransformer(Transformer transformer) {
        mPager.setPageTransformer(true, transformer.mTransformer);
        return this;
    }

    public void updateData(List<T> data) {
        mAdapter.setData(data);
        buildIndicator();
    }

    /** Turns to the next page every turningTime ms (back to the first after the last). */
    public ConvenientBanner startTurning(long turningTime) {
        stopTurning();
        mTurningTime = turningTime;
        postDelayed(mTurn, turningTime);
        return this;
    }

    public void stopTurning() {
        removeCallbacks(mTurn);
    }

    private void buildIndicator() {
        mIndicator.removeAllViews();
        if (mIndicatorIds == null || mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(5, 0, 5, 0);
            mIndicator.addView(dot);
        }
        selectIndicator(mPager.getCurrentItem());
    }

    private void selectIndicator(int position) {
        if (mIndicatorIds == null) {
            return;
        }
        for (int i = 0; i < mIndicator.getChildCount(); i++) {
            ((ImageView) mIndicator.getChildAt(i))
                    .setImageResource(mIndicatorIds[i == position ? 1 : 0]);
        }
    }
}
