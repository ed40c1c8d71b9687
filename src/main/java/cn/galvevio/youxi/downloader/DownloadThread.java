/*
 * Runs one row of the download table to its end on its own thread. run calls download, which
 * claims the row by setting it running, asks DownloadInfo about the network, picks or continues
 * the file and hands the reply to transfer. transfer copies it in 8 KiB reads and writes progress
 * at most every half second. Every row write goes through update with a selection that makes it
 * apply only while the row is still this thread's. A write that matches nothing sends the thread
 * to readState, which turns the row's state into a status, GONE or LEFT. run then stores the
 * result, clears mHasActiveThread and asks the service to rescan.
 */
package cn.galvevio.youxi.downloader;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one download into its file. A partial file is continued with a Range request; the row
 * gets the progress and, at the end, the final status.
 */
class DownloadThread extends Thread {
	/**
	 * Milliseconds between progress writes in transfer; with data arriving steadily that is about
	 * two row updates a second.
	 */
	private static final long PROGRESS_INTERVAL = 500;
	/** The row was deleted while running. */
	private static final int GONE = -1;
	/** The row is no longer this thread's to write, e.g. finished meanwhile. */
	private static final int LEFT = -2;

	private final DownloadService mService;
	private final DownloadInfo mInfo;
	private final Uri mRowUri;
	private final String mUrl;
	private final String mHint;
	private final String mPackage;
	/**
	 * Null when the row had no file name yet; download then picks the path.
	 */
	private File mFile;
	/**
	 * Starts from the row's count, is reset to zero on a full 200 reply and grows with each read.
	 */
	private long mCurrentBytes;
	/**
	 * -1 when the server sent no length.
	 */
	private long mTotalBytes;

	DownloadThread(DownloadService service, DownloadInfo info) {
		super("DownloadThread-" + info.mId);
		mService = service;
		mInfo = info;
		// Every read and write of this thread targets this one row id.
		mRowUri = ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, info.mId);
		// These values are read once; later changes the update thread reads into mInfo do not
		// reach them.
		mUrl = info.mUri;
		mHint = info.mHint;
		mPackage = info.mPackage;
		mFile = info.mFileName == null ? null : new File(info.mFileName);
		mCurrentBytes = info.mCurrentBytes;
		mTotalBytes = info.mTotalBytes;
	}

	@Override
	public void run() {
		int status;
		try {
			// An IOException in the connection or the copy becomes a data error status, written
			// like any other.
			status = download();
		} catch (IOException e) {
			status = Downloads.STATUS_HTTP_DATA_ERROR;
		}
		// A deleted row gets no final write; only its partial file is removed.
		if (status == GONE) {
			if (mFile != null) {
				mFile.delete();
			}
		} else if (status != LEFT) {
			ContentValues v = new ContentValues();
			v.put("current_bytes", mCurrentBytes);
			v.put("total_bytes", mTotalBytes);
			v.put("status", status);
			// The final status is written only while the row is still below 200, so a completed
			// status already in the row is not overwritten.
			if (status != Downloads.STATUS_PAUSED_BY_APP) {
				update(v, "status < ?", "200");
			} else if (update(v, "control = ?", String.valueOf(Downloads.CONTROL_PAUSED)) == 0) {
				// Resumed meanwhile: the row keeps its pending status and runs again below.
				v.remove("status");
				// With a null selection the byte counts are written without condition.
				update(v, null);
			}
		}
		// Cleared before the rescan, so the update thread may start a new thread for this row if
		// it is ready again.
		mInfo.mHasActiveThread = false;
		mService.updateFromProvider();
		// Only 2xx, 4xx and 5xx statuses are announced; GONE, LEFT, paused or network statuses
		// send nothing.
		if (Downloads.isStatusCompleted(status)) {
			Intent intent = new Intent(Downloads.ACTION_DOWNLOAD_COMPLETE);
			intent.setPackage(mPackage);
			intent.putExtra(Downloads.EXTRA_DOWNLOAD_ID, mInfo.mId);
			mService.sendBroadcast(intent);
		}
	}

	private int download() throws IOException {
		ContentValues v = new ContentValues();
		v.put("status", Downloads.STATUS_RUNNING);
		// The claim succeeds only for a row set to run, not deleted and below 200; otherwise
		// readState says why.
		if (update(v, "control = ? AND deleted = ? AND status < ?", String.valueOf(Downloads.CONTROL_RUN), "0", "200") == 0) {
			return readState();
		}
		// A nonzero result is returned as the final status, which run then writes.
		int network = mInfo.checkNetwork(mService);
		if (network != 0) {
			return network;
		}

		if (mFile == null) {
			File dir = new File(mHint == null ? Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getPath() : Uri.parse(mHint).getPath());
			String name = Uri.parse(mUrl).getLastPathSegment();
			mFile = mHint != null && !mHint.endsWith("/") ? dir : new File(dir,
					name == null || name.length() == 0 ? "download-" + mInfo.mId : name);
		}
		File parent = mFile.getParentFile();
		// A folder that neither exists nor can be made ends the download as device-not-found.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			return Downloads.STATUS_DEVICE_NOT_FOUND_ERROR;
		}
		// Resumes only when the row counted bytes and the file exists; the file's real length, not
		// the row's count, sets where the Range starts.
		long have = mCurrentBytes > 0 && mFile.exists() ? mFile.length() : 0;

		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = conn.getResponseCode();
			// A 200 resends the whole file, so it is rewritten from the start; a 206 is accepted
			// only when a range was asked.
			if (code == HttpURLConnection.HTTP_OK) {
				have = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL || have == 0) {
				// A 4xx or 5xx code becomes the status itself; any other code is stored as
				// unhandled.
				return code >= 400 && code < 600 ? code : Downloads.STATUS_UNHANDLED_HTTP_CODE;
			}
			long length = conn.getContentLengthLong();
			// E.g. 1000 bytes held and a 206 of 500 gives a total of 1500; an unknown length stays
			// -1, which skips the size check in transfer.
			mTotalBytes = length < 0 ? -1 : have + length;
			mCurrentBytes = have;
			v.clear();
			v.put("_data", mFile.getPath());
			v.put("total_bytes", mTotalBytes);
			v.put("current_bytes", mCurrentBytes);
			// Path and sizes are stored before the copy, so a later thread for this row finds the
			// file and its count.
			update(v, null);
			// Appends when continuing, truncates on a full 200 reply.
			return transfer(conn.getInputStream(), new FileOutputStream(mFile, have > 0));
		} finally {
			conn.disconnect();
		}
	}

	private int transfer(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			long last = System.currentTimeMillis();
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				mCurrentBytes += n;
				long now = System.currentTimeMillis();
				// Each throttled write also checks that the row is still set to run and not
				// deleted, so a pause or delete stops the copy at the next write.
				if (now - last >= PROGRESS_INTERVAL) {
					last = now;
					ContentValues v = new ContentValues();
					v.put("current_bytes", mCurrentBytes);
					v.put("status", Downloads.STATUS_RUNNING);
					if (update(v, "control = ? AND deleted = ?", String.valueOf(Downloads.CONTROL_RUN), "0") == 0) {
						return readState();
					}
				}
			}
		} finally {
			in.close();
			out.close();
		}
		// With a known length any other count is a data error, e.g. 1200 read of 1500 expected.
		if (mTotalBytes >= 0 && mCurrentBytes != mTotalBytes) {
			return Downloads.STATUS_HTTP_DATA_ERROR;
		}
		// An unknown length becomes the number of bytes received.
		mTotalBytes = mCurrentBytes;
		return Downloads.STATUS_SUCCESS;
	}

	/** Why the row no longer lets this thread run: deleted, paused, or left to another. */
	private int readState() {
		// Column 0 is deleted, 1 control, 2 status.
		Cursor c = mService.getContentResolver().query(mRowUri, new String[] { "deleted", "control", "status" },
				null, null, null);
		try {
			// A missing row and a set deleted flag both count as gone.
			if (c == null || !c.moveToFirst() || c.getInt(0) != 0) {
				return GONE;
			}
			// Paused only when the app paused it and the row is unfinished; any other state is
			// LEFT, for which run writes nothing.
			return c.getInt(1) == Downloads.CONTROL_PAUSED && c.getInt(2) < 200 ? Downloads.STATUS_PAUSED_BY_APP : LEFT;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Arguments are dropped when there is no selection, so update(v, null) writes the row
	 * unconditionally.
	 */
	private int update(ContentValues v, String selection, String... args) {
		return mService.getContentResolver().update(mRowUri, v, selection, selection == null ? null : args);
	}
}
