// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics). The real one needs
// the maker's own Firebase project, which cannot be had; this one writes each log line to
// android.util.Log instead of a crash report.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void log(String message) {
        Log.d("Crashlytics", message);
    }
}
