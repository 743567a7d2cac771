/*
 * Holds a process-wide switch, which RouteSearchTest sets and then resets after each test.
 */
package app.map;

public class FeatureFlags {

	/** Set by the embedding app to send route searches through HttpTaskManager. */
	public static boolean useHttpTaskManager = false;
}
