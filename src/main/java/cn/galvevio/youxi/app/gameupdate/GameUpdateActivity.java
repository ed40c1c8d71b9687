/*
 * Screen listing installed games that have updates. Each onResume calls checkNetWork. When
 * offline, it destroys any list and shows a no-network panel whose retry button builds the page.
 * When online after that panel was last shown, it builds the page directly. Building means setting
 * up the title bar and creating a GameUpdateListView from a server config with fixed query
 * parameters. If the list reports no installed matches, a centred "暂无更新" text is added instead of
 * the list. lastTimeIsNoNetPage ensures the list is built only once per return from the offline
 * state, not on every resume.
 */
package cn.galvevio.youxi.app.gameupdate;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;

/**
 * 游戏更新列表页面
 */
public class GameUpdateActivity extends BaseActivity implements View.OnClickListener {

	private ViewGroup mNoNetworkView;
	private ViewGroup mWrapperView;

	private RelativeLayout container;
	/**
	 * Starts true so the first online onResume builds the list; false means a list is already in
	 * the container and later resumes leave it alone.
	 */
	private boolean lastTimeIsNoNetPage = true;

	private void checkNetWork() {
		if (!NetWorkHelper.isNetAvailable(this)) {
			// Destroying and dropping the list while offline means the next online build starts
			// fresh, and emptying the container stops two lists or texts from stacking up.
			if (gameListView != null) {
				gameListView.destroy();
				gameListView = null;
				container.removeAllViews();
			}
			mWrapperView.setVisibility(View.GONE);
			mNoNetworkView.setVisibility(View.VISIBLE);
			lastTimeIsNoNetPage = true;
			Button button2 = (Button) mNoNetworkView.findViewById(R.id.button2);
			button2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (NetWorkHelper.isNetAvailable(GameUpdateActivity.this)) {
						mWrapperView.setVisibility(View.VISIBLE);
						mNoNetworkView.setVisibility(View.GONE);
						lastTimeIsNoNetPage = false;
						((TextView) findViewById(R.id.gamehall_pagename)).setText(getString(R.string.gamehall_gameupdate_title));
						ImageButton backBtn = (ImageButton) findViewById(R.id.gamehall_leftBtn);
						Button rightBtn = (Button) findViewById(R.id.gamehall_rightBtn);
						backBtn.setOnClickListener(GameUpdateActivity.this);
						backBtn.setBackgroundDrawable(GameUpdateActivity.this.getResources()
								.getDrawable(R.drawable.gamehall_title_back_btn));
						backBtn.setVisibility(View.VISIBLE);
						rightBtn.setVisibility(View.INVISIBLE);

						// GameUpdateListView adds its own "s" and "p" paging parameters to this
						// config before the first request.
						CacheConfig cacheConfig = new CacheConfig("http://i.game.weibo.cn/appsvc/appsvc.php");
						cacheConfig.addParams("bid", 13);
						cacheConfig.addParams("cmd", "getlist");
						cacheConfig.addParams("d", WyxUtil.getDeviceId(GameUpdateActivity.this));
						cacheConfig.addParams("type", "morder");
						cacheConfig.addParams("channel_id", PhoneUtils.getChannelID(GameUpdateActivity.this));
						gameListView = new GameUpdateListView(GameUpdateActivity.this, cacheConfig);
						// listIsEmpty is true when no installed package appears in AdapterCache;
						// such a list has no adapter, so the text is shown in its place.
						if (gameListView.listIsEmpty()) {
							TextView tv = new TextView(GameUpdateActivity.this);
							tv.setText("暂无更新");
							container.addView(tv);
							// Read only after addView, because the container assigns the TextView
							// its RelativeLayout.LayoutParams there; before that getLayoutParams
							// has nothing to cast.
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							params.topMargin = 30;
						} else
							container.addView(gameListView);
					} else {
						Toast.makeText(GameUpdateActivity.this, getString(R.string.gamehall_network_null), Toast.LENGTH_LONG)
								.show();
					}
				}

			});
		} else {
			// Online with the list already built: nothing is rebuilt, so the existing rows stay.
			if (lastTimeIsNoNetPage) {
				mWrapperView.setVisibility(View.VISIBLE);
				mNoNetworkView.setVisibility(View.GONE);
				lastTimeIsNoNetPage = false;

				((TextView) findViewById(R.id.gamehall_pagename)).setText(getString(R.string.gamehall_gameupdate_title));
				ImageButton backBtn = (ImageButton) findViewById(R.id.gamehall_leftBtn);
				Button rightBtn = (Button) findViewById(R.id.gamehall_rightBtn);
				backBtn.setOnClickListener(GameUpdateActivity.this);
				backBtn.setBackgroundDrawable(GameUpdateActivity.this.getResources()
						.getDrawable(R.drawable.gamehall_title_back_btn));
				backBtn.setVisibility(View.VISIBLE);
				rightBtn.setVisibility(View.INVISIBLE);

				CacheConfig cacheConfig = new CacheConfig("http://i.game.weibo.cn/appsvc/appsvc.php");
				cacheConfig.addParams("bid", 13);
				cacheConfig.addParams("cmd", "getlist");
				cacheConfig.addParams("d", WyxUtil.getDeviceId(this));
				cacheConfig.addParams("type", "morder");
				cacheConfig.addParams("channel_id", PhoneUtils.getChannelID(GameUpdateActivity.this));
				gameListView = new GameUpdateListView(this, cacheConfig);
				if (gameListView.listIsEmpty()) {
					TextView tv = new TextView(GameUpdateActivity.this);
					tv.setText("暂无更新");
					container.addView(tv);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					params.topMargin = 30;
				} else
					container.addView(gameListView);
			}
		}
	}

	/**
	 * Null until the first build and again after an offline check; onDestroy tests it before use.
	 */
	GameUpdateListView gameListView;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gamehall_leftBtn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_gameupdate);

		mNoNetworkView = (ViewGroup) findViewById(R.id.gamehall_network_error_view);
		mWrapperView = (ViewGroup) findViewById(R.id.gamehall_mainview);

		container = (RelativeLayout) findViewById(R.id.gamehall_gamelist_container);
	}

	@Override
	protected void onDestroy() {
		// Releases the list's cache manager and image loader along with the screen.
		if (gameListView != null)
			gameListView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkNetWork();
	}

}
