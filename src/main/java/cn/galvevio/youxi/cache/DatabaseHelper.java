/*
 * Single SQLiteOpenHelper for the database named AppCache, which creates the response-cache table
 * and the played-games table. Both tables are created together in onCreate, and any version change
 * drops and recreates both.
 */
package cn.galvevio.youxi.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The primary key is (url, param) without type, so cached get and post responses for the same
	 * URL and parameters occupy one row. lastTime defaults to the local time at insert.
	 */
	private final String TABLE_SQL_CACHE = new StringBuffer().append(
			"CREATE TABLE IF NOT EXISTS ").append(CacheDBHelper.TABLE_NAME)
			.append("(").append("type char(5), ").append("url varchar(30), ")
			.append("param varchar(30), ").append("body text, ").append(
					"lastTime TimeStamp NOT NULL DEFAULT ("
							+ "datetime('now','localtime')),").append(
					"PRIMARY KEY (url, param)").append(");").toString();

	private final String TABLE_SQL_PLAYED = new StringBuffer().append(
			"CREATE TABLE IF NOT EXISTS ")
			.append(PlayGamesDBHelper.TABLE_NAME).append("(")
			.append("aid varchar(20) primary key, ")
			.append("bid varchar(20), ")
			.append("extid varchar(20), ")
			.append("size varchar(20), ")
			.append("name varchar(200), ").append("logo varchar(200), ")
			.append("appidentity varchar(200), ")
			.append("description text, ")
			.append("downloadurl varchar(1024), ")
			.append("kind varchar(20), ")
			.append("score varchar(20), ")
			.append("promoteHelp text, ").append("createtime timestamp")
			.append(");").toString();

	private static DatabaseHelper mDatabase = null;

	/**
	 * Raising this number runs onUpgrade, which discards all cached bodies and played-game rows.
	 */
	private static final int DATABASE_VERSION = 2; // 本地数据库版本

	private DatabaseHelper(Context context) {
		super(context, "AppCache", null, DATABASE_VERSION);
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (mDatabase == null) {
			mDatabase = new DatabaseHelper(context);
		}
		return mDatabase;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// An exception from the first statement skips the second, and the error is only printed.
		try {
			db.execSQL(TABLE_SQL_CACHE); // 创建缓存表
			db.execSQL(TABLE_SQL_PLAYED); // 用户玩过游戏
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL("DROP TABLE IF EXISTS " + CacheDBHelper.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + PlayGamesDBHelper.TABLE_NAME);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Recreation runs even if a drop failed; CREATE TABLE IF NOT EXISTS then leaves an
		// existing table unchanged.
		onCreate(db);
	}

}
