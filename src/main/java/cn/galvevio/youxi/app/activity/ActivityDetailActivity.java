/*
 * Shows the event detail screen. It sets up the title bar with a visible back button, a hidden
 * right button and a fixed title, and lays a dimmed copy of the home background behind the page.
 * One onClick serves both buttons: back finishes the activity, and the lucky-draw button opens
 * LuckyDrawActivity through nextPage.
 */
package cn.galvevio.youxi.app.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;

public class ActivityDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Both listeners are this activity, so the view id picks the action; clicks from any other id
	 * do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gamehall_leftBtn) {// 返回
			this.finish();
		} else if (v.getId() == R.id.gamehall_luckydrawbtn) {// 跳转至抽奖界面
			nextPage(LuckyDrawActivity.class);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_activitydetail);
		Button luckyDrawBtn = (Button) this
				.findViewById(R.id.gamehall_luckydrawbtn);
		luckyDrawBtn.setOnClickListener(this);

		// 设置背景
		RelativeLayout backgroundLayout = (RelativeLayout) findViewById(R.id.gamehall_activitydetail_layout);
		// mutate() gives this screen its own drawable state, so the alpha change is not shared
		// with other users of the same resource.
		Drawable backgroundDrawable = getResources().getDrawable(
				R.drawable.gamehall_home_bg).mutate();
		// Alpha runs from 0 to 255, so 102 draws the background at 40% opacity.
		backgroundDrawable.setAlpha(102);
		backgroundLayout.setBackgroundDrawable(backgroundDrawable);
		// 标题
		TextView pageName = (TextView) this.findViewById(R.id.gamehall_pagename);
		ImageButton btnBack = (ImageButton) this.findViewById(R.id.gamehall_leftBtn);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setBackgroundResource(R.drawable.gamehall_title_back_btn);
		// 右边按钮
		Button btnOp = (Button) this.findViewById(R.id.gamehall_rightBtn);
		// INVISIBLE hides the right button but keeps its space, so the title stays where it was.
		btnOp.setVisibility(Button.INVISIBLE);
		pageName.setText("活动详情");
	}
}
