package cn.galvevio.youxi.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app-wide image loader. Images are fetched on a small pool and every callback is delivered
 * on the main thread, once per load, with a null bitmap when the load failed. A URL that failed
 * is not fetched again until destroy().
 */
public class LazyImageLoader {

	public interface ImageLoaderCallback {
		void refresh(String url, Bitmap bitmap);
	}

	private static final int THREADS = 3;

	private final ImageManager imageManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final HashMap<String, ArrayList<ImageLoaderCallback>> pending = new HashMap<String, ArrayList<ImageLoaderCallback>>();
	private final HashSet<String> failed = new HashSet<String>();
	private ExecutorService executor;

	public LazyImageLoader(Context context) {
		imageManager = new ImageManager(context.getApplicationContext());
	}

	public ImageManager getImageManager() {
		return imageManager;
	}

	/**
	 * The cached bitmap; otherwise null while the load runs (the callback follows), or
	 * defaultBitmap when the URL is blank or has failed.
	 */
	public Bitmap get(Bitmap defaultBitmap, String url, ImageLoaderCallback callback) {
		if (TextUtils.isEmpty(url)) {
			return defaultBitmap;
		}
		Bitmap bitmap = imageManager.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		synchronized (this) {
			if (failed.contains(url)) {
				return defaultBitmap;
			}
		}
		load(url, callback);
		return null;
	}

	public void load(final String url, ImageLoaderCallback callback) {
		final ArrayList<ImageLoaderCallback> waiting;
		synchronized (this) {
			ArrayList<ImageLoaderCallback> running = pending.get(url);
			if (running != null) {
				// Already loading: the callback joins that load.
				if (callback != null && !running.contains(callback)) {
					running.add(callback);
				}
				return;
			}
			waiting = new ArrayList<ImageLoaderCallback>();
			if (callback != null) {
				waiting.add(callback);
			}
			pending.put(url, waiting);
			if (executor == null) {
				executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "LazyImageLoader");
						thread.setDaemon(true);
						return thread;
					}
				});
			}
			executor.execute(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = imageManager.get(url);
					if (bitmap == null && !TextUtils.isEmpty(url)) {
						bitmap = imageManager.fetch(url);
					}
					deliver(url, waiting, bitmap);
				}
			});
		}
	}

	private void deliver(final String url, final ArrayList<ImageLoaderCallback> waiting,
			final Bitmap bitmap) {
		synchronized (this) {
			// destroy() dropped this load; its callbacks are not called.
			if (pending.get(url) != waiting) {
				return;
			}
			pending.remove(url);
			if (bitmap == null) {
				failed.add(url);
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ImageLoaderCallback callback : waiting) {
					callback.refresh(url, bitmap);
				}
			}
		});
	}

	/**
	 * Cancels the loads not yet delivered and forgets failures. The cached images stay and the
	 * loader stays usable: the next load starts a new pool.
	 */
	public synchronized void destroy() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		pending.clear();
		failed.clear();
	}
}
