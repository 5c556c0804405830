/*
 * Declares what a main view offers its presenter: show calls for each screen, notices that a
 * favourite was added or removed or that the frame rate changed, and delivery of a new location or
 * the nearest radar links.
 */
package au.com.soltedex.rainradar.ui;

import android.location.Location;

import au.com.soltedex.rainradar.data.RadarLink;

import java.util.ArrayList;

public interface IMainView {
    void showState();

    void showRadarLink();

    void showFavourites();

    void showNearest();

    void showMore();

    void showMap();

    void showList();

    void showFrameRate();

    void showHelp();

    void showSettings();

    void favouriteAdded();

    void favouriteRemoved();

    void onFavouriteClicked();

    void onLocationChanged(Location location);

    void showLastSelectedState();

    void showLastSelectedRadarLink();

    void frameRateChanged();

    void showNearestRadarLinks(ArrayList<RadarLink> radarLinks);
}
