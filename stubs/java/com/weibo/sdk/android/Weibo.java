package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android), which is not available here.
 * Sign-in is not rebuilt: this class only keeps the app key and redirect URL that SsoHandler is
 * built with. See sso.SsoHandler for where the signed-in account comes from.
 */
public class Weibo {

	private static Weibo instance;

	private String appKey;
	private String redirectUrl;

	private Weibo(String appKey, String redirectUrl) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo(appKey, redirectUrl);
		} else {
			instance.appKey = appKey;
			instance.redirectUrl = redirectUrl;
		}
		return instance;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}
}
