/*
 * A row with a label on the left and a check image on the right that implements Checkable, so a
 * host can drive its state; checked shows as the image's visibility. Each constructor calls init,
 * which builds both children in code.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;

public class TextCheckedLayout extends RelativeLayout implements Checkable {
    private static final String TAG = LogUtils.makeLogTag(TextCheckedLayout.class);

    private TextView mTextView;
    /**
     * The visibility of mImageView follows this flag; setChecked updates both together.
     */
    private boolean mChecked = false;  // 默认为未check状态
    private ImageView mImageView;

    public TextCheckedLayout(Context context) {
        super(context);

        init(context);
    }

    public TextCheckedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public TextCheckedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        setBackgroundResource(R.drawable.pubsub_action_background);
        Resources res = context.getResources();
        int padding_top = res.getDimensionPixelSize(R.dimen.dialog_item_padding_top);
        int padding_bottom = res.getDimensionPixelSize(R.dimen.dialog_item_padding_bottom);
        setPadding(0, padding_top, 0, padding_bottom);

        mTextView = new TextView(context);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_VERTICAL);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The same dimension is used as the left margin here and the right margin of the image, so
        // both sides are inset equally.
        params1.setMargins(res.getDimensionPixelSize(R.dimen.next_indicator_margin_right), 0, 0, 0);
        addView(mTextView, params1);

        mImageView = new ImageView(context);
        mImageView.setImageResource(R.drawable.ic_custom_checked);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_VERTICAL);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params2.setMargins(0, 0, res.getDimensionPixelSize(R.dimen.next_indicator_margin_right), 0);
        addView(mImageView, params2);
        // Hidden at start so the view matches the initial unchecked state.
        mImageView.setVisibility(View.GONE);
    }

    /**
     * Visibility is updated before the flag is stored; GONE rather than INVISIBLE frees the
     * image's space.
     */
    @Override
    public void setChecked(boolean checked) {
        LogUtils.LOGD(TAG, "setChecked() : " + checked);
        if (checked) {
            mImageView.setVisibility(View.VISIBLE);
        } else {
            mImageView.setVisibility(View.GONE);
        }

        mChecked = checked;
    }

    @Override
    public boolean isChecked() {
        LogUtils.LOGD(TAG, "isChecked()");
        return mChecked;
    }

    @Override
    public void toggle() {
        LogUtils.LOGD(TAG, "toggle()");
        // Goes through setChecked so the image visibility stays in step with the flag.
        setChecked(!mChecked);
    }

    public void setText(String s) {
        mTextView.setText(s);
    }

    /**
     * Styles the label only; the image and background are unaffected.
     */
    public void setTextAppearance(int resId) {
        mTextView.setTextAppearance(getContext(), resId);
    }
}
