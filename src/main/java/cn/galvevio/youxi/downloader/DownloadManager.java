package cn.galvevio.youxi.downloader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's download manager: requests go into DownloadProvider's table and DownloadService runs
 * them. Queries return the public columns; raw statuses are translated to 1 pending, 2 running,
 * 4 paused, 8 successful, 16 failed and 32 installed.
 */
public class DownloadManager {
	public static final int NETWORK_MOBILE = 1;
	public static final int NETWORK_WIFI = 2;

	/** Raw status ranges of each public status, in the order of its bit. */
	private static final String[] STATUS_WHERE = {
			"status = " + Downloads.STATUS_PENDING,
			"status = " + Downloads.STATUS_RUNNING,
			"status BETWEEN " + Downloads.STATUS_PAUSED_BY_APP + " AND " + Downloads.STATUS_QUEUED_FOR_WIFI,
			"status = " + Downloads.STATUS_SUCCESS,
			"status BETWEEN 400 AND 599",
			"status = " + Downloads.STATUS_INSTALLED };

	private static final String[] PROJECTION = {
			"_id",
			"title",
			"uri",
			"icon_url",
			"app_package_name",
			"visibility",
			"mimetype AS media_type",
			"total_bytes AS total_size",
			"current_bytes AS bytes_so_far",
			"lastmod AS last_modified_timestamp",
			"'file://' || _data AS local_uri",
			"CASE WHEN " + STATUS_WHERE[0] + " THEN 1 WHEN " + STATUS_WHERE[1] + " THEN 2 WHEN "
					+ STATUS_WHERE[2] + " THEN 4 WHEN " + STATUS_WHERE[3] + " THEN 8 WHEN "
					+ STATUS_WHERE[5] + " THEN 32 ELSE 16 END AS status",
			// Paused: 2 waiting for network, 3 queued for Wi-Fi, 4 other. Failed: the HTTP code,
			// or 1000-1009 as in android.app.DownloadManager.
			"CASE status WHEN 195 THEN 2 WHEN 196 THEN 3 WHEN 193 THEN 4"
					+ " WHEN 499 THEN 1007 WHEN 494 THEN 1002 WHEN 495 THEN 1004"
					+ " ELSE CASE WHEN status BETWEEN 400 AND 487 OR status BETWEEN 500 AND 599 THEN status"
					+ " WHEN status BETWEEN 488 AND 499 THEN 1000 ELSE 0 END END AS reason" };

	private final ContentResolver mResolver;
	private final String mPackageName;
	private boolean mAccessAll;

	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
		mPackageName = packageName;
	}

	public void setAccessAllDownloads(boolean accessAllDownloads) {
		mAccessAll = accessAllDownloads;
	}

	private Uri baseUri() {
		return mAccessAll ? Downloads.ALL_DOWNLOADS_CONTENT_URI : Downloads.CONTENT_URI;
	}

	private Uri rowUri(long id) {
		return ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
	}

	public long enqueue(Request request) {
		Uri row = mResolver.insert(Downloads.CONTENT_URI, request.toContentValues(mPackageName));
		return ContentUris.parseId(row);
	}

	public Cursor query(Query query) {
		return query.runQuery(mResolver, PROJECTION, baseUri());
	}

	/** Reads the raw status and control of a row, or null when there is no such row. */
	private int[] readRow(long id) {
		Cursor c = mResolver.query(rowUri(id), new String[] { "status", "control", "visibility" },
				null, null, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? new int[] { c.getInt(0), c.getInt(1), c.getInt(2) } : null;
		} finally {
			c.close();
		}
	}

	private void pause(long id) {
		ContentValues v = new ContentValues();
		v.put("control", Downloads.CONTROL_PAUSED);
		v.put("status", Downloads.STATUS_PAUSED_BY_APP);
		mResolver.update(rowUri(id), v, "status < ?", new String[] { "200" });
	}

	/**
	 * Pauses a running download, or one whose control is already set to paused. DownloadQueue sets
	 * the control after this throws for a pending row; DownloadService then pauses that row.
	 */
	public void pauseDownload(long id) {
		int[] row = readRow(id);
		if (row == null) {
			return;
		}
		if (row[0] != Downloads.STATUS_RUNNING && row[1] != Downloads.CONTROL_PAUSED) {
			throw new IllegalArgumentException("Can only pause a running download: " + id);
		}
		pause(id);
	}

	/** Pauses any download that has not finished, running or not; used when the process exits. */
	public void pauseUnfinishedDownload(long id) {
		int[] row = readRow(id);
		if (row != null && Downloads.isStatusCompleted(row[0])) {
			throw new IllegalArgumentException("Can only pause an unfinished download: " + id);
		}
		pause(id);
	}

	public void setControl(int control, long id) {
		ContentValues v = new ContentValues();
		v.put("control", control);
		mResolver.update(rowUri(id), v, null, null);
	}

	public void resumeDownload(Context context, long id) {
		int[] row = readRow(id);
		if (row == null || row[0] < Downloads.STATUS_PAUSED_BY_APP
				|| row[0] > Downloads.STATUS_QUEUED_FOR_WIFI) {
			throw new IllegalArgumentException("Can only resume a paused download: " + id);
		}
		ContentValues v = runAgain(row);
		mResolver.update(rowUri(id), v, null, null);
		context.startService(new Intent(context, DownloadService.class));
	}

	/**
	 * Runs finished downloads again. A failed one continues from its partial file; a successful
	 * one starts over.
	 */
	public void restartDownload(Context context, long... ids) {
		for (long id : ids) {
			int[] row = readRow(id);
			if (row == null || !Downloads.isStatusCompleted(row[0])) {
				throw new IllegalArgumentException("Cannot restart incomplete download: " + id);
			}
			ContentValues v = runAgain(row);
			if (row[0] < 400) {
				v.put("current_bytes", 0);
				v.put("total_bytes", -1);
			}
			mResolver.update(rowUri(id), v, null, null);
		}
	}

	private ContentValues runAgain(int[] row) {
		ContentValues v = new ContentValues();
		v.put("status", Downloads.STATUS_PENDING);
		v.put("control", Downloads.CONTROL_RUN);
		if (row[2] == Downloads.VISIBILITY_VISIBLE) {
			// The hide receiver set 0 when the last run ended; this run notifies again.
			v.put("visibility", Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		return v;
	}

	/** Deletes the download and its file. */
	public void remove(long id) {
		mResolver.delete(rowUri(id), null, null);
	}

	/** Keeps the row but leaves it out of queries filtered with setFilterByIsWithOutDelete. */
	public void markRowDeleted(long id) {
		ContentValues v = new ContentValues();
		v.put("deleted", 1);
		mResolver.update(rowUri(id), v, null, null);
	}

	public void installedDownload(long id) {
		int[] row = readRow(id);
		if (row == null || (row[0] != Downloads.STATUS_SUCCESS && row[0] != Downloads.STATUS_INSTALLED)) {
			throw new IllegalArgumentException("Can only install a successful download: " + id);
		}
		ContentValues v = new ContentValues();
		v.put("status", Downloads.STATUS_INSTALLED);
		mResolver.update(rowUri(id), v, null, null);
	}

	/** The game was uninstalled and its file is gone: nothing of the download is left. */
	public void uninstalledDownload(long id) {
		int[] row = readRow(id);
		if (row == null || row[0] != Downloads.STATUS_INSTALLED) {
			throw new IllegalArgumentException("Can only uninstall an installed download: " + id);
		}
		remove(id);
	}

	/** The game was uninstalled but its file is still there: it can be installed again. */
	public void reSuccessDownLoad(Context context, long id) {
		setStatusSuccess(id);
	}

	public void setStatusSuccess(long id) {
		ContentValues v = new ContentValues();
		v.put("status", Downloads.STATUS_SUCCESS);
		mResolver.update(rowUri(id), v, "status = ?",
				new String[] { String.valueOf(Downloads.STATUS_INSTALLED) });
	}

	public static class Query {
		private long[] mIds;
		private int mStatusFlags;
		private String mPackageName;
		private boolean mWithoutDeleted;
		private boolean mOnlyVisible;

		public Query setFilterById(long... ids) {
			mIds = ids;
			return this;
		}

		/** A bitmask of the public statuses 1, 2, 4, 8, 16 and 32. */
		public Query setFilterByStatus(int flags) {
			mStatusFlags = flags;
			return this;
		}

		public Query setFilterByPackageName(String packageName) {
			mPackageName = packageName;
			return this;
		}

		public Query setFilterByIsWithOutDelete(boolean withoutDeleted) {
			mWithoutDeleted = withoutDeleted;
			return this;
		}

		/** Leaves out downloads hidden from the notification area (visibility 2). */
		public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
			mOnlyVisible = value;
			return this;
		}

		Cursor runQuery(ContentResolver resolver, String[] projection, Uri baseUri) {
			List<String> where = new ArrayList<String>();
			List<String> args = new ArrayList<String>();
			if (mIds != null) {
				StringBuilder sb = new StringBuilder("_id IN (");
				for (int i = 0; i < mIds.length; i++) {
					sb.append(i == 0 ? "?" : ",?");
					args.add(String.valueOf(mIds[i]));
				}
				where.add(sb.append(")").toString());
			}
			if (mStatusFlags != 0) {
				StringBuilder sb = new StringBuilder();
				for (int bit = 0; bit < STATUS_WHERE.length; bit++) {
					if ((mStatusFlags & (1 << bit)) != 0) {
						sb.append(sb.length() == 0 ? "(" : " OR (").append(STATUS_WHERE[bit]).append(")");
					}
				}
				where.add(sb.toString());
			}
			if (mPackageName != null) {
				where.add("app_package_name = ?");
				args.add(mPackageName);
			}
			if (mWithoutDeleted) {
				where.add("deleted = 0");
			}
			if (mOnlyVisible) {
				where.add("visibility != " + Downloads.VISIBILITY_HIDDEN);
			}
			StringBuilder selection = new StringBuilder();
			for (String w : where) {
				selection.append(selection.length() == 0 ? "(" : " AND (").append(w).append(")");
			}
			// The newest row comes last, so it is the one AdapterCache keeps for its package.
			return resolver.query(baseUri, projection, selection.toString(),
					args.toArray(new String[args.size()]), "_id ASC");
		}
	}

	public static class Request {
		private final Uri mUri;
		private Uri mDestinationUri;
		private String mTitle;
		private String mMimeType;
		private String mAppPackageName;
		private String mIconUrl;
		private int mAllowedNetworkTypes = ~0;

		public Request(Uri uri) {
			String scheme = uri == null ? null : uri.getScheme();
			if (!"http".equals(scheme) && !"https".equals(scheme)) {
				throw new IllegalArgumentException("Can only download HTTP URIs: " + uri);
			}
			mUri = uri;
		}

		/**
		 * The folder dirType under the storage root, where FileHelper.SDPATH and BootReceiver look
		 * for it. A sub-path ending in "/" is a folder; the file then takes its name from the URL.
		 */
		public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File dir = new File(Environment.getExternalStorageDirectory(), dirType);
			if (dir.exists() ? !dir.isDirectory() : !dir.mkdirs()) {
				throw new IllegalStateException("Cannot use " + dir + " as a download folder");
			}
			mDestinationUri = Uri.withAppendedPath(Uri.fromFile(dir), subPath);
			return this;
		}

		public Request setTitle(CharSequence title) {
			mTitle = title == null ? null : title.toString();
			return this;
		}

		public Request setMimeType(String mimeType) {
			mMimeType = mimeType;
			return this;
		}

		/** NETWORK_MOBILE and/or NETWORK_WIFI; all networks by default. */
		public Request setAllowedNetworkTypes(int flags) {
			mAllowedNetworkTypes = flags;
			return this;
		}

		public Request setAppPackageName(String appPackageName) {
			mAppPackageName = appPackageName;
			return this;
		}

		public Request setIconUrl(String iconUrl) {
			mIconUrl = iconUrl;
			return this;
		}

		ContentValues toContentValues(String packageName) {
			ContentValues v = new ContentValues();
			v.put("uri", mUri.toString());
			v.put("hint", mDestinationUri == null ? null : mDestinationUri.toString());
			v.put("title", mTitle);
			v.put("mimetype", mMimeType);
			v.put("notificationpackage", packageName);
			v.put("app_package_name", mAppPackageName);
			v.put("icon_url", mIconUrl);
			v.put("allowed_network_types", mAllowedNetworkTypes);
			v.put("visibility", Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			v.put("status", Downloads.STATUS_PENDING);
			return v;
		}
	}
}
