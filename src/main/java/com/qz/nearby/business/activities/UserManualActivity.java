/*
 * Shows one of three full-screen user manual layouts, chosen by the "which_manual" extra, and
 * fills in a few labels on it. Any touch on the screen closes it.
 */
package com.qz.nearby.business.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;

public class UserManualActivity extends Activity {
    private static final String TAG = LogUtils.makeLogTag(UserManualActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String whichManual = getIntent().getStringExtra("which_manual");
        LogUtils.LOGD(TAG, "onCreate() : " + whichManual);
        // Unknown extra values throw, so callers must pass one of the three names checked here.
        if (whichManual.equals("show_manual_pubsub")) {
            setContentView(R.layout.user_manual_pubsub);
            View actionbar = findViewById(R.id.user_manual_actionbar);
            TextView text = (TextView)actionbar.findViewById(R.id.text);
            text.setText(R.string.hot);
        } else if (whichManual.equals("show_manual_compose")) {
            setContentView(R.layout.user_manual_compose);
            View location = findViewById(R.id.user_manual_public_location);
            TextView locText = (TextView)location.findViewById(R.id.text);
            locText.setText(R.string.user_manual_public_location);

            TextView tagText = (TextView)findViewById(R.id.user_manual_create_tag);
            tagText.setText(R.string.user_manual_create_tag);
        } else if (whichManual.equals("show_manual_pubsub_item")){
            setContentView(R.layout.user_manual_pubsubitem);
            View refresh = findViewById(R.id.user_manual_refresh);
            TextView text = (TextView)refresh.findViewById(R.id.text);
            text.setText(R.string.pull_to_refresh);
            TextView copy = (TextView)findViewById(R.id.user_manual_copy);
            copy.setText(R.string.long_press_to_copy);
        } else {
            throw new IllegalStateException("unknown " + whichManual);
        }
    }

    /**
     * The first touch event of any kind, including the initial press, finishes the activity;
     * returning true marks the event as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtils.LOGD(TAG, "onTouchEvent() : finish");
        finish();
        return true;
    }
}
