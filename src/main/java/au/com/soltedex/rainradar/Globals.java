/*
 * Shared constants: animation duration and the Volley timeout multiplier.
 */
package au.com.soltedex.rainradar;

public class Globals {
    public static long ANIMATION_DURATION = 500;
    public static int VOLLEY_DEFAULT_TIMEOUT_MS_MULTIPLIER = 12;
}
