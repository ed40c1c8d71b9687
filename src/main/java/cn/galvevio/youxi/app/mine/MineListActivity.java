/*
 * Shows every cached played game in a full list. onCreate lays out the title bar, hides the list
 * behind a progress view and starts DataPrepareThread, which reads the cache off the UI thread
 * into mPlayedGames and then posts a message. The handler, created on the UI thread, builds a
 * GameListAdapter over that list and swaps the progress view for the list. Item clicks then open
 * GameDetailsActivity with the chosen model.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.GameUtils;

import java.util.ArrayList;

/**
 * 已玩过游戏列表界面
 * 
 */
public class MineListActivity extends BaseActivity {

	/** 初始化context */
	private BaseActivity context;

    /** 应用实例 */
    private Activity mInstance;

    /** 上下文对象 */
	private Context mContext;

	private ListView mListView;
	private ViewGroup mProgressView;

	/** 头部标题 */
	private TextView mTitleView;

	/** 头部左侧按钮 */
	private ImageButton mTitleBack;

	/** 头部右侧按钮 */
	private Button mRightBtn;

	/** 已玩过游戏 */
	private ArrayList<GameModel> mPlayedGames;

	/**
	 * Null until the handler runs; item clicks read their model through its data source.
	 */
	private GameListAdapter adapter;

    /** 数据获取（处理）线程 */
	private class DataPrepareThread implements Runnable {
		@Override
		public void run() {
			// Runs on the worker thread. The handler reads the field only after this message is
			// sent, which orders the hand-off.
			mPlayedGames = GameUtils.getCachePlayGames(mContext);
			handler.sendEmptyMessage(-1);
		}
	}

	/** 数据获取（处理）线程消息处理类 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			/** 加载最近玩过的游戏 */
			adapter = new GameListAdapter(context);
			adapter.setDataSource(mPlayedGames);
			mListView.setAdapter(adapter);
			mProgressView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		};
    };
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInstance = this;
		mContext = getApplicationContext();
		
		// 设置视图布局
		setContentView(R.layout.gamehall_mine_list);
		// 初始化视图组件
		initView();

		// The same activity as mInstance, held as a BaseActivity so that nextPage can be called.
		context = (BaseActivity) mInstance;
		// 设置游戏列表监听器
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				context.nextPage(GameDetailsActivity.class, adapter
								.getDataSource().get(position), "gameModel");
			}
		});

		// The list stays GONE until the handler installs the adapter, so clicks only arrive once
		// an adapter exists.
		mProgressView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);

		// 初始化数据
		new Thread(new DataPrepareThread()).start();
	}

	private void initView() {
		// 加载进度视图和游戏列表
		mProgressView = (ViewGroup) findViewById(R.id.progressView);
		mListView = (ListView) findViewById(R.id.gamehall_listView);

		// 页面标题
		mTitleView = (TextView) findViewById(R.id.gamehall_pagename);
		mTitleView.setText(getString(R.string.gamehall_mine_game));
		// 页面头部-左侧按钮
		mTitleBack = (ImageButton) findViewById(R.id.gamehall_leftBtn);
		mTitleBack.setVisibility(View.VISIBLE);
		mTitleBack.setBackgroundResource(R.drawable.gamehall_title_back_btn);
		// 页面头部-右侧按钮
		mRightBtn = (Button) findViewById(R.id.gamehall_rightBtn);
		// INVISIBLE hides the button but keeps its space in the title bar.
		mRightBtn.setVisibility(View.INVISIBLE);

		// 返回按钮：关闭当前页面
		mTitleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
