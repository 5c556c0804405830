/*
 * Holds one static flag shared by all code in the process; it is false until set.
 */
package au.com.soltedex.rainradar.ui;

public class FragmentUtils {
	public static boolean sDisableFragmentAnimations;
}
