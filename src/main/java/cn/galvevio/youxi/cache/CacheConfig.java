/*
 * Holds the request description that a CacheManager works from: the URL, the HTTP method, one of
 * four cache strategies, the cache lifetime and the query parameters. The parameters become the
 * cache key through getParamsStr. CacheManager compares the parameter list reference itself to
 * decide whether a running request is out of date.
 */
package cn.galvevio.youxi.cache;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class CacheConfig {
	/**
	 * 策略1：--全网模式-- - 有网络时每次都发送net请求，若net请求成功，则更新旧数据，返回新数据；
	 * 无网络时读取旧数据
	 */
	public final static int STRATEGY1 = 0;
	/**
	 * 策略2：--离线模式--，默认策略 - 先返回旧数据，有网络时再发送net请求更新旧数据（已有旧数据时不回调新数据）
	 */
	public final static int STRATEGY2 = 1;
	/**
	 * 策略3：--在线模式 -- 当存在旧数据并且未超过自动缓存时间，在线模式不发送net请求，而是访问旧数据
	 */
	public final static int STRATEGY3 = 2;
	/**
	 * 策略4：--省流模式-- - 优先访问本地旧数据，没有旧数据时按全网模式处理
	 */
	public final static int STRATEGY4 = 3;

	private String url = "";
	private String type = "get"; // get, post
	/**
	 * Must be one of the four constants above; CacheManager.execute starts nothing for any other
	 * value.
	 */
	private int strategy = STRATEGY2; // 策略
	/**
	 * Milliseconds: 24*60*60*1000 = 86,400,000, well inside int range.
	 */
	private int updateTime = 24 * 60 * 60 * 1000; // 默认自动缓存时间一天
	private boolean tryCache = false;
	private ArrayList<BasicNameValuePair> params;

	public boolean isTryCache() {
		return tryCache;
	}

	public void setTryCache(boolean tryCache) {
		this.tryCache = tryCache;
	}


	public CacheConfig() {
		super();
	}

	public CacheConfig(String url) {
		super();
		this.url = url;
	}

	public CacheConfig(String url, BasicNameValuePair... basicNameValuePairs) {
		super();
		this.url = url;
		params = new ArrayList<BasicNameValuePair>();
		for (BasicNameValuePair bv : basicNameValuePairs) {
			params.add(bv);
		}
	}

	/**
	 * Creates the list on first use and stores the value as its String.valueOf text, so
	 * addParams("p", 2) stores the pair p and 2.
	 */
	public void addParams(String key, Object value) {
		if (params == null) {
			params = new ArrayList<BasicNameValuePair>();
		}
		params.add(new BasicNameValuePair(key, String.valueOf(value)));
	}

	public ArrayList<BasicNameValuePair> getParams() {
		return params;
	}

	/**
	 * A null list yields "" so that a request without parameters still has a fixed cache key; id=5
	 * followed by p=2 formats as id=5&p=2.
	 */
	public String getParamsStr() throws UnsupportedEncodingException {
		return (params == null) ? "" : URLEncodedUtils
				.format(getParams(), "UTF-8");
	}

	public int getStrategy() {
		return strategy;
	}

	public String getType() {
		// Lowercased so that CacheTask's comparison with "get" matches any casing, such as GET.
		return type.toLowerCase();
	}

	public int getUpdateTime() {
		return updateTime;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Stores the caller's list as given; CacheManager.loadNext passes a freshly built list here,
	 * so its reference differs from a running request's.
	 */
	public void setParams(ArrayList<BasicNameValuePair> params) {
		this.params = params;
	}

	public void setStrategy(int strategy) {
		this.strategy = strategy;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUpdateTime(int updateTime) {
		this.updateTime = updateTime;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
