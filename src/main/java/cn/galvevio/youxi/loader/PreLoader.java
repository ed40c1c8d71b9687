/*
 * Preloads a batch of JSON requests and images and reports progress and completion to a listener.
 * Callers queue work with the add methods and then call start. After a network check, start issues
 * each CacheManager request and each image load. Every finishing callback bumps the shared
 * currentCount and compares it with the combined size of both lists. With nothing queued, no
 * callback runs, so neither onProgress nor onComplete fires.
 */
package cn.galvevio.youxi.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheModel;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.task.TaskAdapter;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.ArrayList;
import java.util.List;

public class PreLoader {
	CacheResponse cacheResponse;

	private List<String> imageUrls;
	private List<CacheConfig> jsonUrls;
	private LazyImageLoader loader;

	/**
	 * Shared by every callback in start; start and resetCurrentCount set it back to zero.
	 */
	private int currentCount;

	private Context context;
	private LoadListener listener;

	public PreLoader(Context context, LoadListener listener) {
		this.context = context;
		this.listener = listener;
		this.jsonUrls = new ArrayList<CacheConfig>();
		this.imageUrls = new ArrayList<String>();
		// The application context must be a BaseApplication, or this cast throws
		// ClassCastException.
		this.loader = ((BaseApplication) context.getApplicationContext())
				.getImageLoader();

	}

	public void addJson(CacheConfig config) {
		jsonUrls.add(config);
	}

	/**
	 * Wraps the URL in a CacheConfig with only its URL set.
	 */
	public void addJson(String url) {
		CacheConfig config = new CacheConfig();
		config.setUrl(url);
		addJson(config);
	}

	public void addImage(String url) {
		imageUrls.add(url);
	}

	public void start() {
		currentCount = 0;
		// Without a network, onError is reported and nothing is requested.
		if (!NetWorkHelper.isNetAvailable(context)) {
			listener.onError();
			return;
		}
		for (CacheConfig config : jsonUrls) {
			new CacheManager(context, config, new CacheResponse() {

				@Override
				public void doResponse(Object response) {
					currentCount++;
					listener.onProgress(currentCount, getLoadTotalCount());
					// Completion fires on the callback that brings the count to the total of
					// configs and images. With 3 configs and 2 images, the fifth callback triggers it.
					if (currentCount == getLoadTotalCount()) {
						listener.onComplete();
					}
				}

				@Override
				public void doError(TaskResult result) {
					// An error counts as finished too, so one failed request still lets the batch
					// reach onComplete.
					currentCount++;
					listener.onProgress(currentCount, getLoadTotalCount());
					if (currentCount == getLoadTotalCount()) {
						listener.onComplete();
					}
				}

				@Override
				public void doDataEmpty() {
				}
			}, true);
		}

		// Images count toward the same total as JSON, so onComplete follows whichever callback
		// finishes last.
		for (String url : imageUrls) {
			loader.load(url, new LazyImageLoader.ImageLoaderCallback() {

				@Override
				public void refresh(String path, Bitmap bitmap) {

					currentCount++;
					listener.onProgress(currentCount, getLoadTotalCount());
					Log.e("预加载广告图片", "正在加载滴" + currentCount + "个广告图");
					if (currentCount == getLoadTotalCount()) {
						Log.e("预加载广告图片", "加载完毕，共 " + getLoadPicTotalCount()
								+ "张");
						listener.onComplete();
					}
				}
			});
		}
	}

	/**
	 * Uses a CacheManager with empty callbacks only to read the stored model for the URL's default
	 * type, returning null when none exists.
	 */
	public String getPreLoadJsonStr(String url) {
		CacheConfig config = new CacheConfig();
		config.setUrl(url);

		CacheManager cacheManager = new CacheManager(context, config,
				new CacheResponse() {

					@Override
					public void doResponse(Object response) {

					}

					@Override
					public void doError(TaskResult result) {

					}

					@Override
					public void doDataEmpty() {

					}
				});
		CacheModel cacheModel = cacheManager.getCacheModel(config.getType(),
				url, null);
		return cacheModel != null ? cacheModel.getBody() : null;
	}

	public int getLoadPicTotalCount() {
		return imageUrls.size();
	}

	public int getLoadJsonTotalCount() {
		return jsonUrls.size();
	}

	/**
	 * Recomputed on each call, so items added after start raise the target that completion waits
	 * for.
	 */
	private int getLoadTotalCount() {
		return jsonUrls.size() + imageUrls.size();
	}

	public void resetCurrentCount() {
		this.currentCount = 0;

	}

	public void destroy() {

	}

	TaskAdapter taskAdapter;

}
