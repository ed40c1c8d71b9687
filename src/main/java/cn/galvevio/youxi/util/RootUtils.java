/*
 * Reports the device as rooted when any of a fixed set of su paths exists, checking them in order
 * and stopping at the first hit.
 */
package cn.galvevio.youxi.util;

import java.io.File;

public class RootUtils {

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su" };

	/** Looks for an su binary; never runs it. */
	public static boolean isRootSystem() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
