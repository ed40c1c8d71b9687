/*
 * Robolectric tests drive the settings screen row by row: the update check in its three outcomes,
 * the pages and dialogs each row opens, feedback validation and posting, and the account row's
 * sign-in and sign-out. setUp starts the server, sets the two account system properties that
 * tearDown clears, and builds a fresh SettingActivity. row clicks the view carrying a tag inside
 * the settings container. The other helpers read the account row, the latest dialog's text, the
 * URL a web page loads and the userInfo preferences.
 */
package cn.galvevio.youxi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.Screen;
import cn.galvevio.youxi.TestServer;
import cn.galvevio.youxi.app.gameupdate.GameUpdateActivity;
import cn.galvevio.youxi.app.setting.CommonWebViewActivity;
import cn.galvevio.youxi.app.setting.SettingActivity;
import cn.galvevio.youxi.ui.customdialog.FeedbackDialog;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8 job 4: the Settings screen and each of its rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
	private Application app;
	private SettingActivity settings;

	@Before
	public void setUp() {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		// Signing in takes its account from these properties, as the sign-in test reads this uid
		// back as userId.
		System.setProperty("weibo.uid", "2000000001");
		System.setProperty("weibo.access_token", "2.00settingtest");
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		System.clearProperty("weibo.uid");
		System.clearProperty("weibo.access_token");
	}

	@Test
	public void rowsCheckForUpdatesAndOpenPagesAndDialogs() throws Exception {
		assertEquals("设置\n登录\n检查更新\n游戏升级\n官方微博\n官方网站\n意见反馈\n诚邀合作\n关于微游戏\n绑定微博帐号\n",
				Screen.texts(settings.getWindow().getDecorView()));

		// the server's versionCode 2 is newer than the manifest's 1
		row("00");
		// The toast shows at once on click; the dialog comes only after the server answers, which
		// dialogText waits for.
		assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
		assertEquals("发现新版本 1.1，是否立即更新？", dialogText());
		ShadowDialog.getLatestDialog().dismiss();
		// Raising the installed versionCode to the server's makes the next check report that the
		// app is up to date.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		row("00");
		assertTrue(Screen.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 5000));
		String port = System.getProperty("http.proxyPort");
		// Port 0 binds a free port, and closing the socket leaves nothing listening there, so
		// requests through that proxy port fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			row("00");
			assertTrue(Screen.waitFor(() -> "检查更新失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 5000));
		} finally {
			// Restored in finally so that the later rows still reach the server.
			System.setProperty("http.proxyPort", port);
		}

		row("01");
		assertEquals(GameUpdateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("http://weibo.example/u/1000000000", webPage("10"));
		assertEquals("http://game.example", webPage("11"));
		row("21");
		assertEquals("诚邀各游戏开发商、渠道商与我们洽谈合作，共同为玩家带来更多精彩游戏。", dialogText());
		row("22");
		assertEquals("微游戏 游戏大厅\n版本：1.0\n\n发现好玩的游戏，随时随地开始。", dialogText());
	}

	@Test
	@Config(application = SdkModeApplication.class)
	public void inSdkModeTheFirstRowOpensGameUpdatesAndThereIsNoUpdateCheck() {
		assertEquals("游戏升级\n官方微博\n官方网站\n意见反馈\n诚邀合作\n关于微游戏\n绑定微博帐号\n",
				Screen.texts(settings.findViewById(R.id.gamehall_settingcontainer)));
		row("00");
		assertEquals(GameUpdateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The hall built into a game (SDK mode): the app under a game's package name. */
	public static class SdkModeApplication extends BaseApplication {
		@Override
		public String getPackageName() {
			return "com.galvevio.fishing_sinas";
		}
	}

	@Test
	public void feedbackIsCheckedSignsInAndIsPostedAsAStatus() {
		// Tag 20 is the feedback row.
		row("20");
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText text = (EditText) dialog.findViewById(R.id.dialog_text2);
		// Each pair is an input and the toast it draws: blank text, 101 characters, and 100
		// characters while signed out; 100 passes the length check and so reaches the sign-in
		// check.
		String[][] refused = {{" ", "您好像什么都没有写~"}, {"长".repeat(101), "您填写的建议太多了哦~"}, {"长".repeat(100), "您还没有登录哦~"}};
		for (String[] r : refused) {
			text.setText(r[0]);
			dialog.findViewById(R.id.dialog_yes_btn).performClick();
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
			// A refused submission leaves the dialog open.
			assertTrue(dialog.isShowing());
		}
		// signed out: the sign-in started, and the row follows it
		assertTrue(Screen.waitFor(() -> accountRow().equals("注销微博登录"), 5000));

		// Signed in now, the same 100-character text is accepted and the dialog closes.
		dialog.findViewById(R.id.dialog_yes_btn).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(Screen.waitFor(() -> "您的意见反馈已提交，谢谢~".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// admin/statuses returns what was posted; the status holds the topic tag and the version,
		// and ends with the text.
		assertTrue(TestServer.admin("admin/statuses").contains("#微游戏Android版意见反馈#版本：1.0，"));
		assertTrue(TestServer.admin("admin/statuses").contains("————" + "长".repeat(100) + "\""));

		// the server refuses a stale session: its error is shown
		userInfo().edit().putString("sessionKey", "stale").commit();
		row("20");
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_text2)).setText("再来一条");
		dialog.findViewById(R.id.dialog_yes_btn).performClick();
		assertTrue(Screen.waitFor(() -> "invalid session_key".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void accountRowSignsInAndSignOutClearsTheSession() {
		assertEquals("绑定微博帐号", accountRow());
		row("30");
		assertTrue(Screen.waitFor(() -> accountRow().equals("注销微博登录"), 5000));
		// Sign-in stores the uid from the system property as userId.
		assertEquals("2000000001", userInfo().getString("userId", ""));
		assertTrue(Screen.texts(settings.getWindow().getDecorView()).startsWith("设置\n@玩家小明\n"));

		row("30");
		assertEquals("是否注销当前帐号？", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_btn).performClick();
		// Confirming sign-out clears every entry in userInfo, not only the session key.
		assertTrue(userInfo().getAll().isEmpty());
		assertEquals("绑定微博帐号", accountRow());
		assertTrue(Screen.texts(settings.getWindow().getDecorView()).startsWith("设置\n登录\n"));
	}

	private void row(String tag) {
		settings.findViewById(R.id.gamehall_settingcontainer).findViewWithTag(tag).performClick();
		Screen.waitFor(() -> true, 0);
	}

	private String accountRow() {
		return ((TextView) settings.findViewById(R.id.gamehall_settingcontainer).findViewWithTag("30")
				.findViewById(R.id.gamehall_settingtext)).getText().toString();
	}

	/** The text of the latest dialog, once it shows. */
	private String dialogText() {
		assertTrue(Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
	}

	/** Clicks the row and returns the URL its web page loads. */
	private String webPage(String tag) {
		row(tag);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Started intents are not run, so the page activity is built from the recorded intent to
		// read what its WebView loaded.
		Activity page = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
		return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private SharedPreferences userInfo() {
		return app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	@Test
	public void aFeedbackDialogBuiltWithoutACallbackClosesOnItsButton() {
		// Built without a callback, the dialog must still close when its no button is pressed.
		FeedbackDialog dialog = new FeedbackDialog(settings);
		dialog.show();
		dialog.findViewById(R.id.dialog_no_btn).performClick();
		assertFalse(dialog.isShowing());
	}
}
