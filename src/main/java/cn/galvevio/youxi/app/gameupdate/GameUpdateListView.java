/*
 * Shows the installed games whose server version differs from the installed one, as a paged
 * ListView inside a LinearLayout. The constructor first maps installed packages found in
 * AdapterCache to their version codes. If there are none, it stops there with no adapter, handler
 * or cache manager. Otherwise CacheManager fetches pages, and doResponse passes the JSON "apps"
 * array to adapterLoadJson. That method builds GameModels, keeps the ones with a differing version
 * and sends them to mHandler, which adds them to the adapter. When scrolling stops, icons are
 * loaded for the visible rows, and reaching the last row requests the next page. Loader callbacks
 * post a redraw through the same handler.
 */
package cn.galvevio.youxi.app.gameupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.GameListAdapter;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.ListviewCallback;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.database.Page;
import cn.galvevio.youxi.loader.LazyImageLoader;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameUpdateListView extends LinearLayout implements AdapterView.OnItemClickListener {
	private BaseActivity context;

	/**
	 * Row index computed in onScroll and compared with the adapter count when scrolling stops.
	 */
	private int lastItem;
	private GameListAdapter adapter;
	public ListView listView;
	public View addMoreView;
	public LazyImageLoader loader;
	public CacheManager cacheManager;
	/**
	 * Package name to installed versionCode as a string; only packages present in AdapterCache are
	 * stored.
	 */
	public HashMap<String, String> localGameMap;
	/**
	 * The three message codes below all run on this handler's thread, so adapter changes stay on
	 * one thread; it is null when no installed game matched.
	 */
	private Handler mHandler;
	private Page page;

	private static final int UPDATE_LISTVIEW = 0;
	private static final int ADD_DATASOURCE = 1;
	private static final int LOAD_IMAGEICON = 2;
	/**
	 * The pattern "0.0M" keeps one decimal and appends M, so a size of 12.34 is formatted as
	 * "12.3M".
	 */
	private DecimalFormat df = new DecimalFormat();
	private ListviewCallback gameUpdateListviewCallback;

	public GameUpdateListView(Context context, AttributeSet attributeSet, CacheConfig cacheConfig,
			ListviewCallback gameUpdateListviewCallback) {
		super(context, attributeSet);
		df.applyPattern("0.0M");
		page = new Page(50, 1, 100);
		cacheConfig.addParams("s", page.getSize());// size( 页尺寸
		cacheConfig.addParams("p", page.getNum());// p 页号
		this.gameUpdateListviewCallback = gameUpdateListviewCallback;
		this.context = (BaseActivity) context;
		// Must run before the size check below, which decides whether any list machinery is
		// created at all.
		initLocalGameMap();
		loader = this.context.getBaseApplication().getImageLoader();
		LayoutInflater.from(this.context).inflate(R.layout.gamehall_game_list, this, true);
		listView = (ListView) findViewById(R.id.gamehall_listView);

		// With no installed matches, the constructor ends here, and listIsEmpty returns true for
		// callers.
		if (localGameMap.size() != 0) {
			addMoreView = this.context.getLayoutInflater().inflate(R.layout.gamehall_listfooter_more, null);
			listView.addFooterView(addMoreView);
			adapter = new GameListAdapter(this.context);
			adapter.setIsUpdateListView(true);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);

			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case UPDATE_LISTVIEW:
						adapter.notifyDataSetChanged();
						break;
					case ADD_DATASOURCE:
						Bundle b = msg.getData();
						@SuppressWarnings("unchecked")
						ArrayList<GameModel> gameModelList = b.getParcelableArrayList("list");
						adapter.addDataSource(gameModelList);
						break;
					case LOAD_IMAGEICON:
						pageImgLoad();
						break;
					}
				}
			};
			// Each row view added to the list requests an icon pass, so newly laid out rows get
			// their logos.
			listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

				@Override
				public void onChildViewAdded(View parent, View child) {
					Message message = Message.obtain();
					message.what = LOAD_IMAGEICON;
					mHandler.sendMessage(message);
				}

				@Override
				public void onChildViewRemoved(View parent, View child) {

				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// For example, first 11 with 8 visible gives 17; with 18 adapter items, 17 >=
					// 17 triggers the next page, while first 10 gives 16 and does not.
					lastItem = firstVisibleItem - 2 + visibleItemCount;
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						Message message = Message.obtain();
						message.what = LOAD_IMAGEICON;
						mHandler.sendMessage(message);
						// Fetching the next page only when the scrolling stops avoids repeated
						// requests during a fling.
						if (lastItem >= adapter.getCount() - 1) {

							addMoreData();
						}
					}
				}
			});
			this.cacheManager = new CacheManager(this.context, cacheConfig, new CacheResponse() {

				@Override
				public void doDataEmpty() {
					// Removing the footer marks the end of the data; later scroll-end checks still
					// call loadNext.
					GameUpdateListView.this.addMoreView.setVisibility(GONE);
					GameUpdateListView.this.listView.removeFooterView(GameUpdateListView.this.addMoreView);
				}

				@Override
				public void doError(TaskResult taskResult) {
					GameUpdateListView.this.addMoreView.setVisibility(GONE);
					if (GameUpdateListView.this.gameUpdateListviewCallback != null) {
						GameUpdateListView.this.gameUpdateListviewCallback.doSthInError();
					}
				}

				@Override
				public void doResponse(Object data) {
					int totalNumber;
					JSONObject json = (JSONObject) data;
					try {
						totalNumber = json.optInt("total_number");
						// A total of zero fires doSthInEmpty and returns before doSthInResponse.
						if (totalNumber == 0) {
							doDataEmpty();
							if (GameUpdateListView.this.gameUpdateListviewCallback != null) {
								GameUpdateListView.this.gameUpdateListviewCallback.doSthInEmpty();
							}
							return;
						}
						JSONArray apps = json.optJSONArray("apps");
						// A missing or empty "apps" array removes the footer and returns without
						// any callback.
						if (apps == null || apps.length() == 0) {
							doDataEmpty();
							return;
						}
						Log.i("json length" + apps.length());
						GameUpdateListView.this.page.setRowCount(totalNumber);
						adapterLoadJson(GameUpdateListView.this.adapter, apps);

						// For example, a total of 120 with a start row of 100 and 20 apps gives
						// 120 <= 120, so this is treated as the last page and the footer is
						// removed.
						if (totalNumber <= GameUpdateListView.this.page.getStartRow() + apps.length()) {
							doDataEmpty();
						}
					} catch (Exception e) {
						e.printStackTrace();
						doError(new TaskResult());
					}
					if (GameUpdateListView.this.gameUpdateListviewCallback != null) {
						GameUpdateListView.this.gameUpdateListviewCallback.doSthInResponse();
					}

				}

			});
		}
	}

	public GameUpdateListView(Context context, AttributeSet attributeSet, String url) {
		this(context, attributeSet, new CacheConfig(url), null);
	}

	public GameUpdateListView(Context context, CacheConfig cacheConfig) {
		this(context, null, cacheConfig, null);
	}

	public GameUpdateListView(Context context, CacheConfig cacheConfig, ListviewCallback gameUpdateListviewCallback) {
		this(context, null, cacheConfig, gameUpdateListviewCallback);
	}

	public GameUpdateListView(Context context, String url) {
		this(context, null, url);
	}

	private void addMoreData() {
		this.cacheManager.loadNext(this.page);
	}

	/**
	 * Keeps at most the first 16 characters and always appends " ...", so "abc" becomes "abc ..."
	 * and a 30-character text becomes 16 characters plus " ...".
	 */
	private String extractDescription(String originDesc) {
		int desLength;
		desLength = originDesc.length() > 16 ? 16 : originDesc.length();
		originDesc = originDesc.substring(0, desLength) + " ...";
		return originDesc;
	}

	/**
	 * Installed apps whose package name is not a key in AdapterCache are ignored, so only those
	 * games can ever show as updates.
	 */
	private HashMap<String, String> initLocalGameMap() {
		this.localGameMap = new HashMap<String, String>();
		for (PackageInfo packageInfo : InstalledUtils.getAllApps(this.context.getApplicationContext())) {
			if (AdapterCache.adapterCache.containsKey(packageInfo.packageName)) {
				String versionCode = String.valueOf(packageInfo.versionCode);
				localGameMap.put(packageInfo.packageName, versionCode);
			}
		}
		return this.localGameMap;
	}

	/**
	 * Loads logos only for visible rows, mapping adapter positions from the first to the last
	 * visible one onto child views. The child index starts after any header views.
	 */
	private void pageImgLoad() {
		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		// getCount includes the footer, so end never passes the list's last position.
		if (end >= listView.getCount()) {
			end = listView.getCount() - 1;
		}
		int childIndex = 0;
		if (listView.getHeaderViewsCount() > 0) {
			childIndex = listView.getHeaderViewsCount();
		}

		for (int i = start; i <= end; i++, childIndex++) {
			// The try is per row, so a position that is not a GameModel or a failed load skips
			// only that row.
			try {
				GameModel gameModel = (GameModel) this.adapter.getItem(i);
				if (gameModel != null && !TextUtils.isEmpty(gameModel.getLogo())) {
					ViewGroup viewGroup = (ViewGroup) this.listView.getChildAt(childIndex);
					if (viewGroup == null) {
						continue;
					}
					ImageView logo = (ImageView) viewGroup.findViewById(R.id.gamehall_logo);
					// A non-null bitmap is applied at once; icons that arrive later reach
					// callback, which posts a list redraw.
					Bitmap loadImg = this.loader.get(this.context.getBaseApplication().defaultBitmap,
							gameModel.getLogo(), callback);
					if (logo != null && loadImg != null) {
						logo.setImageBitmap(loadImg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void adapterLoadJson(GameListAdapter adapter, JSONArray jsonArray) throws JSONException {
		ArrayList<GameModel> gamelist = new ArrayList<GameModel>();
		JSONArray apks;
		JSONObject apk;
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject appJson = jsonArray.optJSONObject(i);
			apks = appJson.optJSONArray("apks");
			// Only the first apk entry is read; a missing "apks" array or an empty one throws here
			// and aborts the whole page through doResponse's catch.
			apk = apks.getJSONObject(0);
			GameModel gameModel = new GameModel();
			gameModel.setAid(appJson.optString("aid"));

			gameModel.setBizid(appJson.optString("bizid"));
			gameModel.setExtid(appJson.optString("extid"));
			gameModel.setCategory(appJson.optString("category"));
			gameModel.setName(appJson.optString("name"));
			gameModel.setLogo(StringUtils.encodeUrl(appJson.optString("logo")));
			gameModel.setDescription(extractDescription(appJson.optString("description")));
			String appidentity = apk.optString("appidentity");
			gameModel.setAppidentity(appidentity);
			gameModel.setDownloadUrl(GameUtils.getDownloadUrl(context, appJson.optLong("aid"), appJson.optLong("bizid"),
					apk.optString("kind"), apk.optString("downloadurl")));
			gameModel.setKind(apk.optString("kind"));
			// Kind "1" shows a web-game label instead of a size; other kinds must carry a numeric
			// size, or Float.valueOf throws and the page is dropped.
			if (gameModel.getKind().equals("1")) {
				gameModel.setSize("网页游戏");
			} else {
				gameModel.setSize(this.df.format(Float.valueOf(apk.optString("size"))));
			}
			// A row is kept only if the game is installed and its installed versionCode string
			// differs in any way from the server "version", not just when it is lower.
			if (this.localGameMap.containsKey(appidentity)) {
				String localVersionCode = this.localGameMap.get(appidentity);
				if (!localVersionCode.equals(apk.optString("version"))) {
					gamelist.add(gameModel);
				}
			}
		}
		// Sent through mHandler so the adapter is changed on the handler's thread, even when the
		// list for this page is empty.
		Message message = Message.obtain();
		message.what = ADD_DATASOURCE;
		Bundle b = new Bundle();
		b.putParcelableArrayList("list", gamelist);
		message.setData(b);
		mHandler.sendMessage(message);

	}

	public void cancel() {
		if (this.cacheManager != null) {
			this.cacheManager.cancel();
		}
	}

	public void destroy() {
		if (this.cacheManager != null) {
			this.cacheManager.destroy();
		}
		if (this.loader != null) {
			this.loader.destroy();
		}
	}

	public GameListAdapter getAdapter() {
		return this.adapter;
	}

	/**
	 * Reflects installed matches found at construction, not how many rows the server returned.
	 */
	public boolean listIsEmpty() {
		return localGameMap == null || localGameMap.size() == 0;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Each image the loader reports posts UPDATE_LISTVIEW, so the adapter redraws with the cached
	 * bitmap.
	 */
	private LazyImageLoader.ImageLoaderCallback callback = new LazyImageLoader.ImageLoaderCallback() {

		@Override
		public void refresh(String url, Bitmap bitmap) {
			Message message = Message.obtain();
			message.what = UPDATE_LISTVIEW;
			mHandler.sendMessage(message);
		}
	};
}
