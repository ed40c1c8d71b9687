/*
 * Asks the update server whether a newer build exists and reports only a positive answer to the
 * caller's Handler. run posts the channel meta-data, a checkver command, the package name and the
 * device IMEI, then parses the JSON reply. It sends a Message with downloadurl and versionName
 * when success is true and VerUpdateUtils judges the server version higher. Because the HTTP post
 * blocks, run has to execute off the main thread.
 */
package cn.galvevio.youxi.app.setting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.VerUpdateUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 版本检测线程，服务器有更高版本时通过handler发送下载地址和版本名
 */
public class VersionCheckThread implements Runnable {
	// 上下文
	private Context mContext = null;

	/**
	 * Receives the result; its handleMessage runs on the thread of this handler's looper.
	 */
	private Handler handler = null;

	public VersionCheckThread(Context context,Handler handler) {
		this.mContext = context;
		this.handler = handler;
	}

	public void run() {
		// 获取包信息
		PackageInfo packageInfo = PhoneUtils.getPackageInfo(mContext);
		HttpClient client = new HttpClient();
		try {
			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			// 获取渠道ID
			nameValuePairs.add(new BasicNameValuePair("channel", WyxUtil
					.getApplicationMetaData(mContext, "GAMEHALL_CHANNEL")));
			nameValuePairs.add(new BasicNameValuePair("cmd", "checkver"));
			nameValuePairs.add(new BasicNameValuePair("di",
					packageInfo.packageName));

			nameValuePairs.add(new BasicNameValuePair("d", PhoneUtils
					.getIMEI(mContext)));

			// 处理服务器响应
			JSONObject jsonObject = JSONUtils.parse2JSONObject(client.post(
					"http://api.game.example/appsvc/appsvc.php", nameValuePairs)
					.asString());

			String downloadurl = JSONUtils.getString(jsonObject,
					"downloadurl");
			boolean success = JSONUtils.getBoolean(jsonObject, "success");
			int serverVersion = JSONUtils.getInt(jsonObject, "version");
			String version = JSONUtils
					.getString(jsonObject, "versionname");

			// 判断服务器是否有更高版本
			if (success
					&& VerUpdateUtils.isHighVersionExists(serverVersion,
							packageInfo)) {
				// When success is false or no newer version exists, nothing is sent, so the
				// handler gets no message at all.
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("downloadurl", downloadurl);
				data.putString("versionName", version);
				message.setData(data);
				handler.sendMessage(message);
			}

		} catch (HttpException e) {
			// An HttpException only prints its stack trace, and no message is sent.
			e.printStackTrace();
		}
	}
}
