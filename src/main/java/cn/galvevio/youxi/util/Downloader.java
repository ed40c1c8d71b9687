/*
 * Downloads one APK to a fixed path under external storage and reports progress, failure and
 * completion through status-bar notifications keyed by the game ID. start() runs a probe thread
 * that requests the URL for its ETag and length and pre-sizes the target file. Through a Handler
 * on its own Looper, that thread then copies those values into the shared DownloadInfo and
 * launches one DownloadThread. DownloadThread fetches the remaining byte range into the matching
 * file offset and posts a success or error notification.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.GameHallMainActivity;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
	private static final String TAG = "Downloader";
	private Activity mInstance = null;
	private Context mContext = null;
	private NotificationManager noticeMgr = null;
	private DownloadInfo info = null;
	/**
	 * Written on the probe thread in start() before the message is sent, and read by that same
	 * thread's handler.
	 */
	private int fileSize;
	private String eTag;
	/**
	 * Every download writes to this one path, and the success notification's install intent points
	 * at it too.
	 */
	private static final String TEMP_FILE = Environment.getExternalStorageDirectory() + File.separator + AppConfig.CACHE_PATH_ROOT + File.separator +"gamehall.apk";

	public Downloader(Activity activity, DownloadInfo info) {
		mInstance = activity;
		mContext = mInstance.getApplicationContext();
		noticeMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		this.info = info;
	}

	/**
	 * Posts an auto-cancelling notification with the error layout under gameID, replacing any
	 * notification already shown with that ID.
	 */
	private void setErrorNotification(int gameID, String gameName) {
		RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.gamehall_load_error_notification);
		views.setImageViewResource(R.id.downLoadIcon, R.drawable.gamehall_notification_logo);
		views.setTextViewText(R.id.downLoadTitle, gameName);
		Notification notification = new Notification(R.drawable.gamehall_notification_logo, gameName, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
		notification.setLatestEventInfo(mContext, gameName, null, pendingIntent);
		notification.contentView = views;
		noticeMgr.notify(gameID, notification);
	}

	/**
	 * Like the error notification but with the success layout; tapping it sends ACTION_VIEW for
	 * TEMP_FILE with the APK MIME type, which asks the system to install it.
	 */
	private void setSuccessNotification(int gameID, String gameName) {
		RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.gamahall_load_success_notification);
		views.setImageViewResource(R.id.downLoadIcon, R.drawable.gamehall_notification_logo);
		views.setTextViewText(R.id.downLoadTitle, gameName);
		Notification notification = new Notification(R.drawable.gamehall_notification_logo, gameName, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(TEMP_FILE)), "application/vnd.android.package-archive");
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		notification.setLatestEventInfo(mContext, gameName, null, pendingIntent);
		notification.contentView = views;
		noticeMgr.notify(gameID, notification);
	}

	public void start() {
		new Thread() {
			@Override
			public void run() {
				// The Looper must exist before the Handler below is built, because a no-argument
				// Handler binds to the current thread's Looper.
				Looper.prepare();
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Runs on this same thread once Looper.loop() starts. endPos is the last
						// byte index, so a 4096-byte file gives endPos 4095.
						if (msg.what == 1) {
							info.seteTag(eTag);
							info.setEndPos(fileSize - 1);
							info.setGameSize(fileSize);
							// 当前线程只负责创建一个下载线程
							DownloadThread thread = new DownloadThread(info);
							thread.start();
						}
						// Quitting ends Looper.loop() so the probe thread finishes, whether or not
						// a download was started.
						getLooper().quit();
					}
				};
				try {
					URL urlObj = new URL(info.getGameUrl());
					HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
					conn.setConnectTimeout(20*1000); 
					conn.setRequestMethod("GET");
					// Identity encoding asks for an uncompressed body, so the content length
					// matches the bytes that will be stored.
					conn.setRequestProperty("Accept-Encoding", "identity");
					//文件标签
					eTag = HttpClientUtils.getETag(conn);
					//文件大小
					fileSize = conn.getContentLength();
					
					//创建文件
					File file = new File(TEMP_FILE);
					if (!file.exists())
					{
						file.createNewFile();
					}
					
					// rwd mode writes content synchronously to storage, and pre-sizing lets
					// DownloadThread seek to offsets not yet received.
					RandomAccessFile randomAccessFile = new RandomAccessFile(file,"rwd");
					//创建出指定大小的文件
					try {
						randomAccessFile.setLength(fileSize);
					} finally {
						randomAccessFile.close();
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "download file error:" + e.getStackTrace());
					// 取不到文件大小时不开始下载，通知下载失败
					setErrorNotification(info.getGameID(), info.getGameTitle());
					// Returning here skips both the message and Looper.loop(), so no
					// DownloadThread is created.
					return;
				}
				
				handler.sendEmptyMessage(1);
				Looper.loop();
			}
		}.start();

	}

	/**
	 * Copies the DownloadInfo fields in its constructor, so later changes to info do not affect a
	 * running download.
	 */
	private class DownloadThread extends Thread {
		private int gameID;
		private String gameTitle;
		private String gameUrl;
		private String eTag;
		private int startPos;
		private int endPos;
		private int completeSize;
		private int fileSize;
		private Notification notification;
		private PendingIntent pendingIntent;
		private RemoteViews remoteViews;

		public DownloadThread(DownloadInfo info) {
			this.gameID = info.getGameID();
			this.gameTitle = info.getGameTitle();
			this.gameUrl = info.getGameUrl();
			this.eTag = info.geteTag();
			this.startPos = info.getStartPos();
			this.endPos = info.getEndPos();
			this.completeSize = info.getCompleteSize();
			this.fileSize = info.getGameSize();
		}

		private void dealFailure() {
			noticeMgr.cancel(gameID);
			setErrorNotification(gameID, gameTitle);
		}

		/**
		 * Replaces the progress notification with the success one, then also hands the file to
		 * VerUpdateUtils.openFile directly.
		 */
		private void dealSuccess() {
			noticeMgr.cancel(gameID);
			setSuccessNotification(gameID, gameTitle);
			VerUpdateUtils.openFile(mInstance, new File(TEMP_FILE));
		}

		@Override
		public void run() {
			
			// Nothing is left to fetch. The thread returns without posting any notification, so
			// neither success nor failure is reported.
			if (this.completeSize == this.fileSize)
			{
				return;
			}
			
			notification = new Notification(R.drawable.gamehall_notification_logo, gameTitle, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;

			remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.gamehall_loading_notification);
			remoteViews.setImageViewResource(R.id.downLoadIcon, R.drawable.gamehall_notification_logo);
			remoteViews.setTextViewText(R.id.downLoadTitle, gameTitle);

			Intent intent = new Intent(mContext, GameHallMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
			boolean isSuccess = false;
			HttpURLConnection conn = null;
			RandomAccessFile outFile = null;
			InputStream inputStream = null;
			try {
				//根据ETag分段下载
				URL urlObj = new URL(gameUrl);
				conn = (HttpURLConnection) urlObj.openConnection();
				conn.setConnectTimeout(6*1000);//设置超时时间
				conn.setRequestMethod("GET");
				//只下载该范围断的内容
				int totalPos = startPos + completeSize;
				conn.setRequestProperty("Range", "bytes=" + totalPos + "-" + endPos);
				//磁盘ETag与远程文件一致才能续传,否则重头下载
				conn.setRequestProperty("If-Range", eTag);

			
				outFile = new RandomAccessFile(TEMP_FILE, "rwd");

				outFile.seek(totalPos);
				inputStream = conn.getInputStream();
				byte buffer[] = new byte[4*1024];
				int recvLen;
				long prog_time = System.currentTimeMillis();
				while ((recvLen = inputStream.read(buffer)) != -1) {
					outFile.write(buffer, 0, recvLen);
					completeSize += recvLen;
					// The clamp keeps progress at or below 100% and lets the equality success test
					// hold if the server sends more bytes than expected.
					if (completeSize > fileSize)
					{
						completeSize = fileSize;
					}
					
					// For example, 1536 of 4096 bytes gives 0.375 * 100 = 37.5, which rounds to
					// 38%.
					int progress = Math.round(((float) completeSize / fileSize) * 100);
					long cur_time = System.currentTimeMillis();
					// 进度通知至多每5秒更新一次,下载完成时立即更新
					if(cur_time < prog_time + 5000L &&
							completeSize!=fileSize){
						continue;
					}
					prog_time = cur_time;
					remoteViews.setTextViewText(R.id.progressPercent, progress + "%");
					remoteViews.setProgressBar(R.id.downLoadProgress, 100, progress, false);
					notification.contentView = remoteViews;
					notification.contentIntent = pendingIntent;
					noticeMgr.notify(gameID, notification);
				}
				// 连接中途断开时流提前结束而不报错，收满才算成功
				isSuccess = completeSize == fileSize;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "download file error:" + e.getStackTrace());
			} finally {
				try {
					if (inputStream != null) inputStream.close();
					if (outFile != null) outFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (conn != null) conn.disconnect();
				if (isSuccess) {
					dealSuccess();
				} else {
					dealFailure();
				}
			}
		}
	}
}
