/*
 * Tracks the device's location through Android's LocationManager and passes each fix to
 * MainActivity.onLocationChanged. The activity calls resume to check permission, see which
 * providers are on and register this object for updates, and calls pause to unregister it. While
 * registered, the system calls onLocationChanged, which stores the fix and forwards it through
 * updateCoordinates. On resume the last known fix of each enabled provider is also pushed at once,
 * network first and then GPS. Updates are requested with a minimum interval of one minute and a
 * minimum distance of 100 metres.
 */
package au.com.soltedex.rainradar.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class LocationService implements LocationListener {
    private MainActivity mMainActivity;
    /**
     * Latest fix, from either a last-known query or a system callback; it can be null after a
     * last-known query that found nothing.
     */
    public Location location;
    public double latitude;
    public double longitude;

    /**
     * True when at least one of the network and GPS providers was enabled at the last resume.
     */
    private boolean locationServiceAvailable;

    /**
     * Constant false, so the GPS branch in resume depends only on whether GPS is enabled; true
     * would limit registration to the network provider.
     */
    private static final boolean forceNetwork = false;
    private LocationManager locationManager;

    private boolean isGPSEnabled;
    private boolean isNetworkEnabled;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 100; // 100 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    /**
     * Only looks up the LocationManager; nothing is registered until resume is called.
     */
    public LocationService(MainActivity activity) {
        mMainActivity = activity;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Removes every registration held by this listener, for both providers, so no callbacks arrive
     * until the next resume.
     */
    public void pause() {
        locationManager.removeUpdates(this);
    }

    public void resume() {
        try {
            // Returns without registering when neither fine nor coarse permission is granted, so
            // resume has to run again after the user grants one.
            if (ContextCompat.checkSelfPermission(mMainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mMainActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off nothing is registered and the stored location keeps its
            // earlier value.
            if (!isNetworkEnabled && !isGPSEnabled) {
                locationServiceAvailable = false;
            } else {
                locationServiceAvailable = true;
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        // The last known fix may be null, in which case updateCoordinates forwards
                        // nothing.
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        updateCoordinates();
                    }
                }
                if (!forceNetwork && isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        // This overwrites the network fix, so with both providers on the activity
                        // is notified twice and the GPS fix arrives last.
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        updateCoordinates();
                    }
                }
            }

        }
        catch (Exception ex) {
            // Any exception is printed and swallowed, and registrations made before it stay in
            // place.
            System.out.println(ex);
        }
    }

    /**
     * Does the same registration as resume, but first zeroes latitude and longitude and looks up
     * the LocationManager again from the given activity; exceptions are dropped without output.
     */
    private void initLocationService(MainActivity activity) {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            longitude = 0;
            latitude = 0;
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isNetworkEnabled && !isGPSEnabled) {
                locationServiceAvailable = false;
            } else {
                locationServiceAvailable = true;
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        updateCoordinates();
                    }
                }
                if (!forceNetwork && isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        updateCoordinates();
                    }
                }
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Forwards the stored fix to the activity only when it is non-null; exceptions thrown by the
     * activity's handler are swallowed so they do not escape the system callback.
     */
    private void updateCoordinates() {
        try {
            if (location != null) {
                mMainActivity.onLocationChanged(location);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        location = loc;
        updateCoordinates();
    }

    /**
     * Provider on/off changes are ignored here; availability is checked again only on the next
     * resume.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
