/*
 * Declares the calls a main-screen presenter receives: attach and detach bind an IMainView, and
 * the rest report view setup and user actions such as choosing a state, radar link or frame rate,
 * toggling a favourite, switching screens or a location change.
 */
package au.com.soltedex.rainradar.ui;

import android.location.Location;

import au.com.soltedex.rainradar.data.RadarLink;
import au.com.soltedex.rainradar.data.State;

public interface IMainPresenter {
    void attach(IMainView mainView);

    void detach();

    void onViewInitialized();

    void onStateClicked(State state);

    void onRadarLinkClicked(RadarLink radarLink);

    void onLastSelectedRadarLinkClicked(RadarLink radarLink);

    void onLastSelectedStateClicked(State state);

    void onFrameRateClicked();

    void onFrameRateSelected(float frameRate);

    void onFavouriteToggled();

    void onShowMap();

    void onShowList();

    void onShowFavourites();

    void onShowNearest();

    void onShowMore();

    void onSettingsClicked();

    void onHelpClicked();

    void onLocationChanged(Location location);
}
