/*
 * Map lookup that returns null for a null map or a missing key.
 */
package cn.galvevio.youxi.util;

import java.util.Map;

public class MapUtils {

	public static String getString(Map<String, String> map, String key) {
		return map == null ? null : map.get(key);
	}
}
