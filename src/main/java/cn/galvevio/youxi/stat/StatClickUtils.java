package cn.galvevio.youxi.stat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.FileUtils;
import cn.galvevio.youxi.util.PhoneUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * The device record and the upload of the stat files: each file is POSTed as it is (JSON lines,
 * text/plain) to the URL given, and on HTTP 200 the lines sent are removed from it.
 */
public class StatClickUtils {

	private static final String STAT_URL = "http://api.game.example/stat/";

	/** The event log collector: type 1 = events; d = device id, channel. */
	public static String getLogUrl(Context context, int type) {
		try {
			return STAT_URL + "log.php?type=" + type + "&d=" + WyxUtil.encode(PhoneUtils.getIMEI(context))
					+ "&channel=" + WyxUtil.encode(PhoneUtils.getChannelID(context));
		} catch (Exception e) {
			return STAT_URL + "log.php?type=" + type;
		}
	}

	/** The crash collector: type 0 = errors. */
	public static String getErrorUrl(int type) {
		return STAT_URL + "error.php?type=" + type;
	}

	/** Appends a device record (type=device) to path/fileName. */
	public static void addDeviceLog(Context context, String path, String fileName) {
		PackageInfo info = PhoneUtils.getPackageInfo(context);
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("type", "device");
		data.put("imei", PhoneUtils.getIMEI(context));
		data.put("manufacturer", Build.MANUFACTURER);
		data.put("model", Build.MODEL);
		data.put("version", Build.VERSION.RELEASE);
		data.put("versionCode", String.valueOf(info.versionCode));
		data.put("versionName", info.versionName);
		data.put("channel", PhoneUtils.getChannelID(context));
		data.put("package", context.getPackageName());
		data.put("currentTime", DateUtils.getCurrentTime());
		StatClickAgent.append(path, fileName, data);
	}

	/**
	 * Uploads path/fileName (type as in the URL: 1 log, 0 error). Records appended during the upload
	 * stay for the next one. true when the file was sent.
	 */
	public static boolean post(Context context, String url, String path, String fileName, int type) {
		File file = new File(path, fileName);
		byte[] data;
		try {
			synchronized (StatClickAgent.LOCK) {
				if (!file.exists() || file.length() == 0) {
					return false;
				}
				data = FileUtils.toBytes(new FileInputStream(file));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		try {
			if (new HttpClient().send("POST", url, "text/plain; charset=UTF-8", data).getStatusCode() != 200) {
				return false;
			}
		} catch (HttpException e) {
			e.printStackTrace();
			return false;
		}

		try {
			synchronized (StatClickAgent.LOCK) {
				byte[] now = FileUtils.toBytes(new FileInputStream(file));
				if (now.length > data.length) {
					FileOutputStream out = new FileOutputStream(file, false);
					try {
						out.write(Arrays.copyOfRange(now, data.length, now.length));
					} finally {
						out.close();
					}
				} else {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
