/*
 * Reads the cached "clientconfig" response without any network request, and returns its "type" and
 * "extra" values in a map. Type defaults to TYPE_2 when the parsed value is blank.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONObject;

public class ClientConfigUtils {

	public static final String TYPE_1 = "1";
	public static final String TYPE_2 = "2";
	public static final String TYPE_3 = "3";
	public static final String TYPE_4 = "4";

	public static HashMap<String, String> getConfig(Context context) {
		Bundle params = new Bundle();
		// The Bundle must match the one saveCache stored, because the cache key is derived from
		// it.
		params.putString("cmd", "clientconfig");
		JSONObject jsonResult = JSONUtils.parse2JSONObject(CacheUtils.getCache(
				context, params));
		String type = JSONUtils.getString(jsonResult, "type");
		String extra = JSONUtils.getString(jsonResult, "extra");
		if (StringUtils.isBlank(type))
			type = TYPE_2;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", type);
		map.put("extra", extra);
		return map;
	}
}
