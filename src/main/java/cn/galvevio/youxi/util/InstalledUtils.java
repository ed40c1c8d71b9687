/*
 * Asks the package manager whether a package, or the hall itself, is installed, and lists the
 * installed packages, optionally only those whose name contains a substring. A failing call gives
 * false or an empty list rather than an exception.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;

public class InstalledUtils {

	public static final String HALL_PACKAGE = "cn.galvevio.youxi";

	public static boolean isInstalled(Context context, String packageName) {
		if (StringUtils.isBlank(packageName)) {
			return false;
		}
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, and
			// any exception here is treated as not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isHallInstalled(Context context) {
		return isInstalled(context, HALL_PACKAGE);
	}

	/** Every installed package; never null. */
	public static ArrayList<PackageInfo> getAllApps(Context context) {
		try {
			return new ArrayList<PackageInfo>(context.getPackageManager().getInstalledPackages(0));
		} catch (Exception e) {
			return new ArrayList<PackageInfo>();
		}
	}

	/** The installed packages whose name contains filter. */
	public static ArrayList<PackageInfo> getFilteredApps(Context context, String filter) {
		ArrayList<PackageInfo> apps = new ArrayList<PackageInfo>();
		for (PackageInfo info : getAllApps(context)) {
			// filter must not be null, because contains would then throw; an empty filter matches
			// every package.
			if (info.packageName != null && info.packageName.contains(filter)) {
				apps.add(info);
			}
		}
		return apps;
	}
}
