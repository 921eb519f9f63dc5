/*
 * Null-safe string emptiness checks: null and "" both count as empty.
 */
package at.gv.egovernment.moa.sig.tsl.utils;

public class MiscUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}
}
