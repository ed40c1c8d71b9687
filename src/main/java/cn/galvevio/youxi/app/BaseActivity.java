/*
 * Provides a base activity that wraps each content view in a frame with network-error and progress
 * overlays, runs the login flow and checks for app updates. onCreate must run first, because it
 * sets up the inflater, the application reference and mWyx, which setContentView, initLoginView
 * and authorize rely on. Login flows from authorize through AuthDialogListener, which trades the
 * dialog token through mWyx, stores the results and refreshes the title bar with initLoginView.
 * onActivityResult and WeiboReceiver broadcasts also refresh the title bar. Update checks run
 * UpdateVersionTask in the background and report back through toasts or a download dialog.
 */
package cn.galvevio.youxi.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.task.GenericTask;
import cn.galvevio.youxi.task.TaskListener;
import cn.galvevio.youxi.task.TaskParams;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.VerUpdateUtils;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * activity的父类
 */
public class BaseActivity extends Activity {

	/**
	 * Set in onCreate and used by every setContentView overload, so content views can only be set
	 * after super.onCreate has run here.
	 */
	private LayoutInflater inflater;

	public BaseApplication application;
	/**
	 * These four stay null until setContentView(View, LayoutParams) fills them; rootView stacks
	 * netPage, mainPage and progressPage in that order, so later children draw on top.
	 */
	public FrameLayout rootView;
	public RelativeLayout netPage;
	public View mainPage;
	public ViewGroup progressPage;

	/**
	 * Assigned by initSDK during onCreate; authorize, onActivityResult and initLoginView
	 * dereference it without a null check.
	 */
	protected Wyx mWyx = null;

	protected Button mTitleRightBtn;

	protected TextView mTitleRightText;

	/**
	 * Registered in onStart and unregistered in onStop, so broadcast-driven title refreshes only
	 * arrive while the activity is started.
	 */
	private WeiboReceiver weiboReceiver = null;

	/**
	 * 添加操作日志
	 * 
	 * @param type
	 */
	public void addStatLog(String type) {
		Context context = getApplicationContext();
		// A LinkedHashMap keeps the keys in insertion order: type, currentTime, uid.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("type", type);
		params.put("currentTime", DateUtils.getCurrentTime());
		params.put("uid", Wyx.getInstance().getLoginUID(context));
		StatClickAgent.onEvent(context, params);
	}

	public void authorize(AuthCallBack callBack) {
		// A null callBack, as passed by the title login button, only skips the authSuccess
		// notification.
		mWyx.authorize(this, new AuthDialogListener(callBack));
		// Logged as soon as the dialog is launched; the outcome is logged later as loginsuccess or
		// loginerror.
		addStatLog("logintry");
	}

	public BaseApplication getBaseApplication() {
		return this.application;
	}

	public <T extends Parcelable> T getModel() {
		// Reads only the extra stored under "model", so callers of nextPage or nextLoadPage must
		// use that key for this to find anything; otherwise it returns null.
		return getIntent().getParcelableExtra("model");
	}

	public void getNewVersions(final Activity context) {
		showToast(context,
				getString(R.string.gamehall_version_loading));
		UpdateVersionTask task = new UpdateVersionTask(context);
		TaskListener listener = new TaskListener() {

			@Override
			public String getName() {
				return null;
			}

			@Override
			public void onPreExecute(GenericTask task) {
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				// resultCode 1 means the request went through, and UpdateVersionTask sets 2 when
				// the HTTP call throws; a reply whose JSON is null or whose success flag is false
				// shows nothing at all.
				if (result.resultCode == 1) {
					JSONObject jsonObject = (JSONObject) result.resultObject;
					if (null != jsonObject
							&& JSONUtils.getBoolean(jsonObject, "success")) {
						// The server's version code is checked against the installed package by
						// VerUpdateUtils: a newer one opens the download dialog, otherwise the
						// no-update toast appears.
						int vCode = JSONUtils.getInt(jsonObject, "version");
						PackageInfo packageInfo = PhoneUtils
								.getPackageInfo(context);
						if (VerUpdateUtils.isHighVersionExists(vCode,
								packageInfo)) {
							showAlertDialog(context, jsonObject);
						} else {
							showToast(
									context,
									getString(R.string.gamehall_version_nolaster));
						}
					}
				} else {
					showToast(context,
							getString(R.string.gamehall_version_error));
				}
			}

			@Override
			public void onProgressUpdate(GenericTask task, Object param) {
			}

			@Override
			public void onCancelled(GenericTask task) {
			}
		};
		task.setListener(listener);
		task.execute();
	}

	public Bundle getTag() {
		// Finds only a bundle put under "tag", which nextLoadPage uses; nextPage stores its bundle
		// under the caller's key instead.
		return getIntent().getBundleExtra("tag");
	}

	/**
	 * 隐藏网络连接异常页面
	 */
	public void hideNetPage() {
		// Null until setContentView has run, hence the check.
		if (netPage != null) {
			netPage.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		this.application = (BaseApplication) this.getApplication();
		// initSDK runs inside onCreate, so mWyx is ready before any subclass code that follows
		// super.onCreate.
		initSDK();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		weiboReceiver = new WeiboReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.GAMEHALL_WEIBO");
		// Only broadcasts with exactly this action reach WeiboReceiver.
		registerReceiver(weiboReceiver, filter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException; it
			// is swallowed so onStop does not fail.
			unregisterReceiver(weiboReceiver);
		} catch (IllegalArgumentException e) {
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK handles the result first so the login state is current when initLoginView reads
		// it.
		mWyx.authorizeCallBack(requestCode, resultCode, data);
		initLoginView();
	}
	
	public void initLoginView(){
		// The views are looked up on each call; a layout lacking either view makes the whole
		// method a no-op.
		mTitleRightBtn = (Button) findViewById(R.id.gamehall_rightBtn); 
		mTitleRightText = (TextView) findViewById(R.id.gamehall_rightText);
		if(mTitleRightBtn != null && mTitleRightText != null){
			if(mWyx.isLogin(this)){
				mTitleRightBtn.setVisibility(View.INVISIBLE);
				mTitleRightText.setVisibility(View.VISIBLE);
				SharedPreferences userinfo = getSharedPreferences("userInfo", MODE_PRIVATE);
				// The name comes from the userInfo preferences; while it is blank a loading text
				// stays until a later refresh finds it.
				String userName = userinfo.getString("userName", "");
				if(!StringUtils.isBlank(userName)){
					mTitleRightText.setText("@"+userName);
				}else{
					mTitleRightText.setText("加载中..");
				}
			}else{
				mTitleRightBtn.setVisibility(View.VISIBLE);
				mTitleRightText.setVisibility(View.INVISIBLE);
				// When logged out, the button starts authorize with no callback.
				mTitleRightBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						authorize(null);
					}
				});
			}
		}
	}
	
	public void initSDK() {
		// Both values come from the application's manifest meta-data.
		String appKey = WyxUtil.getApplicationMetaData(BaseActivity.this, "WYX_APPKEY");
		String appSecret = WyxUtil.getApplicationMetaData(BaseActivity.this, "WYX_APPSECRET");
		mWyx = Wyx.getInstance();
		mWyx.init(this, appKey, appSecret);
	}	

	public void nextLoadPage(Class<?> clazz) {
		nextLoadPage(clazz, null);
	}

	public void nextLoadPage(Class<?> clazz, Bundle tag) {
		Intent intent = new Intent();
		intent.setClass(this, clazz);
		if (tag != null) {
			intent.putExtra("tag", tag);
		}
		// Every nextLoadPage intent carries this flag; the nextPage variants never set it.
		intent.putExtra("initLoadPageVisible", true);
		startActivity(intent);
	}

	public void nextLoadPage(Class<?> clazz, Parcelable model, String key) {
		Intent intent = new Intent();
		intent.putExtra(key, model);
		intent.putExtra("initLoadPageVisible", true);
		intent.setClass(this, clazz);
		startActivity(intent);
	}

	public void nextPage(Class<?> clazz) {
		nextPage(clazz, null, null);
	}

	public void nextPage(Class<?> clazz, Bundle tag, String key) {
		Intent intent = new Intent();
		intent.setClass(this, clazz);
		// The bundle is added only when non-null, so nextPage(clazz) starts the activity with no
		// extras.
		if (tag != null) {
			intent.putExtra(key, tag);
		}
		startActivity(intent);
	}

	public void nextPage(Class<?> clazz, Parcelable model, String key) {
		Intent intent = new Intent();
		intent.putExtra(key, model);
		intent.setClass(this, clazz);
		startActivity(intent);
	}

	/**
	 * 屏幕方向固定为竖屏
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);

			// Whichever of the two orientations is reported, portrait is requested; any exception
			// is printed and ignored.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setContentView(int layoutResID) {
		// Inflating with a null parent drops the XML root's layout params; the view is then
		// wrapped like any other.
		setContentView((ViewGroup) inflater.inflate(layoutResID, null));
	}

	public void setContentView(View view) {
		setContentView(view, null);
	}

	/**
	 * Overridden so that every content view gets the overlays; params apply to rootView, not to
	 * mainPage.
	 */
	public void setContentView(View mainPage, ViewGroup.LayoutParams params) {
		this.mainPage = mainPage;
		this.progressPage = (ViewGroup) inflater.inflate(
				R.layout.gamehall_progress_page, null);
		this.netPage = (RelativeLayout) inflater.inflate(
				R.layout.gamehall_net_page, null);
		this.rootView = new FrameLayout(this);
		rootView.addView(netPage);
		// Adding the children in this order puts the progress page above the main page, and the
		// main page above the network page.
		rootView.addView(mainPage);
		rootView.addView(progressPage);
		if (params == null) {
			super.setContentView(rootView);
		} else {
			super.setContentView(rootView, params);
		}
	}

	public void showAlertDialog(final Activity context, JSONObject data) {
		final String url = JSONUtils.getString(data, "downloadurl");
		final String appName = context.getString(R.string.gamehall_app_name);
		String versionname = JSONUtils.getString(data, "versionname");
		String message = context.getString(R.string.gamehall_version_message,
				versionname);
		// Confirming starts the download of downloadurl under the app name; cancelling does
		// nothing.
		new CommonDialog(context, R.layout.gamehall_confirm_dialog, message,
				"更新", "取消", new CommonDialog.CallBack() {
					@Override
					public void onCancel() {

					}

					@Override
					public void onComplete(String result) {
						VerUpdateUtils.startDownload(context, appName, url);
					}
				}).show();
	}

	/**
	 * 显示主面板
	 */
	public void showMainPage() {
		if (mainPage != null) {
			mainPage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示网络连接异常页面，隐藏其它页面
	 */
	public void showNetPage() {
		// rootView must already exist, so call this only after setContentView. Every child is
		// hidden first, so only the network page ends up visible.
		int size = rootView.getChildCount();
		for (int i = 0; i < size; i++) {
			View child = rootView.getChildAt(i);
			child.setVisibility(View.GONE);
		}
		if (netPage != null) {
			netPage.setVisibility(View.VISIBLE);
		}
	}

	public void showToast(final Activity context, final String message) {
		// Posting to the UI thread lets task callbacks and listeners on other threads call this.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public class UpdateVersionTask extends GenericTask {
		Context context;

		public UpdateVersionTask(Context context) {
			this.context = context;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskResult taskResult = null;
			final PackageInfo packageInfo = PhoneUtils
					.getPackageInfo(getApplicationContext());
			HttpClient httpClient = new HttpClient();
			try {
				List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
				postParams.add(new BasicNameValuePair("channel", WyxUtil
						.getApplicationMetaData(context, "GAMEHALL_CHANNEL")));
				postParams.add(new BasicNameValuePair("cmd", "checkver"));
				// The server receives the channel meta-data, the checkver command, this package
				// name and the device IMEI.
				postParams.add(new BasicNameValuePair("di", packageInfo.packageName));
				postParams.add(new BasicNameValuePair("d", PhoneUtils
						.getIMEI(getApplicationContext())));
				// HttpClient turns the reply into the TaskResult; an HttpException instead yields
				// an empty result with code 2.
				taskResult = httpClient.post("http://game.example/appsvc/appsvc.php", postParams)
						.asTaskResult();
			} catch (HttpException e) {
				e.printStackTrace();
				taskResult = new TaskResult();
				taskResult.resultCode = 2;
			}
			return taskResult;
		}
	}

	public static interface CallBack {
		void onComplete(JSONObject data);
	}

	public class AuthDialogListener implements WeiboAuthListener {

		private AuthCallBack authCallBack = null;

		public AuthDialogListener() {
		}

		public AuthDialogListener(AuthCallBack authCallBack) {
			this.authCallBack = authCallBack;
		}

		@Override
		public void onComplete(Bundle values) {
			// The dialog returns uid, access_token and expires_in as bundle strings.
			String uid = values.getString("uid");
			final String newToken = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			final Oauth2AccessToken accessToken = new Oauth2AccessToken(
					newToken, expires_in);
			// An invalid session ends the flow silently, with no toast and no log entry.
			if (accessToken.isSessionValid()) {
				mWyx.exchangeSessionKey(BaseActivity.this, uid,
						accessToken.getToken(), new WyxAsyncRunner.ResponseListener() {
							@Override
							public void onComplete(String response) {
								JSONObject respObj = null;
								// A parse failure reports through onFail and leaves respObj null,
								// which the check below turns into an early return.
								try {
									respObj = new JSONObject(response);
								} catch (JSONException e) {
									e.printStackTrace();
									onFail(e);
								}
								if (respObj == null) {
									return;
								}
								final String token = respObj.optString("access_token");
								// An empty exchanged token skips everything below, so nothing is
								// saved and no toast is shown.
								if (!TextUtils.isEmpty(token)) {
									BaseActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											initLoginView();
											Toast.makeText(BaseActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
										}
									});
									// The dialog's own token goes to preferences, while the
									// exchanged token is handed to mWyx.saveData.
									SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
									editor.putString("access_token", newToken);
									editor.commit();
									if (authCallBack != null) {
										authCallBack.authSuccess();
									}
									String expires_in = respObj.optString("expires_in");
									// Keeps the text after the last underscore: "abc_123" gives
									// lastIndexOf 3 and yields "123"; with no underscore,
									// lastIndexOf is -1 and the whole token is kept.
									String xsc = token.substring(token.lastIndexOf("_") + 1,token.length());
									mWyx.saveData(token, expires_in, xsc);
									addStatLog("loginsuccess");
								}
							}

							@Override
							public void onFail(Exception e) {
								addStatLog("loginerror");
								BaseActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(BaseActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
									}
								});
							}

						});
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
		}
	}

	public interface AuthCallBack {
		public void authSuccess();
	}
	
	class WeiboReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			initLoginView();
			// errorCode defaults to -1 when the extra is absent; a toast appears only when a code
			// other than -1 comes with a non-blank message.
			int errorCode = intent.getIntExtra("errorCode", -1);
			String errorMsg = intent.getStringExtra("error");
			if(errorCode != -1 && !StringUtils.isBlank(errorMsg)){
				getBaseApplication().showToast(errorMsg, Toast.LENGTH_LONG);
			}
		}
	}

}
