/*
 * Checks that MapUtils.decode turns an encoded polyline string into a list of tables keyed lat and
 * lon, returns null for a non-string argument and throws LuaError when given no argument at all.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.konylabs.vm.LuaError;
import com.konylabs.vm.LuaTable;

import org.junit.Test;

public class DecodeTest {

	@Test
	public void decodesPointsAndRejectsBadArguments() {
		LuaTable points = MapUtils.decode(new Object[] { "_p~iF~ps|U_ulLnnqC_mqNvxq`@" });
		double[][] expected = { { 38.5, -120.2 }, { 40.7, -120.95 }, { 43.252, -126.453 } };
		assertEquals(expected.length, points.size());
		for (int i = 0; i < expected.length; i++) {
			// Points are read from the table's list part in order and compared within 1e-9.
			LuaTable point = (LuaTable) points.list.get(i);
			assertEquals(expected[i][0], (Double) point.getTable("lat"), 1e-9);
			assertEquals(expected[i][1], (Double) point.getTable("lon"), 1e-9);
		}

		assertNull(MapUtils.decode(new Object[] { 12.0 }));
		try {
			MapUtils.decode(new Object[0]);
			fail("no arguments must throw");
		} catch (LuaError expectedError) {
		}
	}
}
