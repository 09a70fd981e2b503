/*
 * Shows a notification settings screen. Sound, vibrate and do-not-disturb each bind a Switch to a
 * stored preference through PreUtils, and each change is written back at once. The do-not-disturb
 * toggle also shows or hides a detail section that holds the start and end time rows. Tapping
 * either row sets mShowStartTime and opens a TimePickerDialog seeded from the stored time.
 * onTimeSet reads that flag to pick which pair of preferences and which label to update, so the
 * flag must be set before the dialog opens.
 */
package com.qz.nearby.business.activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.utils.TimeDateUtils;

public class NotificationSettingActivity extends ToolbarActivity implements
    TimePickerDialog.OnTimeSetListener {
  private static final String TAG = LogUtils.makeLogTag(NotificationSettingActivity.class);
  private View mDonotDisturbView;
  private TextView mDonotDisturbStartView;
  private TextView mDonotDisturbEndView;

  /**
   * Records which row opened the picker: true for start, false for end. onTimeSet relies on it,
   * because the callback itself does not say which row was tapped.
   */
  private boolean mShowStartTime;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    LogUtils.LOGD(TAG, "onCreate()");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification_setting);
    setRequestedOrientation(PreUtils.getScreenOrientation(this));

    // Each row layout has a text label, a result TextView and a Switch. Passing true to createItem
    // hides the result and shows the switch.
    View v = findViewById(R.id.notification_sound);
    createItem(v, R.string.notification_sound, "", true);
    Switch switcher = (Switch) v.findViewById(R.id.setting_switcher);
    switcher.setChecked(PreUtils.getSoundNotification(this));
    switcher.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        PreUtils.setSoundNotification(NotificationSettingActivity.this, isChecked);
      }
    });

    v = findViewById(R.id.notification_vibrate);
    createItem(v, R.string.notification_vibrate, "", true);
    switcher = (Switch) v.findViewById(R.id.setting_switcher);
    switcher.setChecked(PreUtils.getVibrateNotification(this));
    switcher.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        PreUtils.setVibrateNotification(NotificationSettingActivity.this, isChecked);
      }
    });

    v = findViewById(R.id.notification_do_not_disturb);
    createItem(v, R.string.do_not_disturb_time_section, "", true);
    switcher = (Switch) v.findViewById(R.id.setting_switcher);
    switcher.setChecked(PreUtils.getDonotDisturb(this));
    switcher.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        onDonotDisturb(isChecked);
      }
    });
    // Initial visibility follows the stored flag, so the time rows appear only while
    // do-not-disturb is on. onDonotDisturb keeps this in step after each toggle.
    mDonotDisturbView = findViewById(R.id.do_not_disturb_detail);
    if (PreUtils.getDonotDisturb(this)) {
      mDonotDisturbView.setVisibility(View.VISIBLE);
    } else {
      mDonotDisturbView.setVisibility(View.GONE);
    }

    v = findViewById(R.id.do_not_disturb_start);
    // Kept as a field so onTimeSet can refresh this label after a new start time is picked.
    mDonotDisturbStartView = (TextView) v.findViewById(R.id.result);
    int hour = PreUtils.getDonotDisturbStartHour(this);
    int minute = PreUtils.getDonotDisturbStartMinute(this);
    createItem(v, R.string.start_time, TimeDateUtils.formatTime(this, hour, minute), false);
    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onStartTime();
      }
    });

    v = findViewById(R.id.do_not_disturb_end);
    mDonotDisturbEndView = (TextView) v.findViewById(R.id.result);
    hour = PreUtils.getDonotDisturbEndHour(this);
    minute = PreUtils.getDonotDisturbEndMinute(this);
    createItem(v, R.string.end_time, TimeDateUtils.formatTime(this, hour, minute), false);
    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onEndTime();
      }
    });
  }

  /**
   * Seeds the picker with the stored start time, or with the end time when showStartTime is false.
   * The final false requests a non-24-hour picker. This activity is the listener, so the chosen
   * time arrives in onTimeSet.
   */
  private void showTimeDialog(boolean showStartTime) {
    int hour = PreUtils.getDonotDisturbStartHour(this);
    int minute = PreUtils.getDonotDisturbStartMinute(this);
    if (!showStartTime) {
      hour = PreUtils.getDonotDisturbEndHour(this);
      minute = PreUtils.getDonotDisturbEndMinute(this);
    }
    Dialog dialog = new TimePickerDialog(this, this, hour, minute, false);
    dialog.show();
  }

  @Override
  public void onTimeSet(TimePicker timePicker, int hour, int minute) {
    LogUtils.LOGD(TAG, "onTimeSet() : " + hour + ", " + minute);
    if (mShowStartTime) {
      PreUtils.setDonotDisturbStartHour(this, hour);
      PreUtils.setDonotDisturbStartMinute(this, minute);
      mDonotDisturbStartView.setText(
          TimeDateUtils.formatTime(this, hour, minute));
    } else {
      PreUtils.setDonotDisturbEndHour(this, hour);
      PreUtils.setDonotDisturbEndMinute(this, minute);
      mDonotDisturbEndView.setText(
          TimeDateUtils.formatTime(this, hour, minute));
    }
  }

  /**
   * Sets the label from the string resource id, then shows either the switch or the result text.
   * The result string is used only when switcher is false.
   */
  private void createItem(View v, int id, String result, boolean switcher) {
    TextView text = (TextView) v.findViewById(R.id.text);
    text.setText(id);
    TextView resultText = (TextView) v.findViewById(R.id.result);
    Switch switcherView = (Switch) v.findViewById(R.id.setting_switcher);
    if (switcher) {
      resultText.setVisibility(View.GONE);
      switcherView.setVisibility(View.VISIBLE);
    } else {
      resultText.setVisibility(View.VISIBLE);
      resultText.setText(result);
      switcherView.setVisibility(View.GONE);
    }
  }

  /**
   * Persists the toggle first, then shows or hides the time rows to match.
   */
  private void onDonotDisturb(boolean checked) {
    PreUtils.setDonotDisturb(this, checked);
    if (checked) {
      mDonotDisturbView.setVisibility(View.VISIBLE);
    } else {
      mDonotDisturbView.setVisibility(View.GONE);
    }
  }

  private void onEndTime() {
    // Set before the dialog opens so that onTimeSet writes the end time.
    mShowStartTime = false;
    showTimeDialog(mShowStartTime);
  }

  private void onStartTime() {
    // Set before the dialog opens so that onTimeSet writes the start time.
    mShowStartTime = true;
    showTimeDialog(mShowStartTime);
  }
}
