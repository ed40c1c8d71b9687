/*
 * Hosts the event list. It sets the page title and builds a CacheConfig with the service URL and
 * the bid and cmd parameters. It then adds an ActivityListView built from that config to the
 * container; the list view appends its own paging parameters and does all loading. onResume runs
 * initLoginView each time the screen comes back to the front.
 */
package cn.galvevio.youxi.app.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.CacheConfig;

public class ActivityMainActivity extends BaseActivity {

    private ActivityListView activityListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamehall_activitypage);
        TextView tv = (TextView) this.findViewById(R.id.gamehall_pagename);
        tv.setText(this.getString(R.string.gamehall_activitylist_title));
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.gamehall_activitylist_container);
       
        CacheConfig cacheConfig = new CacheConfig(
                "http://i.service.example/appsvc/appsvc.php");
        cacheConfig.addParams("bid", 13);
        cacheConfig.addParams("cmd", "eventlist");
        // No ListviewCallback is passed, so the list's error, empty and response hooks do nothing
        // beyond the footer changes.
        activityListView = new ActivityListView(this, cacheConfig);
        linearLayout.addView(activityListView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initLoginView();
    }
}
