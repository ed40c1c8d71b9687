/*
 * Reads one string value from the application's manifest meta-data.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetadataUtils {

	/** The string value of the application's meta-data key, or null. */
	public static String getMetadata(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// metaData is null when the manifest declares none; getString also returns null for a
			// missing key or a non-string value.
			return metaData == null ? null : metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
