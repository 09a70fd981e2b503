// Stand-in for the com.open.crop library (not served): an ImageView showing its bitmap with a
// square crop rectangle over it. Dragging moves the rectangle within the image; getCropImage()
// cuts that part out of the bitmap.
package com.open.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private final RectF mCrop = new RectF();
    private final Paint mFramePaint = new Paint();
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(3);
        mFramePaint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mCrop.setEmpty();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCrop.setEmpty();
    }

    /** The shown image's rectangle in view coordinates. */
    private RectF imageRect() {
        RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(),
                getDrawable().getIntrinsicHeight());
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    /** Starts as the largest centred square in the image, shrunk to 80%. */
    private RectF cropRect() {
        if (mCrop.isEmpty() && getDrawable() != null) {
            RectF image = imageRect();
            float half = Math.min(image.width(), image.height()) * 0.4f;
            mCrop.set(image.centerX() - half, image.centerY() - half,
                    image.centerX() + half, image.centerY() + half);
        }
        return mCrop;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() != null) {
            canvas.drawRect(cropRect(), mFramePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            RectF image = imageRect();
            RectF crop = cropRect();
            float dx = Math.max(image.left - crop.left,
                    Math.min(image.right - crop.right, event.getX() - mLastX));
            float dy = Math.max(image.top - crop.top,
                    Math.min(image.bottom - crop.bottom, event.getY() - mLastY));
            crop.offset(dx, dy);
            invalidate();
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }

    /** The part of the bitmap under the crop rectangle. */
    public Bitmap getCropImage() {
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        RectF r = new RectF(cropRect());
        r.offset(-getPaddingLeft(), -getPaddingTop());
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapRect(r);
        // Drawable units to bitmap pixels (they differ when the bitmap's density is not the screen's).
        Matrix toPixels = new Matrix();
        toPixels.setScale(bitmap.getWidth() / (float) getDrawable().getIntrinsicWidth(),
                bitmap.getHeight() / (float) getDrawable().getIntrinsicHeight());
        toPixels.mapRect(r);
        int left = Math.max(0, Math.round(r.left));
        int top = Math.max(0, Math.round(r.top));
        int right = Math.min(bitmap.getWidth(), Math.round(r.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(r.bottom));
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
}
