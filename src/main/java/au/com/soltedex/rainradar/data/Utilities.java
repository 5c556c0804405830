/*
 * Turns a Volley error into text: the status code and message when a network response exists, as
 * in "404: message", otherwise fixed wording.
 */
package au.com.soltedex.rainradar.data;

import com.android.volley.VolleyError;

public class Utilities {

	/**
	 * Private, so the class of static helpers cannot be instantiated.
	 */
	private Utilities() {
	}

	public static String volleyErrorToString(VolleyError volleyError) {
		if (volleyError != null) {
			if (volleyError.networkResponse != null) {
				return volleyError.networkResponse.statusCode + ": " + volleyError.getLocalizedMessage();
			} else {
				return "Unknown network response status code (network response was null): " + volleyError.getLocalizedMessage();
			}
		} else {
			return "There are no error details as 'error' was null";
		}
	}
}
