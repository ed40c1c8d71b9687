package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	/**
	 * The folder sub under external storage (the app's cache folder when no SD card is mounted),
	 * created if needed, ending in a separator.
	 */
	public static String getFolderPath(Context context, String sub) {
		File root = SDCardUtils.isMounted() ? Environment.getExternalStorageDirectory() : context.getCacheDir();
		File folder = new File(root, sub);
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}

	public static File writeFile(byte[] data, String dir, String name) throws IOException {
		File folder = new File(dir);
		folder.mkdirs();
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file;
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] toBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
