/*
 * Pairs an image URL with its bitmap, which stays null until assigned.
 */
package au.com.soltedex.rainradar.data;

import android.graphics.Bitmap;

public class RadarAnimationFrameImage {
	public String url;
	public Bitmap bitmap;

	public RadarAnimationFrameImage(String url) {
		this.url = url;
	}
}
