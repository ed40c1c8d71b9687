package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import cn.galvevio.youxi.app.AppConfig;

import java.io.File;

public class VerUpdateUtils {

	/** Notification id of the hall's own update download. */
	private static final int UPDATE_NOTIFY_ID = 0x7f0f0001;

	public static boolean isHighVersionExists(int serverVersionCode, PackageInfo packageInfo) {
		return packageInfo != null && serverVersionCode > packageInfo.versionCode;
	}

	/** Downloads the hall's update APK with util/Downloader (notification, then the installer). */
	public static void startDownload(Activity activity, String appName, String url) {
		// Downloader creates its file without creating the folder
		new File(Environment.getExternalStorageDirectory(), AppConfig.CACHE_PATH_ROOT).mkdirs();
		new Downloader(activity, new DownloadInfo(UPDATE_NOTIFY_ID, appName, url)).start();
	}

	public static void openFile(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
