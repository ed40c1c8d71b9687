/*
 * Drives the Weibo game SDK end to end under Robolectric against TestServer: sign-in from the main
 * activity's title bar, every row of the Example screen (including the pay page and an order
 * query), a refused session key, and the update check with a broken and then a finished download.
 * Each test builds a real activity, clicks its views, and polls with await, which idles the main
 * looper between checks so that posted callbacks and results of background work are delivered.
 * setUp starts the server and sets the weibo.* system properties that SsoHandler.authorize reads.
 * tearDown clears them, so a test that changes one affects only itself.
 */
package cn.galvevio.youxi.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestServer;
import cn.galvevio.youxi.app.activity.ActivityMainActivity;
import cn.galvevio.youxi.pay.demo.Example;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Weibo-game SDK jobs against the stand-in server: sign-in from the title bar, the demo screen,
 * and the update check with its download.
 */
@RunWith(RobolectricTestRunner.class)
public class WyxJobsTest {
	/**
	 * Also the suffix of the access token set in setUp, and the suffix the first test expects on
	 * the stored session key.
	 */
	private static final String UID = "2000000001";

	@Before
	public void setUp() {
		TestServer.start();
		System.setProperty("weibo.uid", UID);
		System.setProperty("weibo.access_token", "2.00weibotoken" + UID);
		// With weibo.expires_in unset, SsoHandler passes its default lifetime of 86400 seconds;
		// expiredWeiboTokenIsRefused sets it to zero instead.
		System.clearProperty("weibo.expires_in");
	}

	@After
	public void tearDown() {
		System.clearProperty("weibo.uid");
		System.clearProperty("weibo.access_token");
		System.clearProperty("weibo.expires_in");
	}

	@Test
	public void signInFromTitleBarStoresSessionAndShowsName() {
		ActivityMainActivity activity = Robolectric.buildActivity(ActivityMainActivity.class).setup().get();
		final TextView name = (TextView) activity.findViewById(R.id.gamehall_rightText);
		activity.findViewById(R.id.gamehall_rightBtn).performClick();
		await(() -> "@玩家小明".equals(name.getText().toString()));

		SharedPreferences user = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		assertTrue(user.getString("sessionKey", "").endsWith("_" + UID));
		assertEquals(UID, user.getString("userId", ""));
		assertEquals("玩家小明", user.getString("userName", ""));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.gamehall_rightBtn).getVisibility());
	}

	@Test
	public void expiredWeiboTokenIsRefused() throws Exception {
		// A lifetime of "0" seconds makes Oauth2AccessToken's expiry equal its creation time, so
		// isSessionValid is false from the start.
		System.setProperty("weibo.expires_in", "0");
		ActivityMainActivity activity = Robolectric.buildActivity(ActivityMainActivity.class).setup().get();
		activity.findViewById(R.id.gamehall_rightBtn).performClick();
		// This test checks that nothing was stored, so there is no condition to wait for; it idles
		// a fixed 20 rounds of 25 ms each, about half a second.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals("", activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("sessionKey", ""));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gamehall_rightBtn).getVisibility());
	}

	@Test
	public void exampleRunsEachRowAndShowsTheReply() throws Exception {
		final Example example = Robolectric.buildActivity(Example.class).setup().get();
		final ListView list = (ListView) example.findViewById(R.id.listview);
		// Adapter position 0 is the list header, the TextView that shows the sign-in state;
		// Example row 0, clicked next, signs in.
		final TextView state = (TextView) list.getAdapter().getView(0, null, list);
		click(list, 0);
		await(() -> "当前状态：已登录".equals(state.getText().toString()));

		// every API row but 支付测试 (12, below): the platform accepts the session and the signature
		for (int row = 2; row <= 16; row++) {
			// Row 12 opens PayDialog rather than an AlertDialog, so it is tested separately below.
			if (row == 12) {
				continue;
			}
			final String title = rowText(list, row);
			click(list, row);
			await(() -> {
				Dialog d = ShadowDialog.getLatestDialog();
				// Matching the title keeps the loop from accepting the previous row's dialog,
				// which may still be the latest one until the new reply arrives.
				return d instanceof AlertDialog && d.isShowing() && title.equals(shadowOf((AlertDialog) d).getTitle().toString());
			});
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			JSONObject reply = new JSONObject(shadowOf(dialog).getMessage().toString());
			assertFalse(title + ": " + reply, reply.has("error_code"));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric's showDialog runs onPrepareDialog only when it creates the dialog
			example.removeDialog(100);
		}
		// The feed row posts a status, and the admin endpoint lists what the server received.
		assertTrue(TestServer.admin("admin/statuses").contains("\"text\":\"发送FEED测试\""));

		// 支付测试: the order is placed and its page opens in PayDialog's WebView
		click(list, 12);
		await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
		Dialog pay = ShadowDialog.getLatestDialog();
		WebView web = findWebView(pay.getWindow().getDecorView());
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://i.game.weibo.cn/pay.php?method=page&order_id="));
		assertTrue(url, url.contains("ru=wyxandroidsdk%3A%2F%2Fcallback"));
		// Captures the order_id value up to the next "&"; for example, "...order_id=42&ru=..."
		// gives "42".
		String orderId = url.replaceAll(".*order_id=([^&]+).*", "$1");

		// the page returns to the ru address: PayDialog closes
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"wyxandroidsdk://callback?order_id=" + orderId + "&status=unpaid"));
		// Returning true above means the WebView client took the ru callback URL itself, and
		// handling it closed the dialog.
		assertFalse(pay.isShowing());

		// A one-element array lets the anonymous listener hand back its result. It stays null
		// until the request completes or fails; a failure stores the exception text, so the wait
		// ends and the JSON parse below fails.
		final String[] query = new String[1];
		Wyx.getInstance().queryOrder(orderId, new WyxAsyncRunner.ResponseListener() {
			@Override
			public void onComplete(String response) {
				query[0] = response;
			}

			@Override
			public void onFail(Exception e) {
				query[0] = e.toString();
			}
		});
		await(() -> query[0] != null);
		JSONObject order = new JSONObject(query[0]);
		assertEquals(orderId, order.getString("order_id"));
		assertEquals("unpaid", order.getString("status"));

		// Signing out goes through click's looper idle, so the state text can be checked at once
		// without await.
		click(list, 1);
		assertEquals("当前状态：未登录", state.getText().toString());
		assertFalse(Wyx.getInstance().isLogin(example));
	}

	@Test
	public void exampleExpiredSessionToastsAndSignsInAgain() {
		Example example = Robolectric.buildActivity(Example.class).setup().get();
		final ListView list = (ListView) example.findViewById(R.id.listview);
		final TextView state = (TextView) list.getAdapter().getView(0, null, list);
		click(list, 0);
		await(() -> "当前状态：已登录".equals(state.getText().toString()));

		// the platform refuses the session key; the new sign-in is cancelled
		Wyx.getInstance().setSessionKey("expired_" + UID);
		// Without a uid, the renewed sign-in that follows the refusal makes SsoHandler call
		// onCancel, which gives the cancel toast awaited below.
		System.clearProperty("weibo.uid");
		click(list, 3);
		await(() -> ShadowToast.showedToast("提示信息：用户点击取消，或者Back键。"));
		assertTrue(ShadowToast.showedToast("invalid session_key"));
		assertFalse(Wyx.getInstance().isLogin(example));
		assertEquals("", example.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("sessionKey", ""));
	}

	@Test
	public void checkVersionOffersNewerVersionAndDownloadsIt() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityMainActivity activity = Robolectric.buildActivity(ActivityMainActivity.class).setup().get();
		Wyx.getInstance().checkVersion(activity);
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
		assertTrue(text, text.contains("存在新版本：V1.1"));

		final TextView yes = (TextView) dialog.findViewById(R.id.dialog_yes_btn);
		// a download that breaks off reports -1: the dialog offers another try
		TestServer.admin("admin/break?on=1");
		yes.performClick();
		await(() -> "再试一次".equals(yes.getText().toString()));
		TestServer.admin("admin/break?on=0");
		yes.performClick();
		await(() -> !dialog.isShowing());

		Application app = RuntimeEnvironment.getApplication();
		List<Integer> rates = new ArrayList<Integer>();
		// Collects the rate extra of each GAMEHALL_UPDATE broadcast in the order sent; -2 marks a
		// broadcast without that extra.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("android.intent.action.GAMEHALL_UPDATE".equals(i.getAction())) {
				rates.add(i.getIntExtra("rate", -2));
			}
		}
		assertTrue(rates.toString(), rates.contains(-1));
		// Keeps only the rates after the last -1, which belong to the second, finished download;
		// for example, [10, -1, 5, 50, 100] gives [5, 50, 100], which must rise strictly and end
		// at 100.
		rates = rates.subList(rates.lastIndexOf(-1) + 1, rates.size());
		assertEquals(Integer.valueOf(100), rates.get(rates.size() - 1));
		for (int i = 1; i < rates.size(); i++) {
			assertTrue(rates.toString(), rates.get(i - 1) < rates.get(i));
		}
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved package named by the install intent must be 524288 bytes long.
		assertEquals(524288, new File(install.getData().getPath()).length());
	}

	/**
	 * Text of an Example row; position + 1 skips the header, as click does.
	 */
	private static String rowText(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position + 1, null, list)).getText().toString();
	}

	/** A click on an Example row; the list's header shifts positions by one. */
	private static void click(ListView list, int row) {
		int position = row + 1;
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		// Idling runs whatever the click posted to the main thread before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first WebView in child order, or null when the tree has
	 * none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) view).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	/**
	 * Polls every 20 ms for up to 30 seconds. The main looper is idled before each check so that
	 * posted work has run, and the test fails with "timed out" once the deadline passes.
	 */
	private static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
