package cn.galvevio.youxi.downloader;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * One row of the download table as DownloadService last read it.
 */
class DownloadInfo {
	long mId;
	String mUri;
	String mHint;
	String mFileName;
	String mMimeType;
	String mTitle;
	String mDescription;
	String mPackage;
	String mAppPackageName;
	int mAllowedNetworkTypes;
	int mVisibility;
	int mControl;
	int mStatus;
	long mTotalBytes;
	long mCurrentBytes;
	/** Set while a DownloadThread runs this row; read and written by several threads. */
	volatile boolean mHasActiveThread;

	void readFrom(Cursor c) {
		mId = c.getLong(c.getColumnIndexOrThrow("_id"));
		mUri = c.getString(c.getColumnIndexOrThrow("uri"));
		mHint = c.getString(c.getColumnIndexOrThrow("hint"));
		mFileName = c.getString(c.getColumnIndexOrThrow("_data"));
		mMimeType = c.getString(c.getColumnIndexOrThrow("mimetype"));
		mTitle = c.getString(c.getColumnIndexOrThrow("title"));
		mPackage = c.getString(c.getColumnIndexOrThrow("notificationpackage"));
		mAppPackageName = c.getString(c.getColumnIndexOrThrow("app_package_name"));
		mAllowedNetworkTypes = c.getInt(c.getColumnIndexOrThrow("allowed_network_types"));
		mVisibility = c.getInt(c.getColumnIndexOrThrow("visibility"));
		mControl = c.getInt(c.getColumnIndexOrThrow("control"));
		mStatus = c.getInt(c.getColumnIndexOrThrow("status"));
		mTotalBytes = c.getLong(c.getColumnIndexOrThrow("total_bytes"));
		mCurrentBytes = c.getLong(c.getColumnIndexOrThrow("current_bytes"));
	}

	/**
	 * Pending rows, and rows left running when the process ended, start a thread. One whose
	 * control was set to paused meanwhile is turned to paused by it.
	 */
	boolean isReadyToStart() {
		return mStatus == Downloads.STATUS_PENDING || mStatus == Downloads.STATUS_RUNNING;
	}

	/**
	 * Returns 0 when the active network is one the request allows, otherwise the raw status to
	 * wait in.
	 */
	int checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return Downloads.STATUS_WAITING_FOR_NETWORK;
		}
		int type = ni.getType() == ConnectivityManager.TYPE_WIFI ? DownloadManager.NETWORK_WIFI
				: DownloadManager.NETWORK_MOBILE;
		if ((mAllowedNetworkTypes & type) != 0) {
			return 0;
		}
		return mAllowedNetworkTypes == DownloadManager.NETWORK_WIFI ? Downloads.STATUS_QUEUED_FOR_WIFI
				: Downloads.STATUS_WAITING_FOR_NETWORK;
	}
}
