package cn.galvevio.youxi.downloader;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.IBinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Watches the download table: starts a DownloadThread for each pending row and keeps the
 * notifications current. The reads run on an update thread, again after every change of the
 * table.
 */
public class DownloadService extends Service {
	private SystemFacade mSystemFacade;
	private DownloadNotification mNotifier;
	private ContentObserver mObserver;
	/** Used by the update thread only. */
	private final HashMap<Long, DownloadInfo> mDownloads = new HashMap<Long, DownloadInfo>();
	private Thread mUpdateThread;
	private boolean mPendingUpdate;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mSystemFacade = new RealSystemFacade(this);
		mNotifier = new DownloadNotification(this, mSystemFacade);
		mObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				updateFromProvider();
			}
		};
		getContentResolver().registerContentObserver(Downloads.ALL_DOWNLOADS_CONTENT_URI, true,
				mObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		updateFromProvider();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	synchronized void updateFromProvider() {
		mPendingUpdate = true;
		if (mUpdateThread == null) {
			mUpdateThread = new Thread("DownloadService") {
				@Override
				public void run() {
					while (true) {
						synchronized (DownloadService.this) {
							if (!mPendingUpdate) {
								mUpdateThread = null;
								return;
							}
							mPendingUpdate = false;
						}
						update();
					}
				}
			};
			mUpdateThread.start();
		}
	}

	private void update() {
		// Taken before the rows are read: a thread ending later has written its final status by
		// then, or is still counted here.
		Set<Long> active = new HashSet<Long>();
		for (DownloadInfo info : mDownloads.values()) {
			if (info.mHasActiveThread) {
				active.add(info.mId);
			}
		}
		Cursor c = getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, null,
				"deleted = ?", new String[] { "0" }, "_id ASC");
		if (c == null) {
			return;
		}
		Set<Long> ids = new HashSet<Long>();
		try {
			while (c.moveToNext()) {
				long id = c.getLong(c.getColumnIndexOrThrow("_id"));
				ids.add(id);
				DownloadInfo info = mDownloads.get(id);
				if (info == null) {
					info = new DownloadInfo();
					mDownloads.put(id, info);
				}
				info.readFrom(c);
				if (!active.contains(id) && info.isReadyToStart()) {
					info.mHasActiveThread = true;
					new DownloadThread(this, info).start();
				}
			}
		} finally {
			c.close();
		}
		mDownloads.keySet().retainAll(ids);
		mNotifier.updateNotification(mDownloads.values());
	}
}
