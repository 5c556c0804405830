/*
 * Plain holder pairing a location and coordinates with pixel offsets and kilometre-per-pixel
 * scales.
 */
package au.com.soltedex.rainradar.data;

import android.location.Location;

public class KnownLocation {
    public Location location;
    public double lat;
    public double lon;
    public double xOffset;
    public double yOffset;
    public double kmPerPixelX;
    public double kmPerPixelY;
}
