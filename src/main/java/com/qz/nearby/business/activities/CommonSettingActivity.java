package com.qz.nearby.business.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.fragments.CheckedDialogFragment;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.Utils;

/**
 * General settings: font size and screen orientation, each picked in a CheckedDialogFragment,
 * and the switch for downloading new versions automatically. Every choice is stored in PreUtils,
 * where the rest of the app reads it.
 */
public class CommonSettingActivity extends ToolbarActivity
        implements CheckedDialogFragment.OnDialogItemsClickListener {
    private static final String TAG = LogUtils.makeLogTag(CommonSettingActivity.class);

    private static final String KEY_FONT_SIZE = "font_size";
    private static final String KEY_SCREEN_ORIENTATION = "screen_orientation";

    /**
     * Stored orientations in the order of R.array.screen_orientations. They are the values
     * setRequestedOrientation takes.
     */
    private static final int[] ORIENTATIONS = {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    };

    private TextView mFontSizeView;
    private TextView mOrientationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_setting);
        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        View v = findViewById(R.id.font_size);
        mFontSizeView = createItem(v, R.string.font_size, false);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoices(KEY_FONT_SIZE, R.string.font_size, R.array.font_sizes,
                        PreUtils.getFontSize(CommonSettingActivity.this), Utils.FONT_STYLES);
            }
        });

        v = findViewById(R.id.screen_orientation);
        mOrientationView = createItem(v, R.string.screen_orientation, false);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoices(KEY_SCREEN_ORIENTATION, R.string.screen_orientation,
                        R.array.screen_orientations, getOrientationIndex(), null);
            }
        });

        v = findViewById(R.id.auto_download_apk);
        createItem(v, R.string.auto_download_apk, true);
        Switch switcher = (Switch) v.findViewById(R.id.setting_switcher);
        switcher.setChecked(PreUtils.getAutoDownloadApk(this));
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreUtils.setAutoDownloadApk(CommonSettingActivity.this, isChecked);
            }
        });

        showResults();
    }

    @Override
    public void onClick(String key, int which) {
        LogUtils.LOGD(TAG, "onClick() : " + key + ", " + which);
        if (key.equals(KEY_FONT_SIZE)) {
            PreUtils.setFontSize(this, which);
        } else if (key.equals(KEY_SCREEN_ORIENTATION)) {
            PreUtils.setScreenOrientation(this, ORIENTATIONS[which]);
            setRequestedOrientation(ORIENTATIONS[which]);
        } else {
            throw new IllegalStateException("unknown key=" + key);
        }
        showResults();
    }

    /**
     * A row shows either its switch or its result text.
     */
    private TextView createItem(View v, int textRes, boolean switcher) {
        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(textRes);
        v.findViewById(R.id.icon).setVisibility(View.GONE);
        v.findViewById(R.id.new_info).setVisibility(View.GONE);
        v.findViewById(R.id.description).setVisibility(View.GONE);
        TextView result = (TextView) v.findViewById(R.id.result);
        result.setVisibility(switcher ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.setting_switcher).setVisibility(switcher ? View.VISIBLE : View.GONE);
        if (switcher) {
            v.findViewById(R.id.next_indicator).setVisibility(View.GONE);
        }
        return result;
    }

    private void showChoices(String key, int titleRes, int itemsRes, int checked, int[] styles) {
        CheckedDialogFragment df = CheckedDialogFragment.newInstance(key, getString(titleRes),
                getResources().getStringArray(itemsRes), checked, styles);
        df.show(getSupportFragmentManager(), key);
    }

    private void showResults() {
        String[] sizes = getResources().getStringArray(R.array.font_sizes);
        mFontSizeView.setText(sizes[PreUtils.getFontSize(this)]);
        String[] orientations = getResources().getStringArray(R.array.screen_orientations);
        mOrientationView.setText(orientations[getOrientationIndex()]);
    }

    private int getOrientationIndex() {
        int orientation = PreUtils.getScreenOrientation(this);
        for (int i = 0; i < ORIENTATIONS.length; ++i) {
            if (ORIENTATIONS[i] == orientation) {
                return i;
            }
        }
        return 0;
    }
}
