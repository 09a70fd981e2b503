/*
 * Distance range picker: a seek bar from 0 to 2500 and a label in meters, with 100 as the smallest
 * value shown. The listener hears only values above 100. Releasing the bar at 100 or below snaps
 * it to 100.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qz.nearby.business.R;

public class RangeWidget extends RelativeLayout {

	private Context mContext;
	private TextView mScopeView;
	private SeekBar mSeekBar;
	
	private ProgressUpdateListener mListener;
	
	public interface ProgressUpdateListener{
		void onProgressUpdate(int progress);
	}
	
	public RangeWidget(Context context) {
		this(context, null);
	}

	public RangeWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RangeWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.me_settings_range, this);
		
		mScopeView = (TextView)findViewById(R.id.scope_value);
		mSeekBar = (SeekBar)findViewById(R.id.scope_seekbar);
		// Progress is treated as meters, so the reachable range is 0 to 2500 meters.
		mSeekBar.setMax(2500);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				int progress = mSeekBar.getProgress();
				// Snapping on release keeps getScope at 100 or more after a drag; the listener
				// still hears nothing, since 100 is not above the threshold.
				if( progress <= 100 ){
					mSeekBar.setProgress(100);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Values of 100 or below are labelled as 100 meters and are not passed to the
				// listener.
				if (progress <= 100) {
					mScopeView.setText(String.format("%d%s", 100, mContext.getString(R.string.meter)));
				} else {
					mScopeView.setText(String.format("%d%s", progress, mContext.getString(R.string.meter)));
					
					if( null != mListener ) {
						mListener.onProgressUpdate(progress);
					}
				}
			}
		});
	}

	/**
	 * The label shows the given scope as is, even below 100. setProgress can also fire
	 * onProgressChanged, which notifies the listener for values above 100.
	 */
	public void setScope(int scope){
		mSeekBar.setProgress(scope);
		mScopeView.setText(String.format("%d%s", scope, mContext.getString(R.string.meter)));
	}

	public int getScope() {
		return mSeekBar.getProgress();
	}
	
	public void setListener(ProgressUpdateListener listener) {
		mListener = listener;
	}
}
