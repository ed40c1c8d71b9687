/*
 * Shows the game activity points page: it sets its layout and, in the title bar, shows the left
 * image button and hides the right text button.
 */
package cn.galvevio.youxi.app.activityscore;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;

/**
 * 游戏活动积分活动页
 *
 */
public class ActivityScoreMainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_activityscorepage);
		ImageButton leftButton = (ImageButton) findViewById(R.id.gamehall_leftBtn);
		leftButton.setVisibility(View.VISIBLE);
		// GONE rather than INVISIBLE, so the hidden button takes no layout space.
		Button rightButton = (Button) findViewById(R.id.gamehall_rightBtn);
		rightButton.setVisibility(View.GONE);
	}

}
