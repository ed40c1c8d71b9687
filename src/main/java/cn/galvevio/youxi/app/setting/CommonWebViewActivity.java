/*
 * Shows a web page with a back button. onCreate finds the header views, reads the url and title
 * extras through setUrl, then calls setWebView to configure the WebView and start loading. While
 * the page loads, the chrome client writes the percentage into the title bar. At 100 it shows the
 * WebView, hides the progress bar and puts the passed title back. Links clicked inside the page
 * load in the same WebView.
 */
package cn.galvevio.youxi.app.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvevio.youxi.R;

/**
 * 通用WebView页面，加载上个页面传入的url并显示传入的标题
 */
public class CommonWebViewActivity extends Activity {
	private Activity mInstance = null;
	private Context mContext = null;
	private WebView webview = null;
	private ImageButton leftBtn = null;
	private Button rightBtn = null;
	private TextView titleText = null;
	private ProgressBar progressBar = null;
	private String url = null;
	private String title = null;

	/**
	 * Reads both extras from the launching intent; a missing bundle or key leaves the field null.
	 * It must run before setWebView, which loads url and whose progress callback shows title.
	 */
	private void setUrl() {
		final Bundle bundle = this.getIntent().getExtras();

		url = bundle != null && bundle.containsKey("url") ? bundle
				.getString("url") : null;

		title = bundle != null && bundle.containsKey("title") ? bundle
				.getString("title") : null;
	}

	private void setWebView() {
		WebSettings settings = webview.getSettings();
		// 设置是否支持javascript
		settings.setJavaScriptEnabled(true);
		// 设置保存密码信息
		settings.setSavePassword(true);
		// 设置保存表单数据
		settings.setSaveFormData(true);
		settings.setDomStorageEnabled(true);
		// 同步Cookie
		CookieSyncManager.createInstance(this);
		// createInstance has to come first, because CookieSyncManager.getInstance throws when no
		// instance has been created.
		CookieSyncManager.getInstance().startSync();

		// 加载上个页面传递的url
		webview.loadUrl(url);
		// 设置是否显示水平滚动条
		webview.setHorizontalScrollBarEnabled(false);
		// 设置是否显示垂直滚动条
		webview.setVerticalScrollBarEnabled(false);

		// Returning false leaves the touch unconsumed, so the WebView still scrolls and handles
		// taps itself. The listener only makes sure the WebView holds focus when it is touched.
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 重新获得焦点
				webview.requestFocus();
				return false;
			}
		});

		// 通知进度
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Example: a progress of 40 shows the loading text ending in 40%. When 100
				// arrives, the branch below swaps in the passed title, which is null if the extra
				// was absent.
				titleText.setText("加载中.." + newProgress + "%");
				if (newProgress == 100) {
					webview.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					titleText.setText(title);
				}
			}
		});

		// Web页面加载
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of passing the URL to another app.
				view.loadUrl(url);
				return true;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_common_webview);

		mInstance = this;
		mContext = this.getApplicationContext();

		// 查找组件
		webview = (WebView) this.findViewById(R.id.webView);
		rightBtn = (Button) this.findViewById(R.id.gamehall_rightBtn);
		rightBtn.setVisibility(View.INVISIBLE);
		leftBtn = (ImageButton) this.findViewById(R.id.gamehall_leftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.gamehall_title_back_btn);
		// 事件注册
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		progressBar = (ProgressBar) this
				.findViewById(R.id.gamehall_rightProgress);
		titleText = (TextView) this.findViewById(R.id.gamehall_pagename);

		// Order matters here. setUrl fills url and title before setWebView reads them, and both
		// run after the views are found, because the callbacks use titleText and progressBar.
		this.setUrl();
		this.setWebView();
	}

}
