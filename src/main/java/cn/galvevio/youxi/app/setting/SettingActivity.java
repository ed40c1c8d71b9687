/*
 * Builds the settings screen as a column of rows in four groups and routes every tap through
 * onClick. onCreate inflates each row from a table of icon and text ids and tags it with its group
 * and row index. onClick matches that tag to open the update screen or a web page, show the
 * feedback or about dialogs, or log in and out. isSDKMode, read once in onCreate, changes the
 * first group and so shifts the tags and the account row's position. The account label is
 * refreshed in onResume and when the login broadcast arrives, which is listened for only between
 * onStart and onStop.
 */
package cn.galvevio.youxi.app.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.gameupdate.GameUpdateActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.ui.customdialog.FeedbackDialog;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SettingActivity";
	private Activity mInstance = null;
	private Context mContext = null;
	private LayoutInflater mInflater;
	private LinearLayout container;
	private RelativeLayout settingItem;
	/**
	 * Sizes groupList, and groupCnt-1 is used in onCreate to recognise the last group, so it must
	 * equal the number of groups added.
	 */
	private int groupCnt = 4;

	/**
	 * Set in onCreate; it decides the first group's rows, what tag "00" does and which child index
	 * setAccountView reads.
	 */
	boolean isSDKMode = false;
	private WeiboReceiver weiboReceiver = null;
	
	// 根据登录状态设置账号菜单的文字
	private void setAccountView() {
		// Counting the rows onCreate adds: in SDK mode 1+2+3 rows come before the account row, so
		// it is at index 6. Otherwise the first group has two rows and it moves to 7. Changing any
		// group's size means changing these indexes.
		View view =null;
		if(isSDKMode){
			view = container.getChildAt(6);
		}else{
			view = container.getChildAt(7);
		}
		if(view!=null){
			TextView txtView = (TextView) view.findViewById(R.id.gamehall_settingtext);
			// The label follows the current Wyx login state, so this runs after every event that
			// can change it.
			if (Wyx.getInstance().isLogin(mContext)) {
				txtView.setText("注销微博登录");
			}else{
				txtView.setText("绑定微博帐号");
			}
		}
	}

	/**
	 * Handles both the back button, recognised by its id, and every setting row, recognised by its
	 * tag of group index then row index as set in onCreate. The tag checks are separate ifs, not
	 * else-ifs, so each click is tested against all of them, but at most one matches.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.gamehall_leftBtn) {
			this.finish();
			return;
		} else {
			// Rows carry a String tag such as "12", meaning group 1, row 2; toString gives the key
			// compared below.
			String tag = v.getTag().toString();
			// 检查更新
			if (tag.equals("00")) {
				// In SDK mode the first group holds only the download row, so tag "00" is that row
				// and opens the game update screen, just as "01" does outside SDK mode.
				if (isSDKMode) {
					Log.e(TAG, "点击了游戏升级");
					Intent intent = new Intent();
					intent.setClass(this,GameUpdateActivity.class);
					startActivity(intent);
				}else{
					Log.e(TAG, "点击了检查更新");
					// 判断网络是否可用
					boolean flag = NetWorkHelper.isNetAvailable(this.mContext);
					// It passes to the inherited getNewVersions only when a network is present;
					// otherwise a long toast reports that there is no network.
					if (flag) {
						// 开启版本检测线程
						super.getNewVersions(mInstance);
					} else {
						Toast.makeText(this.mContext,
								R.string.gamehall_network_null, Toast.LENGTH_LONG).show();
					}
				}
			}
			// 游戏升级
			if (tag.equals("01")) {
				Log.e(TAG, "点击了游戏升级");
				Intent intent = new Intent();
				intent.setClass(this,GameUpdateActivity.class);
				startActivity(intent);
			}

			// 官方微博
			if (tag.equals("10")) {
				Log.e(TAG, "点击了官方微博");
				// Both link rows open CommonWebViewActivity, passing the title and url extras that
				// its setUrl reads.
				Intent intent = new Intent();
				intent.putExtra("title", "官方微博");
				intent.putExtra("url", "http://weibo.example/u/1000000000");
				intent.setClass(this, CommonWebViewActivity.class);
				startActivity(intent);
			}

			// 官方主页
			if (tag.equals("11")) {
				Log.e(TAG, "点击了官方网站");
				Intent intent = new Intent();
				intent.putExtra("title", "官方网站");
				intent.putExtra("url", "http://game.example");
				intent.setClass(this, CommonWebViewActivity.class);
				startActivity(intent);
			}
			// 意见反馈
			if (tag.equals("20")) {
				Log.e(TAG, "点击了意见反馈");
				// The feedback dialog gets three callbacks: onCancel does nothing, isValidated
				// checks the text, and onComplete posts it as a feed through mWyx.
				new FeedbackDialog(this, new FeedbackDialog.CallBack() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onComplete(String str) {
						PackageInfo info = PhoneUtils.getPackageInfo(mInstance);
						// 去掉空格
						str = str.replaceAll(" ", "");
						// Builds one message: fixed prefix tags, the app's versionName, device
						// maker, model and OS release, then the user's text after a dash
						// separator. Example: the text "game crashes" becomes "gamecrashes" and is
						// appended after the device details.
						StringBuffer sb = new StringBuffer();
						sb.append("@示例账号").append("#微游戏Android版意见反馈#")
								.append("版本：" + info.versionName)
								.append("，" + Build.MANUFACTURER)
								.append("、" + Build.MODEL)
								.append("，系统：")
								.append(Build.VERSION.RELEASE)
								.append("————").append(str);
						// Spaces are stripped again from the whole message, so a maker or model
						// name containing spaces is joined up as well.
						String messageStr = sb.toString().replace(" ", "");
						// The listener turns the reply into a toast. A blank response or a failure
						// gives the generic failure text. A JSON object with error_code shows its
						// error text, or the generic failure text if that is blank. Any other
						// reply counts as success.
						mWyx.sendFeed(messageStr, 0, new WyxAsyncRunner.ResponseListener() {
							@Override
							public void onComplete(String response) {
								if(StringUtils.isBlank(response)){
									showToast("提交意见反馈失败~");
								}else{
									JSONObject jsonObj = JSONUtils.parse2JSONObject(response);
									if (jsonObj.has("error_code")) {
										String errMess = JSONUtils.getString(jsonObj, "error");
										if(StringUtils.isBlank(errMess)){
											showToast("提交意见反馈失败~");
										}else{
											showToast(errMess);
										}
									}else{
										showToast("您的意见反馈已提交，谢谢~");
									}
								}
							}

							@Override
							public void onFail(Exception e) {
								showToast("提交意见反馈失败~");
							}
							// Toasts go through runOnUiThread, so they are shown on the UI thread
							// whichever thread calls the listener.
							private void showToast(final String str){
								mInstance.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mContext,
												str,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						});
					}

					@Override
					public boolean isValidated(String str) {
						// Returns true only when the text is non-blank, at most 100 characters
						// long and the user is logged in. Each failed check shows its own short
						// toast. A missing login also starts authorization, so the user can submit
						// again afterwards.
						boolean flag = false;
						if (StringUtils.isBlank(str)) {
							Toast.makeText(mContext, "您好像什么都没有写~",
									Toast.LENGTH_SHORT).show();
						} else if (str.length() > 100) {
							Toast.makeText(mContext, "您填写的建议太多了哦~",
									Toast.LENGTH_SHORT).show();
						}else if(!mWyx.isLogin(mContext)) {
							Toast.makeText(mContext, "您还没有登录哦~",
									Toast.LENGTH_SHORT).show();
							mWyx.authorize(mInstance, new AuthDialogListener());
						} else {
							flag = true;
						}
						return flag;
					}
				}).show();
			}

			// 诚邀合作
			if (tag.equals("21")) {
				Log.e(TAG, "点击了诚邀合作");
				// The cooperation row shows the contact text in the about-me dialog layout, with
				// no callback.
				new CommonDialog(this, R.layout.gamehall_aboutme_dialog,
						getString(R.string.gamehall_connect_txt), null).show();
			}
			
			// 关于微游戏
			if (tag.equals("22")) {
				// The about text is a format string resource filled with the version string
				// resource.
				String version = getString(R.string.gamehall_version_text);
				new CommonDialog(this, R.layout.gamehall_aboutme_dialog, getString(
						R.string.gamehall_aboutme_txt, version), null).show();
			}
			if (tag.equals("23")) {
				Log.e(TAG, "点击了关于");
				String version = getString(R.string.gamehall_version_text);
				new CommonDialog(this, R.layout.gamehall_aboutme_dialog, getString(
						R.string.gamehall_aboutme_txt, version), null).show();
			}

			// 账号管理
			if (tag.equals("30")) {
				Log.e(TAG, "点击了账号切换");
				// When logged in, the user confirms before logging out; when not, authorization
				// starts instead.
				if (Wyx.getInstance().isLogin(mContext)) {
					new CommonDialog(this, R.layout.gamehall_confirm_dialog,
							"是否注销当前帐号？", new CommonDialog.CallBack() {
						@Override
						public void onCancel() {
						}

						@Override
						public void onComplete(String str) {
							// 清除cookie
							WyxUtil.clearCookies(mContext);
							// 清空登录帐号信息的保存数据
							SharedPreferences mSharedPreferences = mContext
									.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
							// commit writes the emptied userInfo preferences synchronously, so
							// they are stored before the views below are refreshed.
							SharedPreferences.Editor editor = mSharedPreferences.edit();
							editor.clear();
							editor.commit();

							// 刷新登录view
							initLoginView();
							// 设置账号菜单
							setAccountView();
						}
					}).show();
				} else {
					mWyx.authorize(mInstance, new AuthDialogListener());
				}
			}
		}
	}

	/**
	 * Sets up the header's title and back button, then inflates one row per table entry into the
	 * container.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_setting);

		mInstance = this;
		mContext = this.getApplicationContext();

		// 添加头部
		FrameLayout headerView = (FrameLayout) this
				.findViewById(R.id.gamehall_setting_headerview);

		TextView titleTextView = (TextView) this
				.findViewById(R.id.gamehall_pagename);
		titleTextView.setText("设置");

		ImageButton leftbtn = (ImageButton) headerView
				.findViewById(R.id.gamehall_leftBtn);
		leftbtn.setOnClickListener(this);
		leftbtn.setBackgroundResource(R.drawable.gamehall_title_back_btn);
		leftbtn.setVisibility(View.VISIBLE);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each group is an array of {drawable id, string id} pairs. Only the first group depends
		// on SDK mode; the other three are fixed.
		List<int[][]> groupList = new ArrayList<int[][]>(groupCnt);
		isSDKMode = CommonUtils.isSDKMode(mContext);
		if(isSDKMode){
			int[][] firstGroup = new int[][] { { R.drawable.gamehall_icon_download, R.string.gamehall_icon_download} };
			groupList.add(firstGroup);
		}else{
			int[][] firstGroup = new int[][] { { R.drawable.gamehall_icon_update, R.string.gamehall_icon_update } ,{ R.drawable.gamehall_icon_download, R.string.gamehall_icon_download} };
			groupList.add(firstGroup);
		}

		int[][] secondGroup = new int[][] {
				{ R.drawable.gamehall_icon_weibo, R.string.gamehall_icon_weibo },
				{ R.drawable.gamehall_icon_web, R.string.gamehall_icon_web }
		};

		int[][] thirdGroup = new int[][] {
				 {R.drawable.gamehall_icon_opinion, R.string.gamehall_icon_opinion},
				 {R.drawable.gamehall_icon_cooperation, R.string.gamehall_icon_cooperation},
				 {R.drawable.gamehall_icon_about, R.string.gamehall_icon_about},
		};
		int[][] fourthGroup = new int[][] { {R.drawable.gamehall_icon_account, R.string.gamehall_icon_account}};
		groupList.add(secondGroup);
		groupList.add(thirdGroup);
		groupList.add(fourthGroup);
		container = (LinearLayout) findViewById(R.id.gamehall_settingcontainer);
		// m is the group index and n the row index within the group; together they decide each
		// row's background, top margin and tag.
		for (int m = 0; m < groupList.size(); m++) {
			int[][] tempGroup = groupList.get(m);
			for (int n = 0; n < tempGroup.length; n++) {
				// Inflating with a null parent leaves the row without layout params. Adding it to
				// the container first gives it LinearLayout params, which the cast below relies
				// on.
				settingItem = (RelativeLayout) mInflater.inflate(
						R.layout.gamehall_setting_item, null);
				container.addView(settingItem);

				ImageView iv = (ImageView) settingItem
						.findViewById(R.id.gamehall_settingimage);
				TextView tv = (TextView) settingItem
						.findViewById(R.id.gamehall_settingtext);

				// 赋值图标
				iv.setBackgroundResource(tempGroup[n][0]);
				// 赋值text
				tv.setText(getString(tempGroup[n][1]));

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) settingItem
						.getLayoutParams();
				// The first row of a group gets a top gap of 20 and settingbg1. Single-row groups
				// (the account group, and the first group in SDK mode) use the account drawable
				// instead. The last row gets settingbg2 and middle rows get settingbg3. Example:
				// in the third group, rows 0, 1 and 2 get bg1, bg3 and bg2.
				if (n == 0) {
					lp.topMargin = 20;
					if (m == groupCnt-1) {
						settingItem
								.setBackgroundResource(R.drawable.gamehall_accountbg_selector);
					} else if (m == 0) {
						if(isSDKMode){
							settingItem
							.setBackgroundResource(R.drawable.gamehall_accountbg_selector);
						}else{
							settingItem
							.setBackgroundResource(R.drawable.gamehall_settingbg1_selector);
						}
					}else{
						settingItem
								.setBackgroundResource(R.drawable.gamehall_settingbg1_selector);
					}
				} else if (n == tempGroup.length - 1) {
					settingItem
							.setBackgroundResource(R.drawable.gamehall_settingbg2_selector);
				} else {
					settingItem
							.setBackgroundResource(R.drawable.gamehall_settingbg3_selector);
				}
				// 设置tag：组序号 + 组内序号
				settingItem.setTag(m + "" + n);
				// Every row shares this activity as its listener, so onClick tells rows apart only
				// by the tag just set.
				settingItem.setOnClickListener(this);
				// The margins change the params object already attached to the row, in pixels.
				lp.leftMargin = 10;
				lp.rightMargin = 10;
			}
		}
	}
	
	/**
	 * Refreshes the login view and the account label each time the screen comes back to the front,
	 * so login changes made while it was hidden show up.
	 */
	protected void onResume() {
		super.onResume();
		// 刷新登录view
		initLoginView();
		// 设置账号菜单
		setAccountView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 动态初始化broadcastReceiver
		weiboReceiver = new WeiboReceiver();
		IntentFilter myIntentFilter = new IntentFilter();
		// 注册GameHall的微博广播
		myIntentFilter.addAction("android.intent.action.GAMEHALL_WEIBO");
		registerReceiver(weiboReceiver, myIntentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 动态注销broadcastReceiver
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; that case is ignored.
			unregisterReceiver(weiboReceiver);
		} catch (IllegalArgumentException e) {
		}
		getBaseApplication().cancelToast();
	}

	// 监听微博登录状态
	class WeiboReceiver extends BroadcastReceiver {
		/**
		 * Any broadcast with the registered action triggers the same refresh as onResume; the
		 * intent's contents are not read.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新登录view
			initLoginView();
			// 设置账号菜单
			setAccountView();
		}
	}
}
