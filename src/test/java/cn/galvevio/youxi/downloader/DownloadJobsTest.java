/*
 * Runs downloads end to end the way the game lists do: commands go into DownloadQueue.enqueueCmd,
 * then the test checks download rows, the list cache, DownloadService's notification, broadcasts
 * and the APK files on external storage against TestServer's APKs. setUp resets the queue, list
 * cache, global cursor and MineActivity.hotGames, then takes a fresh queue and builds the global
 * cursor. Robolectric only records started services, so await drives the work itself: it passes
 * recorded service intents to one DownloadService, idles the main looper and polls a condition for
 * up to 30 s. TestServer's admin/break switch makes downloads break off part way for the failure
 * and retry tests.
 */
package cn.galvevio.youxi.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.TestServer;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameListAdapter;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.mine.MineActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The download jobs as the game lists run them: DownloadQueue.enqueueCmd, then BaseApplication,
 * DownloadManager, DownloadService and the stand-in server's APKs.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	private static final String APK = "application/vnd.android.package-archive";
	private BaseApplication app;
	private BaseActivity activity;
	private DownloadQueue queue;
	/**
	 * Created from the first recorded service intent and reused for every later one, as a single
	 * running service would be.
	 */
	private ServiceController<DownloadService> service;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each test starts with the break off; only the failure tests turn it on.
		TestServer.admin("admin/break?on=0");
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		// a new process: the queue and the global cursor are process-wide statics
		ReflectionHelpers.setStaticField(DownloadQueue.class, "downloadQueue", null);
		DownloadQueue.loopQueueThread = null;
		AdapterCache.adapterCache = null;
		BaseApplication.mDateSortedCursor = null;
		MineActivity.hotGames = null;
		// A created BaseActivity serves as the Context for the queue and for the list adapter
		// built in the failure test.
		activity = Robolectric.buildActivity(BaseActivity.class).create().get();
		queue = DownloadQueue.getInstance(activity);
		app.initializeGlobalCursor();
	}

	/**
	 * The download URL is '<pkg>-<version>.apk', so that is also the name of the file saved under
	 * TopGame/download.
	 */
	private static GameModel game(int aid, String pkg, int version, String name) {
		GameModel g = new GameModel();
		g.setAid(String.valueOf(aid));
		g.setKind("0");
		g.setName(name);
		g.setAppidentity(pkg);
		g.setLogo("http://img.game.example/logo/" + aid + ".png");
		g.setDownloadUrl("http://apk.game.example/apk/" + pkg + "-" + version + ".apk");
		return g;
	}

	/** The queue drops a command that follows the previous one within 800 ms. */
	private void command(GameModel g, int action, long... id) throws InterruptedException {
		// Sleeping 850 ms keeps each command just outside the 800 ms window; id is passed only for
		// commands on an existing row, such as 2, 3, 4 and 8 here.
		Thread.sleep(850);
		queue.enqueueCmd(g, action, id);
	}

	/** Polls, running the main looper and DownloadService as Android would (with runService). */
	private void await(String what, boolean runService, BooleanSupplier done) throws InterruptedException {
		// The 30 s limit fails the test with what it was waiting for instead of hanging; the 20 ms
		// sleep gives background work time between polls.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			if (runService) {
				// Tests pass false while they need the service not to start yet; the recorded
				// intents then wait for a later runService.
				runService();
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void await(String what, BooleanSupplier done) throws InterruptedException {
		await(what, true, done);
	}

	private void runService() {
		Intent intent;
		// Drains every service start recorded so far; the first creates the service and each one
		// is delivered through startCommand on that same instance.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(DownloadService.class, intent).create();
			}
			service.startCommand(0, 0);
		}
	}

	private ContentValues row(GameModel g) {
		// The last row for the game's package, copied into ContentValues so the cursor can be
		// closed at once; null when the package has no row.
		Cursor c = app.getDownloadManager().query(new DownloadManager.Query().setFilterByPackageName(g.getAppidentity()));
		try {
			if (!c.moveToLast()) {
				return null;
			}
			ContentValues v = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, v);
			return v;
		} finally {
			c.close();
		}
	}

	private int status(GameModel g) {
		ContentValues v = row(g);
		// -1 when there is no row, a value none of the statuses here takes.
		return v == null ? -1 : v.getAsInteger("status");
	}

	/** The row as the game lists see it (AdapterCache), where their pause and cancel buttons read it. */
	private boolean listed(GameModel g, int status) {
		return AdapterCache.adapterCache.get(g.getAppidentity()) != null
				&& AdapterCache.adapterCache.get(g.getAppidentity()).status == status;
	}

	private boolean finished(GameModel g, int status) {
		// A status only counts once the queue has no commands left, so a test never moves on while
		// a command is still pending.
		return status(g) == status && queue.cmdqueue.isEmpty();
	}

	private static File apkFile(GameModel g) {
		// External storage, TopGame/download, named by the last path segment of the download URL.
		return new File(Environment.getExternalStorageDirectory(),
				"TopGame/download/" + Uri.parse(g.getDownloadUrl()).getLastPathSegment());
	}

	private static byte[] fetch(GameModel g) throws Exception {
		// The same APK read straight from TestServer, to compare byte for byte with the saved
		// file.
		try (InputStream in = new URL(g.getDownloadUrl()).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadShowsItsNotificationAndOpensTheInstaller() throws Exception {
		GameModel g = game(1004, "com.galvevio.tetris_sinas", 3, "俄罗斯方块");
		// Set only in this test, which checks the GameModel carried by the notification's tap
		// intent.
		MineActivity.hotGames = new ArrayList<GameModel>(Arrays.asList(g));
		command(g, 1);
		// The service is held back until the list cache shows the row, then run once by hand; the
		// notification is polled for since it only shows once the service has started work.
		await("the row", false, () -> listed(g, 1));
		runService();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(nm).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The RemoteViews are inflated into a throwaway parent to read the title text.
		View view = n.contentView.apply(app, new FrameLayout(app));
		assertEquals("俄罗斯方块", ((TextView) view.findViewById(R.id.gamehall_notification_title)).getText().toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(GameDetailsActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("俄罗斯方块", ((GameModel) tap.getParcelableExtra("gameModel")).getName());

		await("the download", () -> finished(g, 8));
		ContentValues v = row(g);
		File file = apkFile(g);
		// 104858 bytes is this APK's size on TestServer; the row's byte counts and local_uri agree
		// with the file on disk.
		assertEquals(104858, file.length());
		assertEquals(104858, (long) v.getAsLong("bytes_so_far"));
		assertEquals(104858, (long) v.getAsLong("total_size"));
		assertEquals(Uri.fromFile(file).toString(), v.getAsString("local_uri"));
		// The download's notification is removed once it ends.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		Intent done = null;
		// The last ACTION_DOWNLOAD_COMPLETE broadcast is kept; it carries the row id under
		// extra_download_id.
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			if (Downloads.ACTION_DOWNLOAD_COMPLETE.equals(b.getAction())) {
				done = b;
			}
		}
		assertEquals((long) v.getAsLong("_id"), done.getLongExtra("extra_download_id", 0));
		// Completion then starts the installer: ACTION_VIEW on the file URI with the APK mime
		// type.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK, install.getType());
		assertEquals(Uri.fromFile(file), install.getData());
	}

	@Test
	public void pausesAndResumes() throws Exception {
		GameModel g = game(1010, "com.galvevio.game.xiangqi", 6, "中国象棋");
		command(g, 1);
		await("the row", false, () -> listed(g, 1));
		long id = row(g).getAsLong("_id");
		// still pending: pauseDownload refuses, the queue sets the control, the service pauses
		command(g, 2, id);
		await("the pause", () -> finished(g, 4));
		// Paused before it ever ran, so no file was created.
		assertFalse(apkFile(g).exists());

		// Command 4 resumes the row, and the finished file matches TestServer's bytes.
		command(g, 4, id);
		await("the download", () -> finished(g, 8));
		assertArrayEquals(fetch(g), Files.readAllBytes(apkFile(g).toPath()));
	}

	@Test
	public void failsWhenTheServerBreaksOffAndRetriesFromThePartialFile() throws Exception {
		GameModel g = game(1011, "com.galvevio.game.weiqi", 4, "围棋");
		TestServer.admin("admin/break?on=1");
		command(g, 1);
		// With the break on, the download ends at status 16 with reason 1004 after exactly half
		// the total; a total of 104858 would leave 52429 bytes both on disk and in the row.
		await("the failure", () -> finished(g, 16));
		ContentValues v = row(g);
		long total = v.getAsLong("total_size");
		assertEquals(1004, (int) v.getAsInteger("reason"));
		assertEquals(total / 2, (long) v.getAsLong("bytes_so_far"));
		assertEquals(total / 2, apkFile(g).length());

		// the game list tells why once
		GameListAdapter adapter = new GameListAdapter(activity);
		adapter.setDataSource(new ArrayList<GameModel>(Arrays.asList(g)));
		// Building the row's view is what raises the toast.
		adapter.getView(0, null, new FrameLayout(activity));
		assertEquals(activity.getString(R.string.dialog_failed_body), ShadowToast.getTextOfLatestToast());

		// a retry asks for the rest only: still broken, it adds half of the rest
		command(g, 3, v.getAsLong("_id"));
		await("the second failure", () -> finished(g, 16) && row(g).getAsLong("bytes_so_far") > total / 2);
		// For a total of 104858: 52429 bytes are already there, the rest is 52429, half of that is
		// 26214, so bytes_so_far becomes 78643.
		assertEquals(total / 2 + (total - total / 2) / 2, (long) row(g).getAsLong("bytes_so_far"));

		TestServer.admin("admin/break?on=0");
		// With the break off, a second retry completes and the whole file matches TestServer's
		// bytes.
		command(g, 3, v.getAsLong("_id"));
		await("the download", () -> finished(g, 8));
		assertArrayEquals(fetch(g), Files.readAllBytes(apkFile(g).toPath()));
	}

	@Test
	public void cancelRemovesTheRowAndItsFile() throws Exception {
		GameModel g = game(1012, "com.galvevio.game.lianliankan", 7, "连连看");
		TestServer.admin("admin/break?on=1");
		command(g, 1);
		await("the failure", () -> finished(g, 16));
		// The failure leaves a partial file; command 8 must remove both the row and that file.
		assertTrue(apkFile(g).exists());
		command(g, 8, row(g).getAsLong("_id"));
		await("the cancel", () -> row(g) == null && queue.cmdqueue.isEmpty());
		assertFalse(apkFile(g).exists());
	}

	@Test
	public void twoQueuedGamesBothFinish() throws Exception {
		GameModel a = game(1013, "com.galvevio.game.popstar", 11, "消灭星星");
		GameModel b = game(1014, "com.galvevio.game.gomoku", 2, "五子棋");
		command(a, 1);
		// b is queued while a is still in progress, so the queue reports b as pending straight
		// away.
		command(b, 1);
		assertTrue(queue.shouldShowPendingState(b.getAppidentity()));
		await("both downloads", () -> status(a) == 8 && finished(b, 8));
		assertEquals(104858, apkFile(a).length());
		assertEquals(104858, apkFile(b).length());
	}

	@Test
	public void installAndUninstallTurnTheRowToInstalledAndBack() throws Exception {
		GameModel g = game(1004, "com.galvevio.tetris_sinas", 3, "俄罗斯方块");
		command(g, 1);
		await("the download", () -> finished(g, 8));
		Uri pkg = Uri.parse("package:" + g.getAppidentity());
		// Package broadcasts move the row between 8 and 32: added sets 32, removed sets 8 again
		// while the APK is still on disk.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, pkg));
		await("installed", () -> status(g) == 32);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, pkg));
		await("back to downloaded", () -> status(g) == 8);

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, pkg));
		await("installed again", () -> status(g) == 32);
		// cancelling an installed game's download hides the row and keeps its APK
		command(g, 8, row(g).getAsLong("_id"));
		await("the cancel", () -> queue.cmdqueue.isEmpty());
		// setFilterByIsWithOutDelete(true) leaves out rows marked deleted, so this query finds
		// nothing while the unfiltered row still reads 32.
		Cursor shown = app.getDownloadManager().query(new DownloadManager.Query()
				.setFilterByPackageName(g.getAppidentity()).setFilterByIsWithOutDelete(true));
		assertEquals(0, shown.getCount());
		shown.close();
		assertTrue(apkFile(g).exists());
		assertEquals(32, status(g));
	}

	@Test
	public void uninstallWithoutTheApkDropsTheRow() throws Exception {
		GameModel g = game(1010, "com.galvevio.game.xiangqi", 6, "中国象棋");
		command(g, 1);
		await("the download", () -> finished(g, 8));
		Uri pkg = Uri.parse("package:" + g.getAppidentity());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, pkg));
		await("installed", () -> status(g) == 32);
		// With the APK deleted before the removal broadcast, the row is dropped rather than set
		// back to 8.
		assertTrue(apkFile(g).delete());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, pkg));
		await("the row dropped", () -> row(g) == null);
	}

	@Test
	public void aQueueObtainedAgainAfterDestroyDownloads() throws Exception {
		// getInstance after destroy must hand back a queue that still downloads.
		queue.destroy();
		queue = DownloadQueue.getInstance(activity);
		GameModel g = game(1004, "com.galvevio.tetris_sinas", 3, "俄罗斯方块");
		command(g, 1);
		await("the download", () -> finished(g, 8));
	}

	@Test
	public void aRetryOfTheFailedGameInTheSlotLetsTheQueuedGameStart() throws Exception {
		GameModel a = game(1011, "com.galvevio.game.weiqi", 4, "围棋");
		GameModel b = game(1014, "com.galvevio.game.gomoku", 2, "五子棋");
		TestServer.admin("admin/break?on=1");
		command(a, 1);
		// a's row is listed while the service is held back, then b is queued behind it.
		await("the row", false, () -> listed(a, 1));
		command(b, 1);
		runService(); // the failure lands before the lists have seen it
		long end = System.currentTimeMillis() + 10000;
		// Polled without await so the main looper does not run while a fails.
		while (status(a) != 16 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		TestServer.admin("admin/break?on=0");
		// Retrying a must free its slot for b; both then finish at status 8.
		command(a, 3, row(a).getAsLong("_id"));
		await("both downloads", () -> finished(b, 8) && status(a) == 8);
	}
}
