/*
 * Shared static helpers. The last known location is saved in default SharedPreferences as a
 * Base64-encoded Parcel. dp values are converted to pixels using cached system display metrics. A
 * persisted counter decides when to ask for a review. The class cannot be instantiated.
 */
package au.com.soltedex.rainradar.ui;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import au.com.soltedex.rainradar.Application;

import java.util.Calendar;
import java.util.Random;

public class Utils {

    private Utils() {
        // Utility class.
    }

    public static Location getLastKnownLocation() {
        Location lastKnownLocation = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        // Returns null when no location has been stored.
        String lastKnownLocationData = sp.getString("LAST_KNOWN_LOCATION", "");
        if (lastKnownLocationData != "") {
            byte[] byteArray = Base64.decode(lastKnownLocationData, Base64.DEFAULT);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(byteArray, 0, byteArray.length);
            // unmarshall leaves the read position at the end of the data, so it is moved back to
            // the start before the Location is read.
            parcel.setDataPosition(0);
            lastKnownLocation = Location.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        }
        return lastKnownLocation;
    }

    public static void setLastKnownLocation(Location lastKnownLocation) {
        // A null location is ignored, and the previously stored one stays.
        if (lastKnownLocation != null) {
            Parcel parcel = Parcel.obtain();
            lastKnownLocation.writeToParcel(parcel, 0);
            byte[] byteArray = parcel.marshall();
            parcel.recycle();
            byteArray = Base64.encode(byteArray, Base64.DEFAULT);
            String lastKnownLocationData = new String(byteArray);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("LAST_KNOWN_LOCATION", lastKnownLocationData);
            editor.commit();
        }
    }

    /**
     * -99.99 marks the metrics as not loaded yet; mDensity is used only for that check.
     */
    private static float mDensity = -99.99f;
    private static DisplayMetrics mDisplayMetrics;

    public static float dpToPxF(float dp) {
        if (mDensity < -99) {
            mDisplayMetrics = Resources.getSystem().getDisplayMetrics();
            mDensity = mDisplayMetrics.density;
        }
        // For dp units this is dp times density; with density 2.0, 8 dp gives 16.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mDisplayMetrics);
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest whole pixel, so 8 dp at density 1.5 gives 12.
        return Math.round(dpToPxF(dp));
    }

    public static void setViewBackgroundToRandomColor(View view) {
        Random rnd = new Random();
        // Alpha 255 keeps the colour fully opaque; each channel is drawn from 0 to 255.
        view.setBackgroundColor(Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)));
    }

    private static int getReviewCounter() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        return sp.getInt("REVIEW_COUNTER", 0);
    }

    private static void setReviewCounter(int reviewCounter) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("REVIEW_COUNTER", reviewCounter);
        // apply writes in the background, unlike the commit calls used elsewhere.
        editor.apply();
    }

    public static boolean shouldPromptForReview() {
        int reviewCounter = getReviewCounter();
        // The counter goes up on every call, but the test below uses the value from before the
        // increment.
        setReviewCounter(reviewCounter + 1);
        boolean haveWeHadItForAtLeast7Days = false;
        long firstInstallTime;
        try {
            PackageInfo packageInfo = Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ex) {
            firstInstallTime = Calendar.getInstance().getTimeInMillis() - ((long) 24 * 10 * 60 * 60 * 1000); // default to 10 days ago
        }
        if ((Calendar.getInstance().getTimeInMillis() - firstInstallTime) > ((long) 24 * 7 * 60 * 60 * 1000)) {
            haveWeHadItForAtLeast7Days = true;
        }
        // Counter values 0, 5, 10 and so on pass, which are the 1st, 6th and 11th calls, and the
        // age check must also hold. If the package lookup fails, the install counts as 10 days
        // old, so only the counter decides.
        return (reviewCounter % 5 == 0) && haveWeHadItForAtLeast7Days;
    }
}
