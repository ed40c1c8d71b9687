/*
 * Each request starts its own thread, which calls WyxUtil.openUrl and passes the body to
 * onComplete, or any exception to onFail and stops.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.os.Bundle;

import cn.galvevio.youxi.pay.sdk.Wyx;

/**
 * 在后台线程中执行 Wyx 接口请求，结果在该线程回调
 */
public class WyxAsyncRunner {

	private Wyx wyx;

	public WyxAsyncRunner(Wyx wyx) {
		this.wyx = wyx;
	}

	public void request(final String url, final Bundle params, final String httpMethod,
			final ResponseListener listener) {
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					// Every exception goes to onFail; a non-2xx reply still reaches onComplete
					// with its body.
					response = WyxUtil.openUrl(url, httpMethod, params);
				} catch (Exception e) {
					listener.onFail(e);
					return;
				}
				listener.onComplete(response);
			}
		}.start();
	}

	public static interface ResponseListener {
		public void onComplete(String response);

		public void onFail(Exception e);
	}
}
