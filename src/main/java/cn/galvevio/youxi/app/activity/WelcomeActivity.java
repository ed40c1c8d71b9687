/*
 * Shows a web page inside the activity, with a progress view until loading finishes and a network
 * error view with a retry button when no connection is available. onCreate binds the views and
 * starts loading. Each onResume checks the network and may switch the main activity's tab.
 */
package cn.galvevio.youxi.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.util.NetWorkHelper;

public class WelcomeActivity extends BaseActivity {

	private Context mContext = null;
	private ViewGroup welcomeView = null;
	private ViewGroup netErrorView = null;
	private ViewGroup progressView = null;
	private WebView webview = null;
	 private String url = "http://test.game.example/help/nav.html";
	/**
	 * One toast, reused by the retry button, so repeated taps update it instead of stacking new
	 * ones.
	 */
	private Toast mToast = null;

	private void checkNetWork() {
		// When offline, netErrorView replaces welcomeView, and the retry button reloads the page
		// only once the network is back, otherwise it shows a toast.
		if (!NetWorkHelper.isNetAvailable(mContext)) {
			welcomeView.setVisibility(View.GONE);
			netErrorView.setVisibility(View.VISIBLE);

			Button btn = (Button) netErrorView.findViewById(R.id.button2);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (NetWorkHelper.isNetAvailable(mContext)) {
						welcomeView.setVisibility(View.VISIBLE);
						netErrorView.setVisibility(View.GONE);
						setWebView();
					} else {
						mToast.setText(getString(R.string.gamehall_network_null));
						mToast.show();
					}
				}
			});
		} else {
			welcomeView.setVisibility(View.VISIBLE);
			netErrorView.setVisibility(View.GONE);
		}
	}

	private void setWebView() {
		WebSettings ws = webview.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setSavePassword(true);
		ws.setSaveFormData(true);
		ws.setDomStorageEnabled(true);
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		webview.loadUrl(url); // 默认读这个url string
		webview.setHorizontalScrollBarEnabled(false);// 默认有滚动条，去掉
		webview.setVerticalScrollBarEnabled(false);

		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				webview.requestFocus();
				// Returning false leaves the touch for the WebView to handle after it takes focus.
				return false;
			}
		});

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The swap happens only at full progress, so earlier updates leave the progress
				// view showing.
				if (100 == newProgress) {
					webview.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.GONE);
				}
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open in this same WebView rather than being handed to another app.
				view.loadUrl(url);
				return true;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_welcome);
		mContext = getApplicationContext();
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		TextView pageName = (TextView) findViewById(R.id.gamehall_pagename);
		pageName.setText(getString(R.string.gamehall_activitylist_title));

		welcomeView = (ViewGroup) findViewById(R.id.welcomeView);
		netErrorView = (ViewGroup) findViewById(R.id.gamehall_network_error_view);
		progressView = (ViewGroup) findViewById(R.id.progressView);
		webview = (WebView) findViewById(R.id.webView);

		setWebView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initLoginView();
		checkNetWork();

		// focusTab is called only when the main tab bar has a button other than tab3 checked.
		if (GameHallMainActivity.mainTab.getCheckedRadioButtonId() != R.id.tab3) {
			GameHallMainActivity.focusTab();
		}
	}
}
