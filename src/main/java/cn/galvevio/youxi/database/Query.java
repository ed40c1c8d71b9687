package cn.galvevio.youxi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Small statement builder. from() and into() start a fresh builder each time, so one Query kept
 * in a field can be shared by threads. Values are bound as parameters.
 */
public class Query {

	private final SQLiteDatabase db;
	private String table;
	private ContentValues values;
	private final StringBuilder where = new StringBuilder();
	private final ArrayList<String> args = new ArrayList<String>();

	public Query(SQLiteDatabase db) {
		this.db = db;
	}

	private Query(SQLiteDatabase db, String table) {
		this.db = db;
		this.table = table;
	}

	public Query from(String table) {
		return new Query(db, table);
	}

	public Query into(String table) {
		return new Query(db, table);
	}

	public Query values(ContentValues values) {
		this.values = values;
		return this;
	}

	/**
	 * Conditions are joined with AND; a null value matches IS NULL.
	 */
	public Query whereEqual(String column, Object value) {
		if (where.length() > 0) {
			where.append(" AND ");
		}
		if (value == null) {
			where.append(column).append(" IS NULL");
		} else {
			where.append(column).append(" = ?");
			args.add(String.valueOf(value));
		}
		return this;
	}

	/**
	 * INSERT OR REPLACE; returns the row id, or -1 on failure.
	 */
	public long replace() {
		return db.insertWithOnConflict(table, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int delete() {
		return db.delete(table, whereClause(), whereArgs());
	}

	public Cursor select() {
		return db.query(table, null, whereClause(), whereArgs(), null, null, null);
	}

	private String whereClause() {
		return where.length() == 0 ? null : where.toString();
	}

	private String[] whereArgs() {
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}
}
