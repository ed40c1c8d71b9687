/*
 * Sends one HTTP request per call and returns the status with the body read fully into a string.
 * get and post build the request from name/value pairs and pass it to send, then ok turns any
 * status outside 200 to 299 into an HttpException. send can be called directly to receive replies
 * of every status.
 */
package cn.galvevio.youxi.http;

import cn.galvevio.youxi.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Blocking requests on HttpURLConnection; call from a worker thread. Parameters are sent
 * URL-encoded in UTF-8, in the query for get and as a form body for post.
 */
public class HttpClient {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 20000;
	/**
	 * Also used by WyxUtil for its form posts.
	 */
	public static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";

	public Response get(String url, List<BasicNameValuePair> params)
			throws HttpException {
		String query = encode(params);
		if (query.length() > 0) {
			// Uses "&" when the URL already has a query, e.g. "a?x=1" with y=2 gives "a?x=1&y=2".
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		return ok("GET", url, send("GET", url, null, null));
	}

	public Response post(String url, List<BasicNameValuePair> params)
			throws HttpException {
		// A null params list sends an empty body.
		return ok("POST", url, send("POST", url, FORM, encode(params).getBytes(StandardCharsets.UTF_8)));
	}

	private static String encode(List<BasicNameValuePair> params) {
		// Null gives an empty string, so get adds no "?".
		return (params == null) ? "" : URLEncodedUtils.format(params, "UTF-8");
	}

	private static Response ok(String method, String url, Response response)
			throws HttpException {
		int code = response.getStatusCode();
		// The message holds method, URL and code; the body is not included.
		if (code < 200 || code >= 300) {
			throw new HttpException(method + " " + url + ": HTTP " + code);
		}
		return response;
	}

	/**
	 * Sends body (none when null) as contentType. The reply of any status comes back, with the
	 * error body for a 4xx or 5xx.
	 */
	public Response send(String method, String url, String contentType, byte[] body)
			throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// Fixed-length mode sends Content-Length and streams the body instead of buffering
				// it in the connection.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			// For 4xx and 5xx getInputStream throws, so the error stream is read; when that is
			// null the body is empty.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return new Response(code, in == null ? "" : new String(FileUtils.toBytes(in), "UTF-8"));
		} catch (IOException e) {
			// Any IO failure, timeouts included, is wrapped with method and URL in the message.
			throw new HttpException(method + " " + url + ": " + e.getMessage(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
