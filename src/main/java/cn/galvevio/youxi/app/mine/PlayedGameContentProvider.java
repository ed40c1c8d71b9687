/*
 * Exposes the app_playgames table through two URI forms built in onCreate from the
 * gamehall_authorities_playedgame resource: the table path for all rows and table/# for one game.
 * Each method matches the URI and runs the SQLite call on the database from PlayGamesDBHelper.
 * Insert, update and delete then notify observers of the URI. For the single-game form the number
 * in the path is matched against the aid column, and any caller selection is ANDed onto it.
 */
package cn.galvevio.youxi.app.mine;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;

/**
 * ContentProvider实现
 * 
 */
public class PlayedGameContentProvider extends ContentProvider {
	private PlayGamesDBHelper dbHelper = null;

	public static final String TABLE_NAME = "app_playgames";

	/**
	 * Static, so it is shared by all instances and rebuilt by each onCreate.
	 */
	private static UriMatcher uriMatcher;
	public static final int GAMEINFOS = 1;
	public static final int GAMEINFO = 2;
	/** 游戏表的类型 */
	public static final String GAMES_TYPE = "vnd.android.cursor.dir/"
			+ TABLE_NAME;
	/** 游戏表的Item类型 */
	public static final String GAMES_ITEM_TYPE = "vnd.android.cursor.item/"
			+ TABLE_NAME;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// On the table URI a null selection deletes every row, as SQLiteDatabase.delete does with
		// a null where clause.
		SQLiteDatabase db = dbHelper.getDatabaseHelper().getWritableDatabase();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case GAMEINFOS:
			count = db.delete(TABLE_NAME, selection, selectionArgs);
			break;
		case GAMEINFO:
			long id = ContentUris.parseId(uri);
			// The # pattern accepts only digits, so id is numeric. Example: .../app_playgames/42
			// with selection "name=?" gives "aid=42 and (name=?)", and selectionArgs still bind to
			// the caller's placeholders.
			String where = "aid" + "=" + id;
			where += !TextUtils.isEmpty(selection) ? " and (" + selection + ")"
					: "";
			count = db.delete(TABLE_NAME, where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (uriMatcher.match(uri)) {
		case GAMEINFOS:
			type = GAMES_TYPE;
			break;
		case GAMEINFO:
			type = GAMES_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getDatabaseHelper().getWritableDatabase();
		Uri insertUri = null;
		switch (uriMatcher.match(uri)) {
		case GAMEINFOS:
			// SQLiteDatabase.insert returns -1 on failure, and that value is appended to the
			// returned URI as it is.
			long rowid = db.insert(TABLE_NAME, null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			insertUri = ContentUris.withAppendedId(uri, rowid);
			break;
		case GAMEINFO:
			long rId = db.insert(TABLE_NAME, null, values);
			String tempUri = uri.toString();
			// 保留末尾的"/"，再拼接新插入的行ID
			tempUri = tempUri.substring(0, tempUri.lastIndexOf("/") + 1);
			getContext().getContentResolver().notifyChange(uri, null);
			// Example: inserting through .../app_playgames/7 with a new row id of 12 returns
			// .../app_playgames/12; the 7 plays no part in the insert.
			insertUri = Uri.parse(tempUri + rId);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return insertUri;
	}

	@Override
	public boolean onCreate() {
		String authorities = getContext().getString(
				R.string.gamehall_authorities_playedgame);
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authorities, TABLE_NAME, GAMEINFOS);
		// table/# is registered separately; the bare table path matches only GAMEINFOS.
		uriMatcher.addURI(authorities, TABLE_NAME + "/#", GAMEINFO);
		dbHelper = PlayGamesDBHelper.getInstance(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		// Reads use the readable database and send no change notification.
		SQLiteDatabase db = dbHelper.getDatabaseHelper().getReadableDatabase();
		switch (uriMatcher.match(uri)) {
		case GAMEINFOS:
			cursor = db.query(TABLE_NAME, projection, selection, selectionArgs,
					null, null, sortOrder);
			break;
		case GAMEINFO:
			long id = ContentUris.parseId(uri);
			String where = "aid" + "=" + id;
			where += !TextUtils.isEmpty(selection) ? " and (" + selection + ")"
					: "";
			cursor = db.query(TABLE_NAME, projection, where, selectionArgs,
					null, null, sortOrder);
			break;
		}
		// query has no default branch, so an unmatched URI returns null here rather than throwing
		// as the other methods do.
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getDatabaseHelper().getWritableDatabase();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case GAMEINFOS:
			count = db.update(TABLE_NAME, values, selection, selectionArgs);
			break;
		case GAMEINFO:
			long id = ContentUris.parseId(uri);
			String where = "aid" + "=" + id;
			where += !TextUtils.isEmpty(selection) ? " and (" + selection + ")"
					: "";
			count = db.update(TABLE_NAME, values, where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
