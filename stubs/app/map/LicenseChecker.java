// Stand-in for the platform's licence service: it always refuses.
package app.map;

public class LicenseChecker {

	public static boolean isLicensed(int feature) {
		return false;
	}
}
