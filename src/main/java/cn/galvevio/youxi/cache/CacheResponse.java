package cn.galvevio.youxi.cache;

import cn.galvevio.youxi.task.TaskResult;

public interface CacheResponse {
	/**
	 * A cached body comes as a JSONArray; a network body as the JSONArray or JSONObject it is.
	 */
	void doResonse(Object result);

	void doError(TaskResult result);

	void doDataEmpty();
}
