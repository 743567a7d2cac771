/*
 * Reports whether the host Activity has been created by checking KonyMain's static context.
 */
package app.map;

import com.konylabs.android.KonyMain;

public class FeatureGate {

	/** The map module is available once the app's Activity is up. */
	public static boolean isAvailable() {
		return KonyMain.getActContext() != null;
	}
}
