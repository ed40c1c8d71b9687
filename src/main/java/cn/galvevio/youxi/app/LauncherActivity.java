/*
 * Splash screen shown for SLEEP_TIME ms, then replaced by GameHallMainActivity. Outside plugin
 * mode it also adds a home-screen shortcut if one is not there yet.
 */
package cn.galvevio.youxi.app;

import android.content.Intent;
import android.os.Bundle;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.util.CommonUtils;

/**
 * 游戏大厅启动页
 */
public class LauncherActivity extends BaseActivity {

	private static final long SLEEP_TIME = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_launcher);

		// finally makes sure navigation still happens if the sleep is interrupted, unless the user
		// has left the splash.
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (!isFinishing()) {
						nextPage();
					}
				}
			}
		}.start();

		if (!CommonUtils.isPluginMode(this)
				&& !CommonUtils.hasShortcut(this)) {
			CommonUtils.addShortcut(this);
		}
		
	}
	
	/**
	 * Called from the timer thread; finish runs before startActivity so the splash is closed
	 * rather than left behind the hall.
	 */
	private void nextPage() {
		finish();
		Intent intent = new Intent();
		intent.setClass(this, GameHallMainActivity.class);
		startActivity(intent);
	}

}
