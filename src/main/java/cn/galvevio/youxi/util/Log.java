package cn.galvevio.youxi.util;

/**
 * android.util.Log with a default tag, taking a null message.
 */
public class Log {

	private static final String TAG = "GameHall";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
