/*
 * Application-wide holder for the download manager, image loader, default icon bitmap and a single
 * reusable toast, plus static download-cursor state shared with the game list. onCreate must run
 * first: it wires the download provider URIs from a string resource, creates the helpers and the
 * SD-card folders, then builds the DownloadManager that startDownload, reStartDownload and the
 * query helpers use. Starting or restarting a download also starts DownloadService. exit pauses
 * the matching downloads and waits on a background thread until none are returned, then stops the
 * service, clears notifications, reports an exit event and ends the process.
 */
package cn.galvevio.youxi.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.MyContentObserver;
import cn.galvevio.youxi.app.game.MyDataSetObserver;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadManager.Query;
import cn.galvevio.youxi.downloader.DownloadProvider;
import cn.galvevio.youxi.downloader.DownloadService;
import cn.galvevio.youxi.downloader.Downloads;
import cn.galvevio.youxi.downloader.RealSystemFacade;
import cn.galvevio.youxi.loader.LazyImageLoader;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CrashHandler;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.FileHelper;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.LinkedHashMap;

public class BaseApplication extends Application {
	private FileHelper fileHelper;

	/**
	 * Built in onCreate and replaced by exit with one built from the caller's context; the exit
	 * thread reads this field afterwards.
	 */
	private DownloadManager mDownloadManager;

	private LazyImageLoader loader;

	/**
	 * One toast reused by both showToast variants, so a new message overwrites the text instead of
	 * stacking a second toast; cancelToast swaps in a new instance.
	 */
	public Toast globalToast;

	private void startDownloadService() {
		Log.e("开始下载服务 startDownloadService()", "开始下载服务 startDownloadService()");
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		startService(intent);
	}

	private void stopDownloadService() {
		Log.e("停止下载服务 startDownloadService()", "停止下载服务 startDownloadService()");
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		stopService(intent);
	}

	public Bitmap defaultBitmap;

	public static final String APP_NAME = "TopGame";

	public static final String DOWNLOAD_PATH = APP_NAME + "/download/";
	/**
	 * Set by initEnv from the directory FileHelper returns for DOWNLOAD_PATH; stays null until
	 * then, or if that call throws.
	 */
	public static String DOWNLOAD_FULL_PATH;

	public static final String CACHE_PATH = APP_NAME + "/cache/";

	/**
	 * Drops the visible toast and makes a fresh empty one, so later showToast calls still have an
	 * instance to reuse.
	 */
	public void cancelToast() {
		globalToast.cancel();
		globalToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
	}

	public void exit(final Context context) {
		mDownloadManager = new DownloadManager(context.getContentResolver(),
				context.getPackageName());
		mDownloadManager.setAccessAllDownloads(true);

		Query downloadingQuery = new Query().setOnlyIncludeVisibleInDownloadsUi(
				true).setFilterByStatus(3);

		Cursor cur = mDownloadManager.query(downloadingQuery);// 只停止状态在下载中的任务

		// Each matching row is paused by its _id. A pause that fails because the download is no
		// longer running only shows a toast, and the loop goes on with the next row.
		if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
			final int columnId = cur.getColumnIndexOrThrow("_id");
			try {
				do {
					long id = cur.getLong(columnId);
					try {
						mDownloadManager.pauseDownload(id);
						Log.e("系统退出的pauseDownload ", "系统退出的pauseDownload 发生");
					} catch (IllegalArgumentException e) {
						if (e.getMessage().contains("Can only pause a running download: ")) {
			    			showToast("下载已完成，无法暂停");
			    		}
					}

					Log.i("cc", " 暂停下载 " + id);
				} while (cur.moveToNext());
			} finally {
				cur.close();
			}
		}

		// Waits off the calling thread, re-running the same query until it returns null, an empty
		// cursor or throws; only then does shutdown go on, so the service is not stopped while a
		// matched task is still listed. Each pass closes its cursor.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor c = null;
				// 等待所有下载中的任务停止
				while (true) {
					try {
						Query query = new Query().setOnlyIncludeVisibleInDownloadsUi(
								true).setFilterByStatus(3);

						c = mDownloadManager.query(query);

						if (c == null) {
							break;
						}
					} catch (Throwable e) {
						if (c != null) {
							if (c.getCount() != 0) {
								c.close();
								throw e;
							}
							c.close();
						}
						break;
					}

					if (c.getCount() == 0) {
						c.close();
						break;
					}

					c.close();
				}

				// 停止下载服务
				stopDownloadService();

				// 清除通知栏消息
				new RealSystemFacade(context).cancelAllNotifications();

				// 添加游戏大厅退出统计
				LinkedHashMap<String, String> statisticsMap = new LinkedHashMap<>();
				statisticsMap.put("type", "exit");
				statisticsMap.put("currentTime", DateUtils.getCurrentTime());
				statisticsMap.put("uid", Wyx.getInstance().getLoginUID(context.getApplicationContext()));
				StatClickAgent.onEvent(context.getApplicationContext(), statisticsMap);

				// Ends the whole process once the statistics call returns, so nothing after exit
				// runs.
				System.exit(0);
			}
		}).start();
	}

	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}

	/**
	 * Returns the title of the first row with status 8, or "" when no row matches; the cursor is
	 * closed in every case. Needs mDownloadManager to be set and the query to return a cursor.
	 */
	protected String getDownloadedFileName() {
		Query succeedQuery = new Query();
		succeedQuery.setFilterByStatus(8);
		Cursor downloadedCursor = mDownloadManager.query(succeedQuery);
		try {
			if (downloadedCursor.moveToFirst()) {
				return downloadedCursor.getString(downloadedCursor
						.getColumnIndex("title"));
			}
			return "";
		} finally {
			downloadedCursor.close();
		}
	}

	public LazyImageLoader getImageLoader() {
		return loader;
	}

	/**
	 * Creates the app folder and its download and cache subfolders under FileHelper.SDPATH. Any
	 * failure is shown as a toast, which is why onCreate creates globalToast before calling this.
	 */
	public void initEnv() {
		try {
			fileHelper.createDir(APP_NAME, FileHelper.SDPATH);
			DOWNLOAD_FULL_PATH = fileHelper.createDir(DOWNLOAD_PATH,
					FileHelper.SDPATH).toString();
			fileHelper.createDir(CACHE_PATH, FileHelper.SDPATH);
		} catch (Exception e) {
			showToast(e.getMessage());
		}
	}

	/**
	 * Shared across the app: one cursor over downloads filtered by isWithOutDelete, with its two
	 * observers; created once and released in onTerminate.
	 */
	public static MyContentObserver mContentObserver = null;
	public static MyDataSetObserver mDataSetObserver = null;
	public static Cursor mDateSortedCursor;

	/**
	 * Builds the shared cursor only on the first call. The observers are built even when the query
	 * yields null, but are registered only on a real cursor. Every call that has a cursor rebuilds
	 * the AdapterCache map from it.
	 */
	public void initializeGlobalCursor() {
		if (mDateSortedCursor == null) {
			mDateSortedCursor = getDownloadManager().query(
					new Query().setFilterByIsWithOutDelete(true));
			mContentObserver = new MyContentObserver(mDateSortedCursor);
			mDataSetObserver = new MyDataSetObserver(mDateSortedCursor);

			if (mDateSortedCursor != null) {
				mDateSortedCursor.registerContentObserver(mContentObserver);
				mDateSortedCursor.registerDataSetObserver(mDataSetObserver);
			}
		}

		if (mDateSortedCursor != null) {
			AdapterCache.generateHashMapCacheForAdapter(mDateSortedCursor);
		}
	}

	public static String mApkDownloadUrl = null;
	public static String mAppName;
	public static String mDownloadPath;
	public static String mSdcardDataDir;

	@Override
	public void onCreate() {
		super.onCreate();

		AppConfig.AUTHORITY_DOWNLOAD = getString(
				R.string.gamehall_authorities_download);
		Downloads.CONTENT_URI = Uri
				.parse("content://" + AppConfig.AUTHORITY_DOWNLOAD
						+ "/my_downloads");
		Downloads.ALL_DOWNLOADS_CONTENT_URI = Uri
				.parse("content://" + AppConfig.AUTHORITY_DOWNLOAD
						+ "/all_downloads");
		DownloadProvider.BASE_URIS = new Uri[] { Downloads.CONTENT_URI,
				Downloads.ALL_DOWNLOADS_CONTENT_URI };

		@SuppressWarnings("deprecation")
		Drawable drawable = getResources().getDrawable(
				R.drawable.gamehall_logo_default_60);
		// The cast needs the resource to decode as a BitmapDrawable; otherwise onCreate fails with
		// ClassCastException.
		defaultBitmap = ((BitmapDrawable) drawable).getBitmap();

		fileHelper = FileHelper.getInstance(getApplicationContext());
		loader = new LazyImageLoader(this);
		globalToast = Toast.makeText(this, "", Toast.LENGTH_LONG);

		initEnv();

		// Created after initEnv; getDownloadManager returns null until this line has run.
		mDownloadManager = new DownloadManager(this.getContentResolver(),
				this.getPackageName());

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}

	@Override
	public void onTerminate() {
		// Unregisters the observers before closing the cursor, and nulls all three statics so
		// initializeGlobalCursor would build new ones.
		if (mDateSortedCursor != null) {
			mDateSortedCursor.unregisterContentObserver(mContentObserver);
			mContentObserver = null;

			mDateSortedCursor.unregisterDataSetObserver(mDataSetObserver);
			mDataSetObserver = null;

			mDateSortedCursor.close();
			mDateSortedCursor = null;
		}

		super.onTerminate();
	}

	/**
	 * The service is started after the restart so it picks up the re-queued ids; ids may be empty
	 * or many.
	 */
	public void reStartDownload(long... ids) {
		mDownloadManager.restartDownload(this, ids);
		startDownloadService();
	}

	/**
	 * A message arriving while the toast's view is showing is dropped, not queued.
	 */
	public void showToast(String msg) {
		if(globalToast.getView() == null || !globalToast.getView().isShown()){
			globalToast.setText(msg);
			globalToast.show();
		}
	}
	
	/**
	 * The duration set here stays on the shared toast for later one-argument calls.
	 */
	public void showToast(String msg,int duration){
		if(globalToast.getView() == null || !globalToast.getView().isShown()){
			globalToast.setText(msg);
			globalToast.setDuration(duration);
			globalToast.show();
		}
	}

	/**
	 * Queues an APK download to APP_NAME with subpath download/ and returns the id from enqueue.
	 * The allowed network is fixed when the request is made: on Wi-Fi only NETWORK_WIFI, otherwise
	 * only NETWORK_MOBILE. A download click event with aid, time and login uid is sent before the
	 * service is started and the request is queued.
	 */
	public long startDownload(String aid, String iconUrl, String url,
			String title, String packageName) {
		Uri srcUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(srcUri);
		request.setDestinationInExternalPublicDir(APP_NAME, "download/");
		request.setTitle(title);
		request.setMimeType("application/vnd.android.package-archive");

		if (NetWorkHelper.isWifi(this)) {
			request.setAllowedNetworkTypes(DownloadManager.NETWORK_WIFI);
		} else {
			request.setAllowedNetworkTypes(DownloadManager.NETWORK_MOBILE);
		}

		request.setAppPackageName(packageName);
		request.setIconUrl(iconUrl);

		// 下载点击的统计量
		LinkedHashMap<String, String> statMap = new LinkedHashMap<>();
		statMap.put("type", "download");
		statMap.put("aid", aid);
		statMap.put("currentTime", DateUtils.getCurrentTime());
		statMap.put("uid", Wyx.getInstance().getLoginUID(getApplicationContext()));
		StatClickAgent.onEvent(getApplicationContext(), statMap);

		startDownloadService();
		return mDownloadManager.enqueue(request);
	}
}
