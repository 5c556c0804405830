/*
 * Holds a radar's id, coordinates and ranges, plus its distance and bearing from the last known
 * location, and formats these for display. Distance and bearing both start at 999.999.
 */
package au.com.soltedex.rainradar.data;

import android.location.Location;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class Radar {

	private static String DISTANCE_UNIT = " km, ";
	private static NumberFormat mFormatter = new DecimalFormat("#0.000");

	public String id;
	public double lat;
	public double lon;
	public Location location;
	public float distanceToLastKnownLocation = 999.999f;
	public float bearingToLastKnownLocation = 999.999f;
	public ArrayList<Range> ranges = new ArrayList<>();

	public String getFormattedDistanceAndBearing() {
		// The distance is divided by 1000 and both values get three decimals, so 12345.6 and 45
		// give "12.346 km, 45.000°".
		return mFormatter.format(distanceToLastKnownLocation / 1000.0) + DISTANCE_UNIT + mFormatter.format(bearingToLastKnownLocation) + "\u00B0";
	}

	/**
	 * Joins range names with ", " and turns embedded newlines into spaces. With no ranges the
	 * string is empty.
	 */
	public String getRangesText() {
		String str = "";
		for (Range range : ranges) {
			str += range.name.replace("\n", " ") + ", ";
		}

		return str.isEmpty() ? str : str.substring(0, str.length() - 2); //Remove last ", " by substringing
	}

	@Override
	public String toString() {
		// Concatenating with "" yields "null" instead of throwing when id is null.
		return id + "";
	}
}
