// Stand-in for the Android ViewBadger library (com.readystatesoftware, not served): a TextView
// badge (white text on a red round background) drawn over a corner of the target view. The target
// is moved into a FrameLayout put in its place, which also holds the badge.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

public class BadgeView extends TextView {
    public static final int POSITION_TOP_RIGHT = 2;

    private int mPosition = POSITION_TOP_RIGHT;

    public BadgeView(Context context, View target) {
        super(context);
        float r = 8 * context.getResources().getDisplayMetrics().density;
        float[] radii = new float[8];
        Arrays.fill(radii, r);
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
        background.getPaint().setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int pad = (int) (r / 2);
        setPadding(pad, 0, pad, 0);
        setVisibility(View.GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        parent.addView(container, index, lp);
        container.addView(target);
        container.addView(this);
    }

    public void setBadgePosition(int layoutPosition) {
        mPosition = layoutPosition;
    }

    public void show() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (mPosition == POSITION_TOP_RIGHT) {
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
        }
        setLayoutParams(lp);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
