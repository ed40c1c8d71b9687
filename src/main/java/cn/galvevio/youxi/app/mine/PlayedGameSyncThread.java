/*
 * Runnable that walks the installed packages and, for each other package that passes
 * CommonUtils.isSinaGame, asks GameHall to sync played games from that package's provider URI. It
 * logs each outcome and measures the whole pass in milliseconds. If a handler was given, it sends
 * that handler a message whose data holds the time under "syncTime". run does its work on whatever
 * thread executes it, and the message reaches the handler on the handler's own thread.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.galvevio.youxi.pay.sdk.GameHall;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.InstalledUtils;

import java.util.ArrayList;

public class PlayedGameSyncThread implements Runnable {
	/** 日志标签 */
	private static final String TAG = "PlayedGameSyncThread";

	private Activity mInstance;

	private Context mContext;

	private Handler handler;

	/**
	 * 
	 * @功能排述:「同步已经玩过游戏数据」线程类
	 * @param activity
	 */
	public PlayedGameSyncThread(Activity activity) {
		mInstance = activity;
		mContext = mInstance.getApplicationContext();
	}

	/**
	 * 
	 * @功能排述:「同步已经玩过游戏数据」线程类
	 * @param activity
	 * @param handler
	 *            Message Handle
	 */
	public PlayedGameSyncThread(Activity activity, Handler handler) {
		mInstance = activity;
		mContext = mInstance.getApplicationContext();
		this.handler = handler;
	}

	/**
	 * @功能排述：获得PlayedGames ContentProvider后缀地址
	 * @param packageName
	 * @return
	 */
	private Uri getUri(String packageName) {
		StringBuffer sb = new StringBuffer();
		sb.append("content://").append(packageName).append(
				".providers.playedgameprovider").append("/").append(
				PlayedGameContentProvider.TABLE_NAME);

		return Uri.parse(sb.toString());
	}

	@Override
	public void run() {
		long startTime = System.currentTimeMillis();

		/***********************************************************************
		 * 1.获取“大厅”实例
		 **********************************************************************/
		GameHall gameHall = GameHall.getInstance(mInstance);

		/***********************************************************************
		 * 2.获取已安装包
		 **********************************************************************/
		ArrayList<PackageInfo> packageInfos = InstalledUtils.getAllApps(mContext);

		// A null or empty package list skips the loop, and the timing message is still sent.
		if (packageInfos != null && packageInfos.size() > 0) {
			for (int i = 0; i < packageInfos.size(); i++) {
				String packageName = packageInfos.get(i).packageName;
				// The app's own package is skipped so that it never syncs from itself.
				if (!packageName.equals(mContext.getPackageName())) {
					if (CommonUtils.isSinaGame(packageName)) {
						// 以SDK方式同步玩过游戏列表
						Log.i(TAG, "PlayedGame Sync Start："+packageName);
						// A false result is only logged, and the remaining packages are still
						// tried.
						if (gameHall.syncPlayedGames(mInstance, getUri(packageName))) {
							Log.i(TAG, "PlayedGame Sync Success："+getUri(packageName));
						}else{
							Log.i(TAG, "PlayedGame Sync Fail："+getUri(packageName));
						}
					}
				}
			}
		}

		long endTime = System.currentTimeMillis();
		long useTime = endTime - startTime;

		// The message keeps the default what of 0, so receivers read the time from its data.
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putLong("syncTime", useTime);
		msg.setData(data);

		Log.i(TAG, "PlayedGame Sync Use Time："+useTime);
		// 单参数构造时没有Handler
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}
}
