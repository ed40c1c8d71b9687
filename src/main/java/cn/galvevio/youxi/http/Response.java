package cn.galvevio.youxi.http;

import cn.galvevio.youxi.task.TaskResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a successful (2xx) reply, read in full.
 */
public class Response {

	private final String body;

	public Response(String body) {
		this.body = body;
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
