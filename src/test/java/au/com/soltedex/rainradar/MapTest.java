/*
 * Drives MapFragment through a GoogleMap whose delegate is a java.lang.reflect.Proxy, recording
 * what the fragment asks of the map. The map method answers the delegate's calls: camera moves go
 * into cameraMoves, each added marker becomes its own proxy keyed to its MarkerOptions in
 * insertion order, and the info-window listener is captured so a test can click a marker. setUp
 * installs proxy factories on CameraUpdateFactory and BitmapDescriptorFactory before any test
 * builds a map, because the fragment's camera and marker calls go through them. Each test then
 * lets the app's looper run and asserts on the recorded state.
 */
package au.com.soltedex.rainradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import androidx.appcompat.widget.Toolbar;

import au.com.soltedex.rainradar.ui.MainActivity;
import au.com.soltedex.rainradar.ui.MapFragment;
import au.com.soltedex.rainradar.ui.Utils;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzab;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Play services cannot run here, so the map is a GoogleMap on a test double of its delegate,
 * handed to MapFragment as Play services would hand it; the rest is the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Each animateCamera argument, unwrapped. The camera factory double wraps its first argument,
     * so unwrapping gives back what the fragment passed to the factory, and the first entry can be
     * cast to CameraPosition.
     */
    private final List<Object> cameraMoves = new ArrayList<>();
    /**
     * The LinkedHashMap keeps markers in addMarker order, which the title assertion and the index
     * 7 lookup rely on. Proxies hash by identity, so each marker is its own key.
     */
    private final Map<zzt, MarkerOptions> markers = new LinkedHashMap<>();
    /**
     * Per-marker value last passed to zze, returned again when that marker's zzk is called.
     */
    private final Map<zzt, IObjectWrapper> tags = new LinkedHashMap<>();
    /**
     * Listener captured from setOnInfoWindowClickListener. It stays null until the fragment
     * registers one, and the first test calls it directly.
     */
    private zzab infoWindowClicks;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // What Play services sets up before a map is handed out
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate.class, (fake, name, args) -> ObjectWrapper.wrap(args[0])));
        // Every method of this delegate answers by wrapping args[0], so whatever the fragment
        // passes in travels through unchanged.
        BitmapDescriptorFactory.zza(fake(zze.class, (fake, name, args) -> ObjectWrapper.wrap(args[0])));
    }

    @Test
    public void theMapCentresOnTheLastLocationAndMarksEachRadar() {
        // The provider name is empty; only latitude and longitude matter to the camera check
        // below.
        Location wellington = new Location("");
        wellington.setLatitude(-41.2865);
        wellington.setLongitude(174.7762);
        // Stored before App.start, and the first camera move below is expected at exactly these
        // coordinates.
        Utils.setLastKnownLocation(wellington);
        // onMapReady is called by hand on the next line, before the tab is chosen, so the map
        // exists when the fragment first shows.
        MainActivity main = App.start();
        ((MapFragment) App.fragment(main, "map")).onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class, this::map)));

        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_map);
        // Runs pending looper work so the fragment's camera move is recorded.
        App.idle();
        // Index 0 is the first animateCamera call. The cast fails if the fragment gave the camera
        // factory anything other than a CameraPosition.
        CameraPosition camera = (CameraPosition) cameraMoves.get(0);
        assertEquals(-41.2865, camera.target.latitude, 1e-9);
        assertEquals(174.7762, camera.target.longitude, 1e-9);
        // A tolerance of 0 means the zoom must be exactly 7.
        assertEquals(7f, camera.zoom, 0f);

        // Lets 5000 ms of work run so that all the radar markers, which arrive after the camera
        // move, are added.
        App.run(5000);
        List<String> titles = new ArrayList<>();
        for (MarkerOptions options : markers.values()) {
            titles.add(options.getTitle());
        }
        // The order here is addMarker order, kept by the LinkedHashMap.
        assertEquals("[Northland, Auckland, Bay of Plenty, Mahia, New Plymouth, Wellington, Westland, Christchurch, Southland]", titles.toString());

        // In the list asserted above, index 7 is Christchurch: Northland is 0 and Southland is 8.
        zzt christchurch = new ArrayList<>(markers.keySet()).get(7);
        assertEquals(-43.59, markers.get(christchurch).getPosition().latitude, 1e-9);
        try {
            // Calls the captured listener with the marker proxy, as a tap on its info window
            // would. The proxy can answer only getTitle and zzk, which is all the fragment gets to
            // identify the marker.
            infoWindowClicks.zze(christchurch);
        } catch (android.os.RemoteException e) {
            // RemoteException is checked on the listener call. Wrapping it in an AssertionError
            // fails the test and keeps the cause.
            throw new AssertionError(e);
        }
        App.idle();
        // The radar fragment's toolbar carries the tapped marker's title.
        assertEquals("Christchurch", ((Toolbar) App.fragment(main, "radar").getView().findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(App.fragment(main, "radar").isVisible());
    }

    @Test
    public void leavingTheMapBeforeItsMarkersComeAddsNone() {
        // No location is set here, and the map tab is left before its markers arrive.
        MainActivity main = App.start();
        ((MapFragment) App.fragment(main, "map")).onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class, this::map)));
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_map);
        App.idle();
        // Pauses, stops and destroys the activity before the 5000 ms run, so anything delivered
        // after that must not reach the map.
        App.controller.pause().stop().destroy();
        App.run(5000);
        // An empty map means addMarker was never called on the delegate.
        assertTrue(markers.isEmpty());
    }

    /**
     * Answers calls on the map delegate proxy. Methods not listed return null, which fake turns
     * into false or zero for primitive return types.
     */
    private Object map(Object map, String name, Object[] args) {
        switch (name) {
            case "animateCamera":
                // args[0] is the wrapper built by the camera factory double, so unwrapping gives
                // back the fragment's argument.
                cameraMoves.add(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                return null;
            case "getUiSettings":
                // A fresh settings double whose every call returns null, so the fragment's setters
                // on the UI settings do nothing.
                return fake(IUiSettingsDelegate.class, (fake, n, a) -> null);
            case "addMarker":
                // Each marker is a new proxy, and its identity hash makes it a distinct key in
                // markers and tags.
                zzt marker = fake(zzt.class, this::marker);
                markers.put(marker, (MarkerOptions) args[0]);
                return marker;
            case "setOnInfoWindowClickListener":
                infoWindowClicks = (zzab) args[0];
                return null;
            default:
                return null;
        }
    }

    /**
     * Answers calls on one marker proxy, reading the shared markers and tags maps with the proxy
     * itself as the key.
     */
    private Object marker(Object marker, String name, Object[] args) {
        switch (name) {
            case "zze":
                tags.put((zzt) marker, (IObjectWrapper) args[0]);
                return null;
            case "zzk":
                return tags.get(marker);
            case "getTitle":
                // Read from the MarkerOptions stored at addMarker, so the title matches what the
                // fragment asked for.
                return markers.get(marker).getTitle();
            default:
                return null;
        }
    }

    /**
     * The callback shape used by fake: the proxy itself, the method name and the arguments, which
     * Proxy passes as null for a method without parameters.
     */
    private interface Answer {
        Object answer(Object fake, String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Answer answer) {
        // Proxies the single given interface, using that interface's own class loader.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                // Object methods are handled here rather than by the answer. Proxies therefore
                // work as map keys by identity and print as the interface's simple name.
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    // Identity equality, where args[0] is the other object.
                    return proxy == args[0];
                case "toString":
                    return type.getSimpleName();
                default:
                    Object result = answer.answer(proxy, method.getName(), args);
                    // A null answer for a primitive return would make the proxy throw on unboxing,
                    // so a boolean return becomes false.
                    if (result == null && method.getReturnType() == boolean.class) {
                        return false;
                    }
                    // Other primitive returns become 0, or 0f for float; void is left out because
                    // null is the right result there. For example, a null answer to a float method
                    // yields 0f, and to an int method yields 0.
                    if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
                        return method.getReturnType() == float.class ? (Object) 0f : (Object) 0;
                    }
                    return result;
            }
        });
    }
}
