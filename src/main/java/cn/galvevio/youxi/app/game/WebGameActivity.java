/*
 * Shows a web game inside a WebView and swaps between a loading panel, the WebView and a
 * network-error panel. onCreate binds the views, reads the GameModel from the intent and logs a
 * start event, then setWebView configures and loads the game's URL. onResume runs checkNetWork,
 * which only acts when offline: it shows the error panel with a retry button that calls setWebView
 * again once the network is back. Progress callbacks keep the loading panel up until progress
 * reaches 100, then show the WebView.
 */
package cn.galvevio.youxi.app.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.LinkedHashMap;

/**
 * 页游
 */
public class WebGameActivity extends Activity {

	/**
	 * These three panels are switched together by checkNetWork, the retry button and
	 * onProgressChanged, so keep their visibility changes consistent when adding a new state.
	 */
	private ViewGroup mNetworkErrorView;
	private ViewGroup mLoadingView;
	private WebView mWebview;
	private ProgressBar mProgressBar;
	/**
	 * The application context, set in onCreate; it is used for network checks, toasts, stats and
	 * the login UID.
	 */
	private Context mContext;
	private GameModel mGameModel;

	/**
	 * Does nothing when the network is up, so the current panels stay as they are; the retry
	 * button re-checks and either restarts the load or shows a toast.
	 */
	private void checkNetWork() {
		if (!NetWorkHelper.isNetAvailable(mContext)) {
			mLoadingView.setVisibility(View.GONE);
			mWebview.setVisibility(View.GONE);
			mNetworkErrorView.setVisibility(View.VISIBLE);
			Button button2 = (Button) mNetworkErrorView.findViewById(R.id.button2);
			button2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (NetWorkHelper.isNetAvailable(mContext)) {
						mLoadingView.setVisibility(View.VISIBLE);
						mWebview.setVisibility(View.GONE);
						mNetworkErrorView.setVisibility(View.GONE);
						// Runs the whole setup again, so the URL is reloaded and the chrome and
						// view clients are registered again.
						setWebView();
					} else {
						Toast.makeText(mContext, mContext.getString(R.string.gamehall_network_null), Toast.LENGTH_LONG)
								.show();
					}
				}

			});
		}
	}

	private void readGameAndLogStart() {
		// The "webgamemodel" extra must be present, because getAid on the next lines and
		// setWebView both read this model.
		mGameModel = getIntent().getParcelableExtra("webgamemodel");
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("type", "start");
		params.put("aid", mGameModel.getAid());
		params.put("packageName", "");
		params.put("currentTime", DateUtils.getCurrentTime());
		params.put("uid", Wyx.getInstance().getLoginUID(mContext));
		StatClickAgent.onEvent(mContext, params);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gamehall_webgame);
		mContext = getApplicationContext();
		initView();
		// Must come before setWebView, which builds the URL from mGameModel.
		readGameAndLogStart();
		setWebView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On first launch the load has already started in onCreate, so an offline device swaps the
		// loading panel for the error panel here.
		checkNetWork();
	}

	private void initView() {
		mNetworkErrorView = (ViewGroup) findViewById(R.id.networkErrorView);
		mLoadingView = (ViewGroup) findViewById(R.id.loadingView);
		mWebview = (WebView) findViewById(R.id.webView1);
		mProgressBar = (ProgressBar) findViewById(R.id.game_progress);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void setWebView() {
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(true);
		// 定义第三方webviwe不支持localstorage 的问题
		webSettings.setDomStorageEnabled(true);
		// createInstance has to run before getInstance can return the sync manager.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		// url正确处理
		String url = CommonUtils.getWebGameUrl(mContext, mGameModel.getDownloadUrl());
		mWebview.loadUrl(url);
		mWebview.setHorizontalScrollBarEnabled(false);// 添加无滚动条的效果
		mWebview.setVerticalScrollBarEnabled(false);
		// Requesting focus on touch lets the page receive key input; returning false leaves the
		// touch to the WebView's normal handling.
		mWebview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mWebview.requestFocus();
				return false;
			}
		});
		mWebview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Each progress update checks the network again, so losing the connection mid-load
				// switches to the error panel.
				if (!NetWorkHelper.isNetAvailable(mContext)) {
					mLoadingView.setVisibility(View.GONE);
					mWebview.setVisibility(View.GONE);
					mNetworkErrorView.setVisibility(View.VISIBLE);
				} else {
					mProgressBar.setProgress(progress);
					// The WebView stays hidden until progress hits 100, so a page that never
					// finishes stays behind the loading panel.
					if (progress == 100) {
						mLoadingView.setVisibility(View.GONE);
						mWebview.setVisibility(View.VISIBLE);
						mNetworkErrorView.setVisibility(View.GONE);
					}
				}
			}
		});

		mWebview.setWebViewClient(new WebViewClient() {
			// Loads every navigated URL in this same WebView and returns true so the system does
			// not hand the link to another app.
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});
	}
}
