/*
 * Holds an ID with left and right legend drawables.
 */
package au.com.soltedex.rainradar.data;

import android.graphics.drawable.Drawable;

public class LegendImage {
    public String id;
    public Drawable leftDrawable;
    public Drawable rightDrawable;
}
