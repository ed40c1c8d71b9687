/*
 * Helpers for the Wyx SDK: sorted parameter strings for requests and signatures, a timestamp in
 * seconds, device and metadata lookups, and a blocking request. encodeUrl and encodeUrl2 share
 * join, which orders keys and skips null and byte[] values. openUrl sends encodeUrl's string as a
 * GET query or a form post, and builds a multipart body with multipartBody when any parameter is a
 * byte array.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.MetadataUtils;
import cn.galvevio.youxi.util.PhoneUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Wyx SDK 工具类：签名串、HTTP 请求、元数据
 */
public class WyxUtil {

	/**
	 * Separates multipart parts; it must not occur inside any part's content.
	 */
	private static final String BOUNDARY = "----WyxSdkFormBoundary7d4a6d158c9";

	public static String getApplicationMetaData(Context context, String key) {
		return MetadataUtils.getMetadata(context, key);
	}

	public static String getDeviceId(Context context) {
		return PhoneUtils.getIMEI(context);
	}

	/**
	 * 秒级时间戳
	 */
	public static long getTimestamp() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * 按参数名排序，拼成 k1=v1&k2=v2（值经 UTF-8 URL 编码），既作请求串也作签名串
	 */
	public static String encodeUrl(Bundle params) {
		return join(params, true);
	}

	/**
	 * 支付签名串：按参数名排序的 k1=v1&k2=v2（值不编码）后接 secret
	 */
	public static String encodeUrl2(Bundle params, String secret) {
		return join(params, false) + secret;
	}

	private static String join(Bundle params, boolean encode) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		List<String> keys = new ArrayList<String>(params.keySet());
		// Sorted by String order, so uppercase keys come before lowercase, e.g. "B" before "a".
		Collections.sort(keys);
		for (String key : keys) {
			Object value = params.get(key);
			// byte[] values are file data for multipart posts and never enter a query or
			// signature.
			if (value == null || value instanceof byte[]) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("&");
			}
			// Form encoding turns a space into "+", e.g. "a b" gives "a+b".
			sb.append(encode ? encode(key) : key).append("=")
					.append(encode ? encode(String.valueOf(value)) : String.valueOf(value));
		}
		return sb.toString();
	}

	public static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch does not occur.
			return s;
		}
	}

	/**
	 * sessionKey 最后一个 "_" 之后的部分即用户 uid
	 */
	public static String getCurrentUserId(String sessionKey) {
		if (sessionKey == null) {
			return null;
		}
		// Without "_" lastIndexOf gives -1 and the whole key returns; e.g. "abc_123" gives "123".
		return sessionKey.substring(sessionKey.lastIndexOf("_") + 1);
	}

	public static void clearCookies(Context context) {
		// Removes every WebView cookie of the app.
		CookieManager.getInstance().removeAllCookie();
	}

	public static JSONObject parseToJSON(String str) {
		return JSONUtils.parse2JSONObject(str);
	}

	/**
	 * 同步 HTTP 请求。GET 参数接在 URL 后；POST 为表单，含 byte[] 参数时以 multipart 上传。
	 * 返回响应正文（出错状态码时为错误正文）。
	 */
	public static String openUrl(String url, String method, Bundle params) throws IOException, HttpException {
		String query = encodeUrl(params);
		// Any method other than POST, null included, is sent as GET.
		if (!"POST".equalsIgnoreCase(method)) {
			if (query.length() > 0) {
				url += (url.indexOf('?') == -1 ? "?" : "&") + query;
			}
			return new HttpClient().send("GET", url, null, null).asString();
		}
		// One byte[] value switches the whole post to multipart.
		if (params != null) {
			for (String key : params.keySet()) {
				if (params.get(key) instanceof byte[]) {
					return new HttpClient().send("POST", url, "multipart/form-data; boundary=" + BOUNDARY,
							multipartBody(params)).asString();
				}
			}
		}
		// The form body is the same sorted, encoded string a GET would carry.
		return new HttpClient().send("POST", url, HttpClient.FORM, query.getBytes("UTF-8")).asString();
	}

	private static byte[] multipartBody(Bundle params) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<String> keys = new ArrayList<String>(params.keySet());
		Collections.sort(keys);
		// Null values are skipped; byte[] values go as file parts named <key>.png, the rest as
		// plain fields.
		for (String key : keys) {
			Object value = params.get(key);
			if (value == null) {
				continue;
			}
			out.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
			if (value instanceof byte[]) {
				out.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key
						+ ".png\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write((byte[]) value);
			} else {
				out.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
						+ String.valueOf(value)).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary ends with "--".
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}
