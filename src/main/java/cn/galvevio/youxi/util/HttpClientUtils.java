package cn.galvevio.youxi.util;

import java.net.HttpURLConnection;

public class HttpClientUtils {

	/** The ETag header of the response, null when absent. */
	public static String getETag(HttpURLConnection conn) {
		return conn.getHeaderField("ETag");
	}
}
