/*
 * Downloads one APK in the background, broadcasts percent progress and opens the package installer
 * when done. The single instance is set up with init, then start runs download on a new thread
 * with the activity and URL as they are at that moment. cancel sets a flag the copy loop reads
 * after each chunk. A start while the thread is alive does nothing.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新下载：下载新版本 APK，以广播 android.intent.action.GAMEHALL_UPDATE 报告进度
 * （rate 0-99 下载中，100 完成，-1 失败），完成后打开安装界面
 */
public class Downloader {

	private static final String BROADCAST = "android.intent.action.GAMEHALL_UPDATE";

	private static Downloader instance = null;

	private Activity activity;
	private String url;
	/**
	 * Volatile so the download thread sees a cancel made on another thread.
	 */
	private volatile boolean canceled;
	private Thread thread;

	private Downloader() {
	}

	public static synchronized Downloader getInstance() {
		if (instance == null) {
			instance = new Downloader();
		}
		return instance;
	}

	public void init(Activity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	public synchronized void start() {
		if (thread != null && thread.isAlive()) {
			return;
		}
		canceled = false;
		// Captured so a later init does not change a running download.
		final Activity activity = this.activity;
		final String url = this.url;
		thread = new Thread() {
			@Override
			public void run() {
				download(activity, url);
			}
		};
		thread.start();
	}

	public void cancel() {
		canceled = true;
	}

	private void download(Activity activity, String url) {
		// The name is the last URL segment without its query; anything not ending in .apk becomes
		// update.apk. E.g. .../v2/game.apk?t=1 gives game.apk.
		String name = url.substring(url.lastIndexOf('/') + 1);
		if (name.indexOf('?') != -1) {
			name = name.substring(0, name.indexOf('?'));
		}
		if (!name.endsWith(".apk")) {
			name = "update.apk";
		}
		// Saved at the top of external storage; an existing file of that name is overwritten.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(30 * 1000);
			// Any status but 200 fails through the handler below: the file is deleted and -1 sent.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// -1 without a length; progress then stays 0 until the final 100.
			long total = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream os = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0;
			int last = -1;
			int n;
			try {
				while ((n = is.read(buf)) != -1) {
					// Checked after each read, so cancel takes effect at the next chunk, which is
					// dropped unwritten.
					if (canceled) {
						break;
					}
					os.write(buf, 0, n);
					done += n;
					// Capped at 99 so 100 comes only after the size check; e.g. 4,500,000 of
					// 9,000,000 bytes gives 50. Each value is broadcast once.
					int rate = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
					if (rate != last) {
						last = rate;
						send(activity, rate);
					}
				}
			} finally {
				os.close();
				is.close();
			}
			// A canceled download is deleted and sends no broadcast.
			if (canceled) {
				file.delete();
				return;
			}
			// With a known length a short body fails.
			if (total > 0 && done != total) {
				throw new IOException("incomplete: " + done + "/" + total);
			}
			send(activity, 100);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			// A failure after cancel sends no -1.
			if (!canceled) {
				send(activity, -1);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void send(Activity activity, int rate) {
		Intent intent = new Intent(BROADCAST);
		intent.putExtra("rate", rate);
		activity.sendBroadcast(intent);
	}
}
