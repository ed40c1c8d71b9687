/*
 * Builds a personal game page with a top game and start button, a grid of recent games padded from
 * a ranking list, a hot-games grid, and a grid of installed standalone games shown when offline.
 * Data is prepared on a one-thread pool: DataPrepareThread only reads cached lists, while
 * GamesDownload first refreshes the caches when the network is up and then reads them. Both tasks
 * post a message code to handler, which applies the visibility rules and fills the adapters on the
 * main thread. mineGames, topGameModel, hotGames and playedCounter are written by the pool task
 * and read by the handler. onCreate queues the first WHAT_INIT load, whose handler branch queues a
 * download, and a content observer on the play-log URI queues WHAT_RELOAD loads.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.app.setting.SettingActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GameInfoUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MineActivity extends BaseActivity {

	/**
	 * Message codes the pool tasks send to handler. WHAT_INIT follows the first cache load,
	 * WHAT_UPDATE_SAVE and WHAT_UPDATE_NOTIFY follow a download, and WHAT_RELOAD follows a
	 * play-log change.
	 */
	public static final int WHAT_INIT = 1;
	public static final int WHAT_UPDATE_SAVE = 2;
	public static final int WHAT_UPDATE_NOTIFY = 3;
	public static final int WHAT_RELOAD = 4;

	private static final String TAG = "MineActivity";

	/**
	 * mContext holds the application context, used for resources, caches and network checks.
	 * mInstance is this activity, used where adapters or screen starts take it.
	 */
	private Context mContext;
	private Activity mInstance;

	//网络异常提示
	private ViewGroup mNetWorkView;
	private Button mRetryBtn;

	private TextView mStandAloneText;

	//top
	private ViewGroup mTopViewWrapper;
	private ViewGroup mTopInfoView;
	private ViewGroup mTopProgressView;
	private TextView mTopTitleView;
	private TextView mTopActivity;
	private ImageView mTopLogoView;
	private Button mGameStartBtn;

	//玩过
	private ViewGroup mPlayedGamesWrapper;
	private GridView mPlayedGamesView;
	private MineAdapter mPlayedAdapter;
	private ViewGroup mPlayedGamesProgress;

	//热点
	private ViewGroup mHotGamesLabel;
	private ViewGroup mHotGamesWrapper;
	private GridView mHotGamesView;
	private HotGameAdapter mHotAdapter;
	private ViewGroup mHotGamesProgress;

	//单机
	private ViewGroup mStandAloneLabel;
	private ViewGroup mStandAloneWrapper;
	private GridView mStandAloneGamesView;
	private StandAloneAdapter mStandAloneAdapter;

	private Button mLoadMoreBtn;

	//图片缓存
	private ImageLoader mImageLoader;

	/**
	 * Size of the cached played list, set in setMineGames (0 when the cache returns null) and
	 * passed to MineAdapter together with the list.
	 */
	private int playedCounter = 0;
	/**
	 * Game shown in the top area. In SDK mode it comes from the packageinfo cache or a fallback
	 * model; otherwise it is mineGames[0]. Null makes setTopView show the progress view.
	 */
	private GameModel topGameModel = null;
	private ArrayList<GameModel> playedGames = null;
	private ArrayList<GameModel> bangdanGames = null;
	/**
	 * Created in onCreate and cleared and refilled by setMineGames. It holds at most five entries
	 * when any game has been played, and the whole ranking list when none has.
	 */
	private ArrayList<GameModel> mineGames = null;
	private ArrayList<PackageInfo> standAloneGames = null;
	/**
	 * Reassigned by setHotGames on every load and may be null when nothing is cached.
	 */
	public static ArrayList<GameModel> hotGames = null;
	/**
	 * One worker thread, so DataPrepareThread and GamesDownload tasks run strictly one after
	 * another, in submission order.
	 */
	private ExecutorService mThreadPool = null;

	private PlayedContentObserver contentObserver = null;

	/**
	 * Both flags are read once in onCreate. They drive setVisibility, and isSDKMode also drives
	 * setTopGame and getAdapterList.
	 */
	private boolean isSDKMode = false;
	private boolean isStandAlone = false;

	/**
	 * A single toast is reused by setting its text and showing it again on each failed retry.
	 */
	private Toast mToast = null;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so every
	 * view change posted by pool tasks runs on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			int what = msg.what;
			// Shows whatever the cache load produced, with progress views for empty lists. It then
			// chooses the download: if the top game, the recent list or the hot list is missing,
			// WHAT_UPDATE_NOTIFY makes the views refresh afterwards; otherwise WHAT_UPDATE_SAVE
			// only refreshes caches and fields. For example, a first run with an empty cache
			// leaves mineGames empty, so NOTIFY is queued.
			if (what == WHAT_INIT) {
				//init
				setVisibility();
				setTopView();

				// An existing adapter is reattached and then given the freshly built list and
				// played count.
				if (mineGames != null && mineGames.size() > 0) {
					if (mPlayedAdapter == null) {
						mPlayedAdapter = new MineAdapter(mInstance,
								getAdapterList(), playedCounter);
						mPlayedGamesView.setAdapter(mPlayedAdapter);
						/**
						 * 视频游戏玩过列表 添加onTouch事件，滚屏无效
						 */
						mPlayedGamesView.setOnTouchListener(forbidScroll());
					} else {
						mPlayedGamesView.setAdapter(mPlayedAdapter);
						mPlayedAdapter.updateData(getAdapterList(),
								playedCounter);
					}
				} else {
					//没有最近玩过列表时，隐藏列表，显示进度
					mPlayedGamesView.setVisibility(View.GONE);
					mPlayedGamesProgress.setVisibility(View.VISIBLE);
				}

				// Hot list handling mirrors the recent list: create the adapter once, then only
				// push new data.
				if (hotGames != null && hotGames.size() > 0) {
					if (mHotAdapter == null) {
						mHotAdapter = new HotGameAdapter(mInstance, hotGames);
						mHotGamesView.setAdapter(mHotAdapter);
						/**
						 * 热点游戏推荐游戏列表 添加onTouch事件，滚屏无效
						 */
						mHotGamesView.setOnTouchListener(forbidScroll());
					} else {
						mHotAdapter.updateData(hotGames);
					}
				} else {
					mHotGamesView.setVisibility(View.GONE);
					mHotGamesProgress.setVisibility(View.VISIBLE);
				}

				if (topGameModel == null || mineGames == null
						|| mineGames.size() == 0 || hotGames == null
						|| hotGames.size() == 0) {
					mThreadPool.submit(new GamesDownload(WHAT_UPDATE_NOTIFY));
				} else {
					mThreadPool.submit(new GamesDownload(WHAT_UPDATE_SAVE));
				}
			} else if (what == WHAT_UPDATE_SAVE) {
				//updated
			
			} else if (what == WHAT_UPDATE_NOTIFY) {
				setVisibility();
				setTopView();

				// Unlike WHAT_INIT, an empty list here gets no progress view and stays as
				// setVisibility left it.
				if (mineGames != null && mineGames.size() > 0) {
					if (mPlayedAdapter == null) {
						mPlayedAdapter = new MineAdapter(mInstance,
								getAdapterList(), playedCounter);
						mPlayedGamesView.setAdapter(mPlayedAdapter);
						/**
						 * 最近玩过游戏列表 添加onTouch事件，滚屏无效
						 */
						mPlayedGamesView.setOnTouchListener(forbidScroll());
					} else {
						mPlayedGamesView.setAdapter(mPlayedAdapter);
						mPlayedAdapter.updateData(getAdapterList(),
								playedCounter);
					}
				}

				if (hotGames != null && hotGames.size() > 0) {

					if (mHotAdapter == null) {
						mHotAdapter = new HotGameAdapter(mInstance, hotGames);
						mHotGamesView.setAdapter(mHotAdapter);
						/**
						 * 热点游戏推荐游戏列表 添加onTouch事件，滚屏无效
						 */
						mHotGamesView.setOnTouchListener(forbidScroll());
					} else {
						mHotAdapter.updateData(hotGames);
					}
				}
			} else if (what == WHAT_RELOAD) {
				Log.i(TAG, "just notifychange the data.");
				setVisibility();
				setTopView();

				if (mineGames != null && mineGames.size() > 0) {
					if (mPlayedAdapter == null) {
						mPlayedAdapter = new MineAdapter(mInstance,
								getAdapterList(), playedCounter);
						mPlayedGamesView.setAdapter(mPlayedAdapter);
						/**
						 * 防治滚动冲突。
						 */
						mPlayedGamesView.setOnTouchListener(forbidScroll());
					} else {
						mPlayedGamesView.setAdapter(mPlayedAdapter);
						mPlayedAdapter.updateData(getAdapterList(),
								playedCounter);
					}
				}
			}
		}
	};

	/**
	 * 个人中心顶部位置的点击统计
	 * @param locationIndex
	 */
	private void addStatLog(int locationIndex) {
		// Each resource is a comma-separated list. The fourth page id (index 3) is used, and
		// locationIndex selects the location id, so the resources must have at least four page ids
		// and locationIndex+1 location ids or the lookup throws. It is only called here with 0.
		String[] pageIds = StringUtils.split(
				mContext.getString(R.string.gamehall_pages), ",");
		String columnId = mContext
				.getString(R.string.gamehall_columns_mine_top);
		String[] locationIds = StringUtils.split(
				mContext.getString(R.string.gamehall_location_mine_top), ",");
		// A LinkedHashMap keeps the keys in the order they were put.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("type", "location");
		map.put("pageId", pageIds[3]);
		map.put("columnId", columnId);
		map.put("locationId", locationIds[locationIndex]);
		map.put("currentTime", DateUtils.getCurrentTime());
		map.put("uid", Wyx.getInstance().getLoginUID(mContext));
		StatClickAgent.onEvent(mContext, map);
	}

	/**
	 * 给"进入游戏"按钮  增加监听
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//top点击
			if (v.getId() == R.id.mine_game_start_btn) {
				
					if(topGameModel != null){
						
						// Kind "1" is opened in WebGameActivity and needs a login first. Any other
						// kind is opened directly if installed and otherwise sends the user to its
						// details screen.
						if (topGameModel.getKind().equals("1")) {
							if(Wyx.getInstance().isLogin(mContext))
							{
								Intent intent = new Intent();
								intent.putExtra("webgamemodel", topGameModel);
								intent.setClass(mInstance, WebGameActivity.class);
								startActivity(intent);
								GamePlayUtils.addPlayLog(mInstance, topGameModel);
							}else{

								// The game starts, and its play is logged, only in the callback.
								// The stat below is recorded without waiting for it.
								authorize(new BaseActivity.AuthCallBack() {
									@Override
									public void authSuccess() {
										Intent intent = new Intent();
										intent.putExtra("webgamemodel", topGameModel);
										intent.setClass(mInstance, WebGameActivity.class);
										startActivity(intent);
										GamePlayUtils.addPlayLog(mInstance, topGameModel);
									}
								});
							}
						} else {
							// The install check uses the model's appidentity, the same value
							// passed to openGame.
							if (InstalledUtils.isInstalled(mContext,
									topGameModel.getAppidentity())) {
								CommonUtils.openGame(mInstance,
										topGameModel.getAid(),
										topGameModel.getAppidentity());
								GamePlayUtils.addPlayLog(mInstance, topGameModel);
							} else {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putParcelable("gameModel", topGameModel);
								intent.putExtras(bundle);
								intent.setClass(mInstance.getApplicationContext(),
										GameDetailsActivity.class);
								mInstance.startActivity(intent);
							}
						}
						//点击统计
						addStatLog(0);
					}
			} else if (v.getId() == R.id.mine_load_more_btn) {
				//切换到第一个标签页
				GameHallMainActivity.setTab(0, true);
			}
		};
	};

	/**
	 * 最近玩过事件
	 * 
	 */
	private class PlayedContentObserver extends ContentObserver {
		/**
		 * onCreate passes a Handler made on the main thread, so onChange is delivered there before
		 * it hands work to the pool.
		 */
		public PlayedContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.i(TAG, "update played games.");
			// The Thread object is only used as a Runnable by the pool and is never started
			// itself.
			mThreadPool.submit(new Thread(new DataPrepareThread(WHAT_RELOAD)));
		}
	}

	/**
	 * 定义手机的网络状态异常以及重试的监听
	 */
	private void checkNetWork() {
		// Runs on every onResume. It reinstalls the retry listener and reapplies setVisibility, so
		// the layout follows the network state each time the page returns. When the network is
		// back, a tap switches to the online layout and queues a refreshing download. Otherwise it
		// only shows a toast.
		mRetryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The download started here runs on mThreadPool, after any pooled task.
				if (NetWorkHelper.isNetAvailable(mContext)) {
					mNetWorkView.setVisibility(View.GONE);
					mTopViewWrapper.setVisibility(View.VISIBLE);
					mPlayedGamesWrapper.setVisibility(View.VISIBLE);
					mHotGamesLabel.setVisibility(View.VISIBLE);
					mHotGamesWrapper.setVisibility(View.VISIBLE);
					mStandAloneLabel.setVisibility(View.GONE);
					mStandAloneWrapper.setVisibility(View.GONE);
					mLoadMoreBtn.setVisibility(View.GONE);
					mThreadPool.submit(new GamesDownload(WHAT_UPDATE_NOTIFY));
				} else {
					mToast.setText(getString(R.string.gamehall_network_null));
					mToast.show();
				}
			}
		});
		setVisibility();
	}

	/**
	 * 禁止列表滑动
	 */
	private View.OnTouchListener forbidScroll() {
		// A new listener is made per call. Consuming ACTION_MOVE keeps the grid from scrolling,
		// while down and up events still reach it for item clicks.
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * 创建玩过列表（不含顶部游戏）
	 * @return
	 */
	private ArrayList<GameModel> getAdapterList() {
		// Builds the recent list without the top game. In SDK mode the top game is the host
		// package, so native entries (kind "0") with the same appidentity are dropped. Otherwise
		// the top game is mineGames[0], so the list starts at index 1; for example, five entries
		// yield four. The SDK branch needs mineGames and topGameModel non-null, which the
		// handler's size check and setTopGame provide.
		ArrayList<GameModel> arrayList = new ArrayList<GameModel>();
		if (isSDKMode) {
			for (int i = 0; i < mineGames.size(); i++) {
				GameModel model = mineGames.get(i);
				if (model.getKind().equals("0")
						&& model.getAppidentity().equals(
								topGameModel.getAppidentity())) {
					continue;
				} else {
					arrayList.add(mineGames.get(i));
				}
			}
		} else {
			if(mineGames != null && mineGames.size() >= 1){
				// With a single entry, subList(1, 1) is empty, so the grid gets an empty list.
				List<GameModel> list = mineGames.subList(1, mineGames.size());
				for (int i = 0; i < list.size(); i++) {
					arrayList.add(list.get(i));
				}
			}
		}
		return arrayList;
	}

	/**
	 * initView
	 */
	private void initView() {
		//网络异常
		mNetWorkView = (ViewGroup) findViewById(R.id.mine_network_error);
		mRetryBtn = (Button) findViewById(R.id.gamehall_netpage_retry_btn);
			
		//topview
		mGameStartBtn = (Button) findViewById(R.id.mine_game_start_btn);
		mGameStartBtn.setOnClickListener(listener);
		mPlayedGamesWrapper = (ViewGroup) findViewById(R.id.played_games_wrapper);
		mPlayedGamesView = (GridView) findViewById(R.id.played_games_view);
		mTopViewWrapper = (ViewGroup) findViewById(R.id.gamehall_mine_top_view);
		mTopInfoView = (ViewGroup) findViewById(R.id.top_info_view);
		mTopProgressView = (ViewGroup) findViewById(R.id.top_progress_view);
		mTopTitleView = (TextView) findViewById(R.id.game_title);
		mTopActivity = (TextView) findViewById(R.id.game_activity);
		mTopLogoView = (ImageView) findViewById(R.id.game_logo);
		mPlayedGamesProgress = (ViewGroup) findViewById(R.id.played_games_progress_view);
		//Hot-games
		mHotGamesLabel = (ViewGroup) findViewById(R.id.hot_games_label);
		mHotGamesWrapper = (ViewGroup) findViewById(R.id.hot_games_wrapper);
		mHotGamesView = (GridView) findViewById(R.id.hot_games_view);
		mHotGamesProgress = (ViewGroup) findViewById(R.id.hot_games_progress_view);
		//单机游戏
		mStandAloneLabel = (ViewGroup) findViewById(R.id.standalone_games_label);
		mStandAloneText = (TextView) findViewById(R.id.standalone_games_label_text);
		mStandAloneWrapper = (ViewGroup) findViewById(R.id.standalone_games_wrapper);
		mStandAloneGamesView = (GridView) findViewById(R.id.standalone_games_view);
		mLoadMoreBtn = (Button) findViewById(R.id.mine_load_more_btn);
		mLoadMoreBtn.setOnClickListener(listener);
	}

	/**
	 * set hotgames
	 */
	private void setHotGames() {
		// May yield null, which the handler treats like an empty list.
		hotGames = GameUtils.getCacheHotListGames(mContext);
	}

	/**
	 * set minegames
	 */
	private void setMineGames() {
		// Clearing first keeps repeated loads from stacking entries. mineGames must already exist,
		// since there is no null check.
		mineGames.clear();

		playedGames = GameUtils.getCachePlayGames(mContext);
		bangdanGames = GameUtils.getCachBangdanGames(mContext, 15);

		playedCounter = (playedGames != null ? playedGames.size() : 0);

		/**
		 * 针对游戏的数量做不同的结构
		 *  >=5		取玩过的前5个
		 *  <5		玩过的全部 + 排行补足到5个
		 *  0		排行
		 */
		if (playedCounter > 0) {
			// Example: three played games and a ranking of A, B and C where B was already played
			// give the three played games plus A and C, which is five. The duplicate B is matched
			// by aid, skipped and logged.
			if (playedCounter >= 5) {
				for (int i = 0; i < 5; i++) {
					mineGames.add(playedGames.get(i));
				}
				return;
			} else {
				mineGames.addAll(playedGames);
				if (bangdanGames != null && bangdanGames.size() > 0) {
					// The size test ends padding as soon as five entries exist, even if ranking
					// entries remain.
					for (int i = 0; i < bangdanGames.size() && mineGames.size() < 5; i++) {
						GameModel gameModel = bangdanGames.get(i);
						if (!GameUtils.contains(mineGames, gameModel.getAid())) {
							mineGames.add(gameModel);
						} else {
							Log.i("MineActivity", "list里已经有这个游戏了。。" + gameModel.getName());
						}
					}
				}
			}
		} else if (bangdanGames != null) {
			mineGames.addAll(bangdanGames);
		}
	}

	/**
	 * 获取单机游戏列表
	 */
	private void setStandAloneGames() {
		// Installed packages are filtered by the given string. A null or empty result hides the
		// whole section, even in layouts where setVisibility had just shown it.
		standAloneGames = InstalledUtils.getFilteredApps(
				getApplicationContext(), "_sinas");
		if (standAloneGames != null && standAloneGames.size() > 0) {
			//非空
			mStandAloneLabel.setVisibility(View.VISIBLE);
			mStandAloneWrapper.setVisibility(View.VISIBLE);
			// The first call creates and attaches the adapter. Later calls swap its data and
			// notify it.
			if (mStandAloneAdapter == null) {
				mStandAloneAdapter = new StandAloneAdapter(this,
						standAloneGames);
				mStandAloneGamesView.setAdapter(mStandAloneAdapter);
				/**
				 * 单机游戏列表 添加onTouch事件，滚屏无效
				 */
				mStandAloneGamesView.setOnTouchListener(forbidScroll());
			} else {
				mStandAloneAdapter.setData(standAloneGames);
				mStandAloneAdapter.notifyDataSetChanged();
			}
		} else {
			//空
			mStandAloneLabel.setVisibility(View.GONE);
			mStandAloneWrapper.setVisibility(View.GONE);
		}
	}

	/**
	 * set top-game
	 */
	private void setTopGame() {
		// Reads only the cache, never the network. In SDK mode a missing or unparsable packageinfo
		// entry yields a fallback model with aid "1" and kind "0". setTopView uses the aid to show
		// the host icon, and getAdapterList uses the kind to drop the host from the recent list.
		if (isSDKMode) {
			Bundle topGameParam = new Bundle();
			topGameParam.putString("cmd", "packageinfo");
			topGameParam.putString("bid", String.valueOf(13));
			topGameParam.putString("package", mContext.getPackageName());
			JSONObject topGameJson = JSONUtils.parse2JSONObject(CacheUtils
					.getCache(mContext, topGameParam));
			if (topGameJson != null) {
				topGameModel = GameInfoUtils.getGameModel(mContext,
						topGameJson);
			} else {
				/**
				 * 获取不到信息，展现兜底信息。
				 */
				topGameModel = new GameModel();
				topGameModel.setAid("1");
				topGameModel.setAppidentity(mContext.getPackageName());
				topGameModel.setName(CommonUtils.getAppName(mInstance));
				topGameModel.setPromoteHelp(PROMOTION_HELP);
				topGameModel.setDescription(PROMOTION_HELP);
				topGameModel.setKind("0");
			}
		} else {
			// Outside SDK mode this depends on setMineGames having run first.
			topGameModel = (mineGames != null && mineGames.size() > 0 ? mineGames
					.get(0) : null);
		}
	}

	/**
	 * top-view
	 */
	private void setTopView() {
		// The text view first gets the description and is then passed to
		// CommonUtils.setGameDescription with the promote help, or with the description when the
		// promote help is blank.
		if (topGameModel != null) {
			mTopInfoView.setVisibility(View.VISIBLE);
			mTopProgressView.setVisibility(View.GONE);

			mTopTitleView.setText(topGameModel.getName());
			mTopActivity.setText(topGameModel.getDescription());
			
			String promoteHelp = topGameModel.getPromoteHelp();
			if (StringUtils.isBlank(promoteHelp)) {
				promoteHelp = topGameModel.getDescription();
			}
			CommonUtils.setGameDescription(mTopActivity, promoteHelp);
			
			// Aid "1" marks the fallback model, which has no logo to load, so the host app's own
			// icon is shown.
			if (topGameModel.getAid().equals("1")) {
				mTopLogoView.setImageDrawable(CommonUtils.getAppIcon(mInstance));
			} else {
				mImageLoader.displayImage(topGameModel.getAid(),
						topGameModel.getLogo(), mTopLogoView);
			}
		} else {
			mTopInfoView.setVisibility(View.GONE);
			mTopProgressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 网络成功
	 *         top■有
	 *         最近玩过■有
	 *         推荐游戏■有
	 *         单机游戏■无
	 * 网络失败
	 *     sdk模式下
	 *         单机模式下
	 *             top■有
	 *             最近玩过■无
	 *             推荐游戏■无
	 *             单机游戏■有
	 *         非单机模式下
	 *             网络异常提示■有
	 *             top■无
	 *             最近玩过■无
	 *             推荐游戏■无
	 *             单机游戏■有
	 *     非sdk模式下
	 *         网络异常提示■有
	 *         top■无
	 *         最近玩过■无
	 *         推荐游戏■无
	 *         单机游戏■有
	 */
	private void setVisibility() {
		// The online branch forces both grids visible and their progress views hidden. This is why
		// the WHAT_INIT branch hides empty grids again afterwards. Every offline branch ends by
		// calling setStandAloneGames, which can hide the section again.
		if (NetWorkHelper.isNetAvailable(mContext)) {
			mNetWorkView.setVisibility(View.GONE);

			mTopViewWrapper.setVisibility(View.VISIBLE);
			mTopInfoView.setVisibility(View.VISIBLE);
			mTopProgressView.setVisibility(View.GONE);
			mPlayedGamesWrapper.setVisibility(View.VISIBLE);
			mPlayedGamesView.setVisibility(View.VISIBLE);
			mPlayedGamesProgress.setVisibility(View.GONE);
			mHotGamesLabel.setVisibility(View.VISIBLE);
			mHotGamesWrapper.setVisibility(View.VISIBLE);
			mHotGamesView.setVisibility(View.VISIBLE);
			mHotGamesProgress.setVisibility(View.GONE);
			mStandAloneLabel.setVisibility(View.GONE);
			mStandAloneWrapper.setVisibility(View.GONE);

			mLoadMoreBtn.setVisibility(View.GONE);
		} else {
			//断网状态
			if (isSDKMode) {
				if (isStandAlone) {
					//单机模式
					mNetWorkView.setVisibility(View.GONE);
					mTopViewWrapper.setVisibility(View.VISIBLE);
					mTopInfoView.setVisibility(View.VISIBLE);
					mTopProgressView.setVisibility(View.GONE);
					mPlayedGamesWrapper.setVisibility(View.GONE);
					mHotGamesLabel.setVisibility(View.GONE);
					mHotGamesWrapper.setVisibility(View.GONE);
					mStandAloneLabel.setVisibility(View.VISIBLE);
					mStandAloneText.setText("精品单机");
					mStandAloneWrapper.setVisibility(View.VISIBLE);

					mLoadMoreBtn.setVisibility(View.VISIBLE);

					setStandAloneGames();
				} else {
					//非单机模式
					mNetWorkView.setVisibility(View.VISIBLE);
					mTopViewWrapper.setVisibility(View.GONE);
					mPlayedGamesWrapper.setVisibility(View.GONE);
					mHotGamesLabel.setVisibility(View.GONE);
					mHotGamesWrapper.setVisibility(View.GONE);
					mStandAloneLabel.setVisibility(View.VISIBLE);
					mStandAloneText.setText("您也可以试试本地这些单机游戏~");
					mStandAloneWrapper.setVisibility(View.VISIBLE);

					setStandAloneGames();

					mLoadMoreBtn.setVisibility(View.GONE);
				}
			} else {
				mNetWorkView.setVisibility(View.VISIBLE);
				mTopViewWrapper.setVisibility(View.GONE);
				mPlayedGamesWrapper.setVisibility(View.GONE);
				mHotGamesLabel.setVisibility(View.GONE);
				mHotGamesWrapper.setVisibility(View.GONE);
				mStandAloneLabel.setVisibility(View.VISIBLE);
				mStandAloneText.setText("您也可以试试本地这些单机游戏~");
				mStandAloneWrapper.setVisibility(View.VISIBLE);
				mLoadMoreBtn.setVisibility(View.GONE);

				setStandAloneGames();
			}
		}
	}

	/**
	 * 加载刷新数据
	 * 
	 *
	 */
	private class DataPrepareThread implements Runnable {
		/**
		 * The default is always replaced by the constructor argument.
		 */
		private int type = WHAT_INIT;

		public DataPrepareThread(int type) {
			this.type = type;
		}

		@Override
		public void run() {
			setMineGames();
			setTopGame();
			setHotGames();
			handler.sendEmptyMessage(type);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The dialog has only a dismissing button and is shown on every creation of the activity.
		new AlertDialog.Builder(this).setTitle("欢迎您")
				.setMessage("本游戏由【乐享站】分享\n更多精彩尽在\nhttp://bbs.forum.example")
				.setPositiveButton("确定", null).show();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gamehall_mine);
		
		getBaseApplication().initializeGlobalCursor();

		mInstance = this;
		mContext = getApplicationContext();
		// A pool of one thread keeps the first load, later downloads and reloads in order.
		mThreadPool = Executors.newFixedThreadPool(1);

		mImageLoader = new ImageLoader(mContext,
				R.drawable.gamehall_logo_default_80, 120);

		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		isSDKMode = CommonUtils.isSDKMode(mContext);
		isStandAlone = CommonUtils.isStandAlone(mContext);

		// Must exist before the first task is submitted below, because setMineGames clears it
		// without a null check.
		mineGames = new ArrayList<GameModel>();

		initView();

		TextView title = (TextView) findViewById(R.id.gamehall_pagename);
		title.setText("个人中心");

		ImageButton leftBtn = (ImageButton) findViewById(R.id.gamehall_leftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.gamehall_title_setting_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, SettingActivity.class);
				startActivity(intent);
			}
		});

		// The top area and both grids show progress until the first handler message replaces them.
		mTopInfoView.setVisibility(View.GONE);
		mTopProgressView.setVisibility(View.VISIBLE);
		mPlayedGamesProgress.setVisibility(View.VISIBLE);
		mPlayedGamesView.setVisibility(View.GONE);
		mHotGamesProgress.setVisibility(View.VISIBLE);
		mHotGamesView.setVisibility(View.GONE);

		// Registered with notifyForDescendants set to true, so changes under the play-log URI also
		// trigger a reload. It is unregistered in onDestroy.
		contentObserver = new PlayedContentObserver(
				new Handler());
		Uri playedUri = GamePlayUtils.getUri(mContext);
		getContentResolver()
				.registerContentObserver(playedUri, true, contentObserver);
		/**
		 * 获取数据
		 */
		mThreadPool.submit(new Thread(new DataPrepareThread(WHAT_INIT)));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so play-log changes stop queuing reloads after
		// destruction.
		getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initLoginView();
		checkNetWork();
		// When the main tab group's checked id is not tab4, focusTab is called.
		if (GameHallMainActivity.mainTab.getCheckedRadioButtonId() != R.id.tab4) {
			GameHallMainActivity.focusTab();
		}
	}

	/**
	 * 下载并缓存数据后刷新列表
	 * 下载的内容为
	 * 
	 * topgame  top上面的游戏
	 * hotgames 热点推荐游戏
	 * bangdangames 排行
	 *
	 */
	class GamesDownload implements Runnable {
		/**
		 * The message code posted when the download finishes. The default is always replaced by
		 * the constructor.
		 */
		private int what = WHAT_INIT;

		public GamesDownload(int what) {
			this.what = what;
		}

		/**
		 * Does anything only in SDK mode. It refreshes the packageinfo cache when online and then
		 * resolves the top game from the cache exactly as setTopGame does, including the fallback
		 * model. Outside SDK mode the top game is set later by run through setTopGame.
		 */
		private void downTopGame() {
			if (isSDKMode) {
				Bundle topGameParam = new Bundle();
				topGameParam.putString("cmd", "packageinfo");
				topGameParam.putString("bid", String.valueOf(13));
				topGameParam.putString("package", mContext.getPackageName());
				if (NetWorkHelper.isNetAvailable(mContext)) {
					CacheUtils.saveCache(mContext, topGameParam);
				}
				JSONObject topGameJson = JSONUtils.parse2JSONObject(CacheUtils
						.getCache(mContext, topGameParam));
				if (topGameJson != null) {
					topGameModel = GameInfoUtils.getGameModel(mContext,
							topGameJson);
				} else {
					/**
					 * 获取不到信息，展现兜底信息。
					 */
					topGameModel = new GameModel();
					topGameModel.setAid("1");
					topGameModel.setAppidentity(mContext.getPackageName());
					topGameModel.setName(CommonUtils.getAppName(mInstance));
					topGameModel.setPromoteHelp(PROMOTION_HELP);
					topGameModel.setDescription(PROMOTION_HELP);
					topGameModel.setKind("0");
				}
			}
		}

		/**
		 * Only writes the cache, and only when online. setHotGames later reads the hot list back
		 * from the cache.
		 */
		private void downHotGames() {
			if (NetWorkHelper.isNetAvailable(mContext)) {
				Bundle hotGamesParam = new Bundle();
				hotGamesParam.putString("cmd", "getlist");
				hotGamesParam.putString("ver", "1");
				hotGamesParam.putString("bid", String.valueOf(13));
				hotGamesParam.putString("d", PhoneUtils.getIMEI(mContext));
				hotGamesParam.putString("type", "hot");
				hotGamesParam.putString("p", String.valueOf(1));
				hotGamesParam.putString("s", String.valueOf(3));
				CacheUtils.saveCache(mContext, hotGamesParam);
			}
		}

		/**
		 * Like downHotGames, this saves the ranking request only when online, for setMineGames to
		 * read back.
		 */
		private void downBangdanGames() {
			if (NetWorkHelper.isNetAvailable(mContext)) {
				Bundle bangdanParam = new Bundle();
				bangdanParam.putString("cmd", "listinbiz");
				bangdanParam.putString("lid", String.valueOf(15));
				bangdanParam.putString("p", String.valueOf(1));
				bangdanParam.putString("s", String.valueOf(16));
				bangdanParam.putString("detail", String.valueOf(1));

				CacheUtils.saveCache(mContext, bangdanParam);
			}
		}

		@Override
		public void run() {
			downTopGame();
			downHotGames();
			downBangdanGames();

			setMineGames();
			setTopGame();
			setHotGames();
			handler.sendEmptyMessage(what);
		}
	}

	/**
	 * Used as both the promote help and the description of the fallback top model.
	 */
	private static final String PROMOTION_HELP = "2013最好玩的精品单机游戏~";
}
