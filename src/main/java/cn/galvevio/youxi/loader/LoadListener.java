/*
 * Callbacks for a load's progress, as current of total, and its end in success or error.
 */
package cn.galvevio.youxi.loader;

public interface LoadListener {
	void onError();

	void onProgress(int current, int total);

	void onComplete();
}
