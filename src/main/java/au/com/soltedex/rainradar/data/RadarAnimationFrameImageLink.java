/*
 * Points a frame at an image; the frame reads the image's bitmap through this reference when it
 * consolidates.
 */
package au.com.soltedex.rainradar.data;

public class RadarAnimationFrameImageLink {
	public RadarAnimationFrameImage radarAnimationFrameImage;

	public RadarAnimationFrameImageLink(RadarAnimationFrameImage radarAnimationFrameImage)
	{
		this.radarAnimationFrameImage = radarAnimationFrameImage;
	}
}
