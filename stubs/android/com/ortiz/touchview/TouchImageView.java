// Stand-in for TouchImageView (com.ortiz.touchview), which no registry here serves: an ImageView
// whose zoom 1 is the image fitted in the view, zoomed by pinching and moved by dragging within
// its limits, holding only the members the app calls. A tap still clicks the view.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {
    private Matrix mMatrix;
    private float mMinZoom = 1f;
    private float mMaxZoom = 3f;
    private float mZoom = 1f;
    // Offset of the image's centre from the view's centre, in view pixels
    private float mPanX = 0f;
    private float mPanY = 0f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(mZoom * detector.getScaleFactor());
                return true;
            }
        });
        // Only single taps and drags are handled here, unlike TouchImageView, which also zooms on
        // a double tap and flings.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mPanX -= distanceX;
                mPanY -= distanceY;
                updateMatrix();
                return true;
            }
        });
    }

    public float getMinZoom() {
        return mMinZoom;
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    public float getCurrentZoom() {
        return mZoom;
    }

    /**
     * The pan is kept, clamped to the new size, unlike TouchImageView's setZoom(float), which
     * centres the image.
     */
    public void setZoom(float zoom) {
        mZoom = Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
        updateMatrix();
    }

    /**
     * Maps a point of the image, in its own pixels, to where it stands in the view.
     */
    public PointF transformCoordBitmapToTouch(float x, float y) {
        float[] point = {x, y};
        mMatrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        // Called from the superclass constructor before this class has set its fields
        if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float fit = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
        float scale = fit * mZoom;
        float width = drawable.getIntrinsicWidth() * scale;
        float height = drawable.getIntrinsicHeight() * scale;
        // The image may move only as far as its edges reach past the view's
        float maxPanX = Math.max(0f, (width - getWidth()) / 2);
        float maxPanY = Math.max(0f, (height - getHeight()) / 2);
        mPanX = Math.max(-maxPanX, Math.min(maxPanX, mPanX));
        mPanY = Math.max(-maxPanY, Math.min(maxPanY, mPanY));
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - width) / 2 + mPanX, (getHeight() - height) / 2 + mPanY);
        setImageMatrix(mMatrix);
    }
}
