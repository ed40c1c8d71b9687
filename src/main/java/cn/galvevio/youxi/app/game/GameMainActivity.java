/*
 * Hosts three game lists in one frame and shows only the list whose radio button is checked.
 * onCreate builds any missing list, places all three in the container and checks the first button,
 * which shows the first list and hides the other two. On each resume the activity refreshes the
 * login view, checks the network, and focuses the main tab when another tab is selected. With no
 * network, a panel with a retry button takes the place of the lists.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.ArrayList;

/**
 * Shows three game lists behind radio tabs. The lists and their configs are static; onDestroy
 * drops the lists, so the next instance builds them again.
 */
public class GameMainActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener
{

	RadioButton button1, button2, button3;
	/**
	 * onCreate appends to this static list and onDestroy clears it. onCheckedChanged compares
	 * entries by identity.
	 */
	static ArrayList<GameListView> views = new ArrayList<GameListView>();

	/**
	 * Returns the live static list, not a copy, so callers see what onCreate adds and what
	 * onDestroy clears.
	 */
	public static ArrayList<GameListView> getGameListView()
	{
		return views;
	}

	static CacheConfig config1, config2, config3;

	static GameListView view1, view2, view3;

	private FrameLayout container;
	private Context mContext;
	private ViewGroup mNoNetworkView;
	private ViewGroup mWrapperView;
	private boolean lastTimeIsNoNetPage = true;

	/**
	 * Builds each missing list with a config that differs from the others only in its "lid" value,
	 * and leaves existing lists alone. The context must be a BaseActivity, because GameListView
	 * casts it.
	 */
	public static void prepareGameMainActivity(Context context)
	{
		if (view1 == null)
		{
			config1 = new CacheConfig(
					"http://catalog.example/appsvc/appsvc.php");
			config1.addParams("lid", "21");
			config1.addParams("cmd", "listinbiz");
			config1.addParams("detail", "1");
			view1 = new GameListView(context, config1);
		
		}
		if (view2 == null)
		{
			config2 = new CacheConfig(
					"http://catalog.example/appsvc/appsvc.php");
			config2.addParams("lid", "20");
			config2.addParams("cmd", "listinbiz");
			config2.addParams("detail", "1");
			view2 = new GameListView(context, config2);
		}

		if (view3 == null)
		{
			config3 = new CacheConfig(
					"http://catalog.example/appsvc/appsvc.php");
			config3.addParams("lid", "19");
			config3.addParams("cmd", "listinbiz");
			config3.addParams("detail", "1");
			view3 = new GameListView(context, config3);

		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// An id that matches none of the three buttons leaves currentView null, so every list gets
		// hidden.
		GameListView currentView = null;
		if (checkedId == R.id.gamehall_Button1)
		{
			currentView = view1;

		}
		else if (checkedId == R.id.gamehall_Button2)
		{

			currentView = view2;
		}
		else if (checkedId == R.id.gamehall_Button3)
		{
			currentView = view3;
		}
		
		for (int i = 0; i < views.size(); i++)
		{
			if (views.get(i) != null)
			{
				if (views.get(i) == currentView)
				{
					currentView.setVisibility(View.VISIBLE);
				}
				else
				{
					// INVISIBLE keeps the hidden lists laid out in the frame and only stops
					// drawing them.
					views.get(i).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_gamepage);
		// The application context serves the network checks and the toast shown on a failed retry.
		mContext = getApplicationContext();
		mNoNetworkView = (ViewGroup) findViewById(R.id.gamehall_network_error_view);
		mWrapperView = (ViewGroup) findViewById(R.id.gamehall_mainview);
		container = (FrameLayout) findViewById(R.id.gamehall_gamelist_container);
		button1 = (RadioButton) findViewById(R.id.gamehall_Button1);
		button2 = (RadioButton) findViewById(R.id.gamehall_Button2);
		button3 = (RadioButton) findViewById(R.id.gamehall_Button3);
		RadioGroup radioGroup = (RadioGroup) this
				.findViewById(R.id.gamehall_radiogroup);
		radioGroup.setOnCheckedChangeListener(this);
		// Must run before the views are added, since the static fields may still be null here.
		prepareGameMainActivity(this);

		container.addView(view1);
		views.add(view1);
		container.addView(view2);
		views.add(view2);
		container.addView(view3);
		views.add(view3);

		// Checked last so that, when the change fires, all three lists are already in views to be
		// shown or hidden.
		button1.setChecked(true);

	}

	@Override
	protected void onDestroy()
	{
		// Each list is destroyed through its static field, so this must happen before the fields
		// are nulled below.
		view1.destroy();
		view2.destroy();
		view3.destroy();
		views.clear();
		view1 = view2 = view3 = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		initLoginView();
		checkNetWork();
		// GameHallMainActivity.mainTab is read through a static field, so it must already be set
		// when this activity resumes.
		if (GameHallMainActivity.mainTab.getCheckedRadioButtonId() != R.id.tab2)
		{
			GameHallMainActivity.focusTab();
		}
	}

	/**
	 * lastTimeIsNoNetPage starts as true. The first resume with a network shows the main view and
	 * selects the first tab. Later resumes leave the chosen tab alone.
	 */
	private void checkNetWork()
	{
		if (!NetWorkHelper.isNetAvailable(mContext))
		{
			mWrapperView.setVisibility(View.GONE);
			mNoNetworkView.setVisibility(View.VISIBLE);
			lastTimeIsNoNetPage = true;
			// Each offline resume sets a new retry listener in place of the old one.
			Button retryButton = (Button) mNoNetworkView.findViewById(R.id.button2);
			retryButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					if (NetWorkHelper.isNetAvailable(mContext))
					{
						mWrapperView.setVisibility(View.VISIBLE);
						mNoNetworkView.setVisibility(View.GONE);
						lastTimeIsNoNetPage = false;
						TextView pagename = (TextView) findViewById(R.id.gamehall_pagename);
						pagename.setText(getString(R.string.gamehall_gamelist_title));
						
						// The lists normally still exist at this point, so this only builds one
						// that is missing.
						prepareGameMainActivity(GameMainActivity.this);
						button1.setChecked(true);
					}
					else
					{
						Toast.makeText(
								mContext,
								mContext.getString(R.string.gamehall_network_null),
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		else if (lastTimeIsNoNetPage)
		{
			mWrapperView.setVisibility(View.VISIBLE);
			mNoNetworkView.setVisibility(View.GONE);
			lastTimeIsNoNetPage = false;
			TextView pagename = (TextView) findViewById(R.id.gamehall_pagename);
			pagename.setText(getString(R.string.gamehall_gamelist_title));
			button1.setChecked(true);
		}
	}
}
