/*
 * Shows an EditUserFragment for the user whose server id comes in the "user_server_id" extra, and
 * forwards the save menu item to that fragment. The fragment is looked up first and created only
 * when absent, and a reference to it is kept for save().
 */
package com.qz.nearby.business.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.qz.nearby.business.R;
import com.qz.nearby.business.fragments.EditUserFragment;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;

public class UserActivity extends ToolbarActivity {

    private static final String TAG = LogUtils.makeLogTag(UserActivity.class);

    private EditUserFragment mEditUserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        setRequestedOrientation(PreUtils.getScreenOrientation(UserActivity.this));

        // Defaults to 0 when the extra is missing, and any id of 0 or below throws.
        long serverId = getIntent().getLongExtra("user_server_id", 0);
        if (serverId <= 0) {
            throw new IllegalStateException("invalid user server id, " + serverId);
        }
        showEditUserFragment(serverId);
    }

    @Override
    protected void onStop() {
        LogUtils.LOGD(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onResume() {
        LogUtils.LOGD(TAG, "onResume()");
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_save:
                // Runs save first, then every item, including save, still goes to the superclass,
                // whose return value is used.
                save();
                break;
            default:
                LogUtils.LOGE(TAG, "unknown " + id);
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void showEditUserFragment(long serverId) {
        LogUtils.LOGD(TAG, "showEditUserFragment() : " + serverId);
        // Reuses a fragment restored by the fragment manager so that a recreated activity keeps a
        // single editor; otherwise it creates one for this server id.
        mEditUserFragment = (EditUserFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (mEditUserFragment ==  null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mEditUserFragment = EditUserFragment.newInstance(serverId);
            LogUtils.LOGI(TAG, "onCreate() : create edit user fragment");
            ft.replace(R.id.fragment, mEditUserFragment);
            ft.commit();
        } else {
            LogUtils.LOGD(TAG, "onCreate() : find edit user fragment");
        }
    }

    private void save() {
        // Does nothing if no fragment was found or created.
        if (mEditUserFragment != null) {
            mEditUserFragment.save();
        }
    }
}
