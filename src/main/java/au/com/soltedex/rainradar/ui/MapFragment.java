/*
 * Shows radar sites as markers on a Google Map and reports taps on a marker's info window to the
 * host activity. onCreateView asks the child SupportMapFragment for the map asynchronously, and
 * onMapReady stores it and applies the location and toolbar settings. initialiseMap, called from
 * outside, does its work once the map exists: it centres the camera on the model's last known
 * location at zoom 7 and, five seconds later, adds one marker per site, coloured with the hue of
 * one of two colour resources. The host must implement OnFragmentInteractionListener, which
 * onAttach enforces.
 */
package au.com.soltedex.rainradar.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.Model;
import au.com.soltedex.rainradar.data.RadarLink;
import au.com.soltedex.rainradar.data.State;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MapFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MapFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * An info-window tap less than 500 ms after the last accepted tap is ignored.
     */
    private static final long CLICK_TIME_INTERVAL = 500;

    private OnFragmentInteractionListener mListener;
    private GoogleMap mMap;
    /**
     * Set only when initialiseMap finds a map. Calls made before onMapReady do nothing and leave
     * it false, so a later call can still succeed.
     */
    private boolean mMapIsInitialised = false;
    private long mLastClickTime = 0;

    public MapFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MapFragment.
     */
    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        // The map view lives in a child fragment with id map in this layout; the GoogleMap arrives
        // later through onMapReady on this object.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setMapPreferences();
    }

    private void setMapPreferences() {
        // The my-location layer is turned on only when either location permission is granted, and
        // any exception from that call is ignored. The button and toolbar settings below are
        // applied in every case.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                mMap.setMyLocationEnabled(true);
            }
            catch (Exception e) {

            }
        }
        UiSettings settings = mMap.getUiSettings();
        settings.setMyLocationButtonEnabled(true);
        settings.setMapToolbarEnabled(false);
    }

    public void initialiseMap() {
        if (!mMapIsInitialised) {
            if (mMap != null) {
                mMapIsInitialised = true;

                // Applied again here so that a permission granted after onMapReady takes effect.
                setMapPreferences();

                Location location = Application.getModel().mLastKnownLocation;
                // Without a last known location in the model the camera is left where it is.
                if (location != null) {
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(7).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }

                // Markers are added 5000 ms later on the calling thread's looper, unless the
                // fragment has left its activity by then.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (getContext() != null) {
                            addLocationsToMap();
                        }
                    }
                }, 5000);
            }
        }
    }

    private void addLocationsToMap() {
        // Get colors and calculate hue for marker color
        float[] primaryHSV = new float[3];
        // defaultMarker takes only a hue, so element 0 of the HSV array (0 to 360) is used and
        // saturation and value are dropped; for example, pure blue #0000FF gives hue 240.
        Color.colorToHSV(getContext().getResources().getColor(R.color.colorPrimaryLocation), primaryHSV);

        float[] secondaryHSV = new float[3];
        Color.colorToHSV(getContext().getResources().getColor(R.color.colorSecondaryLocation), secondaryHSV);

        Model model = Application.getModel();

        // Each state's primary links get markers in the primary colour.
        for (State state : model.states) {
            for (RadarLink radarLink : state.radarLinks) {
                if (radarLink.primary) {
                    LatLng latLng = new LatLng(radarLink.radar.lat, radarLink.radar.lon);
                    Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).title(radarLink.name).icon(BitmapDescriptorFactory.defaultMarker(primaryHSV[0])).visible(true));
                    // The tag ties the marker back to its RadarLink for the info-window listener
                    // below.
                    marker.setTag(radarLink);
                }
            }
        }

        for (RadarLink radarLink : model.radarLinks) {
            // Every link in the model's flat list except one whose radar id is "NATIONAL" gets a
            // marker in the secondary colour.
            if (!radarLink.radar.id.equals("NATIONAL")) {
                LatLng latLng = new LatLng(radarLink.radar.lat, radarLink.radar.lon);
                Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).title(radarLink.name).icon(BitmapDescriptorFactory.defaultMarker(secondaryHSV[0])));
                marker.setTag(radarLink);
            }
        }

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                long now = System.currentTimeMillis();
                // For example, with the last accepted tap at 1000 ms, a tap at 1300 ms is dropped
                // (300 < 500), and a tap at 1600 ms is accepted because it is 600 ms after 1000.
                if (now - mLastClickTime < CLICK_TIME_INTERVAL) {
                    return;
                }
                mLastClickTime = now;

                RadarLink radarLink = (RadarLink) marker.getTag();
                // Passes the tagged RadarLink to the host activity.
                mListener.onRadarLinkClicked(radarLink);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive the click callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment leaves it.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onRadarLinkClicked(RadarLink radarLink);
    }
}
