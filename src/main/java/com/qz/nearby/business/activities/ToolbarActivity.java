package com.qz.nearby.business.activities;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.qz.nearby.business.R;

/**
 * Base of the screens with a Toolbar: setContentView installs the layout's R.id.toolbar as the
 * action bar with home-as-up, and home/up goes to onHome(), which finishes unless overridden.
 */
public class ToolbarActivity extends ActionBarActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onHome() {
        finish();
    }
}
