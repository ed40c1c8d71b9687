/*
 * Checks DownloadManager's rules on rows inserted straight into Downloads.CONTENT_URI with only a
 * raw status and a control value: how query maps raw statuses to statuses and reasons, when pause
 * and resume refuse, which rows the hide broadcast changes, and how rows marked deleted are
 * filtered. Each row is written with ContentResolver.insert and read back through dm.query, so the
 * mapping under test sits between the two.
 */
package cn.galvevio.youxi.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import cn.galvevio.youxi.app.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the download jobs rest on, on rows written straight into the provider. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
	private DownloadManager dm;
	private ContentResolver cr;

	@Before
	public void setUp() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		dm = app.getDownloadManager();
		cr = app.getContentResolver();
	}

	/**
	 * Returns the new row's id, parsed from the URI that insert hands back.
	 */
	private long row(int rawStatus, int control) {
		ContentValues v = new ContentValues();
		v.put("status", rawStatus);
		v.put("control", control);
		return ContentUris.parseId(cr.insert(Downloads.CONTENT_URI, v));
	}

	private int read(long id, String column) {
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
		try {
			// -1 when no row has this id.
			return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(column)) : -1;
		} finally {
			c.close();
		}
	}

	private int count(DownloadManager.Query query) {
		Cursor c = dm.query(query);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void queryTranslatesStatusesAndReasons() {
		Cursor empty = dm.query(new DownloadManager.Query());
		for (String column : new String[] { "_id", "title", "status", "local_uri", "media_type", "total_size",
				"bytes_so_far", "reason", "uri", "visibility", "app_package_name" }) {
			// Even with no rows, the cursor must expose each of these columns by name.
			empty.getColumnIndexOrThrow(column);
		}
		empty.close();
		// Each case is raw status, expected status, expected reason: for example 195 reads as
		// status 4 with reason 2, and 404 as status 16 with 404 kept as the reason.
		int[][] cases = { { 190, 1, 0 }, { 192, 2, 0 }, { 193, 4, 4 }, { 195, 4, 2 }, { 196, 4, 3 }, { 200, 8, 0 },
				{ 201, 32, 0 }, { 499, 16, 1007 }, { 495, 16, 1004 }, { 404, 16, 404 } };
		for (int[] c : cases) {
			long id = row(c[0], 0);
			assertEquals("status of " + c[0], c[1], read(id, "status"));
			assertEquals("reason of " + c[0], c[2], read(id, "reason"));
		}
		// Status filters combine as bit masks: 1|2 matches the 190 and 192 rows, and 16 the three
		// rows from 499, 495 and 404.
		assertEquals(2, count(new DownloadManager.Query().setFilterByStatus(1 | 2)));
		assertEquals(3, count(new DownloadManager.Query().setFilterByStatus(16)));
	}

	@Test
	public void pauseOfARowThatIsNotRunning() {
		// A row still at raw 190 is refused with this exact message.
		long pending = row(190, 0);
		try {
			dm.pauseDownload(pending);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Can only pause a running download: " + pending, e.getMessage());
		}
		// what DownloadQueue does next, before it pauses again
		dm.setControl(1, pending);
		dm.pauseDownload(pending);
		assertEquals(4, read(pending, "status"));

		// resumeDownload also refuses a finished row, which stays at status 8.
		long done = row(200, 0);
		try {
			dm.resumeDownload(RuntimeEnvironment.getApplication(), done);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(8, read(done, "status"));
	}

	@Test
	public void hideReceiverHandlesFinishedAndPausedRowsOnly() {
		// ACTION_HIDE on each row's ALL_DOWNLOADS URI sets visibility 0 on the finished and paused
		// rows only; the running row keeps the 1 that query reports for it.
		long done = row(200, 0), paused = row(193, 1), running = row(192, 0);
		for (long id : new long[] { done, paused, running }) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Downloads.ACTION_HIDE,
					ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id)));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, read(done, "visibility"));
		assertEquals(0, read(paused, "visibility"));
		assertEquals(1, read(running, "visibility"));
	}

	@Test
	public void rowsMarkedDeletedAreLeftOutOnRequest() {
		long id = row(201, 0);
		// markRowDeleted keeps the row; only a query with setFilterByIsWithOutDelete(true) leaves
		// it out.
		dm.markRowDeleted(id);
		assertEquals(0, count(new DownloadManager.Query().setFilterById(id).setFilterByIsWithOutDelete(true)));
		assertEquals(1, count(new DownloadManager.Query().setFilterById(id)));
	}
}
