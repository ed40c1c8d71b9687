package cn.galvevio.youxi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Draws game logos into ImageViews. A logo is looked up in memory, then in the file cache
 * (CacheUtils.getDrawable, files named by aid and URL), then fetched on a worker thread, saved to the
 * file cache and posted back to the UI thread. A view recycled for another URL meanwhile is left alone.
 */
public class ImageLoader {

	private static final ExecutorService POOL = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	private Context mContext;
	private int mDefaultResId;
	private int mSize;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Map<ImageView, String> mViews = new WeakHashMap<ImageView, String>();
	private LruCache<String, Bitmap> mMemory = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 16)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public ImageLoader(Context context) {
		this(context, 0, 0);
	}

	public ImageLoader(Context context, int defaultResId) {
		this(context, defaultResId, 0);
	}

	/** size: the longest side in px the bitmaps are scaled down to, 0 to keep them as decoded. */
	public ImageLoader(Context context, int defaultResId, int size) {
		mContext = context.getApplicationContext();
		mDefaultResId = defaultResId;
		mSize = size;
	}

	public void displayImage(String aid, String url, ImageView imageView) {
		displayImage(aid, url, imageView, true);
	}

	/** showDefault: show the placeholder while loading; false keeps the view's current image. */
	public void displayImage(final String aid, final String url, final ImageView imageView,
			boolean showDefault) {
		if (imageView == null) {
			return;
		}
		mViews.put(imageView, url);
		if (StringUtils.isBlank(url)) {
			if (mDefaultResId != 0) {
				imageView.setImageResource(mDefaultResId);
			}
			return;
		}
		final String key = aid + "_" + url;
		Bitmap bitmap = mMemory.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (showDefault && mDefaultResId != 0) {
			imageView.setImageResource(mDefaultResId);
		}
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(aid, url);
				if (loaded == null) {
					return;
				}
				mMemory.put(key, loaded);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mViews.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String aid, String url) {
		boolean cacheable = isCacheable(aid);
		Bitmap bitmap = cacheable ? fromFileCache(aid, url) : null;
		if (bitmap == null) {
			String encoded = StringUtils.encodeUrl(url);
			byte[] data = fetch(encoded);
			if (data == null) {
				return null;
			}
			if (cacheable) {
				try {
					File file = new FileCache(mContext).getFile(encoded, aid);
					FileUtils.writeFile(data, file.getParent(), file.getName());
					bitmap = fromFileCache(aid, url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		return scale(bitmap);
	}

	/** CacheUtils names the files by a positive numeric aid. */
	private static boolean isCacheable(String aid) {
		try {
			return Integer.parseInt(aid) > 0;
		} catch (Exception e) {
			return false;
		}
	}

	private Bitmap fromFileCache(String aid, String url) {
		Drawable d = CacheUtils.getDrawable(mContext, aid, url);
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static byte[] fetch(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(15 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return FileUtils.toBytes(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private Bitmap scale(Bitmap bitmap) {
		if (bitmap == null || mSize <= 0) {
			return bitmap;
		}
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest <= mSize) {
			return bitmap;
		}
		float ratio = mSize / (float) longest;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
				Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
	}
}
