/*
 * Robolectric tests drive the hall's Mine tab against the test server: what it lists with and
 * without a play history, how starting a game logs a play and reorders the tab, the full played
 * list and how uninstalls prune it, and the offline stand-alone list that follows package
 * broadcasts. setUp starts the server and empties the play-log URI. mineTab builds the hall only
 * when no test has built one yet, then opens Mine. install fakes an installed package with a
 * launcher activity, play writes a log entry directly, and cell and find pick views out of grids
 * and view trees.
 */
package cn.galvevio.youxi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.Screen;
import cn.galvevio.youxi.TestServer;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameMainActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.mine.MineListActivity;
import cn.galvevio.youxi.app.mine.StandAloneListActivity;
import cn.galvevio.youxi.app.setting.SettingActivity;
import cn.galvevio.youxi.ui.DownloadButtonView;
import cn.galvevio.youxi.util.GamePlayUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Issue 8 jobs 1-3: the Mine tab, the played history and the stand-alone games. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {
	private Application app;
	/**
	 * JUnit makes a new instance for each test, so this starts null each time and is set either by
	 * a test or by mineTab.
	 */
	private GameHallMainActivity hall;

	@Before
	public void setUp() {
		// Started before any activity is built, as the Mine and Games screens show lists this
		// server returns.
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		// the played-games helper is a process singleton that outlives Robolectric's per-test data
		app.getContentResolver().delete(GamePlayUtils.getUri(app), null, null);
	}

	@Test
	public void mineTabShowsTopRankedAndHotGamesAndOpensSettings() {
		Activity mine = mineTab("主页");
		// the promotional dialog comes first
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> Screen.texts(d.getWindow().getDecorView()).contains("【乐享站】")));
		// nothing played: the ranking list lid=15 fills the top card and the grid; three hot games and Home
		assertEquals("个人中心\n登录\n愤怒的小鸟\n弹弓发射小鸟，击倒绿猪\n开始\n植物大战僵尸\n水果忍者\n保卫萝卜\n开心消消乐\n"
				+ "热门游戏\n雷电2\n欢乐斗地主\n捕鱼达人\n主页\n", Screen.texts(mine.getWindow().getDecorView()));

		// the top game is not installed: its details page opens, and no play is logged (suspect-slips #13)
		boolean[] logged = {false};
		// With notifyForDescendants true, a write to any row under the play-log URI sets the flag;
		// with a null handler, onChange runs on the notifying thread, so the flag is set before
		// the next assert.
		app.getContentResolver().registerContentObserver(GamePlayUtils.getUri(app), true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				logged[0] = true;
			}
		});
		mine.findViewById(R.id.mine_game_start_btn).performClick();
		// getNextStartedActivity removes and returns the oldest recorded start, so each assert
		// here consumes exactly one launch, in order.
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(GameDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("愤怒的小鸟", ((GameModel) details.getParcelableExtra("gameModel")).getName());
		assertFalse(logged[0]);

		mine.findViewById(R.id.gamehall_leftBtn).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gameStartedFromGamesTabTopsMineWhichReloadsOnEachPlay() {
		// Installing first makes the row show 开始 and its button launch the package instead of
		// downloading it.
		install("a5game.leidian2_sinas", "雷电2");
		// the Games tab keeps its lists in static fields, built once a process: an earlier test's are stale here
		for (String view : new String[] {"view1", "view2", "view3"}) {
			ReflectionHelpers.setStaticField(GameMainActivity.class, view, null);
		}
		// Built here rather than in mineTab so the Games tab can be opened first; its radio button
		// is tab2 but its activity id is tab1, and mineTab later reuses this hall.
		hall = Robolectric.buildActivity(GameHallMainActivity.class).setup().get();
		((RadioButton) hall.findViewById(R.id.tab2)).performClick();
		Activity games = hall.getLocalActivityManager().getActivity("tab1");
		ListView list = find(games.getWindow().getDecorView(), ListView.class);
		// Waits up to 10 s for the server's list to load with more than one row and 雷电2 first.
		assertTrue(Screen.waitFor(() -> list.getCount() > 1 && "雷电2".equals(((GameModel) list.getItemAtPosition(0)).getName()), 10000));
		// A null convertView makes the adapter build a fresh row, so the text and button checked
		// are exactly what it produces for position 0.
		View row = list.getAdapter().getView(0, null, list);
		String rowText = Screen.texts(row);
		assertTrue(rowText, rowText.startsWith("雷电2\n0.2M\n驾驶战机穿越枪林弹雨") && rowText.endsWith("\n开始\n"));
		((DownloadButtonView) row.findViewById(R.id.gamehall_download_btn_view)).mButtonView.performClick();
		// A launch of an installed game is an intent aimed at its package.
		assertEquals("a5game.leidian2_sinas", shadowOf(app).getNextStartedActivity().getPackage());

		// the played game tops Mine with its promote text (suspect-slips #10), ranked games fill the grid
		Activity mine = mineTab("主页");
		String texts = Screen.texts(mine.getWindow().getDecorView());
		assertTrue(texts, texts.startsWith("个人中心\n登录\n雷电2\n经典纵版飞行射击，升级战机挑战boss\n开始\n愤怒的小鸟\n植物大战僵尸\n水果忍者\n保卫萝卜\n热门"));

		// starting an installed ranked game from the grid logs it: Mine reloads with it on top
		install("com.galvevio.game.angrybirds", "愤怒的小鸟");
		// Cell 0 is the first ranked game, which is now installed, so the click launches it and
		// logs a play.
		cell(mine, R.id.played_games_view, 0).performClick();
		assertEquals("com.galvevio.game.angrybirds", shadowOf(app).getNextStartedActivity().getPackage());
		assertTrue(Screen.waitFor(() -> Screen.texts(mine.getWindow().getDecorView())
				.startsWith("个人中心\n登录\n愤怒的小鸟\n弹弓发射小鸟，击倒绿猪\n开始\n雷电2\n植物大战僵尸\n水果忍者\n保卫萝卜\n"), 3000));
	}

	@Test
	public void playedGamesNewestFirstMoreListsAllAndUninstalledDropOut() throws Exception {
		install("a5game.leidian2_sinas", "雷电2");
		Activity mine = mineTab("主页");
		// One APK game (kind 0, with a package) is logged first, then four web games (kind 1,
		// empty package); play pauses after each write so the entries follow one another in time.
		play("1001", "0", "雷电2", "a5game.leidian2_sinas");
		String[] web = {"1050", "弹弹堂", "1051", "七雄争霸", "1052", "神仙道", "1053", "十万个冷笑话"};
		for (int i = 0; i < web.length; i += 2) {
			play(web[i], "1", web[i + 1], "");
		}
		// five played: the newest on top, the next three, then "更多"; no ranked games
		assertTrue(Screen.waitFor(() -> Screen.texts(mine.getWindow().getDecorView())
				.startsWith("个人中心\n登录\n十万个冷笑话\n爆笑冒险网页游戏\n开始\n神仙道\n七雄争霸\n弹弹堂\n更多\n热门游戏"), 3000));
		// With five played, cell 3 is 更多 rather than a game, and it opens the full list.
		cell(mine, R.id.played_games_view, 3).performClick();
		Intent more = shadowOf(app).getNextStartedActivity();
		assertEquals(MineListActivity.class.getName(), more.getComponent().getClassName());
		// The full list holds all five, newest first, including the APK game the Mine grid had no
		// room for.
		assertEquals("十万个冷笑话,神仙道,七雄争霸,弹弹堂,雷电2", playedList(more));

		// an uninstalled APK game drops out of the history
		shadowOf(app.getPackageManager()).deletePackage("a5game.leidian2_sinas");
		// The same intent, built into a fresh list after the package is deleted, now leaves the
		// APK game out, so the history is checked against installed packages each time the list
		// loads.
		assertEquals("十万个冷笑话,神仙道,七雄争霸,弹弹堂", playedList(more));
	}

	@Test
	public void offlineMineOffersStandAloneGamesAndTheirListFollowsInstalls() {
		String[] sinas = {"a5game.leidian2_sinas", "雷电2", "com.galvevio.doudizhu_sinas", "欢乐斗地主",
				"com.galvevio.fishing_sinas", "捕鱼达人", "com.galvevio.tetris_sinas", "俄罗斯方块", "com.example.chess_sinas", "象棋"};
		for (int i = 0; i < sinas.length; i += 2) {
			install(sinas[i], sinas[i + 1]);
		}
		// An installed game without the _sinas suffix, which the offline list must leave out.
		install("com.galvevio.game.pvz", "植物大战僵尸");
		// A null active network is what makes the hall treat itself as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// offline the hall opens on Mine: the network notice and the local *_sinas games, three and "更多"
		hall = Robolectric.buildActivity(GameHallMainActivity.class).setup().get();
		// Offline, the hall shows the Mine activity (id tab3) without any tab click.
		Activity mine = hall.getLocalActivityManager().getActivity("tab3");
		// A condition that never holds just spends 500 ms, giving the screen time to fill before
		// it is read.
		Screen.waitFor(() -> false, 500);
		String texts = Screen.texts(mine.getWindow().getDecorView());
		assertTrue(texts, texts.endsWith("网络连接失败，请检查网络设置\n重新加载\n您也可以试试本地这些单机游戏~\n雷电2\n欢乐斗地主\n捕鱼达人\n更多\n"));
		assertFalse(texts, texts.contains("植物大战僵尸"));

		cell(mine, R.id.standalone_games_view, 3).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(StandAloneListActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric records starts without running them, so the list activity is built from the
		// recorded intent.
		Activity list = Robolectric.buildActivity(StandAloneListActivity.class, intent).setup().get();
		assertEquals("精品单机\n雷电2\n欢乐斗地主\n捕鱼达人\n俄罗斯方块\n象棋\n", Screen.texts(list.getWindow().getDecorView()));
		cell(list, R.id.gamehall_gridView, 1).performClick();
		assertEquals("com.galvevio.doudizhu_sinas", shadowOf(app).getNextStartedActivity().getPackage());

		// Deleting from the shadow package manager sends no broadcast, so it is sent by hand with
		// a package: URI, which the BootReceiver registered in TestBaseApplication matches by
		// scheme.
		shadowOf(app.getPackageManager()).deletePackage("com.galvevio.doudizhu_sinas");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.galvevio.doudizhu_sinas")));
		install("com.galvevio.racing_sinas", "狂野飙车");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.galvevio.racing_sinas")));
		Screen.waitFor(() -> false, 200);
		// The removed game is gone and the new one is appended at the end.
		assertEquals("精品单机\n雷电2\n捕鱼达人\n俄罗斯方块\n象棋\n狂野飙车\n", Screen.texts(list.getWindow().getDecorView()));
	}

	/** Starts the hall, opens tab 4 and waits until the Mine screen ends with the given text. */
	private Activity mineTab(String last) {
		if (hall == null) {
			hall = Robolectric.buildActivity(GameHallMainActivity.class).setup().get();
		}
		((RadioButton) hall.findViewById(R.id.tab4)).performClick();
		// The Mine activity's id is tab3 even though its radio button is tab4.
		Activity mine = hall.getLocalActivityManager().getActivity("tab3");
		// Waits up to 10 s for the screen's text to end with the given line.
		assertTrue(Screen.waitFor(() -> Screen.texts(mine.getWindow().getDecorView()).endsWith(last + "\n"), 10000));
		return mine;
	}

	/**
	 * Builds the list activity from the intent, waits up to 3 s for its list to become visible,
	 * and joins the adapter's game names with commas in adapter order.
	 */
	private String playedList(Intent intent) {
		Activity list = Robolectric.buildActivity(MineListActivity.class, intent).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.gamehall_listView);
		assertTrue(Screen.waitFor(() -> lv.getVisibility() == View.VISIBLE, 3000));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			sb.append(i > 0 ? "," : "").append(((GameModel) lv.getAdapter().getItem(i)).getName());
		}
		return sb.toString();
	}

	/**
	 * Writes a play record through GamePlayUtils without any launch; only aid 1053 gets promote
	 * text, and every other aid gets an empty one.
	 */
	private void play(String aid, String kind, String name, String pkg) throws InterruptedException {
		GameModel m = new GameModel();
		m.setAid(aid);
		m.setBizid("13");
		m.setKind(kind);
		m.setName(name);
		m.setAppidentity(pkg);
		m.setPromoteHelp(aid.equals("1053") ? "爆笑冒险网页游戏" : "");
		GamePlayUtils.addPlayLog(app, m);
		Thread.sleep(5);
	}

	/** An installed package with a launcher activity. */
	private void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		// The launcher ResolveInfo lets a query for the package's main activity find it, under the
		// name pkg plus .Main.
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = pkg;
		main.activityInfo.name = pkg + ".Main";
		main.activityInfo.applicationInfo = info.applicationInfo;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), main);
	}

	/**
	 * getChildAt covers laid-out children only, so i must be below the grid's child count; out of
	 * range it returns null.
	 */
	private static View cell(Activity a, int gridId, int i) {
		return ((GridView) a.findViewById(gridId)).getChildAt(i);
	}

	/**
	 * Depth-first search that returns the first view that is an instance of c, checking v itself
	 * first, or null; the loop condition skips children when v is not a ViewGroup.
	 */
	private static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) {
				return t;
			}
		}
		return null;
	}
}
