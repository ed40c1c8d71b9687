/*
 * Stores download rows in one SQLite table and serves them through the content-resolver calls
 * DownloadManager makes. Each call first turns the URI into a WHERE clause with where(), which
 * rejects unknown paths and adds an _id match for a row URI. args() then puts that id ahead of the
 * caller's arguments. insert and update stamp lastmod, and each write that changes rows notifies
 * BASE_URIS, or the URI of the call while that array is unset, so open cursors requery.
 */
package cn.galvevio.youxi.downloader;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.util.List;

/**
 * The download table behind content://<authority>/my_downloads[/id] and /all_downloads[/id]. Both
 * paths show every row of this app. Paths are read from the URI, so the provider works before
 * BaseApplication.onCreate has set BASE_URIS.
 */
public class DownloadProvider extends ContentProvider {
	/** The URIs notified after every write. */
	public static Uri[] BASE_URIS;

	static final String TABLE = "downloads";

	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "downloads.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "uri TEXT,"
					+ "hint TEXT,"
					+ "_data TEXT,"
					+ "mimetype TEXT,"
					+ "title TEXT,"
					+ "notificationpackage TEXT,"
					+ "app_package_name TEXT,"
					+ "icon_url TEXT,"
					+ "allowed_network_types INTEGER NOT NULL DEFAULT -1,"
					+ "visibility INTEGER NOT NULL DEFAULT 1,"
					+ "control INTEGER NOT NULL DEFAULT 0,"
					+ "status INTEGER NOT NULL DEFAULT 190,"
					+ "deleted INTEGER NOT NULL DEFAULT 0,"
					+ "total_bytes INTEGER NOT NULL DEFAULT -1,"
					+ "current_bytes INTEGER NOT NULL DEFAULT 0,"
					+ "lastmod INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the table, losing every download row.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// No type, so the DOWNLOAD_HIDE intent carrying a row URI matches a filter on its scheme.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] where = where(uri, selection, selectionArgs);
		Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, where[0],
				args(where, selectionArgs), null, null, sortOrder);
		// Cursors register on the query URI, so they requery when notifyChange reaches it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A row URI makes where() return two elements, so an insert may target only my_downloads
		// or all_downloads itself.
		if (where(uri, null, null).length > 1) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		// Copies the caller's values so adding lastmod leaves them unchanged.
		ContentValues v = new ContentValues(values);
		v.put("lastmod", System.currentTimeMillis());
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, v);
		if (id == -1) {
			return null;
		}
		notifyChange(uri);
		// The new id goes on the URI the caller used, e.g. .../my_downloads with id 7 gives
		// .../my_downloads/7, which DownloadManager.enqueue parses.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] where = where(uri, selection, selectionArgs);
		ContentValues v = new ContentValues(values);
		v.put("lastmod", System.currentTimeMillis());
		int count = mOpenHelper.getWritableDatabase().update(TABLE, v, where[0],
				args(where, selectionArgs));
		// No notification when nothing matched, e.g. setStatusSuccess on a row that is not
		// installed.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/** Deleting a row also deletes its file, finished or partial. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] where = where(uri, selection, selectionArgs);
		String[] a = args(where, selectionArgs);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// File paths are read before the rows go, since _data is lost once db.delete runs; a row
		// with no _data has no file to remove.
		Cursor c = db.query(TABLE, new String[] { "_data" }, where[0], a, null, null, null);
		try {
			while (c.moveToNext()) {
				if (c.getString(0) != null) {
					new File(c.getString(0)).delete();
				}
			}
		} finally {
			c.close();
		}
		int count = db.delete(TABLE, where[0], a);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/**
	 * Returns the WHERE clause for the URI and the caller's selection; a row URI adds its id as a
	 * second element, bound ahead of the caller's arguments.
	 */
	private static String[] where(Uri uri, String selection, String[] selectionArgs) {
		List<String> segs = uri.getPathSegments();
		if (segs.isEmpty() || segs.size() > 2
				|| !("my_downloads".equals(segs.get(0)) || "all_downloads".equals(segs.get(0)))) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		if (segs.size() == 1) {
			return new String[] { selection };
		}
		// Parsing and printing the id rejects a non-numeric segment with NumberFormatException and
		// drops leading zeros, e.g. "007" binds as "7".
		String id = String.valueOf(Long.parseLong(segs.get(1)));
		// E.g. .../all_downloads/5 with selection "status = ?" gives "_id = ? AND (status = ?)";
		// the brackets keep an OR in the caller's clause inside.
		String sql = selection == null || selection.length() == 0 ? "_id = ?"
				: "_id = ? AND (" + selection + ")";
		return new String[] { sql, id };
	}

	private static String[] args(String[] where, String[] selectionArgs) {
		if (where.length == 1) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] a = new String[n + 1];
		// The id comes first to match the placeholder order: id 5 with args {"300"} gives {"5",
		// "300"}.
		a[0] = where[1];
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, a, 1, n);
		}
		return a;
	}

	private void notifyChange(Uri uri) {
		// Before BaseApplication sets BASE_URIS, only the URI of the call is notified.
		Uri[] uris = BASE_URIS != null ? BASE_URIS : new Uri[] { uri };
		for (Uri u : uris) {
			getContext().getContentResolver().notifyChange(u, null);
		}
	}
}
