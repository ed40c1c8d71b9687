package com.weibo.sdk.android;

import android.os.Bundle;

/**
 * Stand-in for the Sina Weibo Android SDK v2 sign-in listener (not available here).
 * onComplete receives a Bundle with "uid", "access_token" and "expires_in".
 */
public interface WeiboAuthListener {

	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
