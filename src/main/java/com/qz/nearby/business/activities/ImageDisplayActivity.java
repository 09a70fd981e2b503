/*
 * Shows a full-screen, swipeable set of images whose paths arrive as a string list extra, starting
 * at a given index. Each page is an ImageFragment that loads its path into a LazyTouchImageView.
 * Tapping any image closes the activity, and an empty list closes it at once.
 */
package com.qz.nearby.business.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.widgets.LazyTouchImageView;

import java.util.List;

public class ImageDisplayActivity extends ActionBarActivity {

    public static final String EXTRA_IMAGE_PATHS = "image_paths";
    public static final String EXTRA_START_POSITION = "start_position";

    private List<String> mPaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_display);

        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        mPaths = getIntent().getStringArrayListExtra(EXTRA_IMAGE_PATHS);
        // There is nothing to page through, so the activity finishes before any pager is set up.
        if (mPaths.isEmpty()) {
            quit();
        } else {
            ViewPager mViewPager = (ViewPager) findViewById(R.id.vp_images);
            mViewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
            // The start index defaults to 0, the first image, when the extra is missing.
            int startPosition = getIntent().getIntExtra(EXTRA_START_POSITION, 0);
            mViewPager.setCurrentItem(startPosition);
        }
    }

    private void quit() {
        finish();
    }

    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Pages map one-to-one onto mPaths, so getCount and getItem both index the same list.
            String path = mPaths.get(i);
            return ImageFragment.newInstance(path);
        }

        @Override
        public int getCount() {
            return mPaths.size();
        }
    }

    public static class ImageFragment extends Fragment {

        public static final String KEY_PATH = "path";

        /**
         * Passes the path through the arguments bundle rather than a field, so a fragment the
         * framework recreates with its no-argument constructor still finds it in onCreateView.
         */
        public static ImageFragment newInstance(String path) {
            Bundle args = new Bundle();
            args.putString(KEY_PATH, path);

            ImageFragment fragment = new ImageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
        Bundle savedInstanceState) {
            String path = getArguments().getString(KEY_PATH);

            LazyTouchImageView view = new LazyTouchImageView(getActivity());
            // A single tap on the image finishes the hosting activity, which exits the viewer.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            view.setPath(path);

            return view;
        }
    }

}
