package cn.galvevio.youxi.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.widget.TextView;

import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;
import cn.galvevio.youxi.stat.StatClickAgent;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CommonUtils {

	/** The app service behind CacheUtils.saveCache. */
	public static final String APPSVC_URL = "http://api.game.example/appsvc/appsvc.php";

	private static final String CONFIG_PREFS = "gamehall_Config";

	/** k=v&k=v of the bundle, URL-encoded, keys sorted: the same keys and values give the same string. */
	public static String encodeUrl(Bundle params) {
		return WyxUtil.encodeUrl(params);
	}

	/**
	 * GET APPSVC_URL?<encodeUrl(params)>&channel_id=<channelId>. Returns "response" (the body) and
	 * "errorCode" ("" on success, else the failure).
	 */
	public static HashMap<String, String> requestUrl(Context context, String channelId, Bundle params) {
		HashMap<String, String> result = new HashMap<String, String>();
		String query = encodeUrl(params);
		if (!StringUtils.isBlank(channelId)) {
			query += (query.length() > 0 ? "&" : "") + "channel_id=" + WyxUtil.encode(channelId);
		}
		String response = "";
		String errorCode = "";
		try {
			response = new HttpClient().get(APPSVC_URL + "?" + query, null).asString();
		} catch (HttpException e) {
			errorCode = e.getMessage();
		}
		result.put("response", response);
		result.put("errorCode", errorCode);
		return result;
	}

	/**
	 * Adds the channel fcode to a download URL as a query; an APK URL also gets file=<its name>, so
	 * it still ends in ".apk".
	 */
	public static String addFCode4GameUrl(Context context, String url) {
		String fcode = PhoneUtils.getChannelID(context);
		if (StringUtils.isBlank(url) || StringUtils.isBlank(fcode)) {
			return url;
		}
		boolean apk = url.endsWith(".apk");
		String name = url.substring(url.lastIndexOf('/') + 1);
		url += (url.indexOf('?') < 0 ? "?" : "&") + "fcode=" + WyxUtil.encode(fcode);
		if (apk) {
			url += "&file=" + name;
		}
		return url;
	}

	/** The hall runs inside another app's package (a game carrying the hall SDK). */
	public static boolean isSDKMode(Context context) {
		return !InstalledUtils.HALL_PACKAGE.equals(context.getPackageName());
	}

	/** meta-data GAMEHALL_MODE = "GAMEHALL_PLUGIN". */
	public static boolean isPluginMode(Context context) {
		return "GAMEHALL_PLUGIN".equals(MetadataUtils.getMetadata(context, "GAMEHALL_MODE"));
	}

	/** The host is a stand-alone game (the "_sinas" packages). */
	public static boolean isStandAlone(Context context) {
		return context.getPackageName().contains("_sinas");
	}

	/** Packages that carry the played-game provider: the hall and the "_sinas" games. */
	public static boolean isSinaGame(String packageName) {
		return packageName != null
				&& (InstalledUtils.HALL_PACKAGE.equals(packageName) || packageName.contains("_sinas"));
	}

	/** Starts the installed game and records a "start" event. */
	public static void openGame(Activity activity, String aid, String packageName) {
		Intent intent = StringUtils.isBlank(packageName) ? null
				: activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return;
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			return;
		}
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("type", "start");
		params.put("aid", aid);
		params.put("packageName", packageName);
		params.put("currentTime", DateUtils.getCurrentTime());
		params.put("uid", Wyx.getInstance().getLoginUID(activity));
		StatClickAgent.onEvent(activity, params);
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static Drawable getAppIcon(Context context) {
		return context.getApplicationInfo().loadIcon(context.getPackageManager());
	}

	/** The promote text, which may carry HTML. */
	public static void setGameDescription(TextView textView, String text) {
		textView.setText(Html.fromHtml(text == null ? "" : text));
	}

	/** Kind "1" is a web game; otherwise the size (in MB) as "0.0M". */
	public static String getGameSizeText(String kind, String size) {
		if ("1".equals(kind)) {
			return "网页游戏";
		}
		if (StringUtils.isBlank(size)) {
			return "";
		}
		try {
			return new DecimalFormat("0.0M").format(Float.parseFloat(size.trim()));
		} catch (NumberFormatException e) {
			return size;
		}
	}

	/** The score (0-5) rounded to whole stars. */
	public static int getGameRank(String score) {
		try {
			int rank = Math.round(Float.parseFloat(score.trim()));
			return Math.max(0, Math.min(5, rank));
		} catch (Exception e) {
			return 0;
		}
	}

	/** The web game's start URL, with the signed-in user's session_key. */
	public static String getWebGameUrl(Context context, String downloadUrl) {
		if (StringUtils.isBlank(downloadUrl)) {
			return downloadUrl;
		}
		Wyx wyx = Wyx.getInstance();
		if (!wyx.isLogin(context)) {
			return downloadUrl;
		}
		return downloadUrl + (downloadUrl.indexOf('?') < 0 ? "?" : "&") + "session_key="
				+ WyxUtil.encode(wyx.getSessionKey());
	}

	/** The network settings, after the "no network" toast. */
	public static void openSetting(Activity activity) {
		try {
			activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static boolean hasShortcut(Context context) {
		return context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE).getBoolean("shortcut", false);
	}

	/** Asks the launcher for a home-screen shortcut to this activity and remembers that it was asked. */
	@SuppressWarnings("deprecation")
	public static void addShortcut(Activity activity) {
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN);
			launch.addCategory(Intent.CATEGORY_LAUNCHER);
			launch.setClass(activity, activity.getClass());

			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getAppName(activity));
			shortcut.putExtra("duplicate", false);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(activity, activity.getApplicationInfo().icon));
			activity.sendBroadcast(shortcut);

			SharedPreferences.Editor editor = activity.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE).edit();
			editor.putBoolean("shortcut", true);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
