package cn.galvevio.youxi.util;

/**
 * URL-safe Base64 without padding, used for cache file names (no '/', '+' or '=').
 */
public class Base64 {

	public static String encode(byte[] data, int off, int len) {
		return android.util.Base64.encodeToString(data, off, len,
				android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
	}
}
