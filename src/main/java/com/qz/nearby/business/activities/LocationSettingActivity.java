/*
 * Shows and edits the stored location scope, a distance in meters kept through PreUtils. onCreate
 * fills the location_scope row with its label and the current value. Tapping the row opens
 * LocationScopeFragment with a RangeWidget preset to that value. Pressing OK calls back into
 * scopeChanged, which saves the new scope and rewrites the row's result text; Cancel leaves both
 * untouched.
 */
package com.qz.nearby.business.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;
import com.qz.nearby.business.utils.PreUtils;
import com.qz.nearby.business.widgets.RangeWidget;

import static com.qz.nearby.business.utils.LogUtils.LOGD;

public class LocationSettingActivity extends ToolbarActivity {

    private static final String TAG = LogUtils.makeLogTag(LocationSettingActivity.class);

    private TextView mScopeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_setting);

        setRequestedOrientation(PreUtils.getScreenOrientation(this));

        View v = findViewById(R.id.location_scope);
        // Keeps the row's result view so scopeChanged can update the same text that createItem
        // sets first.
        mScopeView =  (TextView) v.findViewById(R.id.result);
        createItem(v, R.string.send_scope,
                String.format("%d%s", PreUtils.getLocationScope(this), getString(R.string.meter)));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRange();
            }
        });
    }



    /**
     * Expects v to be a row layout holding both a text and a result view; the label comes from a
     * string resource and the result is a plain string.
     */
    private void createItem(View v, int textRes, String result) {
        TextView textView = (TextView) v.findViewById(R.id.text);
        textView.setText(textRes);
        TextView resultView = (TextView) v.findViewById(R.id.result);
        resultView.setText(result);
    }

    private void onRange() {
        DialogFragment newFragment = LocationScopeFragment.newInstance(
                getString(R.string.setting), PreUtils.getLocationScope(this));
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    private void scopeChanged(int scope) {
        PreUtils.setLocationScope(this, scope);
        mScopeView.setText(String.format("%d%s", scope, getString(R.string.meter)));
    }

    public static class LocationScopeFragment extends DialogFragment {

        private RangeWidget mRangeWidget;

        /**
         * Title and starting scope travel in the arguments so they survive the dialog fragment
         * being recreated.
         */
        public static LocationScopeFragment newInstance(String title, int scope) {
            LocationScopeFragment frag = new LocationScopeFragment();

            Bundle args = new Bundle();
            args.putString("title", title);
            args.putInt("scope", scope);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            int scope = getArguments().getInt("scope");

            mRangeWidget = new RangeWidget(getActivity());
            mRangeWidget.setScope(scope);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setView(mRangeWidget)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // Casts the host to LocationSettingActivity, so this dialog works
                                // only when shown from that activity. The widget's value at the
                                // moment OK is pressed is what gets saved.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((LocationSettingActivity) getActivity()).scopeChanged(
                                            mRangeWidget.getScope());
                                }
                            }
                    )
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .create();
        }
    }
}
