package cn.galvevio.youxi.pay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.util.ClientConfigUtils;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.RootUtils;
import cn.galvevio.youxi.util.SDCardUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GameHall {

	private static final String	ASSETNAME	= "GameHall.apk";
	private static final String	FILENAME	= "temp.apk";
	private static final String	TAG			= "GameHall";

	private static GameHall	mGameHall	= null;

	private boolean				mIsRoot		= false;
	private Activity			mActivity	= null;
	/** 安装包所在目录：应用私有目录，其他应用无法替换。 */
	private String				mFilePath	= null;

	/** pause or resume的标识，当有pause的时候为false，再有resume的时候置为true。 */
	private boolean mIsActive	= false;
	private Timer mTimer	= null;

	private GameModel findGame(ArrayList<GameModel> games, String aid) {
		if (games == null || StringUtils.isBlank(aid)) {
			return null;
		}

		for (int i = 0; i < games.size(); i++) {
			if (games.get(i).getAid().equals(aid)) {
				return games.get(i);
			}
		}

		return null;
	}

	/**
	 * 拷贝GameHall.apk到应用私有目录，并且安装。
	 */
	private boolean copyInstallAPK() {
		AssetManager assetManager = mActivity.getAssets();

		boolean installSuccessFlag = false;
		try {
			InputStream is = assetManager.open(ASSETNAME);
			// 系统安装器需要读取该文件
			FileUtils.writeFile(FileUtils.toBytes(is), mFilePath, FILENAME).setReadable(true, false);

			String cmd = "pm install -r " + mFilePath + File.separator + FILENAME;
			if (mIsRoot && execRootCmdSilent(cmd) != 0) {
				Log.e(TAG, "root 下 install失败，尝试正常安装~");
			} else {
				installSuccessFlag = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "IOException, copyAPK error:" + ASSETNAME);
		}

		return installSuccessFlag;
	}

	/**
	 * 执行shell 的命令
	 */
	private int execRootCmdSilent(String cmd) {
		int result = -1;
		DataOutputStream dos = null;

		try {
			Process p = Runtime.getRuntime().exec("su");
			dos = new DataOutputStream(p.getOutputStream());

			dos.writeBytes(cmd + "\n");
			dos.flush();
			dos.writeBytes("exit\n");
			dos.flush();
			p.waitFor();
			result = p.exitValue();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private GameHall(Activity activity) {
		mActivity = activity;
		mFilePath = activity.getFilesDir().getAbsolutePath();
		mIsRoot = RootUtils.isRootSystem(); // 判断手机是否root
	}

	public static GameHall getInstance(Activity activity) {
		if (mGameHall == null) {
			synchronized (GameHall.class) {
				if (mGameHall == null) {
					mGameHall = new GameHall(activity);
				}
			}
		}
		mGameHall.mActivity = activity;
		return mGameHall;
	}

	private class InstallTask extends AsyncTask<Void, Void, Void> {
		private boolean	copyInstallFlag	= false;

		@Override
		protected Void doInBackground(Void... params) {
			copyInstallFlag = copyInstallAPK();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// 如果手机是root的，这里有可能会有两步，第一步安装成功不用跳转；第二步有可能跳转到系统自带的安装器安装。
			if (copyInstallFlag) {
				if (mIsRoot) {
					Toast.makeText(mActivity, "插件安装成功", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(mFilePath, FILENAME)), "application/vnd.android.package-archive");
					mActivity.startActivity(intent);
				}
			} else if (mIsRoot) { // 如果第一步没有安装成功，也有跳转。
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(mFilePath, FILENAME)), "application/vnd.android.package-archive");
				mActivity.startActivity(intent);
			}
		};
	}

	/**
	 * 打开对话框
	 */
	private void openDialog(final Activity activity) {
		
		CommonDialog commonDialog = new CommonDialog(activity, R.layout.gamehall_install_dialog, new CommonDialog.CallBack() {
			@Override
			public void onComplete(String urlPath) {
				mGameHall.install();
			}

			@Override
			public void onCancel() {
				
			}
		});
		commonDialog.show();
	}

	/**
	 * 供接入游戏调用的安装接口
	 */
	public void install() {
		if (!InstalledUtils.isInstalled(mActivity.getApplicationContext(), "cn.galvevio.youxi")) {
			if (mIsRoot) {
				Log.i(TAG, "cn.galvevio.youxi, is installing, the phone is rooted.");
			}
			new InstallTask().execute();
		} else {
			Log.i(TAG, "cn.galvevio.youxi, is installed.");
		}
	}

	/**
	 * GameHall onCreate中调用
	 */
	public void onCreate(final Activity activity) {
		mIsActive = true;
		mTimer = new Timer();
		
		Context context = activity.getApplicationContext();

		SharedPreferences config = activity.getSharedPreferences("gamehall_Config", Context.MODE_PRIVATE);
		int entercounter = config.getInt("enterCounter", 0) + 1;
		final SharedPreferences.Editor editor = config.edit();
		editor.putInt("enterCounter", entercounter);
		editor.commit();

		HashMap<String, String> configData = ClientConfigUtils.getConfig(context);
		String type = configData.get("type");
		switch (type) {
		case "2":
			if (!SDCardUtils.isMounted()) {
				Log.i(TAG, "sdcard is not mounted.");
				return;
			}
			
			if (!InstalledUtils.isHallInstalled(activity)) {
				openDialog(activity);
			}
			break;
		case "3":
			if (InstalledUtils.isHallInstalled(activity)) {
				break;
			}
				
			if (!SDCardUtils.isMounted()) {
				Log.i(TAG, "sdcard is not mounted.");
				break;
			}

			String extra = configData.get("extra");
			int enterNum = 0;
			try {
				enterNum = StringUtils.isBlank(extra) ? 0 : Integer.parseInt(extra);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (config.getInt("enterCounter", 0) >= enterNum && !InstalledUtils.isHallInstalled(activity)) {
				CommonDialog commonDialog = new CommonDialog(activity, R.layout.gamehall_install_dialog, new CommonDialog.CallBack() {
					@Override
					public void onComplete(String urlPath) {
						mGameHall.install();
						editor.putInt("enterCounter", 0);
						editor.commit();
					}

					@Override
					public void onCancel() {
						
					}
				});
				commonDialog.show();
			}
			break;
		case "4":
			if (InstalledUtils.isHallInstalled(activity)) {
				break;
			}
				
			if (!SDCardUtils.isMounted()) {
				Log.i(TAG, "sdcard is not mounted.");
				
				break;
			}
			
			String _extra = configData.get("extra");
			long delayTime = 0;
			try {
				delayTime = StringUtils.isBlank(_extra) ? 0 : Long.parseLong(_extra) * 1000;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (!mIsActive) {
						Log.i(TAG, "现在是onPause()状态啊！！！");
					} else {
						openDialog(activity);
					}
				}
			};
			TimerTask timerTask = new TimerTask() {
				
				@Override
				public void run() {
					handler.sendEmptyMessage(-1);
				}
			};
			mTimer.schedule(timerTask, delayTime);
			
			break;
		}
	}
	
	public void onPause() {
		mIsActive = false;
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
	
	public void onResume() {
		mIsActive = true;
	}
	

	/**
	 * 该函数供游戏接入。
	 */
	public boolean syncPlayedGames(Activity activity, Uri uri) {
		Context context = activity.getApplicationContext();
		PlayGamesDBHelper playGamesDBHelper = PlayGamesDBHelper.getInstance(context);
		Cursor cursor = activity.getContentResolver().query(uri, null, null, null, "createtime desc");
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0) {
				// 首先需要把android平台中的所有游戏获取，减小循环次数。
				ArrayList<GameModel> gameList = playGamesDBHelper.getAllGames(context);

				while (cursor.moveToNext()) {
					long create_time = 0;
					String aid = "";
					String bid = "";
					String extid = "";
					String size = "";
					String name = "";
					String logo = "";
					String appidentity = "";
					String description = "";
					String download_url = "";
					String kind = "";
					String score = "";
					String promoteHelp = "";
					try {
						create_time = cursor.getLong(cursor.getColumnIndex("createtime"));
						aid = cursor.getString(cursor.getColumnIndex("aid"));
						bid = cursor.getString(cursor.getColumnIndex("bid"));
						extid = cursor.getString(cursor.getColumnIndex("extid"));
						size = cursor.getString(cursor.getColumnIndex("size"));
						name = cursor.getString(cursor.getColumnIndex("name"));
						logo = cursor.getString(cursor.getColumnIndex("logo"));
						appidentity = cursor.getString(cursor.getColumnIndex("appidentity"));
						description = cursor.getString(cursor.getColumnIndex("description"));
						download_url = cursor.getString(cursor.getColumnIndex("downloadurl"));
						kind = cursor.getString(cursor.getColumnIndex("kind"));
						score = cursor.getString(cursor.getColumnIndex("score"));
						promoteHelp = cursor.getString(cursor.getColumnIndex("promoteHelp"));
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (StringUtils.isBlank(aid) || "1".equals(aid) || "0".equals(aid) || kind == null) {
						continue;
					}
					
					GameModel game = findGame(gameList, aid);
					if (game != null) { // 如果game里面有相同的游戏。
						if (create_time > game.getCreateTime()) {
							GameModel _game = new GameModel();
							_game.setAid(aid);
							_game.setBizid(bid);
							_game.setExtid(extid);
							_game.setSize(size);
							_game.setName(name);
							_game.setLogo(logo);
							_game.setAppidentity(appidentity);
							_game.setDescription(description);
							_game.setDownloadUrl(download_url);
							_game.setKind(kind);
							_game.setScore(score);
							_game.setPromoteHelp(promoteHelp);
							_game.setCreateTime(create_time);
							playGamesDBHelper.update(_game); // 更新一个数据。
						} else {
							Log.i(TAG, "游戏 " + name + "，当前数据库中的createTime比较新，无需同步。");
						}
					} else {
						// 应对卸载的情况。
						if (kind.equals("0") && !InstalledUtils.isInstalled(activity.getApplicationContext(), appidentity)) {
							Log.i(TAG, "游戏 " + name + "已卸载,无需同步，appidentity：" + appidentity);
							continue;
						}

						GameModel _game = new GameModel();
						_game.setAid(aid);
						_game.setBizid(bid);
						_game.setExtid(extid);
						_game.setSize(size);
						_game.setName(name);
						_game.setLogo(logo);
						_game.setAppidentity(appidentity);
						_game.setDescription(description);
						_game.setDownloadUrl(download_url);
						_game.setKind(kind);
						_game.setScore(score);
						_game.setPromoteHelp(promoteHelp);
						_game.setCreateTime(create_time);
						playGamesDBHelper.add(_game); // 增加一个数据。
					}
				}// while
			} else {
				cursor.close();
				return false;
			}
		} else {
			return false;
		}
		cursor.close();

		return true;
	}

}
