/*
 * Shows one user's profile by hosting a profile fragment built from the "user_server_id" intent
 * extra, but first sends a logged-out user to the login screen and closes. The toolbar's refresh
 * item is passed on to the fragment's onRefresh, and the fragment's edit callback opens the user
 * editing screen. mProfileFragment is the shared state: onCreate sets it when it adds the
 * fragment, and onRefresh looks it up when it is still null.
 */
package com.qz.nearby.business.activities;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.LOGI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.qz.nearby.business.R;
import com.qz.nearby.business.fragments.ProfileFragment;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

public class OneProfileActivity extends ToolbarActivity implements ProfileFragment.OnEditUserClickListener {
    private static final String TAG = LogUtils.makeLogTag(OneProfileActivity.class);

    private ProfileFragment mProfileFragment;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_profile);
		setRequestedOrientation(PreUtils.getScreenOrientation(this));
		
		// When logged out, the activity finishes before the intent is read, so no fragment is ever
		// added.
		if (!Utils.isLogin(this)) {
		    startLoginActivity();
		    finish();
		} else {
		    long serverId = getIntent().getLongExtra("user_server_id", 0);
		    // A missing extra defaults to 0, so an absent or non-positive id crashes here instead
		    // of loading an empty profile.
		    if (serverId <= 0) {
		        throw new IllegalStateException("invalid user server id, " + serverId);
		    }
		    // On recreation the fragment manager restores the existing fragment, so adding one
		    // here would stack a duplicate.
		    if (null == savedInstanceState) {
    	        mProfileFragment = (ProfileFragment) getSupportFragmentManager().
    	                findFragmentById(R.id.fragment);
    	        // A fragment already in the container is reused and only logged.
    	        if (mProfileFragment == null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    mProfileFragment = ProfileFragment.newInstance(serverId);
                    LOGI(TAG, "onCreate() : create profile fragment");
                    ft.replace(R.id.fragment, mProfileFragment);
                    ft.commit();
                } else {
                    LOGD(TAG, "onCreate() : find view user fragment");
                }
		    }
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = false;
        if (item.getItemId() == R.id.menu_refresh) {
            onRefresh();
            handle = true;
        } else {
            // Every other item, including home, goes to the superclass, and its result is returned
            // as the handled flag.
            handle = super.onOptionsItemSelected(item);
        }
        return handle;
    }
    
    @Override
    public void onEdit(long serverId) {
        startEditUserActivity(serverId);
    }
    
    private void onRefresh() {
        // After a restore the fragment is kept by the manager but not assigned in onCreate()
        if (mProfileFragment == null) {
            mProfileFragment = (ProfileFragment) getSupportFragmentManager().
                    findFragmentById(R.id.fragment);
        }
        if (mProfileFragment != null) {
            mProfileFragment.onRefresh();
        }
    }
    
    private void startEditUserActivity(long serverId) {
        Intent intent = new Intent();
        intent.setClass(this, UserActivity.class);
        // Passes the id under the same key this activity reads in onCreate.
        intent.putExtra("user_server_id", serverId);
        startActivity(intent);
    }
    
    private void startLoginActivity() {
        LOGD(TAG, "startLoginActivity()");
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

}
