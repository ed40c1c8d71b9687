/*
 * Shows installed apps chosen by InstalledUtils.getFilteredApps with a fixed marker string in a
 * grid, under a title bar whose left button closes the screen and whose right button is hidden.
 * The list is reloaded in onResume, and while the activity is started a receiver reloads it when a
 * package is added or removed. setData builds the adapter on its first call and only swaps its
 * data afterwards, so the grid keeps the same adapter for the activity's life.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.util.InstalledUtils;

import java.util.ArrayList;

public class StandAloneListActivity extends BaseActivity {

    private Activity mInstance;
    private Context mContext;
    /**
     * Created again in each onStart, registered there and unregistered in onStop, so it only
     * listens while the screen is started.
     */
    private MyReceiver myReceiver;    
    /**
     * Assigned in onCreate; setData needs it non-null, which holds because onResume always runs
     * after onCreate.
     */
    private GridView mGridView = null;
    private StandAloneAdapter adapter;
    /**
     * Replaced by a fresh result from getFilteredApps on every setData call.
     */
    private ArrayList<PackageInfo> standAloneGames = null;

    //标题栏构件
    private TextView mTitleView;
    private ImageButton mTitleLeftBtn;
    private Button mTitleRightBtn;

    /**
     * On the first call it creates the adapter and attaches it to the grid; on later calls it
     * hands the new list to the existing adapter and calls notifyDataSetChanged so the grid
     * redraws in place. Called from onResume and from the package receiver.
     */
    private void setData() {
        if (adapter == null) {
            standAloneGames = InstalledUtils.getFilteredApps(getApplicationContext(),"_sinas");
            adapter = new StandAloneAdapter(this, standAloneGames, false);
            mGridView.setAdapter(adapter);
        } else {
        	standAloneGames = InstalledUtils.getFilteredApps(getApplicationContext(),"_sinas");
            adapter.setData(standAloneGames);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamehall_standalone_list);
        mInstance = this;
        mContext = getApplicationContext();
        myReceiver = new MyReceiver();

        //标题栏构件
        mTitleView = (TextView) findViewById(R.id.gamehall_pagename);
        mTitleView.setText("精品单机");

        mTitleLeftBtn = (ImageButton) findViewById(R.id.gamehall_leftBtn);
        mTitleLeftBtn.setBackgroundResource(R.drawable.gamehall_title_back_btn);
        mTitleLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回
                finish();
            }
        });
        mTitleLeftBtn.setVisibility(View.VISIBLE);

        mTitleRightBtn = (Button) findViewById(R.id.gamehall_rightBtn);
        // INVISIBLE hides the button but keeps its layout space, unlike GONE, so the title keeps
        // its position.
        mTitleRightBtn.setVisibility(View.INVISIBLE);

        mGridView = (GridView) findViewById(R.id.gamehall_gridView);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here catches packages that changed while the activity was stopped, because the
        // receiver is unregistered then.
        setData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        myReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry a "package:" data URI, and a filter with no data scheme would
        // not match intents that have data, so this line is needed for any of the three actions to
        // arrive.
        filter.addDataScheme("package");
        registerReceiver(myReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is swallowed so onStop itself never fails.
        try {
            unregisterReceiver(myReceiver);
        } catch (IllegalArgumentException e) {
        }
    }
    
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // PACKAGE_REPLACED is in the filter, but only removed and added actions trigger a
            // reload here; a replaced broadcast is ignored.
            if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED") || intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                setData();
            }
        }
    }





}
