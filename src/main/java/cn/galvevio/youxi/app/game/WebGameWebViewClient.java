/*
 * Reports WebView page results to a BaseActivity. When a page finishes with no recorded error, it
 * hides the activity's net page. On an error code of zero or below (the WebViewClient ERROR_*
 * constants are negative), it shows that page and wires its retry button to reload. errorOccur
 * links the callbacks: it is set on error, cleared on retry and checked in onPageFinished, which
 * also fires after a failed load.
 */
package cn.galvevio.youxi.app.game;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;

public class WebGameWebViewClient extends WebViewClient {
	private BaseActivity mActivity;

	public WebGameWebViewClient(BaseActivity activity) {
		mActivity = activity;
	}

	private static final String TAG = "WebGameWebViewClient ";
	/**
	 * While true, onPageFinished leaves the net page visible; only the retry click resets it.
	 */
	private boolean errorOccur = false;

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (!errorOccur) {
			mActivity.hideNetPage();
		}
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(final WebView view, int errorCode,
			String description, String failingUrl) {
		Log.e("WebGameWebViewClient ", String.valueOf(errorCode));
		Log.e("WebGameWebViewClient ", description);
		Log.e("WebGameWebViewClient ", failingUrl);
		// Positive codes skip the net page and are only logged.
		if (errorCode <= 0) {
			errorOccur = true;
			mActivity.showNetPage();

			// 设置刷新点击事件
			Button button = (Button) mActivity.netPage
					.findViewById(R.id.button2);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					view.reload();
					// The flag is cleared right after reload, so the finish of the reloaded page
					// can hide the net page.
					errorOccur = false;
				}
			});
		}
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
