package au.com.soltedex.rainradar.data;

import android.graphics.BitmapFactory;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;

import java.util.ArrayList;

public class RadarAnimation {

	public enum ResponseCode {
		None,
		Success,
		Failure,
	}

	public int responseCount = 0;
	public ResponseCode responseCode = ResponseCode.None;

	//Bundle
	public ArrayList<RadarAnimationFrameImage> radarAnimationFrameImages = new ArrayList<>();

	//The final bundle images
	public ArrayList<RadarAnimationFrame> radarAnimationFrames = new ArrayList<>();

	/**
	 * Merges each frame's layers into one bitmap. responseCode becomes Success only if at least
	 * one frame loaded an image; otherwise it keeps its previous value.
	 */
	public void consolidateImages() {
		for (RadarAnimationFrame radarAnimationFrame : radarAnimationFrames) {
			radarAnimationFrame.consolidateImages();
			//Use a blank image for frames without any loaded image; any loaded frame marks the response as a success
			if (radarAnimationFrame.bitmap == null) {
				// The blank resource is decoded again for every empty frame, so each empty frame
				// owns its own bitmap.
				radarAnimationFrame.bitmap = BitmapFactory.decodeResource(Application.getContext().getResources(), R.drawable.white_512_x_512);
			} else {
				responseCode = ResponseCode.Success;
			}
		}
	}
}
