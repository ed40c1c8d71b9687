package cn.galvevio.youxi.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import cn.galvevio.youxi.util.FileCache;
import cn.galvevio.youxi.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The images LazyImageLoader has fetched: a memory cache backed by files in the image cache
 * folder. get never touches the network.
 */
public class ImageManager {

	private final Context context;
	private final LruCache<String, Bitmap> memory;
	private FileCache fileCache;

	ImageManager(Context context) {
		this.context = context;
		memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * The cached bitmap, from memory or else from its file; null when it has not been fetched.
	 */
	public Bitmap get(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		Bitmap bitmap = memory.get(url);
		if (bitmap == null) {
			File file = getFile(url);
			if (file != null && file.length() > 0) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null) {
					memory.put(url, bitmap);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Downloads the image (blocking), keeps its file and returns it; null when it cannot be had.
	 */
	Bitmap fetch(String url) {
		byte[] data;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			data = FileUtils.toBytes(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return null;
		}
		memory.put(url, bitmap);
		File file = getFile(url);
		if (file != null) {
			try {
				FileUtils.writeFile(data, file.getParent(), file.getName());
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
			}
		}
		return bitmap;
	}

	/**
	 * The prefix is the URL's hash, so images whose URLs end in the same file name keep apart.
	 * null when the cache folder cannot be had (no storage).
	 */
	private synchronized File getFile(String url) {
		try {
			if (fileCache == null) {
				fileCache = new FileCache(context);
			}
			return fileCache.getFile(url, Integer.toHexString(url.hashCode()));
		} catch (Exception e) {
			return null;
		}
	}
}
