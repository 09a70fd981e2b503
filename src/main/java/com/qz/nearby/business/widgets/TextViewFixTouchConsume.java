/*
 * Lets links inside a TextView take taps while leaving every other touch to the views around it.
 * onTouchEvent clears mLinkHit, lets the superclass hand the event to the movement method, and
 * reports the touch as consumed only if LocalLinkMovementMethod set the flag after finding a
 * ClickableSpan under the finger.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView whose links can be tapped inside a list row while every other touch goes on to the
 * row, so the row stays clickable. Used with LocalLinkMovementMethod.
 */
public class TextViewFixTouchConsume extends TextView {

    /**
     * Set only by LocalLinkMovementMethod during the current event, and read right after
     * super.onTouchEvent returns.
     */
    private boolean mLinkHit;

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mLinkHit = false;
        super.onTouchEvent(event);
        // The superclass's own result is dropped; returning false lets the parent row receive the
        // event and its click.
        return mLinkHit;
    }

    /**
     * Handles a touch only when it falls on a ClickableSpan, so text without a link does not
     * swallow the touch.
     */
    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        private static LocalLinkMovementMethod sInstance;

        public static LocalLinkMovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new LocalLinkMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            // Only down and up are examined; moves and cancels are left to other views.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
                return false;
            }
            // Maps the touch into layout coordinates. For example, x=30 with 10px total left
            // padding and scrollX 0 gives layout x=20.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout == null) {
                return false;
            }
            // Finds the line under y, then the character offset nearest x on that line.
            // getSpans(off, off) returns the spans covering that offset.
            int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
            if (links.length == 0) {
                return false;
            }
            // On down the link is only claimed, so that the up arrives here as well; the click
            // fires on up.
            if (action == MotionEvent.ACTION_UP) {
                links[0].onClick(widget);
            }
            if (widget instanceof TextViewFixTouchConsume) {
                ((TextViewFixTouchConsume) widget).mLinkHit = true;
            }
            return true;
        }
    }
}
