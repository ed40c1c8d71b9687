/*
 * Drives the game update screen reached from Settings, the event list with its banner and pages,
 * the event detail and lucky draw screens, and the event score page against TestServer, asserting
 * mostly on the text each screen shows. setUp resets process-wide statics (list cache, global
 * download cursor, cache and database helpers, download queue) so each test starts as a fresh
 * process would. install puts packages into the shadow package manager and, for hall downloads,
 * adds a download row marked installed; openUpdates then goes through Settings so the update list
 * is built from those rows. Screen.waitFor and main-looper idling let network loads, image loads
 * and animations settle before each check.
 */
package cn.galvevio.youxi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.Screen;
import cn.galvevio.youxi.TestServer;
import cn.galvevio.youxi.app.activity.ActivityDetailActivity;
import cn.galvevio.youxi.app.activity.ActivityMainActivity;
import cn.galvevio.youxi.app.activity.LuckyDrawActivity;
import cn.galvevio.youxi.app.activityscore.ActivityScoreMainActivity;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.gameupdate.GameUpdateActivity;
import cn.galvevio.youxi.app.setting.SettingActivity;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.cache.DatabaseHelper;
import cn.galvevio.youxi.cache.CacheModel;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.Downloads;
import cn.galvevio.youxi.scrollview.PageControlView;
import cn.galvevio.youxi.ui.DownloadButtonView;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Issue 8 jobs 5 (game updates, from Settings) and 6 (events, lucky draw, event score) against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateEventJobsTest {
	/**
	 * The Robolectric application cast to BaseApplication, so tests can build its global download
	 * cursor and reach its DownloadManager and content resolver.
	 */
	private BaseApplication app;

	@Before
	public void setUp() {
		// External storage is reported as mounted before the application or any download code is
		// touched.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The screens load their lists from TestServer, so it has to be running before any
		// activity is built.
		TestServer.start();
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		// a new process: the download cursor, the list cache and the queue are process-wide statics
		AdapterCache.adapterCache = null;
		BaseApplication.mDateSortedCursor = null;
		CacheDBHelper.instance = null;
		// These two statics are reached by name through ReflectionHelpers, unlike the three
		// assigned directly above.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "mDatabase", null);
		ReflectionHelpers.setStaticField(DownloadQueue.class, "downloadQueue", null);
		// Cleared together with the queue instance so neither carries over from an earlier test.
		DownloadQueue.loopQueueThread = null;
	}

	/** Installs a package; byHall also leaves the hall's download row of it, marked installed. */
	private void install(String pkg, int versionCode, boolean byHall) {
		// Only the package name and versionCode are set; versionCode is what the update list
		// compares with the server's version (for example, 1 installed against 3 on the server).
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = versionCode;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(pi);
		if (byHall) {
			ContentValues v = new ContentValues();
			// The URI carries package and version in the same '<pkg>-<version>.apk' form that
			// updatesList… later matches with endsWith.
			v.put("uri", "http://apk.game.example/apk/" + pkg + "-" + versionCode + ".apk");
			v.put("app_package_name", pkg);
			v.put("mimetype", "application/vnd.android.package-archive");
			// An installed hall row is what makes a game a candidate for the update list;
			// fishing_sinas, installed without one, never shows there.
			v.put("status", Downloads.STATUS_INSTALLED);
			app.getContentResolver().insert(Downloads.CONTENT_URI, v);
		}
	}

	/** Settings' "游戏升级" row, as the hall reaches Settings: Home or Mine has built the download cache. */
	private GameUpdateActivity openUpdates() {
		// Builds the global download cursor as Home or Mine would before Settings is reached, so
		// the update screen starts with the download rows.
		app.initializeGlobalCursor();
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The update row is found by its view tag "01"; Robolectric only records the started
		// intent, so that intent is then used to build the GameUpdateActivity for real.
		s.getWindow().getDecorView().findViewWithTag("01").performClick();
		Intent intent = shadowOf(s).getNextStartedActivity();
		assertEquals(GameUpdateActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(GameUpdateActivity.class, intent).setup().get();
	}

	/**
	 * All visible text under the window's decor view as Screen.texts joins it, one item per line
	 * ending in a newline.
	 */
	private static String texts(Activity a) {
		return Screen.texts(a.getWindow().getDecorView());
	}

	/**
	 * URI of the last row the package filter returns, or null when the package has no row; the
	 * cursor is closed on both paths.
	 */
	private String lastDownloadUri(String pkg) {
		Cursor c = app.getDownloadManager().query(new DownloadManager.Query().setFilterByPackageName(pkg));
		try {
			return c.moveToLast() ? c.getString(c.getColumnIndexOrThrow("uri")) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Of three installed games only tetris_sinas qualifies: doudizhu_sinas is already at the
	 * server's version 12, and fishing_sinas has no hall row even though its version 1 differs
	 * from the server's 8.
	 */
	@Test
	public void updatesListHallDownloadedGamesOfAnotherVersionAndOfferTheirDownload() {
		install("com.galvevio.tetris_sinas", 1, true); // server: 3
		install("com.galvevio.doudizhu_sinas", 12, true); // server: 12
		install("com.galvevio.fishing_sinas", 1, false); // server: 8, not from the hall
		GameUpdateActivity u = openUpdates();
		assertTrue(Screen.waitFor(() -> texts(u).contains("俄罗斯方块"), 10000));
		String shown = texts(u);
		// The title comes first, then the one game's name and size; no "开始" text appears, so the
		// row is not offered as ready to start.
		assertTrue(shown, shown.startsWith("游戏升级\n俄罗斯方块\n0.1M\n"));
		assertFalse(shown, shown.contains("欢乐斗地主") || shown.contains("捕鱼达人") || shown.contains("开始"));

		// the server's 56 games come in two pages; the second has no update and ends the list
		ListView lv = (ListView) u.findViewById(R.id.gamehall_listView);
		assertEquals(1, lv.getFooterViewsCount());
		scrollToEnd(lv);
		assertTrue(Screen.waitFor(() -> lv.getFooterViewsCount() == 0, 10000));
		// Still a single row after both pages, since the second page added nothing.
		assertEquals(1, lv.getCount());

		View row = lv.getChildAt(0);
		assertTrue(Screen.texts(row), Screen.texts(row).endsWith("下载\n"));
		((DownloadButtonView) row.findViewById(R.id.gamehall_download_btn_view)).mButtonView.performClick();
		// The button enqueues the server's version-3 APK, not the installed version 1, and the
		// row's text then ends in "等待中".
		assertTrue(Screen.waitFor(() -> lastDownloadUri("com.galvevio.tetris_sinas").endsWith("tetris_sinas-3.apk"), 10000));
		assertTrue(Screen.waitFor(() -> Screen.texts(lv.getChildAt(0)).endsWith("等待中\n"), 10000));
	}

	@Test
	public void noGameDownloadedByTheHallMeansNoUpdates() {
		install("com.galvevio.fishing_sinas", 1, false);
		GameUpdateActivity u = openUpdates();
		// A condition that never holds makes waitFor run out its full 500 ms, giving any load time
		// to finish before the exact text check.
		Screen.waitFor(() -> false, 500);
		assertEquals("游戏升级\n暂无更新\n", texts(u));
		assertTrue(CacheDBHelper.getInstance(app).getCacheAll().isEmpty());
	}

	@Test
	public void aSecondVisitIsServedFromTheCacheFirst() throws Exception {
		install("com.galvevio.tetris_sinas", 1, true);
		GameUpdateActivity first = openUpdates();
		assertTrue(Screen.waitFor(() -> texts(first).contains("俄罗斯方块"), 10000));
		// The proxy port is pointed at a socket that was bound and then closed, so nothing listens
		// there and proxied requests fail.
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			// the server is now unreachable: only the cache can fill the list
			GameUpdateActivity second = openUpdates();
			Screen.waitFor(() -> false, 1000);
			assertTrue(texts(second), texts(second).contains("俄罗斯方块\n0.1M\n"));
		} finally {
			// Restored in finally so later tests reach the server again even when an assertion
			// above fails.
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * One character per page dot: 'o' for a dot whose GradientDrawable colour is opaque white, '.'
	 * otherwise; "o.." means the first of three pages is current and ".o." the second.
	 */
	private static String dots(PageControlView p) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.getChildCount(); i++) {
			int color = ((GradientDrawable) p.getChildAt(i).getBackground()).getColor().getDefaultColor();
			sb.append(color == 0xFFFFFFFF ? 'o' : '.');
		}
		return sb.toString();
	}

	/** Scrolls the list to its end and lets it come to rest, as a finger would. */
	private static void scrollToEnd(ListView lv) {
		// Selecting the last item and idling lays the list out at its end; the touch-scroll then
		// idle state changes are reported through AbsListView's hidden reportScrollStateChange, so
		// a scroll listener sees the same sequence a finger would produce.
		lv.setSelection(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		for (int state : new int[] { AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE }) {
			ReflectionHelpers.callInstanceMethod(AbsListView.class, lv, "reportScrollStateChange",
					ClassParameter.from(int.class, state));
		}
	}

	@Test
	public void eventListShowsEventsWithLogosAFlippingBannerAndPages() {
		ActivityMainActivity a = Robolectric.buildActivity(ActivityMainActivity.class).setup().get();
		assertTrue(Screen.waitFor(() -> texts(a).contains("新手大礼包"), 10000));
		// The list's header texts come before the first event's name and date.
		assertTrue(texts(a), texts(a).startsWith("活动\n登录\n精彩活动\n参加活动\n新手大礼包\n2024-01-01\n"));
		ListView lv = (ListView) a.findViewById(R.id.gamehall_listView);
		// Child 0 is taken by the header (see the header count subtracted below), so child 1 is
		// the first event row.
		ImageView logo = (ImageView) lv.getChildAt(1).findViewById(R.id.gamehall_activityimage);
		// The logo loads asynchronously, so the check waits until the drawable holds a bitmap.
		assertTrue(Screen.waitFor(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap() != null, 10000));

		ViewFlipper banner = (ViewFlipper) a.findViewById(R.id.gamehall_flipper);
		PageControlView pages = (PageControlView) a.findViewById(R.id.gamehall_pagecontrolview);
		assertEquals("o..", dots(pages));
		long t = SystemClock.uptimeMillis();
		// A leftward drag from x=300 to x=50 within 40 ms moves the banner forward one child, from
		// 0 to 1.
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 50, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 50, 0));
		assertEquals(1, banner.getDisplayedChild());
		// The host's ViewAnimator switches pages without running the "in" animation, whose end
		// moves the dots; and it leaves the window hidden, where a device shows it once resumed.
		banner.getCurrentView().startAnimation(banner.getInAnimation());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(".o.", dots(pages));
		// Calling ViewRootImpl.handleAppVisibility(true) makes the window visible; after 5.5 s
		// more of looper time the banner has advanced by itself to child 2.
		ReflectionHelpers.callInstanceMethod(a.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
				ClassParameter.from(boolean.class, true));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals(2, banner.getDisplayedChild());

		// all 8 events came on page 1; the scroll to the end asks for page 2, which is empty
		assertEquals(1, lv.getFooterViewsCount());
		scrollToEnd(lv);
		assertTrue(Screen.waitFor(() -> lv.getFooterViewsCount() == 0, 10000));
		// Eight events in total: the adapter's count minus its header views.
		assertEquals(8, lv.getAdapter().getCount() - lv.getHeaderViewsCount());
		// The page-2 request is cached under its method, URL and query string with p=2, and its
		// body is an empty JSON array.
		CacheModel page2 = CacheDBHelper.getInstance(app).getCache("get", "http://i.service.example/appsvc/appsvc.php",
				"bid=13&cmd=eventlist&s=50&p=2");
		assertEquals("[]", page2.getBody());
	}

	/** The prize cells in order, "o" where the cover shows the highlight. */
	private static String cells(View v, Drawable.ConstantState chosen) {
		// A leaf view is 'o' when its background shares the chosen drawable's ConstantState, that
		// is, comes from the same resource; a ViewGroup concatenates its children's marks depth
		// first, so the string follows layout order.
		if (!(v instanceof ViewGroup)) {
			return v.getBackground() != null && v.getBackground().getConstantState() == chosen ? "o" : ".";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(cells(((ViewGroup) v).getChildAt(i), chosen));
		}
		return sb.toString();
	}

	private static String cells(LuckyDrawActivity l) {
		// The highlight is recognised by the constant state of gamehall_ic_launcher, loaded from
		// the draw activity itself.
		return cells(l.findViewById(R.id.awardcontainer), l.getDrawable(R.drawable.gamehall_ic_launcher).getConstantState());
	}

	@Test
	public void anEventLeadsToTheLuckyDrawAndItsPrize() {
		ActivityMainActivity a = Robolectric.buildActivity(ActivityMainActivity.class).setup().get();
		assertTrue(Screen.waitFor(() -> texts(a).contains("新手大礼包"), 10000));
		ListView lv = (ListView) a.findViewById(R.id.gamehall_listView);
		// Three ways into the detail screen are tried: an event row, the attend button and a tap
		// on the banner.
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		a.findViewById(R.id.gamehall_attendactivity).performClick();
		long t = SystemClock.uptimeMillis();
		View banner = a.findViewById(R.id.gamehall_flipper);
		// DOWN and UP at the same x within 30 ms make a tap, not the drag that flips pages.
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 50, 0));
		Intent detail = null;
		// Each getNextStartedActivity call takes one recorded start, so the loop checks all three
		// in order and keeps the last intent to open the detail screen.
		for (int i = 0; i < 3; i++) {
			detail = shadowOf(a).getNextStartedActivity();
			assertEquals(ActivityDetailActivity.class.getName(), detail.getComponent().getClassName());
		}

		ActivityDetailActivity d = Robolectric.buildActivity(ActivityDetailActivity.class, detail).setup().get();
		assertEquals("活动详情\n去抽奖\n", texts(d));
		d.findViewById(R.id.gamehall_luckydrawbtn).performClick();
		LuckyDrawActivity l = Robolectric.buildActivity(LuckyDrawActivity.class, shadowOf(d).getNextStartedActivity())
				.setup().get();
		assertEquals("幸运抽奖\n", texts(l));
		// One second after go the button is no longer clickable and exactly one cell is lit; three
		// seconds more bring up the prize dialog.
		l.findViewById(R.id.go).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(l.findViewById(R.id.go).isClickable());
		assertTrue(cells(l).matches("\\.*o\\.*"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		Dialog prize = ShadowDialog.getLatestDialog();
		assertTrue(prize.isShowing());
		String msg = Screen.texts(prize.getWindow().getDecorView());
		// The dialog names one of three prizes, whichever the draw landed on.
		assertTrue(msg, msg.matches("中奖啦\n恭喜！获得奖品(示例毛绒玩具|电话卡|iPhone5)!\n领取奖品\n"));
		// Claiming the prize closes the dialog and shows a toast that it was taken.
		prize.findViewById(R.id.gamehall_customdialog1_awdbtn).performClick();
		assertFalse(prize.isShowing());
		assertEquals("奖品已经领取", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDrawNeverHighlightsTheSameCellTwiceInARow() {
		LuckyDrawActivity l = Robolectric.buildActivity(LuckyDrawActivity.class).setup().get();
		// Thirty spins, each sampled 20 times (once at once, then every 100 ms); consecutive
		// samples must differ, so the highlight is on a new cell at each sample. After 1.5 s more
		// the prize dialog is up, and its delbtn button closes it before the next spin.
		for (int spin = 0; spin < 30; spin++) {
			l.findViewById(R.id.go).performClick();
			String last = null;
			for (int step = 0; step < 20; step++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step == 0 ? 0 : 100));
				String now = cells(l);
				assertNotEquals("spin " + spin + " step " + step, last, now);
				last = now;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			ShadowDialog.getLatestDialog().findViewById(R.id.gamehall_customdialog1_delbtn).performClick();
		}
	}

	@Test
	public void eventScorePageOpensWithItsTitleBar() {
		// The score page's title bar shows its left button and hides its right one.
		ActivityScoreMainActivity s = Robolectric.buildActivity(ActivityScoreMainActivity.class).setup().get();
		assertEquals(View.VISIBLE, s.findViewById(R.id.gamehall_leftBtn).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.gamehall_rightBtn).getVisibility());
	}

	@Test
	public void leavingTheDrawBeforeItEndsShowsNoPrize() {
		ActivityController<LuckyDrawActivity> c = Robolectric.buildActivity(LuckyDrawActivity.class).setup();
		// The draw starts and the activity is then left and destroyed; 4 s of looper time covers
		// the full draw in the other tests, yet no dialog may appear.
		c.get().findViewById(R.id.go).performClick();
		c.get().onBackPressed();
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void networkBackOnALaterVisitShowsTheUpdatesOnce() {
		install("com.galvevio.tetris_sinas", 1, true);
		app.initializeGlobalCursor();
		// The update screen is built directly, after the global cursor; it is paused and resumed
		// once with HallJobsTest.online(false) and once after online(true), and the list container
		// must still hold one child, not a list added a second time.
		ActivityController<GameUpdateActivity> c = Robolectric.buildActivity(GameUpdateActivity.class).setup();
		assertTrue(Screen.waitFor(() -> texts(c.get()).contains("俄罗斯方块"), 10000));
		HallJobsTest.online(false);
		c.pause().resume();
		HallJobsTest.online(true);
		c.pause().resume();
		assertTrue(Screen.waitFor(() -> texts(c.get()).contains("俄罗斯方块"), 10000));
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.gamehall_gamelist_container)).getChildCount());
	}
}
