/*
 * Sits between the main view and the app-wide model. Most handlers log a Crashlytics breadcrumb,
 * update the shared model from Application.getModel() or persist through Application, and then
 * tell the view what to show. attach must run before any handler, because each handler calls the
 * stored view and detach leaves that reference unchanged.
 */
package au.com.soltedex.rainradar.ui;

import android.location.Location;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.data.RadarLink;
import au.com.soltedex.rainradar.data.State;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MainPresenter implements IMainPresenter {
    /**
     * Stays null until attach, so a handler called earlier throws a NullPointerException.
     */
    private IMainView mView = null;

    @Override
    public void attach(IMainView view) {
        mView = view;
    }

    @Override
    public void detach() {}

    @Override
    public void onViewInitialized() {}

    @Override
    public void onShowFavourites() {
        FirebaseCrashlytics.getInstance().log("MainPresenter.onShowFavourites");
        mView.showFavourites();
    }

    @Override
    public void onShowNearest() {
        FirebaseCrashlytics.getInstance().log("MainPresenter.onShowNearest");
        mView.showNearest();
    }

    @Override
    public void onShowMap() {
        FirebaseCrashlytics.getInstance().log("MainPresenter.onShowMap");
        mView.showMap();
    }

    @Override
    public void onShowList() {
        FirebaseCrashlytics.getInstance().log("MainPresenter.onShowList");
        mView.showList();
    }

    @Override
    public void onShowMore() {
        FirebaseCrashlytics.getInstance().log("MainPresenter.onShowMore");
        mView.showMore();
    }

    @Override
    public void onLocationChanged(Location location) {
        FirebaseCrashlytics.getInstance().log("MainPresenter.onLocationChanged");
        // The model recomputes its nearest links first, so the view receives the list that matches
        // the new location.
        Application.getModel().onLocationChanged(location);
        mView.showNearestRadarLinks(Application.getModel().nearestRadarLinks);
    }

    @Override
    public void onRadarLinkClicked(RadarLink radarLink) {
        // radarLink must be non-null because toString is called on it for the log.
        FirebaseCrashlytics.getInstance().log("MainPresenter.onRadarLinkClicked: "+radarLink.toString());
        // The selection is stored before saving and before the view is told, so both run after the
        // model holds the new link.
        Application.getModel().mSelectedRadarLink = radarLink;
        Application.saveLastSelectedRadarLink();
        mView.showRadarLink();
    }

    @Override
    public void onLastSelectedRadarLinkClicked(RadarLink radarLink) {
        FirebaseCrashlytics.getInstance().log("MainPresenter.onLastSelectedRadarLinkClicked: "+radarLink.toString());
        Application.getModel().mSelectedRadarLink = radarLink;
        Application.saveLastSelectedRadarLink();
        mView.showLastSelectedRadarLink();
    }

    @Override
    public void onStateClicked(State state) {
        // Unlike a radar link selection, a selected state is kept only in the model and is not
        // saved.
        FirebaseCrashlytics.getInstance().log("MainPresenter.onStateClicked: "+state.toString());
        Application.getModel().mSelectedState = state;
        mView.showState();
    }

    @Override
    public void onLastSelectedStateClicked(State state) {
        FirebaseCrashlytics.getInstance().log("MainPresenter.onLastSelectedStateClicked: "+state.toString());
        Application.getModel().mSelectedState = state;
        mView.showLastSelectedState();
    }

    @Override
    public void onFavouriteToggled() {
        FirebaseCrashlytics.getInstance().log("MainPresenter.onFavouriteToggled");
        // Toggles membership of the selected link: if it is already a favourite it is removed,
        // otherwise it is added, so two taps restore the original list. Favourites are saved after
        // either branch.
        if (Application.getModel().favourites.contains(Application.getModel().mSelectedRadarLink)) {
            Application.getModel().favourites.remove(Application.getModel().mSelectedRadarLink);
            mView.favouriteRemoved();
        } else {
            Application.getModel().favourites.add(Application.getModel().mSelectedRadarLink);
            mView.favouriteAdded();
        }
        Application.saveFavourites();
    }

    @Override
    public void onHelpClicked() {
        // Help, settings and frame-rate events go to the view without a Crashlytics log.
        mView.showHelp();
    }

    @Override
    public void onSettingsClicked() {
        mView.showSettings();
    }

    @Override
    public void onFrameRateClicked() {
        mView.showFrameRate();
    }

    @Override
    public void onFrameRateSelected(float frameRate) {
        // The new rate is stored before the view is notified, so the view can read the updated
        // setting.
        Settings.setFrameRate(frameRate);
        mView.frameRateChanged();
    }
}
