// Stand-in for the host runtime's value conversion.
package com.konylabs.api.util;

public class CommonUtil {

	/**
	 * Converts a script value: type 0 to Boolean, 1 to Double, 2 to String. Gives null for nil
	 * or for a value of another kind.
	 */
	public static Object Ч0427ЧЧ0427ЧЧ0427(Object value, int type) {
		if (type == 0 && value instanceof Boolean)
			return value;
		if (type == 1 && value instanceof Number)
			return ((Number) value).doubleValue();
		if (type == 2 && value instanceof String)
			return value;
		return null;
	}
}
