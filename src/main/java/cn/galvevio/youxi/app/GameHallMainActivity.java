/*
 * Hosts the hall's four tab screens inside one ActivityGroup: a RadioGroup at the bottom picks the
 * tab, and the chosen activity's window is embedded in a container layout. Most view and manager
 * references are static so that setTab, setContainerView and focusTab can be called from other
 * classes, but they only work after onCreate has set them. onCreate also queues background jobs on
 * a single-thread pool; two of them get the handler, which turns their messages into a
 * hall-install prompt or an update dialog. Pressing back twice within two seconds calls
 * BaseApplication.exit.
 */
package cn.galvevio.youxi.app;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.activity.WelcomeActivity;
import cn.galvevio.youxi.app.game.GameMainActivity;
import cn.galvevio.youxi.app.home.HomeMainActivity;
import cn.galvevio.youxi.app.mine.ConfigDownloadThread;
import cn.galvevio.youxi.app.mine.MineActivity;
import cn.galvevio.youxi.app.mine.PlayedGameSyncThread;
import cn.galvevio.youxi.app.mine.StatThread;
import cn.galvevio.youxi.app.setting.VersionCheckThread;
import cn.galvevio.youxi.pay.sdk.GameHall;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.util.ClientConfigUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.SDCardUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.VerUpdateUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能介绍：游戏大厅首页
 */
public class GameHallMainActivity extends ActivityGroup {
	/**
	 * Static and reassigned by each onCreate, so the latest instance's views win.
	 */
	public static RadioGroup mainTab = null;
	private static LocalActivityManager localActivityManager = null;
	private static LinearLayout mainTabContainer = null;
	private static Intent mainTabIntent = null;
	/**
	 * Order matters: a tab's position in this list must equal its RadioButton's position in
	 * mainTab, since both are looked up by the same index.
	 */
	private static List<Class<?>> mTabActivities = new ArrayList<>();
	private static Activity mInstance = null;
	/**
	 * The button last checked after the initial setup; stays null until the first checked change,
	 * so focusTab does nothing before that.
	 */
	private static RadioButton radioButton;
	private Toast toast;
	private int mInitPageIndex = 0;
	private ExecutorService mThreadPool = null;
	private int tabSize;// 记录总共的频道大小
	/**
	 * Time of the last back press that showed the hint; starting at 0 makes the first press always
	 * show it.
	 */
	private long mClickTime = 0;
	private boolean isSDKMode = false;
	
	/**
	 * Dispatches on the isConfig flag in the message data. True reads the client config; anything
	 * else is treated as an update offer and needs downloadurl and versionName.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bundle = msg.getData();
			boolean isConfig = bundle.getBoolean("isConfig", false);
			if (isConfig) {
				final GameHall gameHall = GameHall.getInstance(mInstance);

				// 获取客户端配置数据
				Map<String, String> config = ClientConfigUtils
						.getConfig(mContext);
				String type = config.get("type");
				// Type "1" asks to install the hall, but only with the SD card mounted and the
				// hall not yet installed; other types do nothing.
				if (type.equals("1")) {
					if (!SDCardUtils.isMounted()) {
						Log.i("GameHall", "sdcard is not mounted.");
						return;
					}
					// 提示安装游戏大厅
					if (!InstalledUtils.isHallInstalled(mInstance)) {
						CommonDialog cDialog = new CommonDialog(mInstance, R.layout.gamehall_install_dialog, new CommonDialog.CallBack() {
							@Override
							public void onComplete(String content) {
								// 安装游戏大厅
								gameHall.install();
							}

							@Override
							public void onCancel() {
							}
						});
						cDialog.show();
					}

				}
			} else {
				// The update dialog starts the download through VerUpdateUtils on confirm; cancel
				// just closes it.
				final String downloadurl = bundle.getString("downloadurl");
				final String versionName = bundle.getString("versionName");

				final String appName = mContext
						.getString(R.string.gamehall_app_name);
				String versionMessage = getString(
						R.string.gamehall_version_message, versionName);

				CommonDialog cDialog = new CommonDialog(GameHallMainActivity.this, R.layout.gamehall_confirm_dialog,
						versionMessage, "更新", "取消", new CommonDialog.CallBack() {
					@Override
					public void onComplete(String content) {
						// 开始下载
						VerUpdateUtils.startDownload(GameHallMainActivity.this,
								appName, downloadurl);
					}

					@Override
					public void onCancel() {
					}
				});
				cDialog.show();
			}
		}
	};
	private Context mContext;

	/**
	 * 添加Tab标签Activity
	 */
	private void fillTabs() {
		// Cleared first because the list is static and would otherwise gain four more entries on
		// each onCreate.
		mTabActivities.clear();
		mTabActivities.add(HomeMainActivity.class);
		mTabActivities.add(GameMainActivity.class);
		mTabActivities.add(WelcomeActivity.class);
		mTabActivities.add(MineActivity.class);
	}

	/**
	 * 获取游戏游戏启动初始页面
	 *
	 */
	private void initPageIndex() {
		// 初始化显示页面
		if (CommonUtils.isPluginMode(mContext)) {
			// Index 3 is MineActivity and 0 is HomeMainActivity, per fillTabs. Plugin mode always
			// opens tab 3. Otherwise no network gives 3, network in SDK mode gives 3, and network
			// outside SDK mode gives 0.
			mInitPageIndex = 3;
		} else {
			// 判断是否有网络连接
			if (NetWorkHelper.isNetAvailable(mContext)) {
				if (isSDKMode) {
					// 第三方SDK下载
					mInitPageIndex = 3;
				} else {
					mInitPageIndex = 0;
				}
			} else {
				// 默认显示我的页面
				mInitPageIndex = 3;
			}
		}

	}

	/**
	 * Replays a click on the last checked button, which runs its tab listener again and reloads
	 * that tab.
	 */
	public static void focusTab() {
		if (radioButton != null) {
			radioButton.performClick();
		}
	}

	/**
	 * 主页面最下面tab的初始化
	 */
	private void initTab() {
		// Expects mainTab's first tabSize children to be RadioButtons; a missing or different
		// child makes the cast fail.
		tabSize = mTabActivities.size();
		for (int i = 0; i < tabSize; i++) {
			RadioButton radioButton = (RadioButton) mainTab.getChildAt(i);
			// 频道tab标签的Activity
			radioButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index comes from the clicked view's position. For example, the third
					// button gives idx 2, tag "tab2", WelcomeActivity and pages[2], so the
					// comma-separated gamehall_pages string needs an entry for each tab.
					int idx = mainTab.indexOfChild(v);
					setContainerView("tab" + idx, mTabActivities.get(idx));

					// 添加页面停留时间统计量
					String[] pages = StringUtils.split(getString(R.string.gamehall_pages), ",");
					LinkedHashMap<String, String> statMap = new LinkedHashMap<>();
					statMap.put("type", "location");
					statMap.put("pageId", pages[idx]);
					statMap.put("columnId", "");
					statMap.put("locationId", "");
					statMap.put("currentTime", DateUtils.getCurrentTime());
					statMap.put("uid", Wyx.getInstance().getLoginUID(mContext));
					StatClickAgent.onEvent(mContext, statMap);
				}
			});
		}
		// 选中初始页面
		((RadioButton) mainTab.getChildAt(mInitPageIndex)).setChecked(true);
		// The initial check happens before this listener exists, so it does not set radioButton.
		mainTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				radioButton = (RadioButton) findViewById(checkedId);
			}
		});
		// Must be set before setContainerView, which uses it to start the tab activity.
		localActivityManager = getLocalActivityManager();// 填充Activity容器
		setContainerView("tab" + mInitPageIndex, mTabActivities.get(mInitPageIndex));
	}

	/**
	 * 主页面容器焦点设置
	 * 
	 * @param tag
	 * @param activityClass
	 */
	public static void setContainerView(String tag, Class<?> activityClass) {
		// Clears the container first so only one tab's window is shown. The tag names the embedded
		// activity in the LocalActivityManager, and its decor view is stretched to fill the
		// container.
		mainTabContainer.removeAllViews();
		mainTabIntent = new Intent(mInstance, activityClass);// 将要填充到Activity容器中的Activity对象
		Window currentWindow = localActivityManager.startActivity(tag,
				mainTabIntent);
		View currentView = currentWindow.getDecorView();
		currentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mainTabContainer.addView(currentView);
	}

	/**
	 * 设置主页面容器焦点
	 * 
	 * @param index
	 * @param toast
	 */
	public static void setTab(int index, boolean toast) {
		// With toast true it warns that no network is available and opens settings before
		// switching. Either way the button and container move to index, which must be a valid tab
		// position.
		if (toast) {
			Toast.makeText(mInstance, mInstance.getString(R.string.gamehall_network_null),
					Toast.LENGTH_LONG).show();
			CommonUtils.openSetting(mInstance);
		}
		((RadioButton) mainTab.getChildAt(index)).setChecked(true);
		setContainerView("tab" + index, mTabActivities.get(index));
	}

	/**
	 * 退出游戏大厅的返回键开关
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Example: a press at 10000 ms with mClickTime 0 shows the hint and returns false
			// without reaching super. A second press at 11500 ms is 1500 ms later, so exit runs
			// and the event still goes to super. A press at 12500 ms would instead show the hint
			// again.
			long clickTime = System.currentTimeMillis();
			if ((clickTime - mClickTime) >= 2000) {
				toast.show();
				mClickTime = clickTime;
				return false;
			}
			// 退出游戏大厅下载管理检查
			BaseApplication baseApplication = (BaseApplication) getApplication();
			baseApplication.exit(GameHallMainActivity.this);
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 主页面Activity，也是框架Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_main_tab_frame);
		// fillTabs runs before initTab, and mContext and the views are set before initPageIndex
		// and initTab, which read them.
		fillTabs();

		mInstance = this;
		mContext = getApplicationContext();
		// One thread, so the submitted jobs run one after another in submit order.
		mThreadPool = Executors.newFixedThreadPool(1);
		isSDKMode = CommonUtils.isSDKMode(mContext);

		// 设置连续点击引导Toast
		toast = Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 0);

		// 初始化控件
		mainTab = (RadioGroup) findViewById(R.id.main_tab);
		mainTabContainer = (LinearLayout) findViewById(R.id.main_tab_container);

		initPageIndex();
		initTab();

		// 第三方SDK下载
		if (isSDKMode) {
			// Runs only in SDK mode and gets the handler, so its messages reach handleMessage on
			// the thread that created this activity.
			mThreadPool.submit(new ConfigDownloadThread(this, handler));
		}

		// 如果有相应游戏账号信息，将游戏信息同步到服务器
		mThreadPool.submit(new PlayedGameSyncThread(this));

		// 统计量发送线程
		mThreadPool.submit(new StatThread(mContext));
		
		// 升级检查
		if(!isSDKMode){
			if(NetWorkHelper.isNetAvailable(mContext)){
				// The update check runs only outside SDK mode and only with a network; it also
				// posts to the handler.
				mThreadPool.submit(new VersionCheckThread(mContext, handler));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The tasks already submitted still run; then the pool's thread ends.
		mThreadPool.shutdown();
		super.onDestroy();
	}
}
