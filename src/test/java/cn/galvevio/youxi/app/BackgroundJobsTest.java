/*
 * Exercises work the hall does without a user's tap: client config in SDK mode, merging other
 * games' play history, stat and crash uploads, self-update downloads, and package and notification
 * broadcasts. Each test reaches the local HTTP server through TestServer, reading its stored posts
 * and setting its break switch. setUp clears the app's static singletons so each test acts like a
 * new process. Tests then wait with Screen.waitFor, which runs the main looper, for a dialog, an
 * intent, a file or a database state.
 */
package cn.galvevio.youxi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.Screen;
import cn.galvevio.youxi.TestServer;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.cache.DatabaseHelper;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadService;
import cn.galvevio.youxi.pay.sdk.GameHall;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.util.ClientConfigUtils;
import cn.galvevio.youxi.util.VerUpdateUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The hall's start-up background work, stats, crash reports, self-update and package events. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	/**
	 * The package name GameApp reports in SDK mode, also used for the game's PackageInfo that
	 * startInGame installs.
	 */
	private static final String GAME = "a5game.leidian2_sinas";
	private static final String APK = "application/vnd.android.package-archive";
	/**
	 * Unique to this run, so stat and crash posts made here can be told apart from any the server
	 * already holds.
	 */
	private static final String MARK = "m" + System.nanoTime();

	/** SDK mode: the hall's code runs inside a game's package (and the hall itself is not installed). */
	public static class GameApp extends TestBaseApplication {
		/**
		 * Static so a test can switch it before the app reads its package name; setUp sets it back
		 * to false.
		 */
		static boolean inGame;

		@Override
		public String getPackageName() {
			return inGame ? GAME : super.getPackageName();
		}
	}

	private BaseApplication app;

	@Before
	public void setUp() {
		// The server, and with it the proxy properties, must be up before the app makes its first
		// request.
		TestServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		// a new process: the app's singletons
		ReflectionHelpers.setStaticField(GameHall.class, "mGameHall", null);
		ReflectionHelpers.setStaticField(PlayGamesDBHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "mDatabase", null);
		ReflectionHelpers.setStaticField(CacheDBHelper.class, "instance", null);
		GameApp.inGame = false;
	}

	/**
	 * setup() runs create, start, resume and visible, which sets off the hall's start-up work.
	 */
	private GameHallMainActivity startHall() {
		return Robolectric.buildActivity(GameHallMainActivity.class).setup().get();
	}

	/** Runs the hall as the SDK inside GAME, whose manifest names the channel. */
	private GameHallMainActivity startInGame(String channel) {
		// A game at versionCode 7 whose meta-data carries the channel under GAMEHALL_CHANNEL, read
		// as a game's manifest would be.
		PackageInfo game = new PackageInfo();
		game.packageName = GAME;
		game.versionCode = 7;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = GAME;
		game.applicationInfo.metaData = new Bundle();
		game.applicationInfo.metaData.putString("GAMEHALL_CHANNEL", channel);
		shadowOf(app.getPackageManager()).installPackage(game);
		// From here on getPackageName returns GAME, so the app's lookups of its own package find
		// this PackageInfo.
		GameApp.inGame = true;
		ActivityController<GameHallMainActivity> c = Robolectric.buildActivity(GameHallMainActivity.class).create();
		// the tabs are started; now the hall is not installed (the config thread's reply waits for the looper)
		shadowOf(app.getPackageManager()).deletePackage("cn.galvevio.youxi");
		return c.start().resume().visible().get();
	}

	/** The hall's own prompt (My page also shows an AlertDialog). */
	private static Dialog dialog() {
		// Takes the first CommonDialog still showing; Robolectric keeps dismissed dialogs in its
		// shown list, which isShowing filters out.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof CommonDialog && d.isShowing()) {
				return d;
			}
		}
		return null;
	}

	@Test
	@Config(application = GameApp.class)
	public void clientConfigType1PromptsToInstallTheHall() throws Exception {
		// With channel GAMEHALL_10001 the stored config ends up with type "1", and the prompt
		// offering to install the hall appears.
		GameHallMainActivity a = startInGame("GAMEHALL_10001");
		assertTrue(Screen.waitFor(() -> dialog() != null, 10000));
		Dialog d = dialog();
		assertTrue(Screen.texts(d.getWindow().getDecorView()).contains("安装游戏大厅"));
		assertEquals("1", ClientConfigUtils.getConfig(app).get("type"));

		// Yes copies the asset GameHall.apk to temp.apk and starts the installer on it; the file
		// is compared byte for byte with the asset.
		d.findViewById(R.id.dialog_yes_btn).performClick();
		assertTrue(Screen.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
		Intent install = shadowOf(a).getNextStartedActivity();
		File apk = new File(install.getData().getPath());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK, install.getType());
		assertEquals("temp.apk", apk.getName());
		assertTrue(Arrays.equals(app.getAssets().open("GameHall.apk").readAllBytes(), Files.readAllBytes(apk.toPath())));
	}

	@Test
	@Config(application = GameApp.class)
	public void clientConfigOfOtherChannelsIsType3AndDoesNotPrompt() throws Exception {
		// Before the hall starts the stored type is "2"; channel 10002 turns it into "3", and one
		// more second of looper time brings up no prompt.
		assertEquals("2", ClientConfigUtils.getConfig(app).get("type"));
		startInGame("GAMEHALL_10002");
		assertTrue(Screen.waitFor(() -> "3".equals(ClientConfigUtils.getConfig(app).get("type")), 10000));
		Screen.waitFor(() -> false, 1000);
		assertNull(dialog());
	}

	/** The played-games provider of another installed game. */
	public static class OtherGameProvider extends ContentProvider {
		/**
		 * row() fills its values in this column order.
		 */
		static final String[] COLUMNS = { "aid", "bid", "extid", "size", "name", "logo", "appidentity",
				"description", "downloadurl", "kind", "score", "promoteHelp", "createtime" };
		/**
		 * Static so the test can fill the rows before the provider that Robolectric creates is
		 * queried.
		 */
		static MatrixCursor rows;

		static void row(String aid, String name, String pkg, String kind, String score, long time) {
			// Only aid, name, package, kind, score and time vary; the other columns get fixed
			// values.
			rows.addRow(new Object[] { aid, "13", "", "0.2", name, "http://img.game.example/logo/" + aid + ".png", pkg,
					"", "", kind, score, "", time });
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Fails the test if the hall queries any path other than /app_playgames.
			assertEquals("/app_playgames", uri.getPath());
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static GameModel played(String aid, String name, long time) {
		GameModel g = new GameModel();
		g.setAid(aid);
		g.setName(name);
		g.setKind("1");
		g.setScore("3.0");
		g.setCreateTime(time);
		return g;
	}

	private static GameModel find(List<GameModel> games, String aid) {
		for (GameModel g : games) {
			if (g.getAid().equals(aid)) {
				return g;
			}
		}
		return null;
	}

	@Test
	public void playedGamesOfOtherGamesAreMergedIntoTheHistory() throws Exception {
		String other = "com.galvevio.doudizhu_sinas";
		PackageInfo info = new PackageInfo();
		info.packageName = other;
		shadowOf(app.getPackageManager()).installPackage(info);
		// Registered under the other game's package name plus .providers.playedgameprovider, the
		// authority the merge must query.
		Robolectric.setupContentProvider(OtherGameProvider.class, other + ".providers.playedgameprovider");
		OtherGameProvider.rows = new MatrixCursor(OtherGameProvider.COLUMNS);
		OtherGameProvider.row("1050", "弹弹堂", "", "1", "4.3", 2000); // newer: updates
		OtherGameProvider.row("1051", "七雄争霸", "", "1", "4.0", 3000); // older: kept
		OtherGameProvider.row("1052", "神仙道", "", "1", "4.2", 4000); // new web game
		OtherGameProvider.row("1002", "欢乐斗地主", other, "0", "4.4", 4500); // new, installed APK game
		OtherGameProvider.row("1005", "水果忍者", "com.galvevio.game.fruitninja", "0", "4.8", 5000); // not installed
		// aid 1 is left out of the history as well, so together with 1005 two of the six rows are
		// dropped.
		OtherGameProvider.row("1", "大厅", "", "1", "5", 6000);
		PlayGamesDBHelper history = PlayGamesDBHelper.getInstance(app);
		history.add(played("1050", "旧名", 1000));
		history.add(played("1051", "七雄", 5000));

		startHall();
		// Waits for the merge to run in the hall's start-up work; 1050, 1051, 1052 and 1002 make
		// the four entries.
		assertTrue(Screen.waitFor(() -> history.getAllGames(app).size() == 4, 10000));
		List<GameModel> games = history.getAllGames(app);
		// 1050 takes the provider's name, score and time because 2000 is newer than 1000, while
		// 1051 keeps its own name because 5000 is newer than 3000.
		assertEquals("弹弹堂", find(games, "1050").getName());
		assertEquals("4.3", find(games, "1050").getScore());
		assertEquals(2000, find(games, "1050").getCreateTime());
		assertEquals("七雄", find(games, "1051").getName());
		assertEquals("4.2", find(games, "1052").getScore());
		assertEquals(other, find(games, "1002").getAppidentity());
		assertNull(find(games, "1005"));
	}

	/** The stand-in server's stored stat posts to path whose body holds text. */
	private static JSONObject posted(String path, String text) throws Exception {
		// stat/list returns every stored post as a JSON array of objects with path, query and
		// body; the first match wins.
		JSONArray posts = new JSONArray(TestServer.admin("stat/list"));
		for (int i = 0; i < posts.length(); i++) {
			JSONObject p = posts.getJSONObject(i);
			if (p.getString("path").equals(path) && p.getString("body").contains(text)) {
				return p;
			}
		}
		return null;
	}

	/** A stat log file of the app, "" when there is none. */
	private String read(String name) {
		try {
			File f = new File(app.getFilesDir(), "stat/" + name);
			// Stat files live in filesDir/stat, and a missing file reads as "".
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void statEventsAreLoggedAndUploadedAtStart() throws Exception {
		// Two click events tagged with MARK are logged before the hall starts, so their upload can
		// be found afterwards.
		for (String aid : new String[] { "1001", "1002" }) {
			LinkedHashMap<String, String> e = new LinkedHashMap<String, String>();
			e.put("type", "click");
			e.put("aid", aid);
			e.put("uid", MARK);
			StatClickAgent.onEvent(app, e);
		}

		startHall();
		// The start's own enter event showing up in stat.log is the point at which the test checks
		// the uploads.
		assertTrue(Screen.waitFor(() -> read("stat.log").contains("\"type\":\"enter\""), 10000));
		JSONObject events = posted("/stat/log.php", MARK);
		// The two MARK events arrive in one post, one line each, with a query starting
		// "type=1&d=", and a device record is posted as well.
		assertEquals(2, events.getString("body").split("\n").length);
		assertTrue(events.getString("query").startsWith("type=1&d="));
		assertNotNull(posted("/stat/log.php", "\"type\":\"device\""));
		// what was sent is gone; the new start's device record and events wait for the next start
		String log = read("stat.log");
		assertFalse(log.contains(MARK));
		assertTrue(log.startsWith("{\"type\":\"device\""));
		assertTrue(log.contains("\"type\":\"location\",\"pageId\""));
		// After the upload only stat.log is left in the stat folder.
		assertEquals(1, new File(app.getFilesDir(), "stat").list().length);
	}

	@Test
	public void crashIsRecordedThenUploadedOnTheNextStart() throws Exception {
		// A download is started first so the crash handler's effect on it can be checked; its
		// status reads 4 afterwards.
		long id = app.startDownload("1010", "", "http://apk.game.example/apk/com.galvevio.game.xiangqi-6.apk", "中国象棋",
				"com.galvevio.game.xiangqi");
		// The handler ends the process with System.exit(1); here the exit is refused, after the handler's
		// other work, and the refusing thread ends quietly.
		AtomicInteger exit = new AtomicInteger(-1);
		// checkPermission allows everything, so exit is the only thing this manager refuses.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exit.set(status);
				// The thread calling exit gets a handler that does nothing, so the
				// SecurityException thrown next ends that thread without reaching the app's
				// handler a second time.
				Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { });
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// An uncaught exception on a new thread reaches the app's default handler; the cause
			// is given so the log can be checked for both exceptions.
			new Thread(() -> {
				throw new IllegalStateException("crash " + MARK, new ArithmeticException("cause"));
			}).start();
			assertTrue(Screen.waitFor(() -> exit.get() == 1, 15000));
		} finally {
			// Restored in finally, so a failed wait does not leave exits refused for the rest of
			// the JVM.
			System.setSecurityManager(null);
		}
		Cursor c = app.getDownloadManager().query(new DownloadManager.Query().setFilterById(id));
		assertTrue(c.moveToFirst());
		assertEquals(4, c.getInt(c.getColumnIndex("status")));
		c.close();
		String error = read("error.log");
		// error.log holds one JSON record with the channel 10001 and this package, the exception
		// and its cause; the user is shown a toast.
		assertTrue(error, error.startsWith("{\"type\":\"error\",\"imei\":"));
		assertTrue(error.contains("\"channel\":\"10001\",\"package\":\"cn.galvevio.youxi\""));
		assertTrue(error.contains("IllegalStateException: crash " + MARK));
		assertTrue(error.contains("ArithmeticException: cause"));
		assertEquals("很抱歉，程序出现异常，即将退出。", ShadowToast.getTextOfLatestToast());

		// The next start posts error.log to /stat/error.php with the query "type=0" and then
		// empties the file; the posted body equals the text logged above.
		startHall();
		assertTrue(Screen.waitFor(() -> read("error.log").isEmpty(), 10000));
		JSONObject post = posted("/stat/error.php", "crash " + MARK);
		assertEquals("type=0", post.getString("query"));
		assertEquals(error, post.getString("body"));
	}

	/** The prompt shown by GameHallMainActivity's handler. */
	private static Dialog dialog(String text) {
		// Narrows dialog() to the prompt whose texts contain the given text.
		Dialog d = dialog();
		return d != null && Screen.texts(d.getWindow().getDecorView()).contains(text) ? d : null;
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		// Turns off the server's download break so the update APK downloads in full.
		TestServer.admin("admin/break?on=0");
		GameHallMainActivity a = startHall();
		// The prompt quotes the server's version name 1.1; its buttons read 更新 and 取消.
		assertTrue(Screen.waitFor(() -> dialog("发现新版本 1.1，是否立即更新？") != null, 10000));
		Dialog d = dialog();
		assertEquals("更新", ((TextView) d.findViewById(R.id.dialog_yes_btn)).getText());
		assertEquals("取消", ((TextView) d.findViewById(R.id.dialog_no_btn)).getText());
		d.findViewById(R.id.dialog_yes_btn).performClick();

		assertTrue(Screen.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 20000));
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(APK, install.getType());
		File apk = new File(install.getData().getPath());
		// The same URL the app downloads, fetched through the proxy properties TestServer set, so
		// the saved file can be compared byte for byte.
		String url = "http://apk.game.example/apk/cn.galvevio.youxi-2.apk";
		byte[] served;
		try (InputStream in = new URL(url).openStream()) {
			served = in.readAllBytes();
		}
		assertTrue(Arrays.equals(served, Files.readAllBytes(apk.toPath())));
		// The notification's custom view carries the app name, and its content intent points at
		// the saved APK.
		Notification n = shadowOf(nm()).getAllNotifications().get(0);
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("游戏大厅", ((TextView) v.findViewById(R.id.downLoadTitle)).getText());
		assertEquals(apk.getPath(), shadowOf(n.contentIntent).getSavedIntent().getData().getPath());
	}

	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void brokenUpdateDownloadShowsTheFailure() throws Exception {
		// With the break on the download fails: the test waits for a single notification that is
		// no longer ongoing, expects the error layout, and no installer starts. finally turns the
		// break off for later tests.
		TestServer.admin("admin/break?on=1");
		try {
			GameHallMainActivity a = startHall();
			VerUpdateUtils.startDownload(a, "游戏大厅", "http://apk.game.example/apk/cn.galvevio.youxi-2.apk");
			assertTrue(Screen.waitFor(() -> shadowOf(nm()).getAllNotifications().size() == 1
					&& (shadowOf(nm()).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) == 0, 20000));
			Notification n = shadowOf(nm()).getAllNotifications().get(0);
			assertEquals(R.layout.gamehall_load_error_notification, n.contentView.getLayoutId());
			assertNull(shadowOf(a).getNextStartedActivity());
		} finally {
			TestServer.admin("admin/break?on=0");
		}
	}

	@Test
	public void receiversOpenTheHallDeleteTheApkAndDropThePlayHistory() throws Exception {
		// A download notification click opens the hall as a new task.
		app.sendBroadcast(new Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
		// A wait of 0 ms still runs the main looper once, which delivers the broadcast.
		Screen.waitFor(() -> false, 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(GameHallMainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags());

		String pkg = "com.galvevio.tetris_sinas";
		long id = app.startDownload("1004", "", "http://apk.game.example/apk/" + pkg + "-3.apk", "俄罗斯方块", pkg);
		// startDownload only leaves a service intent; the test builds and starts the service
		// itself from that intent.
		Intent start = shadowOf(app).getNextStartedService();
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create();
		service.startCommand(0, 0);
		// Waits until the row's status reads 8, after which local_uri names the saved file.
		assertTrue(Screen.waitFor(() -> status(id) == 8, 20000));
		File apk = new File(Uri.parse(row(id, "local_uri")).getPath());
		assertTrue(apk.exists());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		GameModel g = played("1004", "俄罗斯方块", 1000);
		g.setKind("0");
		g.setAppidentity(pkg);
		PlayGamesDBHelper.getInstance(app).add(g);
		// autodelapk in settingSP is on, so the package-added broadcast should delete the APK.
		app.getSharedPreferences("settingSP", Context.MODE_PRIVATE).edit().putBoolean("autodelapk", true).commit();

		Uri data = Uri.parse("package:" + pkg);
		// After ACTION_PACKAGE_ADDED the APK is deleted, the row's status becomes 32 and the row
		// drops out of the package's undeleted downloads, while the played game stays in the
		// history.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, data));
		assertTrue(Screen.waitFor(() -> !apk.exists(), 5000));
		assertEquals(32, status(id));
		Cursor shown = app.getDownloadManager().query(new DownloadManager.Query().setFilterByPackageName(pkg)
				.setFilterByIsWithOutDelete(true));
		assertEquals(0, shown.getCount());
		shown.close();
		assertNotNull(find(PlayGamesDBHelper.getInstance(app).getAllGames(app), "1004"));

		// ACTION_PACKAGE_REMOVED drops the game from the play history once the looper runs.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, data));
		Screen.waitFor(() -> false, 0);
		assertNull(find(PlayGamesDBHelper.getInstance(app).getAllGames(app), "1004"));
		service.destroy();
	}

	private String row(long id, String column) {
		Cursor c = app.getDownloadManager().query(new DownloadManager.Query().setFilterById(id));
		try {
			// null when no row has this id; the cursor is closed either way.
			return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		} finally {
			c.close();
		}
	}

	private int status(long id) {
		String s = row(id, "status");
		// -1 when the row is missing, so a wait on a status keeps polling.
		return s == null ? -1 : Integer.parseInt(s);
	}
}
