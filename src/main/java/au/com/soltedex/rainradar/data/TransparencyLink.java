/*
 * Wraps a Transparency; the package-private field is read by Range.
 */
package au.com.soltedex.rainradar.data;

public class TransparencyLink {
	Transparency transparency;
}
