package cn.galvevio.youxi.app;

/**
 * Folders are relative (no separator at either end); the root matches BaseApplication.APP_NAME,
 * which initEnv creates.
 */
public class AppConfig {
	/** Set in BaseApplication.onCreate from R.string.gamehall_authorities_download. */
	public static String AUTHORITY_DOWNLOAD;

	public static final String CACHE_PATH_ROOT = BaseApplication.APP_NAME;
	public static final String CACHE_PATH_IMAGE = CACHE_PATH_ROOT + "/cache/image";
	public static final String CACHE_PATH_APK = CACHE_PATH_ROOT + "/download";
}
