package cn.galvevio.youxi.http;

import cn.galvevio.youxi.task.TaskResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply's status code and its body, read in full.
 */
public class Response {

	private final int statusCode;
	private final String body;

	public Response(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String asString() {
		return body;
	}

	/**
	 * resultCode 1 with a JSONArray or a JSONObject, as the body is; any other body leaves the
	 * failure code.
	 */
	public TaskResult asTaskResult() {
		TaskResult result = new TaskResult();
		String text = body == null ? "" : body.trim();
		try {
			if (text.startsWith("[")) {
				result.resultObject = new JSONArray(text);
				result.resultCode = 1;
			} else if (text.startsWith("{")) {
				result.resultObject = new JSONObject(text);
				result.resultCode = 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
