/*
 * Plays the host for MapUtils under Robolectric. It creates the Activity first, because
 * getInstance stays null until then, and decodes the -Dpolyline value, printing each point. It
 * then searches routes between two tables given by address rather than lat and lon, and prints
 * whichever callback fires.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.map.MapUtils;

import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaTable;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part: starts the app's Activity, makes a script's calls with the values given
 * as -Dpolyline, -Durl, -Dorigin and -Ddestination, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class MapExample {

	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(KonyMain.class).setup();

		LuaTable points = MapUtils.decode(new Object[] { System.getProperty("polyline", "") });
		for (Object point : points.list) {
			LuaTable latLon = (LuaTable) point;
			System.out.println("point " + latLon.getTable("lat") + ", " + latLon.getTable("lon"));
		}

		LuaTable search = new LuaTable();
		search.setTable("directionServiceUrl", System.getProperty("url", ""));
		search.setTable("origin", address(System.getProperty("origin", "")));
		search.setTable("destination", address(System.getProperty("destination", "")));
		MapUtils.searchRoutes(new Object[] { search, printer("searchRoutes success"), printer("searchRoutes error") });
		// One idle runs only the callbacks already queued on the main looper; anything posted
		// after it is never printed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static LuaTable address(String value) {
		LuaTable location = new LuaTable();
		location.setTable("address", value);
		return location;
	}

	private static Function printer(final String name) {
		return new Function() {
			public void execute(Object[] args) {
				System.out.println(name + " " + Arrays.toString(args));
			}
		};
	}
}
