/*
 * Empty versions of the TaskListener callbacks, so a subclass overrides only those it needs.
 */
package cn.galvevio.youxi.task;

public abstract class TaskAdapter implements TaskListener {

	public void onPreExecute(GenericTask task) {
	}

	public void onPostExecute(GenericTask task, TaskResult result) {
	}

	public void onProgressUpdate(GenericTask task, Object param) {
	}

	public void onCancelled(GenericTask task) {
	}
}
