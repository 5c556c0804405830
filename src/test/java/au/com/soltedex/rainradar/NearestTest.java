/*
 * Checks the Nearest tab and the location handling behind it under Robolectric's shadow
 * LocationManager. Each test grants or withholds location permission, starts the app and enables
 * the GPS provider, then runs the looper a little over two seconds before feeding a fix or
 * checking what was requested. A fix is expected to order the radars by distance, show distance
 * and bearing on each row, draw a red pin on the radar image and be saved for the next start.
 * Without permission, or when the activity closes within two seconds, no updates are asked for.
 * pinPixels measures the pin by counting strongly red pixels.
 */
package au.com.soltedex.rainradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.ui.MainActivity;
import au.com.soltedex.rainradar.ui.Utils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NearestTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @Test
    public void aFixListsTheNearestRadarsFirstAndPinsTheLocation() {
        // Both location permissions are granted on the application before the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = App.start();
        ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Runs the looper just past the two seconds after start named by the third test, so
        // updates have been requested before the fix arrives.
        App.run(2100);
        Location christchurch = new Location(LocationManager.GPS_PROVIDER);
        christchurch.setLatitude(-43.5321);
        christchurch.setLongitude(172.6362);
        christchurch.setTime(System.currentTimeMillis());
        // Delivered to the listeners registered with the shadow manager; idle then lets the app
        // process it.
        locations.simulateLocation(christchurch);
        App.idle();

        RecyclerView nearest = App.list(main, "nearest");
        List<String> names = App.texts(nearest);
        // Christchurch comes first, then the rest by increasing distance, which the loop below
        // checks from the subtitles.
        assertEquals("[Christchurch, Westland, Wellington, Southland, New Plymouth, Mahia, Bay of Plenty, Auckland, Northland]", names.toString());
        double previous = 0;
        for (int i = 0; i < names.size(); i++) {
            String distance = App.subTitle(nearest, i);
            // Distance and bearing each carry exactly three decimals, for example 12.345 km,
            // 230.123°.
            assertTrue(distance, distance.matches("\\d+\\.\\d{3} km, \\d+\\.\\d{3}\u00B0"));
            // The number before the first space is the distance, and each must be at least the one
            // before, starting from 0.
            double km = Double.parseDouble(distance.substring(0, distance.indexOf(' ')));
            assertTrue(km >= previous);
            previous = km;
        }
        // The bearing is the way to the radar, which stands about 10 km south-west of the city
        String first = App.subTitle(nearest, 0);
        // The bearing is the text after ", " up to the degree sign, which is the last character.
        double bearing = Double.parseDouble(first.substring(first.indexOf(", ") + 2, first.length() - 1));
        // The 215 to 245 window lies around the south-west heading of 225°.
        assertTrue(first, bearing > 215 && bearing < 245);

        App.sleep(1100);
        App.click(nearest, 0);
        View radar = App.fragment(main, "radar").getView();
        assertEquals("Christchurch", ((Toolbar) radar.findViewById(R.id.toolbar)).getTitle().toString());
        App.awaitFrames(main);
        // More than 100 strongly red pixels means the pin was drawn over the loaded frames.
        assertTrue(pinPixels(radar.findViewById(R.id.imageView)) > 100);

        // The fix is saved, and on the next start it is the last known location before any new one
        assertEquals(-43.5321, Utils.getLastKnownLocation().getLatitude(), 1e-9);
        App.start();
        assertEquals(172.6362, au.com.soltedex.rainradar.Application.getModel().mLastKnownLocation.getLongitude(), 1e-9);
    }

    @Test
    public void withoutPermissionNothingIsAskedOfTheLocationManager() {
        // No permission is granted in this test.
        MainActivity main = App.start();
        ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        App.run(2100);
        // No GPS request shows the app did not ask the manager for updates, and the Nearest list
        // stays empty.
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(0, App.list(main, "nearest").getAdapter().getItemCount());

        // No location, no pin
        View radar = App.openRadar(main, 2, 1);
        App.awaitFrames(main);
        assertEquals(0, pinPixels(radar.findViewById(R.id.imageView)));
    }

    @Test
    public void closingWithinTwoSecondsOfTheStartAsksForNoUpdates() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = App.start();
        ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Destroys the activity right after start, before the 2100 ms run that would otherwise
        // pass the two-second point.
        App.controller.pause().stop().destroy();
        App.run(2100);
        // No registered listener means the delayed request went away with the activity.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    /** Draws the radar image view and counts the pixels of the red pin. */
    private static int pinPixels(View imageView) {
        // Draws the view at its laid-out size into an ARGB bitmap so its pixels can be read.
        // createBitmap throws if the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
        imageView.draw(new Canvas(bitmap));
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Red above 200 with green and blue below 90 counts as the pin: for example, (230,
                // 40, 40) counts and (230, 120, 120) does not.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 90 && Color.blue(pixel) < 90) {
                    count++;
                }
            }
        }
        return count;
    }
}
