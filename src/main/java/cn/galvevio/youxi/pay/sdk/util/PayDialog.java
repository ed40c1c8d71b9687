/*
 * Shows a payment page in a full-size WebView inside a title-less dialog and watches its
 * navigation. When the page goes to a URL starting with the callback scheme, that URL is not
 * loaded; its query parameters become a JSON object of strings for the listener, and the dialog
 * closes. Every other URL loads in the WebView as usual.
 */
package cn.galvevio.youxi.pay.sdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface.OnDismissListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付页面对话框：WebView 打开支付页，页面跳转到 ru 回调地址时把其参数以 JSON 交给 onComplete 并关闭
 */
public class PayDialog extends Dialog {

	/**
	 * Matched with startsWith, so any path or query after it still counts as the callback.
	 */
	private static final String CALLBACK = "wyxandroidsdk://callback";

	private String url;
	private ResponseListener listener;

	public PayDialog(Activity activity, String url, ResponseListener listener) {
		super(activity);
		this.url = url;
		this.listener = listener;
	}

	public PayDialog(Activity activity, String url, ResponseListener listener,
			OnDismissListener dismissListener) {
		this(activity, url, listener);
		setOnDismissListener(dismissListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, which fixes the window's features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the page itself.
				if (!url.startsWith(CALLBACK)) {
					return false;
				}
				Uri uri = Uri.parse(url);
				JSONObject json = new JSONObject();
				try {
					// Each name maps to its first value, e.g. ?a=1&a=2&b=x gives
					// {"a":"1","b":"x"}.
					for (String name : uri.getQueryParameterNames()) {
						json.put(name, uri.getQueryParameter(name));
					}
				} catch (JSONException e) {
					// A JSON error reports failure and still closes the dialog.
					listener.onFail(e);
					dismiss();
					return true;
				}
				listener.onComplete(json.toString());
				dismiss();
				return true;
			}
		});
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
	}
}
