/*
 * Maps a URL and prefix to a file in the image cache folder, creating that folder when a FileCache
 * is built.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

import cn.galvevio.youxi.app.AppConfig;

import java.io.File;

/*
 * 用于创建一个文件地址，用于将Cache文件保存到指定文件夹
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {

		String path = FileUtils.getFolderPath(context,
				AppConfig.CACHE_PATH_IMAGE);

		// Find the dir to save cached images
		cacheDir = new File(path);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

	}

	public File getFile(String url, String prefix) {
		// CacheUtils.encodeFileName supplies the name. The file itself is not created here.
		String fileName = CacheUtils.encodeFileName(prefix, url);
		return new File(cacheDir, fileName);
	}
}
