package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo Android SDK v2 sign-in dialog error (not available here).
 */
public class WeiboDialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
