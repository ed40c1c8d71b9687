package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Files on external storage, named by a path relative to a base such as SDPATH.
 */
public class FileHelper {

	/** External-storage root, ending in a separator. */
	public static String SDPATH = Environment.getExternalStorageDirectory().getPath() + "/";

	private static FileHelper mInstance;

	private FileHelper() {
	}

	public static synchronized FileHelper getInstance(Context context) {
		SDPATH = Environment.getExternalStorageDirectory().getPath() + "/";
		if (mInstance == null) {
			mInstance = new FileHelper();
		}
		return mInstance;
	}

	/** The external-storage root, or null when no SD card is mounted. */
	public String SDCardPath() {
		return SDCardUtils.isMounted() ? SDPATH : null;
	}

	public File createDir(String dirName, String base) throws IOException {
		File dir = new File(base + dirName);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("创建目录失败：" + dir.getPath());
		}
		return dir;
	}

	/** false when there is no such file; throws when it is there and cannot be deleted. */
	public boolean delFile(String fileName, String base) throws IOException {
		File file = new File(base + fileName);
		if (!file.exists()) {
			return false;
		}
		if (!file.delete()) {
			throw new IOException("删除文件失败：" + file.getPath());
		}
		return true;
	}

	public boolean isFileExist(String fileName, String base) {
		return new File(base + fileName).exists();
	}
}
