package cn.galvevio.youxi.cache;

import cn.galvevio.youxi.task.TaskResult;

public interface CacheResponse {
	/**
	 * The body, cached or from the network, as the JSONArray or JSONObject it is.
	 */
	void doResponse(Object result);

	void doError(TaskResult result);

	void doDataEmpty();
}
