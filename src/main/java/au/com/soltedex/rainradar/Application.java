/*
 * Holds process-wide state in statics: the Application instance and a Volley request queue, both
 * set in onCreate, and a Model built by doCreate on the first getModel call. doCreate reads the
 * package version, creates the Model and loads it with favourite IDs stored as a JSON list in the
 * default shared preferences. The save methods write the selected link, the favourites and
 * per-link range indexes back to those same preferences with a blocking commit. They read mModel
 * directly, so getModel must have run first.
 */
package au.com.soltedex.rainradar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.soltedex.rainradar.data.Model;
import au.com.soltedex.rainradar.data.RadarLink;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.MapsInitializer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.util.ArrayList;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

public class Application extends android.app.Application {
    private static boolean mDoCreateHasBeenCalled;
    private static Application mInstance;
    private static Model mModel;
    private static RequestQueue mVolleyRequestQueue;
    public static int mVersionCode = -1;
    public static String mVersionName = "";

    public static Application getInstance() {
        return mInstance;
    }

    public static Context getContext() {
        return mInstance;
    }

    public static RequestQueue getVolleyRequestQueue() {
        return mVolleyRequestQueue;
    }

    public static Model getModel() {
        // The flag is set only at the end of doCreate, so the model is built on the first call and
        // reused after that.
        if (!mDoCreateHasBeenCalled) {
            FirebaseCrashlytics.getInstance().log("Application.getModel: mDoCreateHasBeenCalled was false");
            doCreate();
        }
        return mModel;
    }

    public static void saveLastSelectedRadarLink() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // A link without a state stores a null state ID; the link ID is stored either way.
        edit.putString("LAST_SELECTED_STATE_ID", mModel.mSelectedRadarLink.state != null ? mModel.mSelectedRadarLink.state.id : null);
        edit.putString("LAST_SELECTED_RADAR_LINK_ID", mModel.mSelectedRadarLink.getId());
        edit.commit();
    }

    public static void saveFavourites() {
        ArrayList<String> favouriteIds = new ArrayList<>();
        for (RadarLink radarLink : mModel.favourites) {
            favouriteIds.add(radarLink.getId());
        }
        // Only the IDs are kept, e.g. two favourites become a JSON array of two ID strings, the
        // form doCreate reads back.
        String json = new Gson().toJson(favouriteIds);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        edit.putString("FAVOURITES", json);
        edit.commit();
    }

    public static void saveRadarLinkSelectedRangeIndexes() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // The key joins the link ID with a fixed suffix, so each radar link keeps its own range
        // index.
        edit.putInt(mModel.mSelectedRadarLink.getId() + "-RLSRI", mModel.mSelectedRadarLink.selectedRangeIndex);
        edit.commit();
    }

    @Override
    public void onCreate() {
        // Set before anything else so that getContext and the Volley queue below have a context.
        mInstance = this;
        super.onCreate();
        MapsInitializer.initialize(this);
        FirebaseCrashlytics.getInstance().log("Application.onCreate");
        mVolleyRequestQueue = Volley.newRequestQueue(mInstance);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        FirebaseCrashlytics.getInstance().log("Application.onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        FirebaseCrashlytics.getInstance().log("Application.onTrimMemory");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        FirebaseCrashlytics.getInstance().log("Application.onTerminate");
    }

    public static void doCreate() {
        FirebaseCrashlytics.getInstance().log("Application.doCreate");
        Application application = getInstance();
        AndroidThreeTen.init(application);
        try {
            // If the lookup fails, the version fields keep their defaults of -1 and an empty
            // string.
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            mVersionName = packageInfo.versionName;
            mVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            mModel = new Model();
        } catch (Exception e) {
        }
        for (int i = 0; i < 1; i++) {
            Gson gson = new Gson();
            // With nothing stored, the default is an empty JSON list, so the model loads with no
            // favourites; the raw ArrayList holds the stored strings as parsed.
            ArrayList<String> favouriteIds = gson.fromJson(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("FAVOURITES", gson.toJson(new ArrayList<String>())), ArrayList.class);
            Instant now = Instant.now();
            mModel.load(favouriteIds);
            // Logs how many milliseconds the load took.
            Log.d("MODEL_LOAD", "" + Duration.between(now, Instant.now()).toMillis());
        }
        mDoCreateHasBeenCalled = true;
    }
}
