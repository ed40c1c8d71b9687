/*
 * GenericTask calls onPreExecute before its background work and onPostExecute with the result,
 * both on the UI thread.
 */
package cn.galvevio.youxi.task;

public interface TaskListener {
	String getName();

	void onPreExecute(GenericTask task);

	void onPostExecute(GenericTask task, TaskResult result);

	void onProgressUpdate(GenericTask task, Object param);

	void onCancelled(GenericTask task);
}
