/*
 * Shows the home grid of recommended games. onCreate submits a background task that builds the
 * combined list from cached data. The main-thread handler then decides from that result whether to
 * show the list at once or to request fresh data first. All background work goes through one
 * single-thread pool, so reads, downloads and reloads run one after another in submission order,
 * and each posts its WHAT_* code to the handler when done. A content observer on the play-log URI
 * triggers a reload whenever play records change, and onResume rechecks the network and the host
 * tab each time the page returns.
 */
package cn.galvevio.youxi.app.home;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.game.GameGridAdapter;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeMainActivity extends BaseActivity {
	 /**
	  * Message codes posted by the background tasks; each one selects a branch of the handler: the
	  * initial decision, a silent refresh, a refresh with a new adapter, or an in-place reload.
	  */
	 public static final int WHAT_INIT = 1;	 
	 public static final int WHAT_UPDATE_SAVE = 2;
	 public static final int WHAT_UPDATE_NOTIFY = 3;
	 public static final int WHAT_RELOAD = 4;
	 	 
	 /**
	  * Static so that getTotalList can hand the latest combined list to other classes; it stays
	  * null until the first background task has finished.
	  */
	 private static ArrayList<GameModel> totalList = null;
	 private ArrayList<GameModel> bangdanGames = null;
	 private ArrayList<GameModel> playedGames = null;
	 
	 private static final String TAG="HomeMainActivity";
	 private GridView mGridView = null;
	 private GameGridAdapter adapter = null;
	 private ViewGroup mProgressView;
	 private ViewGroup mNoNetworkView;
	 private ViewGroup mWrapperView;
	 private ExecutorService mThreadPool = null;
     private BaseActivity context;
     private Context mContext;
	 private Toast mToast = null;
	 private PlayedContentObserver contentObserver;
	
     /**
      * Created with the activity, so handleMessage runs on the main thread; it is the only place
      * that touches the grid after background tasks have replaced the lists.
      */
     private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			if (what == WHAT_INIT) { //init
				// Missing or empty cached ranking data means there is nothing to show yet, so the
				// spinner stays up while a download runs; without network the grid is shown with
				// no adapter.
				if (bangdanGames == null || bangdanGames.size() == 0) {
					// 立即启动网络下载,下载完成后，刷新数据;
				    Log.i(TAG, "dont't existing cache data in the local. start to download");
				    setGridVisible(false);
					if(NetWorkHelper.isNetAvailable(mContext)){
						Thread thread = new Thread(new HomeGamesDownload(WHAT_UPDATE_NOTIFY));
						mThreadPool.submit(thread);
					} else {
						setGridVisible(true);
						Log.i(TAG, "the network is bad,no data.");
					}
				} else {
					 // Cached data is shown immediately, and the download that follows uses
					 // WHAT_UPDATE_SAVE, which only logs. The newly built totalList therefore
					 // reaches this grid only through a later WHAT_UPDATE_NOTIFY or WHAT_RELOAD.
					 Log.i(TAG, "existing cache data in the local, load it.");
					//加载完成，进入列表页
					setGridVisible(true);
					adapter = new GameGridAdapter(context,totalList);
					mGridView.setAdapter(adapter);
					if(NetWorkHelper.isNetAvailable(mContext)){
						Thread thread = new Thread(new HomeGamesDownload(WHAT_UPDATE_SAVE));
						mThreadPool.submit(thread);
					}
				}

			} else if(what == WHAT_UPDATE_NOTIFY) {
				//刷新
				 Log.i(TAG, "download data from server, update.");
				setGridVisible(true);
				// A new adapter is built because the download task has replaced totalList.
				adapter = new GameGridAdapter(context,totalList);
				mGridView.setAdapter(adapter);
			} else if(what == WHAT_UPDATE_SAVE) {
				//不刷新
				 Log.i(TAG, "download data from server, dont't update.");
			} else if (what == WHAT_RELOAD) {
				 Log.i(TAG, "just notifychange the data.");
                setGridVisible(true);
				// 列表尚未创建时先创建适配器
				if (adapter == null) {
					adapter = new GameGridAdapter(context,totalList);
					mGridView.setAdapter(adapter);
				} else {
				    adapter.setGameList(totalList);
					adapter.notifyDataSetChanged();
				}
			}
		}
     };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_main_home);
		getBaseApplication().initializeGlobalCursor();

		context = this;
		// The pool created next has a single worker, so the initial cached load always finishes
		// before any download or reload submitted later starts.
		mContext = getApplicationContext();
		//准备线程池
		mThreadPool = Executors.newFixedThreadPool(1);
		mNoNetworkView = (ViewGroup) findViewById(R.id.gamehall_network_error_view);
		mWrapperView = (ViewGroup) findViewById(R.id.gamehall_main_view);
		mToast = Toast.makeText(HomeMainActivity.this, "", Toast.LENGTH_SHORT);
		mGridView = (GridView)findViewById(R.id.grid_view);
		mProgressView = (ViewGroup)findViewById(R.id.progress_view);
		((TextView)findViewById(R.id.gamehall_pagename)).setText("推荐游戏");
		
		//计算分隔条高度
		setVerticalSpacing();
		
		// 注册监听游戏状态改变
		contentObserver = new PlayedContentObserver(new Handler());
		// The observer's Handler is created here on the main thread, so onChange runs there;
		// because the flag is true, changes to descendants of the play-log URI also trigger it.
		Uri uri = GamePlayUtils.getUri(mContext);
		getContentResolver().registerContentObserver(uri, true, contentObserver);
		//开始加载数据
		Thread thread = new Thread(new DataPrepareThread(WHAT_INIT));
		// The pool only calls run() on the Thread wrapper; the Thread object itself is never
		// started.
		mThreadPool.submit(thread);
		
		
		
	}
	
	//判断网络判断
	private void checkNetWork() {
		 // When offline, the whole content area is swapped for the error view. Its button checks
		 // the network again: if the network is back, it restores the content and requests a
		 // download that rebuilds the grid; otherwise it shows a toast.
		 if(!NetWorkHelper.isNetAvailable(mContext)) {
			 mWrapperView.setVisibility(View.GONE);
			 mNoNetworkView.setVisibility(View.VISIBLE);
			 
			 Button button2 = (Button) mNoNetworkView.findViewById(R.id.button2);
			 button2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(NetWorkHelper.isNetAvailable(mContext)){
						mWrapperView.setVisibility(View.VISIBLE);
						mNoNetworkView.setVisibility(View.GONE);

						 if(NetWorkHelper.isNetAvailable(mContext)) {
							 //发起下载请求
							 Thread thread = new Thread(new HomeGamesDownload(WHAT_UPDATE_NOTIFY));
							 mThreadPool.submit(thread);
						 }
						 
					} else {
						mToast.setText(getString(R.string.gamehall_network_null));		
						mToast.show();
					}
					
					
					
				}
			});
		 } else {
			 mWrapperView.setVisibility(View.VISIBLE);
			 mNoNetworkView.setVisibility(View.GONE);
		 }
		 
		
		 
	}
	
	// 获得游戏总列表
	public static ArrayList<GameModel> getTotalList() {
		// May return null before the first load finishes, and background tasks can replace the
		// returned list at any time.
		return totalList;
	}
	 
	 private void setVerticalSpacing(){
		 int statusBarHeight = PhoneUtils.getStatusBarHeight(HomeMainActivity.this);
		 
		 int winHeight =  getWindowManager().getDefaultDisplay().getHeight();
		 
		 int gridViewItemHeight = (int)getResources().getDimension(R.dimen.gamehall_gridview_item_height);
		 
		 int gridViewTabHeight = (int)getResources().getDimension(R.dimen.gamehall_gridview_tab);
		 
		 int gridViewTitleHeight = (int)getResources().getDimension(R.dimen.gamehall_gridview_title);
		 
		 int gridViewBottom = (int)getResources().getDimension(R.dimen.gamehall_gridview_bottom);
		 
		 
		 // Spreads the height left after the title, tab, bottom bar, status bar and four item rows
		 // over four gaps. Example: 1920 - 100 - 120 - 80 - 60 - 4*300 = 360, giving a spacing of
		 // 90. The cast truncates, so 362 also gives 90, and a screen shorter than the fixed parts
		 // gives a negative spacing.
		 int verticalSpacing = (int)((winHeight - gridViewTitleHeight -gridViewTabHeight -gridViewBottom - statusBarHeight - gridViewItemHeight * 4 ) / 4.0);
		 
		 mGridView.setVerticalSpacing(verticalSpacing);
	 }
	
	/**
	 * true shows the grid and hides the spinner, false does the reverse, so exactly one of the two
	 * is visible after each call.
	 */
	private void setGridVisible(boolean isList){
		if(isList){
			mGridView.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.GONE);
		}else{
			mGridView.setVisibility(View.GONE);
			mProgressView.setVisibility(View.VISIBLE);
		}
	}
	 
	private class HomeGamesDownload implements Runnable {

       private int what;
       public HomeGamesDownload(int what){
    	   this.what= what;
       }	

				
		/**
		 * Builds the request parameters and hands them to CacheUtils.saveCache; run then reads the
		 * lists back through GameUtils instead of using a return value.
		 */
		private void downBangdanGames() {
			Bundle params = new Bundle();
			params.putString("cmd", "listinbiz");
			params.putString("lid", String.valueOf(2));
			params.putString("p", String.valueOf(1));
			params.putString("s", String.valueOf(16));
			params.putString("detail", String.valueOf(1));
			CacheUtils.saveCache(mContext, params);
		}

		@Override
		public void run() {
			
			//下载榜单游戏
			downBangdanGames();
			playedGames = GameUtils.getCachePlayGames(mContext);
			bangdanGames = GameUtils.getCachBangdanGames(mContext,2);	
			// Merges ranking and played games; the list is written on the pool thread and read on
			// the main thread only after the message below arrives.
			totalList = GameUtils.getInitList(mContext, bangdanGames, playedGames);
			handler.sendEmptyMessage(what);
		}
		
	}
	
	/**
	 * Reads only cached data, with no network call, so onCreate can quickly decide whether
	 * anything is available to show.
	 */
	private class DataPrepareThread implements Runnable {
		public int what = 1;
		public DataPrepareThread(int what) {
			this.what = what;
		}
		
		@Override
		public void run() {
			
			playedGames = GameUtils.getCachePlayGames(mContext);
			bangdanGames = GameUtils.getCachBangdanGames(mContext,2);	
			totalList = GameUtils.getInitList(mContext, bangdanGames, playedGames);
			handler.sendEmptyMessage(what);
		}
		
	}
	
	private class DataUpdateThread implements Runnable {
		public int what = 1;
		public DataUpdateThread(int what) {
			this.what = what;
		}
		
		@Override
		public void run() {
			// Played games are reread on every change, while the ranking list is reused and only
			// reloaded from cache when it is missing or empty.
			playedGames = GameUtils.getCachePlayGames(mContext);
			//保护线程，防止缓存数据意外情况
			if(bangdanGames == null || bangdanGames.size() ==0) {
				bangdanGames = GameUtils.getCachBangdanGames(mContext,2);
			}
			totalList = GameUtils.getInitList(mContext, bangdanGames, playedGames);
			handler.sendEmptyMessage(what);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; without it the observer would keep submitting
		// reloads for a destroyed activity.
		getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initLoginView();
		checkNetWork();
		//如果当前模块宿主不在首页，跳转到首页;
		if(GameHallMainActivity.mainTab.getCheckedRadioButtonId() != R.id.tab1) {
			GameHallMainActivity.focusTab();
		}
	}
	
	private class PlayedContentObserver extends ContentObserver {

		public PlayedContentObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		 public void onChange(boolean selfChange) {
			super.onChange(selfChange);
    		Log.i(TAG, "update gridview");
            // Each change submits a full rebuild, so several quick changes queue several rebuilds
            // on the single worker.
            mThreadPool.submit(new Thread(new DataUpdateThread(WHAT_RELOAD)));
		 }

	}
}
