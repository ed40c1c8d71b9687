/*
 * Robolectric tests for the hall from launch to exit, plus static helpers that GameListJobsTest
 * imports. newProcess and newProcessStatics give each test the start of a new process: test server
 * running, storage mounted, touch mode on, no account properties and every app static cleared.
 * online switches connectivity, stats reads the stat log, and hall, tab and show build the hall,
 * reach a tab's activity and dump its texts. The tests cover the splash and shortcut, tab
 * switching and location stats, the Home grid's order and cache, offline error views with retry,
 * the Activities web page, the double back exit run under a SecurityManager, and PreLoader's event
 * order.
 */
package cn.galvevio.youxi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.Screen;
import cn.galvevio.youxi.TestServer;
import cn.galvevio.youxi.app.activity.WelcomeActivity;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.GameMainActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.mine.MineActivity;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.cache.DatabaseHelper;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.DownloadService;
import cn.galvevio.youxi.downloader.Downloads;
import cn.galvevio.youxi.loader.LoadListener;
import cn.galvevio.youxi.loader.PreLoader;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GamePlayUtils;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The hall's jobs from the app's start: splash, tab host, Home, Activities tab and exit. */
@RunWith(RobolectricTestRunner.class)
public class HallJobsTest {
	/**
	 * Account id given through the weibo.uid property; the session key is expected to end with it.
	 */
	static final String UID = "2000000001";
	private BaseApplication app;

	@Before
	public void newProcess() {
		TestServer.start();
		// Reports external storage as mounted to any code that checks it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		// a phone: the user touches the screen (lists do not keep a selected row)
		android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
		newProcessStatics();
		// Without these properties, a sign-in attempt is cancelled; tests that need an account set
		// them.
		System.clearProperty("weibo.uid");
		System.clearProperty("weibo.access_token");
	}

	/** What a new process starts without: the app keeps these in statics. */
	static void newProcessStatics() {
		// Private fields are reset by reflection and public ones are assigned directly. The static
		// game list view collection is cleared rather than replaced because getGameListView
		// returns that same list.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "mDatabase", null);
		CacheDBHelper.instance = null;
		ReflectionHelpers.setStaticField(PlayGamesDBHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(Wyx.class, "wyx", null);
		ReflectionHelpers.setStaticField(DownloadQueue.class, "downloadQueue", null);
		DownloadQueue.loopQueueThread = null;
		AdapterCache.adapterCache = null;
		BaseApplication.mDateSortedCursor = null;
		for (String v : new String[] { "view1", "view2", "view3" }) {
			ReflectionHelpers.setStaticField(GameMainActivity.class, v, null);
		}
		GameMainActivity.getGameListView().clear();
		MineActivity.hotGames = null;
	}

	static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// On is a connected Wi-Fi network; off removes the active network entirely, so
		// getActiveNetworkInfo returns null.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	static String stats() {
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stat/stat.log");
		try {
			// Returns an empty string when the log does not exist yet, so contains and count
			// checks fail instead of throwing.
			return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static int count(String s, String part) {
		int n = 0;
		// The search moves one character past each match, so overlapping matches are counted:
		// count("aaa", "aa") is 2.
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	static GameHallMainActivity hall() {
		// setup runs create, start and resume, so the hall starts loading its tabs straight away.
		return Robolectric.buildActivity(GameHallMainActivity.class).setup().get();
	}

	static Activity tab(GameHallMainActivity hall, int i) {
		// The tabs are local activities with ids "tab0" to "tab3": Home, Games, Activities and
		// Mine.
		return hall.getLocalActivityManager().getActivity("tab" + i);
	}

	static String show(String what, Activity a) {
		// Printed with a heading so the screen's texts can be read in the test output.
		String texts = Screen.texts(a.getWindow().getDecorView());
		System.out.println("== " + what + "\n" + texts);
		return texts;
	}

	private GridView homeGrid(GameHallMainActivity hall) {
		GridView grid = tab(hall, 0).findViewById(R.id.grid_view);
		// Allows up to 10 seconds for the Home grid to get an adapter with at least one game; the
		// wait's outcome is not checked here.
		Screen.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000);
		return grid;
	}

	private static String name(GridView grid, int i) {
		return ((GameModel) grid.getAdapter().getItem(i)).getName();
	}

	@Test
	public void launchShowsTheSplashThenTheHallOnHome() throws Exception {
		long start = System.currentTimeMillis();
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertEquals("游戏大厅\n", show("splash", launcher));
		// The first broadcast asks the launcher to install a shortcut.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(app).getBroadcastIntents().get(0).getAction());
		Intent[] next = new Intent[1];
		assertTrue(Screen.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
		// The hall starts no sooner than one second after the splash is built, and the splash then
		// finishes.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertTrue(launcher.isFinishing());
		GameHallMainActivity hall = Robolectric.buildActivity(GameHallMainActivity.class, next[0]).setup().get();
		assertEquals(16, homeGrid(hall).getAdapter().getCount());
		String texts = show("hall", hall);
		assertTrue(texts, texts.startsWith("推荐游戏\n登录\n愤怒的小鸟\n") && texts.endsWith("首页\n游戏\n活动\n我的\n"));
	}

	@Test
	public void pluginModeMakesNoShortcutAndOpensOnMine() throws Exception {
		// The GAMEHALL_MODE meta-data set to plugin mode suppresses the shortcut broadcast and
		// makes the hall open on the Mine tab.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("GAMEHALL_MODE", "GAMEHALL_PLUGIN");
		Robolectric.buildActivity(LauncherActivity.class).setup();
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		GameHallMainActivity hall = hall();
		assertEquals(R.id.tab4, GameHallMainActivity.mainTab.getCheckedRadioButtonId());
		assertTrue(tab(hall, 3) instanceof MineActivity);
	}

	@Test
	public void eachTabShowsItsPageAndRecordsLocation() throws Exception {
		GameHallMainActivity hall = hall();
		// The enter record is written asynchronously, so it is awaited before location records are
		// counted.
		assertTrue(Screen.waitFor(() -> stats().contains("{\"type\":\"enter\""), 10000));
		ViewGroup container = hall.findViewById(R.id.main_tab_container);
		int[] tabs = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };
		String[] titles = { "推荐游戏", "游戏", "活动", "个人中心" };
		for (int i = 0; i < 4; i++) {
			String location = "{\"type\":\"location\",\"pageId\":\"10" + (i + 1) + "\",\"columnId\":\"\",\"locationId\":\"\",";
			// Counting before and after each click shows exactly one new location record, with
			// page ids 101 to 104 and empty column and location.
			int before = count(stats(), location);
			hall.findViewById(tabs[i]).performClick();
			Screen.waitFor(() -> false, 500);
			// The container shows the chosen tab's window as its first child.
			assertEquals(tab(hall, i).getWindow().getDecorView(), container.getChildAt(0));
			assertTrue(show("tab " + i, tab(hall, i)).startsWith(titles[i] + "\n"));
			assertEquals(before + 1, count(stats(), location));
		}
	}

	@Test
	public void offlineTheHallOpensOnMine() {
		online(false);
		GameHallMainActivity hall = hall();
		assertEquals(R.id.tab4, GameHallMainActivity.mainTab.getCheckedRadioButtonId());
		assertTrue(show("offline start", hall).startsWith("个人中心\n"));
	}

	@Test
	public void homeShowsPlayedGamesFirstThenTheRankingList() throws Exception {
		GameModel played = new GameModel();
		played.setAid("1056");
		played.setBizid("13");
		played.setKind("1");
		played.setName("德州扑克网页版");
		played.setDownloadUrl("http://game.weibo.cn/startaid.php?aid=1056&bid=13&fcode=10001");
		// A web game logged as played before the hall starts, so Home puts it ahead of the
		// ranking.
		GamePlayUtils.addPlayLog(app, played);
		GridView grid = homeGrid(hall());
		JSONArray ranking = new JSONArray(get("http://api.game.example/appsvc/appsvc.php?cmd=listinbiz&lid=2&p=1&s=16&detail=1"));
		assertEquals(16, grid.getAdapter().getCount());
		assertEquals("德州扑克网页版", name(grid, 0));
		for (int i = 1; i < 16; i++) {
			// The grid shows 16 cells: the played game, then the first 15 entries of the server's
			// ranking page, in order.
			assertEquals(ranking.getJSONObject(i - 1).getJSONObject("info").getString("name"), name(grid, i));
		}
	}

	static String get(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			// Reads the whole response as UTF-8 from the test server.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void homeShowsTheCachedListFirstAndStoresTheServersForTheNextStart() {
		homeGrid(hall());
		Bundle key = new Bundle();
		// The same parameters Home uses for its ranking request, so the cache row for that request
		// can be read and overwritten.
		for (String[] kv : new String[][] { { "cmd", "listinbiz" }, { "lid", "2" }, { "p", "1" }, { "s", "16" }, { "detail", "1" } }) {
			key.putString(kv[0], kv[1]);
		}
		CacheDBHelper cache = CacheDBHelper.getInstance(app);
		String fresh = cache.getBody("get", "", CommonUtils.encodeUrl(key));
		// Replaces the server body cached by the first start with a one-game list.
		cache.add("get", "", CommonUtils.encodeUrl(key), "[{\"aid\":1010,\"bizid\":13,\"name\":\"中国象棋\",\"apks\":[{\"kind\":\"0\"}]}]");

		// Simulates a new process so the next hall reads the cache again instead of reusing
		// in-memory state.
		newProcessStatics();
		GridView grid = homeGrid(hall());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("中国象棋", name(grid, 0));
		// The background fetch puts the server's body back in the cache for the next start, while
		// the grid keeps the cached list shown first.
		assertTrue(Screen.waitFor(() -> fresh.equals(cache.getBody("get", "", CommonUtils.encodeUrl(key))), 10000));
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void homeOfflineWithoutCacheShowsTheNetworkViewAndRetryLoads() {
		online(false);
		GameHallMainActivity hall = hall();
		hall.findViewById(R.id.tab1).performClick();
		Activity home = tab(hall, 0);
		assertEquals("推荐游戏\n登录\n网络连接失败，请检查网络设置\n重新加载\n", show("home offline", home));
		online(true);
		// The retry button lives in the network error view; once back online it loads the 16
		// games.
		home.findViewById(R.id.gamehall_network_error_view).findViewById(R.id.button2).performClick();
		assertEquals(16, homeGrid(hall).getAdapter().getCount());
		assertTrue(show("home after retry", home).startsWith("推荐游戏\n登录\n愤怒的小鸟\n"));
	}

	@Test
	public void activitiesTabLoadsTheHelpPageAndRetriesOffline() {
		online(false);
		GameHallMainActivity hall = hall();
		hall.findViewById(R.id.tab3).performClick();
		WelcomeActivity welcome = (WelcomeActivity) tab(hall, 2);
		WebView web = welcome.findViewById(R.id.webView);
		// The help page is asked for even offline; the error view is shown over it.
		assertEquals("http://test.game.example/help/nav.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("活动\n登录\n网络连接失败，请检查网络设置\n重新加载\n", show("activities offline", welcome));
		// Clearing the shadow's last URL makes the retry's own load visible; otherwise the earlier
		// URL would satisfy the next check.
		ReflectionHelpers.setField(shadowOf(web), "lastUrl", null);
		online(true);
		welcome.findViewById(R.id.gamehall_network_error_view).findViewById(R.id.button2).performClick();
		assertEquals("http://test.game.example/help/nav.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcomeView).getVisibility());
		assertEquals(View.GONE, welcome.findViewById(R.id.gamehall_network_error_view).getVisibility());
	}

	/** Stands in for the process's end: System.exit is refused, and its call recorded. */
	static class NoExit extends SecurityManager {
		/**
		 * Written on whatever thread calls exit and read by the waiting test thread, hence
		 * volatile.
		 */
		volatile Integer status;

		@Override
		public void checkExit(int status) {
			this.status = status;
			throw new SecurityException("exit(" + status + ")");
		}

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}
	}

	@Test
	public void backTwicePausesDownloadsStopsTheServiceAndEndsTheProcess() throws Exception {
		GameHallMainActivity hall = hall();
		DownloadManager.Request request = new DownloadManager.Request(
				android.net.Uri.parse("http://apk.game.example/apk/com.galvevio.game.pvz-3.apk"));
		request.setAppPackageName("com.galvevio.game.pvz");
		// A running download and a posted notification give the exit path something to pause and
		// cancel.
		long id = app.getDownloadManager().enqueue(request);
		ContentValues running = new ContentValues();
		running.put("status", Downloads.STATUS_RUNNING);
		app.getContentResolver().update(Downloads.ALL_DOWNLOADS_CONTENT_URI, running, "_id=?", new String[] { "" + id });
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1, new Notification());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		hall.dispatchKeyEvent(back);
		// The first back only warns with a toast and leaves the hall open.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(hall.isFinishing());

		NoExit noExit = new NoExit();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exit may be called off the test thread, where the SecurityException would reach the
		// default handler, so that handler swallows it. The original handler and a null security
		// manager are restored in finally even if the wait fails.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
		System.setSecurityManager(noExit);
		try {
			hall.dispatchKeyEvent(back);
			assertTrue(Screen.waitFor(() -> noExit.status != null, 10000));
		} finally {
			System.setSecurityManager(null);
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(0, (int) noExit.status);
		// On exit the running download becomes paused by the app, the download service is stopped,
		// all notifications are cleared and an exit stat is written.
		assertEquals(Downloads.STATUS_PAUSED_BY_APP, status(id));
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(stats(), stats().contains("{\"type\":\"exit\","));
	}

	private int status(long id) {
		android.database.Cursor c = app.getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI,
				new String[] { "status" }, "_id=?", new String[] { "" + id }, null);
		try {
			// Expects a row for id; the query selects only the status column, read at index 0.
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** A download row of pkg that says installed, though its file is gone and the game is not installed. */
	static void downloadWithoutFile(String pkg) {
		ContentValues v = new ContentValues();
		// The row claims installed status while _data points to a path that does not exist and no
		// such package is installed.
		v.put("uri", "http://apk.game.example/apk/" + pkg + ".apk");
		v.put("app_package_name", pkg);
		v.put("_data", "/sdcard/gone/" + pkg + ".apk");
		v.put("status", Downloads.STATUS_INSTALLED);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Downloads.CONTENT_URI, v);
	}

	@Test
	public void aHomeCellReusedForAWebGameDoesNotOfferTheDownloadOfItsLastGame() {
		GridView grid = homeGrid(hall());
		int web = 0;
		// Finds the first web game, kind "1", in the Home grid.
		while (!"1".equals(((GameModel) grid.getAdapter().getItem(web)).getKind())) {
			web++;
		}
		View cell = grid.getChildAt(0); // 愤怒的小鸟: a long press offers its download
		// Passing child 0 as the convert view mimics a scroll that reuses the cell for the web
		// game; the adapter hands back the same view.
		assertEquals(cell, grid.getAdapter().getView(web, cell, grid)); // scrolled: the cell shows the web game
		// performLongClick returns false because no handler takes the long press, so the reused
		// cell no longer carries the old game's long-press action.
		assertFalse(cell.performLongClick()); // no "是否开始下载游戏？" for 愤怒的小鸟
	}

	@Test
	public void startOnAHomeGameWhoseFileIsGoneSaysSoOnEachTap() {
		downloadWithoutFile("com.galvevio.game.angrybirds");
		// The first Home cell is the game whose download row was just added.
		View cell = homeGrid(hall()).getChildAt(0);
		assertEquals("开始", ((android.widget.TextView) cell.findViewById(R.id.game_status_text)).getText().toString());
		cell.performClick();
		cell.performClick(); // before the grid redraws
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("安装包已丢失，请重新下载", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aClosedHomeNoLongerWatchesPlayedGames() {
		org.robolectric.android.controller.ActivityController<GameHallMainActivity> c =
				Robolectric.buildActivity(GameHallMainActivity.class).setup();
		homeGrid(c.get());
		c.pause().stop().destroy();
		// After the hall is destroyed, no observer from the Home package is left registered on the
		// played-games URI.
		for (android.database.ContentObserver o : shadowOf(app.getContentResolver())
				.getContentObservers(GamePlayUtils.getUri(app))) {
			assertFalse(o.getClass().getName().startsWith("cn.galvevio.youxi.app.home."));
		}
	}

	@Test
	public void preloadOfAJsonAndAnImageCompletesOnceAfterBoth() {
		StringBuilder events = new StringBuilder();
		PreLoader preLoader = new PreLoader(app, new LoadListener() {
			public void onError() {
				events.append("error ");
			}

			public void onProgress(int current, int total) {
				events.append(current + "/" + total + " ");
			}

			public void onComplete() {
				events.append("complete ");
			}
		});
		preLoader.addJson("http://catalog.example/appsvc/appsvc.php");
		// Two items, so progress should go 1/2 then 2/2 before a single complete.
		preLoader.addImage("http://img.game.example/logo/1004.png");
		preLoader.start();
		Screen.waitFor(() -> events.indexOf("2/") >= 0, 10000);
		// The extra wait after 2/2 gives a late second complete or error time to show in the event
		// string.
		Screen.waitFor(() -> false, 300);
		assertEquals("1/2 2/2 complete ", events.toString());
	}
}
