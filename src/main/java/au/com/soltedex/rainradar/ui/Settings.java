/*
 * Reads and writes user settings in the app's default SharedPreferences: one boolean per overlay
 * id, and the frame rate. The setters use commit, so the value is on disk when they return.
 */
package au.com.soltedex.rainradar.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import au.com.soltedex.rainradar.Application;

public class Settings {

    public static boolean getTransparencySelected(String id, boolean defaultSelected) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        // Each overlay gets its own key, made from its id prefixed with "TRANSPARENCY_".
        return sp.getBoolean("TRANSPARENCY_" + id, defaultSelected);
    }

    public static void setTransparencySelected(String id, boolean selected) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("TRANSPARENCY_" + id, selected);
        editor.commit();
    }

    public static float getFrameRate() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        // When nothing has been saved, the frame rate is 0.4.
        return sp.getFloat("FRAME_RATE", 0.4f);
    }

    public static void setFrameRate(float frameRate) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat("FRAME_RATE", frameRate);
        editor.commit();
    }
}
