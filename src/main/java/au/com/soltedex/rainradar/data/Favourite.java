/*
 * Declares an empty class with no fields or methods.
 */
package au.com.soltedex.rainradar.data;

public class Favourite {
}
