/*
 * Serves one request description either from the SQLite cache or from the network, according to
 * the config's strategy, and reports through CacheResponse. The constructor runs execute at once.
 * The strategy methods combine loadCache, which answers from the stored body, with loadNet or
 * noCallbackLoadNet, which start a CacheTask whose result taskListener stores and may deliver.
 * cacheModel memoizes the last lookup, so updateUrlParams clears it before running execute again.
 * Unless backload is set, the Context must be a BaseActivity whose pages are shown and hidden
 * here.
 */
package cn.galvevio.youxi.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.database.Page;
import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.task.GenericTask;
import cn.galvevio.youxi.task.TaskAdapter;
import cn.galvevio.youxi.task.TaskParams;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONTokener;

public class CacheManager {


	/**
	 * When false, a network success is stored but doResponse is not called. Callers then read it
	 * through getCacheModel.
	 */
	private boolean isNetCallback = true;
	private CacheModel cacheModel;
	private CacheConfig config;
	private Context context;
	private CacheResponse cacheResponse;
	private HttpClient httpClient;

	private CacheDBHelper cacheDB;
	/**
	 * The last task started; loadNet compares its captured params with the config's to decide
	 * whether to start another.
	 */
	CacheTask task;
	private boolean backload; //是不是后台加载

	/**
	 * Static and keyed by Context, so every manager on one screen shares one list; destroy removes
	 * that screen's entry.
	 */
	private static Map<Context, ArrayList<View.OnClickListener>> listenerMap;
	private View.OnClickListener refreshListener;
	private TaskAdapter taskListener;

	public CacheManager(Context context, CacheConfig cacheConfig,
			CacheResponse cacheResponse) {
		this(context, cacheConfig, cacheResponse, false);
	}

	public CacheManager(Context context, CacheConfig cacheConfig,
			CacheResponse cacheResponse, boolean backload) {
		this.config = cacheConfig;
		this.context = context;
		this.cacheResponse = cacheResponse;
		this.backload = backload;
		httpClient = new HttpClient();
		cacheDB = CacheDBHelper.getInstance(context);

		if(listenerMap == null)
			listenerMap = new HashMap<Context, ArrayList<View.OnClickListener>>();
		if(listenerMap.get(context) == null)
			listenerMap.put(context, new ArrayList<View.OnClickListener>());

		taskListener = new TaskAdapter() {

			@Override
			public void onPreExecute(GenericTask task) {}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {

				try {
					// 1 means success. Any other code, including the 2 that CacheTask sets on
					// HttpException, goes to doError.
					if (result.resultCode == 1) {
						if(!backload)
							((BaseActivity) CacheManager.this.context)
									.showMainPage();
						
						Object resultObject = result.resultObject;
						String body = resultObject.toString();
						// Stored under the parameters this request was sent with, which a later
						// updateUrlParams does not change.
						ArrayList<BasicNameValuePair> sent = ((CacheTask) task).params;
						String param = (sent == null) ? "" : URLEncodedUtils.format(sent, "UTF-8");
						cacheDB.add(config.getType(), config.getUrl(), param,
								body);
						
						// Keeps the memoized model in step with what was just stored, so
						// getCacheModel returns the new body without a database read.
						if (cacheModel != null) {
							cacheModel.setLastTime(System.currentTimeMillis());
							cacheModel.setBody(body);
							cacheModel.setParam(param);
						}
						// Uses the flag captured when the task started, not the current
						// isNetCallback.
						if(((CacheTask) task).callback)
							cacheResponse.doResponse(resultObject);
					} else {
						cacheResponse.doError(result);
					}
				} catch (Exception e) {
					e.printStackTrace();
					cacheResponse.doError(result);
				} finally {
					if(!backload){
						((BaseActivity) CacheManager.this.context).hideNetPage();
						((BaseActivity) CacheManager.this.context).showMainPage();
					}
				}
			}

			@Override
			public String getName() {
				return "CacheTask";
			}
		};
		// Loading starts inside the constructor, so the listener and every field must be set
		// before this line.
		execute();
	}

	private void execute() {
		if (config.getStrategy() == CacheConfig.STRATEGY1)
			strategy1();
		else if (config.getStrategy() == CacheConfig.STRATEGY2)
			strategy2();
		else if(config.getStrategy() == CacheConfig.STRATEGY3)
			strategy3();
		else if(config.getStrategy() == CacheConfig.STRATEGY4)
			strategy4();
	}

	/**
	 * 
	 * @return 是否第一页
	 * @throws UnsupportedEncodingException
	 */
	private boolean isFirstPage() throws UnsupportedEncodingException {
		// Trace: for id=5&p=3 the pattern matches &p=3 at index 4, and the substring from 4+2+1=7
		// to the end gives 3, so the result is false. A string with no &p=, such as p=3 alone, or
		// any parse failure leaves the result true.
		boolean isFirstPage = true;
		try {
			String patternStr = "\\?|&p=\\d+";
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(config.getParamsStr());
			if (matcher.find()) {
				int pageNum = Integer.parseInt(config.getParamsStr()
						.substring(matcher.start() + 2 + "p".length(),
								matcher.end()));
				isFirstPage = (pageNum > 1) ? false : true;
			}
		} catch (Exception e) {
		}
		return isFirstPage;
	}

	/**
	 * The cached body is parsed as the JSON array or object it was stored from. A parse failure
	 * calls doError with an empty TaskResult and returns false.
	 */
	private boolean loadCache() {
		boolean hasCache = false;
		try {
			cacheModel = getCacheModel(config.getType(), config
					.getUrl(), config.getParamsStr());
			if (cacheModel != null) {
				String body = cacheModel.getBody();
				cacheResponse.doResponse(new JSONTokener(body).nextValue());
				hasCache = true;
			}
			if(!backload){
				((BaseActivity) CacheManager.this.context).showMainPage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			TaskResult taskResult = new TaskResult();
			cacheResponse.doError(taskResult);
		}
		return hasCache;
	}

	private void loadNet() {
		// Set before the task is built, because CacheTask captures this flag in its field
		// initializer.
		isNetCallback=true;
		
		// A request already running is not restarted: it finishes with the parameters it started
		// with, and a request for newer parameters is sent after it.
		if (task == null || task.getStatus() != AsyncTask.Status.RUNNING
				|| task.params != config.getParams()) {
			task = new CacheTask();
			task.setListener(taskListener);
			task.execute();
		}
	}
	
	/**
	 * 加载网络，但是不执行网络请求的回调，网络请求拿到之后，只要调用cacheManager的getCacheModel即可手动获取请求的数据，完成相关操作
	 */
	private void noCallbackLoadNet(){
		isNetCallback=false;
		
		if (task == null || task.getStatus() != AsyncTask.Status.RUNNING
				|| task.params != config.getParams()) {
			task = new CacheTask();
			task.setListener(taskListener);
			task.execute();
		}
	}

	/**
	 * --全网模式-- 有网络时每次都发送net请求，若net请求成功，则更新旧数据，返回新数据；无网络时读取旧数据
	 */
	private void strategy1() {
		if (NetWorkHelper.isNetAvailable(context))
			loadNet();
		else
			loadCache();
	}

	/**
	 * --离线模式-- 先返回旧数据，有网络时再发送net请求更新旧数据；无网络且无旧数据时显示刷新页面
	 */
	private void strategy2() { // 离线模式
		// loadCache has already delivered any cached body, so when a cache exists the network
		// result is only stored, not delivered a second time.
		boolean hasCache = loadCache();
		if (NetWorkHelper.isNetAvailable(context)) { 
			if(hasCache)
				noCallbackLoadNet();
			else{
				try {
					isFirstPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				loadNet();
			}
		} else {
			try {
				if (!backload && !hasCache) {
					// 无网，无数据，页面显示刷新开关
					if (isFirstPage()) {
						((BaseActivity) context).showNetPage();
						Button button = (Button) ((BaseActivity) context).netPage
								.findViewById(R.id.button2);
						// The button reruns every listener stored for this context, not just this
						// manager; each manager stores its listener once.
						if (refreshListener == null) {
							refreshListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									CacheManager.this.refresh();
								}
							};
							listenerMap.get(context).add(refreshListener);
						}
						// setOnClickListener replaces whatever the button had, so only the latest
						// manager's handler stays attached.
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								CacheManager.this.doRefresh(); //重新加载网络
							}
						});
					} else {
						// A later page with no network and no cache is reported as empty data
						// instead of showing the retry page.
						cacheResponse.doDataEmpty();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Only a running task is cancelled; a pending or finished one is left alone.
	 */
	public void cancel() {
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
	}

	public void clear() {
		cacheDB.delAll();
	}

	public void destroy() {
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
		// The screen is gone: its refresh listeners go with it.
		listenerMap.remove(context);
	}

	public void doRefresh() {
		// A throwaway Button dispatches each stored listener through performClick, and each
		// listener calls refresh on its own manager.
		Button button = new Button(context);
		ArrayList<View.OnClickListener> onClickListeners = listenerMap.get(context);
		if(onClickListeners != null){
			for (int i = 0; i < onClickListeners.size(); i++) {
				button.setOnClickListener(onClickListeners.get(i)); 
				button.performClick();
			}
		}
	}

	/**
	 * Memoized: once set, the arguments are ignored until updateUrlParams clears cacheModel.
	 */
	public CacheModel getCacheModel(String type, String url, String param) {

		if (cacheModel == null) {
			cacheModel = cacheDB.getCache(type, url, param);
		}
		return cacheModel;
	}

	/**
	 * Trace: with num 1, next 2 and count 3, num becomes 2 and next becomes 3, and p=2 replaces
	 * any old p before reloading. With num 3 and next 4, num becomes 4 and exceeds count, so
	 * doDataEmpty is called and false is returned.
	 */
	public boolean loadNext(Page page) {
		boolean result = true;
		// A new list is built rather than editing the old one, so its reference differs from a
		// running task's params and loadNet starts a new request.
		ArrayList<BasicNameValuePair> newParams = new ArrayList<BasicNameValuePair>();
		ArrayList<BasicNameValuePair> params = config.getParams();
		if (params != null) {
			int paramCount = params.size();

			for (int i = 0; i < paramCount; i++) {
				BasicNameValuePair param = params.get(i);
				if (!"p".equals(param.getName())) {
					newParams.add(param);
				}
			}
		}
		page.setNum(page.getNext());	
		page.setNext(page.getNum() + 1);
		if (page.getNum() > page.getCount()) {
			result = false;
			cacheResponse.doDataEmpty();
		} else {
			Log.i("page:" + page.getNum());
			newParams.add(new BasicNameValuePair("p", String.valueOf(page.getNum())));
			updateUrlParams(newParams);
		}
		
		return result;
	} 

	public void refresh() {
		// Offline, only the first page shows the retry page; later pages get no callback.
		if (NetWorkHelper.isNetAvailable(context))
			loadNet();
		else {
			try {
				if (isFirstPage()) {
					((BaseActivity) context).showNetPage();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * --在线模式 -- 当存在旧数据并且未超过自动缓存时间，在线模式不发送net请求，而是访问旧数据
	 */
	public void strategy3() {
		try {
			cacheModel = getCacheModel(config.getType(), config
					.getUrl(), config.getParamsStr());
			// A missing row leaves cacheModel null, and the resulting exception is caught and
			// falls back to strategy1.
			long lastTime = cacheModel.getLastTime();
			// Example: with the default 86,400,000 ms, a body stored two hours ago goes to
			// strategy4 and is served from the cache, while one stored 25 hours ago goes to
			// strategy1.
			if (System.currentTimeMillis() - lastTime >= config.getUpdateTime())
				strategy1();
			else
				strategy4();
		} catch (Exception e) {
			e.printStackTrace();
			strategy1();
		}

	}

	public void strategy4() {
		// loadCache delivers the cached body itself; the network is tried only when nothing was
		// found or parsing failed.
		boolean result = loadCache(); // 没有缓存，调用net模式 
		if (!result) { 
			strategy1();
		}
	}

	public void updateUrlParams(ArrayList<BasicNameValuePair> params) {
		config.setParams(params);		
		// Cleared so that getCacheModel reads the row for the new parameters instead of returning
		// the old one.
		cacheModel = null;
		execute();
	}

	public void updateUrlParams(ArrayList<BasicNameValuePair> params,
			CacheResponse response) {
		
		config.setParams(params);
		// The new response receives every later callback, including those of a task that is
		// already running.
		cacheResponse = response;
		cacheModel = null;
		execute();
	}

	class CacheTask extends
			GenericTask {
		// The parameters and the callback choice at the request's start.
		final ArrayList<BasicNameValuePair> params = config.getParams();
		final boolean callback = isNetCallback;

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

    		TaskResult result;
			try {
				// this.params is the captured field, not the TaskParams varargs of the same name,
				// which are ignored.
				if (config.getType().equals("get"))
					result = httpClient.get(config.getUrl(), this.params)
							.asTaskResult();
				else
					result = httpClient.post(config.getUrl(), this.params)
							.asTaskResult();
			} catch (HttpException e) {
				result = new TaskResult();
				result.resultCode = 2;
			}
			return result;
		}
	}
}
