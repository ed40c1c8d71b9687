package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo Android SDK v2 (com.weibo.sdk.android), which is not available here.
 * Sign-in is not rebuilt: this class is only the handle that SsoHandler is built with. See
 * sso.SsoHandler for where the signed-in account comes from.
 */
public class Weibo {

	private static Weibo instance;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}
}
