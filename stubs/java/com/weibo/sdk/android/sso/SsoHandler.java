package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

/**
 * Stand-in for the Sina Weibo Android SDK v2 single sign-on (not available here; sign-in is not
 * rebuilt). authorize() signs in the account named by the system properties weibo.uid and
 * weibo.access_token (weibo.expires_in, seconds, default 86400): it calls
 * onComplete(Bundle{uid, access_token, expires_in}) on the main thread. With no account set it
 * calls onCancel(), as when the user backs out. Nothing is checked here: the token goes on to
 * Wyx.exchangeSessionKey and the (stand-in) game server.
 */
public class SsoHandler {

	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		final String uid = System.getProperty("weibo.uid", "");
		final String token = System.getProperty("weibo.access_token", "");
		final String expiresIn = System.getProperty("weibo.expires_in", "86400");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (uid.length() == 0 || token.length() == 0) {
					listener.onCancel();
					return;
				}
				Bundle values = new Bundle();
				values.putString("uid", uid);
				values.putString("access_token", token);
				values.putString("expires_in", expiresIn);
				listener.onComplete(values);
			}
		});
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		// No Weibo app or web page is started, so there is no result to take.
	}
}
