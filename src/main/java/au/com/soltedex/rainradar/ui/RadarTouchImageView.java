/*
 * Draws a pin over a zoomable radar image at the device's last known position. setRange turns the
 * range's projection data into a point in image-pixel coordinates and stores it in mPinPointF.
 * onDraw lets the library draw the image first; then, if a point is set, it maps the point into
 * current view coordinates and draws the pin bitmap there. A null point means no pin, and setRange
 * does not itself request a redraw, so the pin moves on the next draw pass.
 */
package au.com.soltedex.rainradar.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.KnownLocation;
import au.com.soltedex.rainradar.data.Range;

import com.ortiz.touchview.TouchImageView;

public class RadarTouchImageView extends TouchImageView {

    private Bitmap mBm;
    private Paint mPaint = new Paint();
    private Bitmap mPinBitmap;
    /**
     * Divisor applied to the pin bitmap's decoded pixel size and to both dp offsets, so the pin is
     * drawn at two-thirds of its decoded size.
     */
    private final float mPinScaling = 1.5f;
    private final float mXPinOffset = 16.0f;
    private final float mYPinOffset = 71.0f;
    /**
     * These scaled offsets and sizes are filled in on the first draw that has a pin and are reused
     * after that.
     */
    private float mXScaledPinOffset = 0.0f;
    private float mYScaledPinOffset = 0.0f;
    private float mScaledBitmapWidth = 0.0f;
    private float mScaledBitmapHeight = 0.0f;
    private RectF mRectF = new RectF();
    /**
     * Pin position in image pixels, not view pixels; null hides the pin.
     */
    private PointF mPinPointF = null;

    public RadarTouchImageView(Context context) {
        super(context, null);
    }

    public RadarTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public RadarTouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPinPointF != null) {
            // Decoding and the size computation are lazy and happen only once, on the first draw
            // that needs the pin.
            if (mPinBitmap == null) {
                mPinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.red_pin2x);
                mScaledBitmapWidth = mPinBitmap.getWidth() / mPinScaling;
                mScaledBitmapHeight = mPinBitmap.getHeight() / mPinScaling;
                mXScaledPinOffset = Utils.dpToPxF(mXPinOffset / mPinScaling);
                mYScaledPinOffset = Utils.dpToPxF(mYPinOffset / mPinScaling);
                mPaint.setAntiAlias(true);
                mPaint.setColor(Color.WHITE);
                mPaint.setStyle(Paint.Style.FILL);
            }
            // The mapping is redone on every draw, so the pin follows the image as it is zoomed
            // and panned.
            PointF touchPoint = transformCoordBitmapToTouch(mPinPointF.x, mPinPointF.y);
            // The rectangle is shifted so that the point lying mXScaledPinOffset right and
            // mYScaledPinOffset down inside the pin bitmap lands on the location.
            mRectF.left = touchPoint.x - mXScaledPinOffset;
            mRectF.top = touchPoint.y - mYScaledPinOffset;
            mRectF.right = mRectF.left + mScaledBitmapWidth;
            mRectF.bottom = mRectF.top + mScaledBitmapHeight;
            // A null source rectangle draws the whole bitmap scaled into mRectF.
            canvas.drawBitmap(mPinBitmap, null, mRectF, mPaint);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mBm = bm;
    }

    public void setRange(Range range) {
        // Equidistant images place the pin from the radar's own distance and bearing; other
        // projections go through the nearest known location.
        if (range.imageProjection.equals("equidistant")) {
            // If either value equals 999.999f, no pin is shown.
            if (range.radar.distanceToLastKnownLocation != 999.999f && range.radar.bearingToLastKnownLocation != 999.999f) {
                // Example: 10,000 m at bearing 90 gives xMetres 10,000 and yMetres about 0; with
                // kmPerPixelX 1 that is 10 pixels, so x becomes 256 - 10 = 246 and y stays 256.
                double xMetres = range.radar.distanceToLastKnownLocation * Math.sin(Math.toRadians(range.radar.bearingToLastKnownLocation));
                double yMetres = range.radar.distanceToLastKnownLocation * Math.cos(Math.toRadians(range.radar.bearingToLastKnownLocation));
                double xPixels = xMetres / range.kmPerPixelX / 1000.0;
                double yPixels = yMetres / range.kmPerPixelY / 1000.0;
                xPixels = 256.0 - xPixels;
                yPixels = yPixels + 256.0;
                mPinPointF = new PointF((float) xPixels, (float) yPixels);
            } else {
                mPinPointF = null;
            }
        } else if (range.radar.distanceToLastKnownLocation != 999.999f && range.radar.bearingToLastKnownLocation != 999.999f) {
            // In this branch the pin is measured from the known location nearest the device:
            // distanceTo gives metres and bearingTo gives degrees east of north.
            Location lastLocation = Application.getModel().mLastKnownLocation;
            KnownLocation knownLocation = range.getNearestKnownLocation(lastLocation);
            if (knownLocation != null) {
                double distanceFromKnownLocation = knownLocation.location.distanceTo(lastLocation);
                double bearingFromKnownLocation = knownLocation.location.bearingTo(lastLocation);
                double xMetres = distanceFromKnownLocation * Math.sin(Math.toRadians(bearingFromKnownLocation));
                // Cosine is negated so a point to the north gets a smaller y, which places it
                // above the known location's pixel offset.
                double yMetres = distanceFromKnownLocation * -Math.cos(Math.toRadians(bearingFromKnownLocation));
                double xPixels = xMetres / knownLocation.kmPerPixelX / 1000.0;
                double yPixels = yMetres / knownLocation.kmPerPixelY / 1000.0;
                xPixels = knownLocation.xOffset + xPixels;
                yPixels = knownLocation.yOffset + yPixels;
                mPinPointF = new PointF((float) xPixels, (float) yPixels);
            } else {
                mPinPointF = null;
            }
        } else {
            mPinPointF = null;
        }
    }
}
