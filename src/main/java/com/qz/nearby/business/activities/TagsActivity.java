/*
 * Hosts a TagsFragment in the R.id.fragment container and applies the screen orientation stored in
 * preferences.
 */
package com.qz.nearby.business.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.qz.nearby.business.R;
import com.qz.nearby.business.fragments.TagsFragment;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;

public class TagsActivity extends ToolbarActivity {
    private static final String TAG = LogUtils.makeLogTag(TagsActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags);
        setRequestedOrientation(PreUtils.getScreenOrientation(TagsActivity.this));

        // After a configuration change the fragment manager restores the existing fragment, so a
        // new one is created only when none is found, which avoids stacking duplicates.
        TagsFragment fragment = (TagsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment ==  null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment = TagsFragment.newInstance();
            LogUtils.LOGI(TAG, "onCreate() : create tag fragment");
            ft.replace(R.id.fragment, fragment);
            ft.commit();
        } else {
            LogUtils.LOGI(TAG, "onCreate() : find tag fragment");
        }
    }
}
