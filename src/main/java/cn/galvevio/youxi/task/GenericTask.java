package cn.galvevio.youxi.task;

import android.os.AsyncTask;

/**
 * Runs _doInBackground on AsyncTask's worker and hands every phase to the listener, on the UI
 * thread.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {

	private TaskListener mListener;

	public void setListener(TaskListener listener) {
		mListener = listener;
	}

	protected abstract TaskResult _doInBackground(TaskParams... params);

	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExecute(this);
		}
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		if (mListener != null) {
			mListener.onPostExecute(this, result);
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if (mListener != null) {
			mListener.onProgressUpdate(this, values.length > 0 ? values[0] : null);
		}
	}

	@Override
	protected void onCancelled() {
		if (mListener != null) {
			mListener.onCancelled(this);
		}
	}
}
