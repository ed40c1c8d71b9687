/*
 * Installs a process-wide uncaught-exception handler. On a crash it shows a toast, pauses running
 * downloads, waits for them to stop, stops the download service, reports the stack trace with
 * device details, and ends the process. init must run first, since it stores the Context used by
 * the toast, the service stop and the report, and remembers the previous default handler. The
 * waiting in exit happens on a background thread, so the crashing thread returns once that thread
 * starts.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadService;
import cn.galvevio.youxi.downloader.RealSystemFacade;
import cn.galvevio.youxi.stat.StatClickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;
	// CrashHandler实例
	private static CrashHandler mInstance = null;
	// 程序的Context对象
	private Context mContext;

	/** 保证只有一个代理类 */
	private CrashHandler() {
	}

	/** 设置异常信息 */
	private LinkedHashMap<String, String> getDeviceInfo(Context context) {
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();

		// Entries go in a fixed order, which LinkedHashMap keeps for the report.
		data.put("type", "error");
		data.put("imei", PhoneUtils.getIMEI(context));
		data.put("phoneNumber",
				PhoneUtils.getMobileNumber(context));
		data.put("manufacturer", Build.MANUFACTURER);
		data.put("model", Build.MODEL);
		data.put("version", Build.VERSION.RELEASE);

		String channel = "";
		try {
			channel = MetadataUtils.getMetadata(context,
					"GAMEHALL_CHANNEL");
			// Strips the "GAMEHALL_" prefix: "GAMEHALL_abc" becomes "abc". If the metadata is
			// missing or too short, the exception is caught and channel stays "".
			channel = channel.substring("GAMEHALL_"
					.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		PackageInfo info = PhoneUtils.getPackageInfo(context);

		data.put("versionCode",
				String.valueOf(info.versionCode));
		data.put("versionName", info.versionName);
		data.put("channel", channel);
		data.put("package", context.getPackageName());
		data.put("currentTime",
				DateUtils.getCurrentTime());

		return data;
	}

	/** 保证只有一个CrashHandler实例 */
	public static CrashHandler getInstance() {
		if (mInstance == null) {
			synchronized (CrashHandler.class) {
				// The second check inside the lock stops two threads that both saw null from
				// creating two instances.
				if (mInstance == null) {
					mInstance = new CrashHandler();
				}
			}
		}
		return mInstance;
	}

	/** 自定义错误处理,打印异常并提示用户 */
	private boolean handleException(Throwable ex) {
		// A null throwable returns false, which lets uncaughtException hand off to the previous
		// handler.
		if (ex == null) {
			return false;
		}

		// 使用Toast来显示异常信息
		new Thread() {

			public void run() {
				// A Toast needs a Looper on its thread, so this thread prepares one and loops.
				// That keeps the toast alive until the process exits.
				Looper.prepare();
				Toast.makeText(mContext,
						"很抱歉，程序出现异常，即将退出。", Toast.LENGTH_LONG).show();
				Looper.loop();
			}

		}.start();

		ex.printStackTrace();
		return true;
	}

	private void saveCrashInfo(Throwable ex) {

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Appends each chained cause's trace after the top-level trace.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String error = writer.toString();

		StatClickAgent.onError(mContext, getDeviceInfo(mContext), error);
	}

	public void exit(final Context context, final Throwable ex) {
		RealSystemFacade systemFacade = new RealSystemFacade(context);
		systemFacade.cancelAllNotifications();
		final DownloadManager downloadMgr = new DownloadManager(context.getContentResolver(), context.getPackageName());
		downloadMgr.setAccessAllDownloads(true);
		// Selects visible downloads with status code 3, the same filter the waiting loop polls.
		DownloadManager.Query query = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true).setFilterByStatus(3);
		Cursor cursor = downloadMgr.query(query);
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
		{
			final int columnId = cursor.getColumnIndexOrThrow("_id");
			try
			{
				do
				{
					long id = cursor.getLong(columnId);
					try
					{

						// Pauses each listed download. An IllegalArgumentException for one id is
						// ignored, so the remaining ids are still paused.
						downloadMgr.pauseUnfinishedDownload(id);
						Log.e(TAG, "pauseDownload2，downloadId：" + id);
					}
					catch (IllegalArgumentException e)
					{
					}
				}
				while (cursor.moveToNext());
			}
			finally
			{
				cursor.close();
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor cursor = null;
				// 等待所有正在进行的下载暂停
				while (true) {
					try {
						DownloadManager.Query query = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true).setFilterByStatus(3);
						cursor = downloadMgr.query(query);
						if (cursor == null) {
							break;
						}
					} catch (Throwable th) {
						if (cursor != null) {
							if (cursor.getCount() != 0) {
								cursor.close();
								throw th;
							}
							cursor.close();
						}
						break;
					}

					if (cursor.getCount() == 0) {
						cursor.close();
						break;
					}
					cursor.close();
				}

				// Runs only after the loop ends. It stops the service, cancels notifications
				// again, sends the report, and exits with status 1.
				Intent intent = new Intent();
				intent.setClass(mContext, DownloadService.class);
				mContext.stopService(intent);
				RealSystemFacade systemFacade = new RealSystemFacade(context);
				systemFacade.cancelAllNotifications();
				saveCrashInfo(ex);
				System.exit(1);
			}
		}).start();
	}

	public void init(Context context) {
		mContext = context;
		// Kept so that a throwable handleException declines can still reach the previous handler.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/** 当UncaughtException发生时会转入该函数来处理 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for null, so normally the else branch runs. The
		// two-second sleep gives the toast time to appear before exit begins.
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			// Sleep一下后结束程序
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			exit(mContext, ex);
		}
	}

}
