/*
 * Holds the raw values stored in the download table: control flags, notification visibility,
 * status codes and the broadcast actions and extra. The two URIs are static and not final, so they
 * are null until assigned.
 */
package cn.galvevio.youxi.downloader;

import android.net.Uri;

/**
 * Raw values of the download table. The URIs are set by BaseApplication.onCreate from the
 * provider's authority.
 */
public class Downloads {
	public static Uri CONTENT_URI;
	public static Uri ALL_DOWNLOADS_CONTENT_URI;

	public static final String ACTION_DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";
	public static final String ACTION_HIDE = "android.intent.action.DOWNLOAD_HIDE";
	public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";

	public static final int CONTROL_RUN = 0;
	public static final int CONTROL_PAUSED = 1;

	public static final int VISIBILITY_VISIBLE = 0;
	public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;
	public static final int VISIBILITY_HIDDEN = 2;

	/**
	 * Statuses below 200 are unfinished; DownloadThread and DownloadReceiver both use 200 as the
	 * boundary.
	 */
	public static final int STATUS_PENDING = 190;
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_PAUSED_BY_APP = 193;
	public static final int STATUS_WAITING_FOR_NETWORK = 195;
	public static final int STATUS_QUEUED_FOR_WIFI = 196;
	public static final int STATUS_SUCCESS = 200;
	/** 项目扩展：已安装 */
	public static final int STATUS_INSTALLED = 201;
	/**
	 * Set by DownloadThread for a reply that is not 200, a 206 to a range request, 4xx or 5xx.
	 */
	public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
	public static final int STATUS_HTTP_DATA_ERROR = 495;
	public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 499;

	/**
	 * True for all of 2xx, including 201, and for 4xx and 5xx, so the local errors 494 to 499
	 * count as completed too.
	 */
	public static boolean isStatusCompleted(int status) {
		return (status >= 200 && status < 300) || (status >= 400 && status < 600);
	}

	public static boolean isStatusPaused(int status) {
		return status == STATUS_PAUSED_BY_APP;
	}
}
