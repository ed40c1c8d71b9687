package cn.galvevio.youxi.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Getters that take a null object: "" / 0 / false for a missing or null value.
 */
public class JSONUtils {

	public static String getString(JSONObject obj, String key) {
		if (obj == null || obj.isNull(key)) {
			return "";
		}
		return obj.optString(key, "");
	}

	public static int getInt(JSONObject obj, String key) {
		return obj == null ? 0 : obj.optInt(key, 0);
	}

	public static boolean getBoolean(JSONObject obj, String key) {
		return obj != null && obj.optBoolean(key, false);
	}

	/** null for blank or invalid text. */
	public static JSONObject parse2JSONObject(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** null for blank or invalid text. */
	public static JSONArray parse2JSONArray(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		try {
			return new JSONArray(text);
		} catch (Exception e) {
			return null;
		}
	}
}
