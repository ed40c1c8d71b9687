package cn.galvevio.youxi.http;

import cn.galvevio.youxi.util.FileUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

	public Response get(String url, List<BasicNameValuePair> params)
			throws HttpException {
		String query = encode(params);
		if (query.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		return request("GET", url, null);
	}

	public Response post(String url, List<BasicNameValuePair> params)
			throws HttpException {
		return request("POST", url, encode(params));
	}

	private static String encode(List<BasicNameValuePair> params) {
		return (params == null) ? "" : URLEncodedUtils.format(params, "UTF-8");
	}

	private Response request(String method, String url, String form)
			throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (form != null) {
				byte[] data = form.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new HttpException(method + " " + url + ": HTTP " + code);
			}
			return new Response(new String(FileUtils.toBytes(conn.getInputStream()), "UTF-8"));
		} catch (IOException e) {
			throw new HttpException(method + " " + url + ": " + e.getMessage(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
