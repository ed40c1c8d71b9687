package cn.galvevio.youxi.app.game;

import android.database.Cursor;
import android.database.DataSetObserver;

import cn.galvevio.youxi.downloader.DownloadQueue;

/**
 * Runs after the global download cursor is requeried (MyContentObserver): rebuilds AdapterCache
 * from the new rows and wakes DownloadQueue's worker, which reads them to free a finished slot
 * and start the next queued download, then refreshes the registered adapters.
 */
public class MyDataSetObserver extends DataSetObserver {
	Cursor mDateSortedCursor;

	public MyDataSetObserver(Cursor mDateSortedCursor) {
		this.mDateSortedCursor = mDateSortedCursor;
	}

	@Override
	public void onChanged() {
		DownloadQueue.LoopQueueThread worker = DownloadQueue.loopQueueThread;
		if (worker == null) {
			AdapterCache.generateHashMapCacheForAdapter(mDateSortedCursor);
			return;
		}
		// The worker reads AdapterCache under this lock, so the map is rebuilt under it too.
		synchronized (worker) {
			AdapterCache.generateHashMapCacheForAdapter(mDateSortedCursor);
			worker.notify();
		}
	}
}
