/*
 * Holds a radar range's image bounds, projection, overlay links and known locations.
 * shouldDisplayLegend checks the range's own legend first, then the selected transparencies.
 * getNearestKnownLocation scans the known locations for the closest one.
 */
package au.com.soltedex.rainradar.data;

import android.location.Location;

import java.util.ArrayList;

public class Range {
	public Radar radar;
	public String id;
	public String name;
	public ArrayList<TransparencyLink> transparencyLinks = new ArrayList<>();
	public ArrayList<KnownLocation> knownLocations = new ArrayList<>();
	public String imageProjection = "equidistant";
	public double kmPerPixelX = 999.999;
	public double kmPerPixelY = 999.999;
	public double latOfUpperLeft = 999.999;
	public double lonOfUpperLeft = 999.999;
	public double latOfLowerRight = 999.999;
	public double lonOfLowerRight = 999.999;
	public String param00;
	public String param01;
	public String param02;
	public String param03;
	LegendImage legendImage; //Can be null

	public boolean shouldDisplayLegend(String transparencyId) {
		// The range's own legend matches whatever the transparencies' selection is.
		if (legendImage != null && legendImage.id.equals(transparencyId)) {
			return true;
		}

		for (TransparencyLink transparencyLink : transparencyLinks) {
			if (transparencyLink.transparency.legendImage != null && transparencyLink.transparency.legendImage.id.equals(transparencyId)) {
				// A matching legend on an unselected transparency does not count, so the loop
				// keeps looking.
				if (transparencyLink.transparency.selected) {
					return true;
				}
			}
		}

		return false;
	}

	public KnownLocation getNearestKnownLocation(Location location) {
		KnownLocation closestKnownLocation = null;
		// Location.distanceTo returns metres, and this start value exceeds any distance on Earth,
		// so the first location always becomes the candidate.
		double closestDistanceToKnownLocation = 999_999_999.9;

		for (KnownLocation knownLocation : knownLocations) {
			double distanceToKnownLocation = location.distanceTo(knownLocation.location);
			// Strict less-than keeps the earlier entry on a tie, and an empty list returns null.
			if (distanceToKnownLocation < closestDistanceToKnownLocation) {
				closestKnownLocation = knownLocation;
				closestDistanceToKnownLocation = distanceToKnownLocation;
			}
		}

		return closestKnownLocation;
	}
}
