package cn.galvevio.youxi.stat;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Click and page statistics. Each event is appended to LOG_NAME as one line of JSON with the keys in
 * the order they were put; a crash goes to ERROR_NAME. StatClickUtils uploads the files.
 */
public class StatClickAgent {

	public static final String LOG_NAME = "stat.log";
	public static final String ERROR_NAME = "error.log";

	/** Guards the log files against writes during an upload. */
	static final Object LOCK = new Object();

	public static void onEvent(Context context, LinkedHashMap<String, String> params) {
		append(getLogPath(context), LOG_NAME, params);
	}

	/** The device info, then "error": the stack trace. */
	public static void onError(Context context, LinkedHashMap<String, String> deviceInfo, String stackTrace) {
		LinkedHashMap<String, String> record = new LinkedHashMap<String, String>(deviceInfo);
		record.put("error", stackTrace);
		append(getLogPath(context), ERROR_NAME, record);
	}

	/** The app-private folder of the log files. */
	public static String getLogPath(Context context) {
		File dir = new File(context.getFilesDir(), "stat");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Appends the record as one JSON line. */
	static void append(String path, String fileName, Map<String, String> record) {
		try {
			JSONObject line = new JSONObject();
			for (Map.Entry<String, String> entry : record.entrySet()) {
				line.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
			}
			byte[] bytes = (line.toString() + "\n").getBytes("UTF-8");
			synchronized (LOCK) {
				FileOutputStream out = new FileOutputStream(new File(path, fileName), true);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
