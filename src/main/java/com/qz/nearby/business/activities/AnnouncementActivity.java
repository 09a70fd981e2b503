package com.qz.nearby.business.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.PreUtils;

/**
 * Shows a supermarket's announcement, passed as the "summary" extra.
 */
public class AnnouncementActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));
        setContentView(R.layout.activity_announcement);

        TextView tv = (TextView) findViewById(R.id.announcement_content);
        tv.setText(getIntent().getStringExtra("summary"));
    }
}
