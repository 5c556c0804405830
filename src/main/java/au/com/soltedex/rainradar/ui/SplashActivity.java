/*
 * Short start-up activity. It logs each lifecycle callback to Crashlytics, and once its window is
 * attached it runs the application's setup, starts MainActivity and finishes itself. A static
 * field exposes the live instance through getInstance while the activity exists.
 */
package au.com.soltedex.rainradar.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import au.com.soltedex.rainradar.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy; null when no splash activity exists.
     */
    private static SplashActivity mInstance;

    public static SplashActivity getInstance() {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so getInstance returns this activity during its own creation.
        // It is cleared again when this activity is destroyed.
        mInstance = this;
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("SplashActivity.onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseCrashlytics.getInstance().log("SplashActivity.onStart");
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("SplashActivity.onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        FirebaseCrashlytics.getInstance().log("SplashActivity.onSaveInstanceState");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        FirebaseCrashlytics.getInstance().log("SplashActivity.onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseCrashlytics.getInstance().log("SplashActivity.onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        FirebaseCrashlytics.getInstance().log("SplashActivity.onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FirebaseCrashlytics.getInstance().log("SplashActivity.onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still points at this activity, so destroying an older
        // instance does not wipe the field set by a newer one.
        if (mInstance == this) {
            mInstance = null;
        }
        FirebaseCrashlytics.getInstance().log("SplashActivity.onDestroy");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        FirebaseCrashlytics.getInstance().log("SplashActivity.onAttachedToWindow");
        // Setup runs here rather than in onCreate, so it happens only after the splash window is
        // attached.
        Intent mainActivity = new Intent(this, MainActivity.class);
        // doCreate is called before MainActivity is started; finish then closes this activity so
        // it does not stay in the back stack.
        Application.doCreate();
        startActivity(mainActivity);
        finish();
    }
}
