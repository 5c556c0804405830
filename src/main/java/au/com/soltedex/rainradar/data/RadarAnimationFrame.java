/*
 * Turns an animation frame's linked layer images into one bitmap. consolidateImages gathers each
 * link's loaded bitmap in list order and draws them in turn onto a new canvas, so later layers
 * paint over earlier ones. RadarAnimation calls it for each frame and puts in a blank image if
 * bitmap stays null.
 */
package au.com.soltedex.rainradar.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

import org.threeten.bp.Instant;

public class RadarAnimationFrame {
	public Instant instant;
	public ArrayList<RadarAnimationFrameImageLink> radarAnimationFrameImageLinks = new ArrayList<>();
	private Paint mPaint = new Paint();
	public Bitmap bitmap;

	public RadarAnimationFrame(Instant instant) {
		this.instant = instant;
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public void consolidateImages() {
		ArrayList<Bitmap> bitmaps = new ArrayList<>();

		for (RadarAnimationFrameImageLink imageLink : radarAnimationFrameImageLinks) {
			if (imageLink.radarAnimationFrameImage.bitmap != null) {
				bitmaps.add(imageLink.radarAnimationFrameImage.bitmap);
			}
		}

		// With no loaded layer, the bitmap is left as it was.
		if (bitmaps.size() != 0) {
			bitmap = combineImageIntoOne(bitmaps);
		}
	}

	private Bitmap combineImageIntoOne(ArrayList<Bitmap> bitmaps) {
		Bitmap background = bitmaps.get(0);
		// The output takes the first bitmap's size, and every layer, the first included, is scaled
		// to fill it.
		Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		for (int i = 0; i < bitmaps.size(); i++) {
			Bitmap bitmap = bitmaps.get(i);
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), mPaint);
		}

		return result;
	}
}
