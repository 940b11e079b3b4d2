/*
 * Accepts coordinates inside latitude ±90 and longitude ±180, but rejects exactly 0,0.
 */
package ee.lanlerel.find.util;

public class LocationHelper {

	public static boolean isLocationValid(double latitude, double longitude) {
		return !(
				(latitude == 0 && longitude == 0)
						|| latitude < -90
						|| latitude > 90
						|| longitude < -180
						|| longitude > 180);
	}

}
