/*
 * Checks two MapUtils behaviours under Robolectric. postSuccess and postError must deliver their
 * arguments to a script Function through the main looper and drop a call whose Function is null.
 * getInstance must return null until the host Activity exists, and then the same DefaultMapUtils
 * object on every call.
 */
package app.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaTable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {

	@Test
	public void postsArgumentsToTheScriptHandler() {
		final List<Object[]> calls = new ArrayList<Object[]>();
		Function record = new Function() {
			public void execute(Object[] args) {
				calls.add(args);
			}
		};
		LuaTable table = new LuaTable();
		MapUtils.postSuccess(table, record);
		MapUtils.postError(MapUtils.ERROR_NOT_FOUND, "missing", record);
		MapUtils.postSuccess(table, null);
		MapUtils.postError(MapUtils.ERROR_UNKNOWN, "dropped", null);
		// Idling the main looper runs the queued posts, so the count below is taken only after
		// they have run.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, calls.size());
		assertArrayEquals(new Object[] { table }, calls.get(0));
		// The error code is expected as a Double, 1.0 for ERROR_NOT_FOUND, followed by the
		// message.
		assertArrayEquals(new Object[] { 1.0, "missing" }, calls.get(1));
	}

	@Test
	public void sharedInstanceWaitsForTheActivity() throws Exception {
		Field context = KonyMain.class.getDeclaredField("context");
		context.setAccessible(true);
		// Clears the stub's static Activity and the cached instance another test may have left, so
		// getInstance starts from nothing.
		context.set(null, null);
		MapUtils.INSTANCE = null;

		assertNull(MapUtils.getInstance());
		// setup drives onCreate, which stores the Activity in the stub's static field.
		Robolectric.buildActivity(KonyMain.class).setup();
		MapUtils instance = MapUtils.getInstance();
		assertTrue(instance instanceof DefaultMapUtils);
		assertSame(instance, MapUtils.getInstance());
	}
}
