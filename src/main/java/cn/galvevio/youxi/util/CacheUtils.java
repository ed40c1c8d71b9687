/*
 * Maps request parameters and image or APK URLs to cache locations, and reads or fills those
 * caches. Cache file names Base64-encode either a whole encoded request or the last path segment
 * of a URL after a prefix, and image drawables are decoded from files in the image cache folder.
 * Responses are stored in and read from CacheDBHelper under method "get", an empty schema and the
 * encoded URL. saveCache and getCache therefore find the same entry only when given equal Bundles.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.cache.CacheDBHelper;

import java.io.File;
import java.util.HashMap;

public class CacheUtils {

	public static String encodeFileName(Bundle params) {
		return encodeFileName(CommonUtils.encodeUrl(params));
	}

	public static String encodeFileName(String url) {
		byte[] bytes = url.getBytes();
		return Base64.encode(bytes, 0, bytes.length);
	}

	public static String encodeFileName(String prefix, String url) {
		if (StringUtils.isBlank(url)) {
			return prefix + "_";
		} else {
			String end = url.substring(url.lastIndexOf('/') + 1,
					url.length());
			return prefix + "_" + CacheUtils.encodeFileName(end);
		}
	}

	public static String getAbsolutePath(Context context, String prefix,
			String url) {
		// Returns null with no SD card mounted, so callers must handle a null path.
		if (!SDCardUtils.isMounted()) {
			return null;
		} else {
			String filename = encodeFileName(prefix, url);
			String folder = FileUtils.getFolderPath(context,
					AppConfig.CACHE_PATH_IMAGE);
			return folder + filename;
		}
	}

	public static String getCache(Context context, Bundle params) {
		String method = "get";
		String url = CommonUtils.encodeUrl(params);
		return CacheDBHelper.getInstance(context).getBody(method, "", url);
	}

	public static Drawable getDrawable(Context context, String prefix,
			String url) {
		Drawable d = null;
		if (!StringUtils.isBlank(url)) {
			// prefix must parse as an integer; a non-numeric prefix throws NumberFormatException,
			// and zero or a negative value yields no drawable.
			if (Integer.parseInt(prefix) <= 0) {
				return d;
			}

			// The name is built from the encoded URL, so the file must have been saved under that
			// same encoded form to be found.
			url = StringUtils.encodeUrl(url);
			String name = encodeFileName(prefix, url);
			String folder = FileUtils.getFolderPath(context,
					AppConfig.CACHE_PATH_IMAGE);
			File file = new File(folder, name);
			if (file != null && file.exists() && file.length() > 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass decodes only the dimensions, so the scale can be chosen before
				// any pixels are loaded.
				options.inJustDecodeBounds = true;
				// 只读取图片尺寸
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				options.inJustDecodeBounds = false;
				// Scales by height against 200: an outHeight of 650 gives 3, so the image is
				// subsampled. Heights under 200 give 0, which is raised to 1, meaning full size.
				int sampleSize = (int) (options.outHeight / (float) 200);
				if (sampleSize <= 0) {
					sampleSize = 1;
				}
				options.inSampleSize = sampleSize;
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
						options);
				if (bitmap != null) {
					d = new BitmapDrawable(bitmap);
				}
			}
		}
		return d;
	}

	public static String getGameLocalPath(String url) {
		StringBuffer localPath = new StringBuffer();

		if (!StringUtils.isBlank(url)) {
			// Drops the query string after the last '?'.
			if (url.contains("?")) {
				// 包含参数
				url = url.substring(0, url.lastIndexOf('?'));
			}

			// For ".../game.apk?v=2" this gives <external storage>/<APK cache path>/game.apk/ with
			// a trailing separator. A blank url returns an empty string.
			localPath
					.append(Environment.getExternalStorageDirectory())
					.append(File.separator)
					.append(AppConfig.CACHE_PATH_APK)
					.append(File.separator)
					.append(url.substring(url.lastIndexOf('/') + 1))
					.append(File.separator);
		}

		return localPath.toString();
	}

	public static Drawable getOriginalDrawable(Context context, String prefix,
			String url) {
		Drawable d = null;
		String name = encodeFileName(prefix, url);
		String folder = FileUtils.getFolderPath(context,
				AppConfig.CACHE_PATH_IMAGE);
		File file = new File(folder, name);
		if (file != null && file.exists() && file.length() > 0) {
			// Decodes at full resolution with no sampling, unlike getDrawable, and does not check
			// the prefix.
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			d = new BitmapDrawable(bitmap);
		}
		return d;
	}

	public static void saveCache(Context context, Bundle params) {
		String method = "get";
		String schema = "";
		CacheDBHelper db = CacheDBHelper.getInstance(context);
		String url = CommonUtils.encodeUrl(params);

		// Fetches over the network with this device's channel ID. A body is written only when no
		// errorCode came back and the body is non-blank; otherwise nothing is stored.
		HashMap<String, String> response = CommonUtils.requestUrl(
				context, PhoneUtils.getChannelID(context), params);
		if (StringUtils.isBlank(MapUtils.getString(response, "errorCode"))) {
			String body = MapUtils.getString(response, "response");
			if (!StringUtils.isBlank(body)) {
				db.add(method, schema, url, body);
			}
		}
	}
}
