/*
 * Reads device and app facts: an id for the device, the phone number, this package's PackageInfo,
 * the channel from manifest meta-data and the status bar height. getIMEI, getMobileNumber and
 * getPackageInfo catch failures and fall back to ANDROID_ID or null, "", or a hand-built
 * PackageInfo. getStatusBarHeight falls back to a system resource and then 0. The methods share no
 * state.
 */
package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class PhoneUtils {

	/**
	 * The device id: the telephony device id when readable, else ANDROID_ID.
	 */
	public static String getIMEI(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can throw SecurityException without the phone permission, and a null tm
			// throws NullPointerException; catching Throwable covers both, leaving id null.
			id = tm.getDeviceId();
		} catch (Throwable e) {
			// no permission (API 29+) or no telephony
		}
		// isBlank treats null, empty and whitespace-only ids alike, so each of them falls through
		// to ANDROID_ID; if that read fails too the result is null.
		if (StringUtils.isBlank(id)) {
			try {
				id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Throwable e) {
				id = null;
			}
		}
		return id;
	}

	public static String getMobileNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			// A null line number becomes "", so callers never get null here.
			return number == null ? "" : number;
		} catch (Throwable e) {
			return "";
		}
	}

	/** This app's PackageInfo; never null. */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			// Used when the package manager cannot return this package; only packageName and
			// versionName are filled in.
			PackageInfo info = new PackageInfo();
			info.packageName = context.getPackageName();
			info.versionName = "";
			return info;
		}
	}

	/** The channel: meta-data GAMEHALL_CHANNEL without its "GAMEHALL_" prefix, "" when absent. */
	public static String getChannelID(Context context) {
		String channel = MetadataUtils.getMetadata(context, "GAMEHALL_CHANNEL");
		if (channel == null) {
			return "";
		}
		// For example "GAMEHALL_10001" gives "10001", while a value without the prefix, such as
		// "10001", is returned as it is.
		return channel.startsWith("GAMEHALL_") ? channel.substring("GAMEHALL_".length()) : channel;
	}

	public static int getStatusBarHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// A positive top of the visible frame is taken as the bar height; when it is 0 the height
		// comes from the system dimen resource, and 0 is returned if that resource is not found.
		if (frame.top > 0) {
			return frame.top;
		}
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
	}
}
