/*
 * Robolectric tests that drive the Games tab of a freshly started hall. They cover its three paged
 * game lists, the detail page a row opens, and starting a downloaded, installed or web game. Each
 * test starts from the state set by HallJobsTest.newProcess. Most then build the hall, click the
 * Games tab and wait for all three lists to fill before acting. Taps are turned into started
 * intents read from the shadow application, and detail turns such an intent into a loaded
 * GameDetailsActivity. Results are checked through view texts, shadow drawables, the stat log, the
 * cache database and the played-games database.
 */
package cn.galvevio.youxi.app;

import static cn.galvevio.youxi.app.HallJobsTest.hall;
import static cn.galvevio.youxi.app.HallJobsTest.online;
import static cn.galvevio.youxi.app.HallJobsTest.show;
import static cn.galvevio.youxi.app.HallJobsTest.stats;
import static cn.galvevio.youxi.app.HallJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.Screen;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameListView;
import cn.galvevio.youxi.app.game.GameMainActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.cache.CacheModel;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.PhoneUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Games tab's lists, a game's detail page and starting a game, from the hall's start. */
@RunWith(RobolectricTestRunner.class)
public class GameListJobsTest {
	/**
	 * The Robolectric application, used to read started intents, reach the shadow package manager
	 * and read preferences; set anew before each test.
	 */
	private BaseApplication app;

	@Before
	public void newProcess() {
		// Reuses the hall tests' setup so both classes start the same way: test server running,
		// storage mounted, touch mode, no weibo account and cleared statics. Without it,
		// singletons and list views from an earlier test would carry into this one.
		new HallJobsTest().newProcess();
		app = (BaseApplication) RuntimeEnvironment.getApplication();
	}

	/** The Games tab of a started hall, its three lists loaded. */
	private GameMainActivity gamesTab() {
		GameHallMainActivity hall = hall();
		// tab2 is the Games button; the tab's activity is then found under index 1.
		hall.findViewById(R.id.tab2).performClick();
		// GameMainActivity keeps its list views in a static list. Loads are asynchronous, so each
		// list gets up to 10 seconds to show at least one row, and the test fails if it does not.
		for (GameListView v : GameMainActivity.getGameListView()) {
			assertTrue(Screen.waitFor(() -> v.getAdapter().getCount() > 0, 10000));
		}
		return (GameMainActivity) tab(hall, 1);
	}

	private static GameListView list(int i) {
		// Index i is the list shown after button i+1 is clicked, as the first test checks.
		return GameMainActivity.getGameListView().get(i);
	}

	/** The user scrolls the list to its end and lets go. */
	private static void scrollToEnd(ListView list) {
		// Selecting the last row brings the end of the list on screen; the short wait lets layout
		// run before the scroll events are sent.
		list.setSelection(list.getCount() - 1);
		Screen.waitFor(() -> false, 300);
		// reportScrollStateChange is not public, so it is called by reflection. Touch-scroll then
		// idle fires the list's scroll listener as a real drag and release would, and the listener
		// decides whether to ask for the next page.
		for (int state : new int[] { AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE }) {
			ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
					ReflectionHelpers.ClassParameter.from(int.class, state));
		}
		// Gives the next-page request up to 2 seconds to finish; nothing here checks that it did.
		Screen.waitFor(() -> false, 2000);
	}

	/** Taps row i of list 0 and opens the detail page it asks for. */
	private GameDetailsActivity openDetail(int i) {
		// Only list 0 is used, so i is a position in the first visible list.
		ListView list = list(0).listView;
		list.setSelection(i);
		Screen.waitFor(() -> false, 300);
		// The view to click is a child index, not an adapter position. For example, position 7
		// with first visible position 3 is child 4.
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
		return detail(shadowOf(app).getNextStartedActivity());
	}

	private static GameDetailsActivity detail(Intent intent) {
		assertEquals(GameDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume with the intent, so the page begins loading its
		// details straight away.
		GameDetailsActivity d = Robolectric.buildActivity(GameDetailsActivity.class, intent).setup().get();
		// The right-hand progress view is hidden once the detail load ends; the wait allows up to
		// 10 seconds.
		Screen.waitFor(() -> d.findViewById(R.id.gamehall_rightProgress).getVisibility() == View.GONE, 10000);
		return d;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int drawableRes(ImageView v) {
		// The shadow reports the resource id a drawable was inflated from, or -1 for a drawable
		// not made from a resource, such as a downloaded logo.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private void install(String pkg) throws Exception {
		// Registers pkg in the shadow package manager with a MAIN/LAUNCHER activity
		// pkg.MainActivity. Without the intent filter the package would count as installed but
		// have no launch intent to start it.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	@Test
	public void gamesTabShowsThreeListsWithLazyIconsAndSwitches() {
		GameMainActivity games = gamesTab();
		// Row counts come from the test server's first pages: 50, 22 and 8.
		assertEquals(50, list(0).getAdapter().getCount());
		assertEquals(22, list(1).getAdapter().getCount());
		assertEquals(8, list(2).getAdapter().getCount());
		String texts = show("games", games);
		assertTrue(texts, texts.startsWith("游戏\n登录\n热门\n最新\n精品\n雷电2\n0.2M\n"));
		ImageView icon = list(0).listView.getChildAt(0).findViewById(R.id.gamehall_logo);
		// The first visible row's icon appears once its image loads.
		assertTrue(Screen.waitFor(() -> icon.getDrawable() != null, 10000));
		GameModel offScreen = list(0).getAdapter().getDataSource().get(45); // nor on Home
		assertEquals("节奏大师", offScreen.getName());
		// A row far below the screen has had no image fetched, so icons load only for rows that
		// are shown.
		assertNull(app.getImageLoader().getImageManager().get(offScreen.getLogo()));

		int[] buttons = { R.id.gamehall_Button1, R.id.gamehall_Button2, R.id.gamehall_Button3 };
		// Clicking from the third button back to the first makes every click move away from the
		// list the previous click showed. After each click exactly one list is VISIBLE and the
		// other two are INVISIBLE, not GONE.
		for (int b = 2; b >= 0; b--) {
			games.findViewById(buttons[b]).performClick();
			for (int i = 0; i < 3; i++) {
				assertEquals(i == b ? View.VISIBLE : View.INVISIBLE, list(i).getVisibility());
			}
		}
	}

	@Test
	public void scrollingToTheEndLoadsPagesUntilTheServerHasNoMore() {
		gamesTab();
		// The footer is the load-more row. Only list 0 has one at the start, so only that list has
		// another page on the server.
		assertEquals(1, list(0).listView.getFooterViewsCount());
		assertEquals(0, list(1).listView.getFooterViewsCount());
		scrollToEnd(list(0).listView);
		// The second page adds 6 rows (50 + 6 = 56). With nothing left to load, the footer is
		// removed, and a further scroll to the end adds no rows.
		assertEquals(56, list(0).getAdapter().getCount());
		assertEquals("德州扑克网页版", list(0).getAdapter().getDataSource().get(55).getName());
		assertEquals(0, list(0).listView.getFooterViewsCount());
		scrollToEnd(list(0).listView);
		assertEquals(56, list(0).getAdapter().getCount());
	}

	@Test
	public void gameDetailShowsInfoGalleryAndRecommendationsThatOpenTheirOwnDetail() throws Exception {
		gamesTab();
		GameDetailsActivity d = openDetail(0);
		show("detail", d);
		assertEquals("雷电2", text(d, R.id.game_title));
		assertEquals("0.2M", text(d, R.id.game_size));
		ViewGroup rank = d.findViewById(R.id.game_rank);
		// A rank of five full stars for this game: every one of the five star views uses the full
		// drawable.
		for (int i = 0; i < 5; i++) {
			assertEquals(R.drawable.gamehall_rank_full, drawableRes((ImageView) rank.getChildAt(i)));
		}
		// The logo counts as loaded once its drawable no longer comes from a resource, meaning the
		// placeholder was replaced.
		assertTrue(Screen.waitFor(() -> drawableRes(d.findViewById(R.id.game_logo)) == -1, 5000));
		String shortText = text(d, R.id.game_description);
		assertTrue(shortText.startsWith("驾驶战机穿越枪林弹雨") && shortText.endsWith("..."));
		// The collapsed description is cut to 83 characters including the trailing "...". The
		// toggle swaps its more/less drawable and shows the full text.
		assertEquals(83, shortText.length());
		ImageView toggle = d.findViewById(R.id.game_description_indicate);
		assertEquals(R.drawable.ghallhall_detail_description_more, drawableRes(toggle));
		toggle.performClick();
		assertEquals(R.drawable.ghallhall_detail_description_less, drawableRes(toggle));
		assertTrue(text(d, R.id.game_description).endsWith("合理搭配才能打出高分。"));
		assertEquals(3, ((android.widget.Gallery) d.findViewById(R.id.game_detail_gallery)).getAdapter().getCount());
		assertEquals("下载", text(d, R.id.gamehall_apk_btn));
		// A game that is not installed offers only the download button; the start button stays
		// hidden.
		assertEquals(View.GONE, d.findViewById(R.id.gamehall_web_btn).getVisibility());

		GridView recommended = d.findViewById(R.id.game_detail_recommend);
		assertEquals(4, recommended.getAdapter().getCount());
		String name = ((GameModel) recommended.getAdapter().getItem(0)).getName();
		// Tapping a recommended game opens a new detail page for that game from the current page.
		// It also records a location stat with page 105, column 1051 and location 1.
		recommended.getChildAt(0).performClick();
		GameDetailsActivity next = detail(shadowOf(d).getNextStartedActivity());
		assertEquals(name, text(next, R.id.game_title));
		assertTrue(stats().contains("{\"type\":\"location\",\"pageId\":\"105\",\"columnId\":\"1051\",\"locationId\":\"1\""));
	}

	@Test
	public void anInstalledGameShowsStartAndStartsThroughItsLaunchIntent() throws Exception {
		// Installed before the hall starts, so the detail page finds the package when it opens.
		install("com.galvevio.game.pvz");
		gamesTab();
		// Row 7 of list 0 is this package's game.
		GameDetailsActivity d = openDetail(7);
		assertEquals("植物大战僵尸", text(d, R.id.game_title));
		assertEquals(View.GONE, d.findViewById(R.id.gamehall_apk_btn).getVisibility());
		d.findViewById(R.id.gamehall_web_btn).performClick();
		Intent started = shadowOf(d).getNextStartedActivity();
		assertEquals("com.galvevio.game.pvz", started.getComponent().getPackageName());
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		// The played-games database records aid 1008 with its package and kind "0"; a start stat
		// is logged alongside.
		assertTrue(PlayGamesDBHelper.getInstance(app).isHaving("1008", "com.galvevio.game.pvz", "0"));
		assertTrue(stats().contains("{\"type\":\"start\",\"aid\":\"1008\",\"packageName\":\"com.galvevio.game.pvz\""));
	}

	@Test
	public void aWebGameAsksForSignInThenOpensItsPage() throws Exception {
		GameHallMainActivity hall = hall();
		GridView grid = tab(hall, 0).findViewById(R.id.grid_view);
		Screen.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000);
		// A linear search for the 三国杀 cell. The child index is reused as the adapter position
		// because the freshly shown grid is still at its top.
		int cell = 0;
		while (!"三国杀".equals(((GameModel) grid.getAdapter().getItem(cell)).getName())) {
			cell++;
		}
		View view = grid.getChildAt(cell);
		view.performClick(); // no account given: sign-in is cancelled
		Screen.waitFor(() -> false, 1000);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(stats().contains("{\"type\":\"logintry\""));

		// The second tap finds an account in these system properties and goes on to start
		// WebGameActivity.
		System.setProperty("weibo.uid", HallJobsTest.UID);
		System.setProperty("weibo.access_token", "2.00weibotoken" + HallJobsTest.UID);
		view.performClick();
		Intent[] next = new Intent[1];
		assertTrue(Screen.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
		assertEquals(WebGameActivity.class.getName(), next[0].getComponent().getClassName());
		GameModel game = next[0].getParcelableExtra("webgamemodel");
		assertEquals("1055", game.getAid());
		WebGameActivity web = Robolectric.buildActivity(WebGameActivity.class, next[0]).setup().get();
		show("web game", web);
		String url = shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl();
		// The session key saved in the userInfo preferences ends with "_" and the user id, and it
		// is appended to the game's start URL as session_key.
		String key = app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("sessionKey", "");
		assertTrue(key, key.endsWith("_" + HallJobsTest.UID));
		assertEquals("http://game.weibo.cn/startaid.php?aid=1055&bid=13&fcode=10001&session_key=" + key, url);
		// A web game is logged as played with an empty package and kind "1".
		assertTrue(PlayGamesDBHelper.getInstance(app).isHaving("1055", "", "1"));
	}

	@Test
	public void offlineTheGalleryStaysHiddenWhenTheServerHadNoScreenshots() {
		gamesTab();
		Bundle key = new Bundle();
		// Builds the same request parameters the detail page uses for cmd=appinfo, so the cached
		// empty resources list is found under that key.
		for (String[] kv : new String[][] { { "cmd", "appinfo" }, { "ver", "1" }, { "bid", "13" }, { "apid", "1001" },
				{ "d", PhoneUtils.getIMEI(app) } }) {
			key.putString(kv[0], kv[1]);
		}
		CacheDBHelper.getInstance(app).add("get", "", CommonUtils.encodeUrl(key), "{\"resources\":[]}");
		// Offline, the detail page has only the cached body, which has no screenshots.
		online(false);
		GameDetailsActivity d = openDetail(0);
		assertEquals(View.GONE, d.findViewById(R.id.game_detail_gallery).getVisibility());
	}

	@Test
	public void theWebGamePageKeepsNoPasswords() {
		GameModel game = new GameModel();
		game.setAid("1055");
		game.setDownloadUrl("http://game.weibo.cn/startaid.php?aid=1055&bid=13&fcode=10001");
		Intent intent = new Intent(app, WebGameActivity.class).putExtra("webgamemodel", game);
		WebGameActivity web = Robolectric.buildActivity(WebGameActivity.class, intent).setup().get();
		// A minimal GameModel with an aid and start URL is enough to build the page directly.
		assertFalse(((WebView) web.findViewById(R.id.webView1)).getSettings().getSavePassword());
	}

	@Test
	public void startOnADetailWhoseFileIsGoneSaysSoOnEachTap() {
		// A download row marked installed whose file is gone, for the package behind row 0.
		HallJobsTest.downloadWithoutFile("a5game.leidian2_sinas");
		gamesTab();
		GameDetailsActivity d = openDetail(0);
		assertEquals("开始", text(d, R.id.gamehall_apk_btn));
		d.findViewById(R.id.gamehall_apk_btn).performClick();
		d.findViewById(R.id.gamehall_apk_btn).performClick(); // before the page redraws
		// Two quick taps give two toasts, so every tap reports the missing file, not only the
		// first.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("安装包已丢失，请重新下载", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theGamesTabOpensAgainInANewHall() {
		org.robolectric.android.controller.ActivityController<GameHallMainActivity> first =
				Robolectric.buildActivity(GameHallMainActivity.class).setup();
		// Opening the Games tab in a hall that is then destroyed fills the static list view
		// collection.
		first.get().findViewById(R.id.tab2).performClick();
		first.pause().stop().destroy();
		gamesTab();
		// The new hall's tab leaves exactly three list views in the static list, not the first
		// hall's views plus its own.
		assertEquals(3, GameMainActivity.getGameListView().size());
	}

	@Test
	public void scrollingToTheEndTwiceWhileAPageLoadsKeepsThatPageUnderItsOwnNumber() {
		gamesTab();
		ListView list = list(0).listView;
		list.setSelection(list.getCount() - 1);
		Screen.waitFor(() -> false, 300);
		// Two touch/idle pairs are sent before the first page request returns, so the end-of-list
		// trigger fires twice.
		for (int i = 0; i < 2; i++) {
			for (int state : new int[] { AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL,
					AbsListView.OnScrollListener.SCROLL_STATE_IDLE }) {
				ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
						ReflectionHelpers.ClassParameter.from(int.class, state));
			}
		}
		Screen.waitFor(() -> false, 3000);
		// 56 rather than 62, so the second trigger did not append page 2 again.
		assertEquals(56, list(0).getAdapter().getCount());
		String page2 = null;
		for (CacheModel m : CacheDBHelper.getInstance(app).getCacheAll()) {
			// Looks for the cached response stored under list 21, page 2; it must hold that page's
			// body.
			if (m.getParam().contains("lid=21") && m.getParam().endsWith("&p=2")) {
				page2 = m.getBody();
			}
		}
		assertTrue(page2, page2 != null && page2.contains("德州扑克网页版"));
	}
}
