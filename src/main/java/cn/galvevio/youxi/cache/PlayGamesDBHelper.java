/*
 * Keeps the list of played games in the app_playgames table, using one shared DatabaseHelper.
 * getInstance builds a single instance from the first Context it receives. isHaving checks whether
 * a game is present, looking it up by aid or by appidentity depending on kind. getAllGames reads
 * rows newest first and builds GameModel objects. While reading, it deletes rows for packages that
 * are no longer installed by calling deletebyPackage. add, update and the delete methods write to
 * the table directly.
 */
package cn.galvevio.youxi.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;

/**
 * 我玩过的游戏,数据库的Dao类.
 */
public class PlayGamesDBHelper {
	/**
	 * Set once in the constructor; every method gets its readable or writable database from this
	 * helper.
	 */
	private DatabaseHelper helper;

	public static final String FIELD_AID = "aid";
	public static final String FIELD_BID = "bid";
	public static final String FIELD_EXTID = "extid";
	public static final String FIELD_SIZE = "size";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_LOGO = "logo";
	public static final String FIELD_APPIDENTITY = "appidentity";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_DOWNLOADURL = "downloadurl";
	public static final String FIELD_KIND = "kind";
	public static final String FIELD_SCORE = "score";
	public static final String FIELD_PROMOTEHELP = "promoteHelp";
	/**
	 * Read back with getLong, and getAllGames sorts on this column in descending order, so larger
	 * values come first.
	 */
	public static final String FIELD_CREATED_TIME = "createtime";// 创建时间
																	// 从本地读取后
																	// 以此时间 排序

	public static final String TABLE_NAME = "app_playgames";

	private PlayGamesDBHelper(Context context) {
		helper = DatabaseHelper.getInstance(context);
	}

	private static PlayGamesDBHelper instance;

	public static PlayGamesDBHelper getInstance(Context context) {
		// Locking on the class means two threads calling at the same time still share one
		// instance; a Context passed on any later call is ignored.
		synchronized (PlayGamesDBHelper.class) {
			if (instance == null) {
				instance = new PlayGamesDBHelper(context);
			}
			return instance;
		}
	}

	public DatabaseHelper getDatabaseHelper() {
		return helper;
	}

	public boolean isHaving(String aid, String appidentity, String kind) {
		// kind must not be null, or this throws NullPointerException. Only "1" is looked up by
		// aid; every other value, including "0", is looked up by appidentity.
		if (kind.equals("1")) {
			return isHavingWeb(aid);
		} else {
			return isHavingAPK(appidentity);
		}
	}

	private boolean isHavingWeb(String aid) throws RuntimeException {
		boolean found = false;
		// This call sits outside the try, so an error opening the database reaches the caller,
		// while an error in the query returns false.
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ").append(TABLE_NAME).append(" where ").append(FIELD_AID).append(" =?");
		try {
			cursor = db.rawQuery(sql.toString(), new String[] { aid });
			if (cursor != null) {
				// Any matching row counts as present, so a duplicate aid still gives true.
				if (cursor.getCount() > 0) {
					found = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return found;
	}

	private boolean isHavingAPK(String appidentity) throws RuntimeException {
		boolean found = false;
		// Same pattern as isHavingWeb, but it matches on the appidentity column instead of aid.
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ").append(TABLE_NAME).append(" where ").append(FIELD_APPIDENTITY).append(" =?");
		try {
			cursor = db.rawQuery(sql.toString(), new String[] { appidentity });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					found = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return found;
	}

	/**
	 * 返回所有数据, 已卸载的安装包游戏会从表中删除
	 */
	public ArrayList<GameModel> getAllGames(Context context) {
		// The result is never null: it is empty when the table has no rows or the query fails.
		ArrayList<GameModel> list = new ArrayList<GameModel>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ").append(TABLE_NAME).append(" order by ").append(FIELD_CREATED_TIME).append(" desc");
		try {
			cursor = db.rawQuery(sql.toString(), null);
			if (cursor != null) {
				int iCount = cursor.getCount();
				if (iCount > 0) {
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							long createtime = cursor.getLong(cursor.getColumnIndex(FIELD_CREATED_TIME));
							String aid = cursor.getString(cursor.getColumnIndex(FIELD_AID));
							String bid = cursor.getString(cursor.getColumnIndex(FIELD_BID));
							String extid = cursor.getString(cursor.getColumnIndex(FIELD_EXTID));
							String size = cursor.getString(cursor.getColumnIndex(FIELD_SIZE));
							String name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
							String logo = cursor.getString(cursor.getColumnIndex(FIELD_LOGO));
							String appidentity = cursor.getString(cursor.getColumnIndex(FIELD_APPIDENTITY));
							String description = cursor.getString(cursor.getColumnIndex(FIELD_DESCRIPTION));
							String downloadUrl = cursor.getString(cursor.getColumnIndex(FIELD_DOWNLOADURL));
							String kind = cursor.getString(cursor.getColumnIndex(FIELD_KIND));
							String score = cursor.getString(cursor.getColumnIndex(FIELD_SCORE));
							String promoteHelp = cursor.getString(cursor.getColumnIndex(FIELD_PROMOTEHELP));
							// Rows whose aid is blank, "1" or "0" are skipped but stay in the
							// table.
							if (!StringUtils.isBlank(aid) && !"1".equals(aid) && !"0".equals(aid)) {
								boolean state = true;
								// A null kind throws here; the outer catch then stops the scan and
								// returns only the rows already collected.
								if (kind.equals("0")) {
									state = InstalledUtils.isInstalled(context, appidentity);
									if (!state) {
										// Removes every row with this package, not just the
										// current one, so the game is missing from later reads as
										// well.
										deletebyPackage(appidentity);
									}
								}
								if (state) {

									GameModel model = new GameModel();
									model.setAid(aid);
									model.setBizid(bid);
									model.setExtid(extid);
									model.setSize(size);
									model.setName(name);
									model.setLogo(logo);
									model.setAppidentity(appidentity);
									model.setDescription(description);
									model.setDownloadUrl(downloadUrl);
									model.setKind(kind);
									model.setScore(score);
									model.setPromoteHelp(promoteHelp);
									model.setCreateTime(createtime);
									list.add(model);
								}

							}
							// Runs for skipped rows too; without it the loop would never reach the
							// end.
							cursor.moveToNext();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure stops the scan, and the partly filled list is still returned.
			e.printStackTrace();

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

	public void add(GameModel model) {
		// Inserts without checking for an existing row, so repeated calls with the same aid create
		// duplicate rows that getAllGames lists separately.
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(FIELD_AID, model.getAid());
		cv.put(FIELD_BID, model.getBizid());
		cv.put(FIELD_EXTID, model.getExtid());
		cv.put(FIELD_SIZE, model.getSize());
		cv.put(FIELD_NAME, model.getName());
		cv.put(FIELD_LOGO, model.getLogo());
		cv.put(FIELD_APPIDENTITY, model.getAppidentity());
		cv.put(FIELD_DESCRIPTION, model.getDescription());
		cv.put(FIELD_DOWNLOADURL, model.getDownloadUrl());
		cv.put(FIELD_KIND, model.getKind());
		cv.put(FIELD_SCORE, model.getScore());
		cv.put(FIELD_PROMOTEHELP, model.getPromoteHelp());
		// The stored time decides where the game appears in the order returned by getAllGames.
		cv.put(FIELD_CREATED_TIME, model.getCreateTime());
		db.insert(TABLE_NAME, null, cv);

	}

	public void update(GameModel model) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(FIELD_AID, model.getAid());
		cv.put(FIELD_BID, model.getBizid());
		cv.put(FIELD_EXTID, model.getExtid());
		cv.put(FIELD_SIZE, model.getSize());
		cv.put(FIELD_NAME, model.getName());
		cv.put(FIELD_LOGO, model.getLogo());
		cv.put(FIELD_APPIDENTITY, model.getAppidentity());
		cv.put(FIELD_DESCRIPTION, model.getDescription());
		cv.put(FIELD_DOWNLOADURL, model.getDownloadUrl());
		cv.put(FIELD_KIND, model.getKind());
		cv.put(FIELD_SCORE, model.getScore());
		cv.put(FIELD_PROMOTEHELP, model.getPromoteHelp());
		cv.put(FIELD_CREATED_TIME, model.getCreateTime());
		// Matches rows by aid and overwrites every column, including createtime. If no row
		// matches, nothing changes; if several rows share the aid, all of them are updated.
		db.update(TABLE_NAME, cv, FIELD_AID + " = ?", new String[] { model.getAid() });
	}

	public void deletebyAid(String aid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("delete from ").append(TABLE_NAME).append(" where ").append(FIELD_AID).append(" = ?");
		// The aid is bound as a parameter rather than joined into the SQL, and every row with that
		// aid is removed.
		db.execSQL(sql.toString(), new String[] { aid });
	}

	public void deletebyPackage(String appidentity) {
		SQLiteDatabase db = helper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("delete from ").append(TABLE_NAME).append(" where ").append(FIELD_APPIDENTITY).append(" =?");
		// getAllGames calls this when an installed-package check fails, so one uninstalled package
		// clears all of its rows.
		db.execSQL(sql.toString(), new String[] { appidentity });
	}

	public void delAll() {

		SQLiteDatabase db = helper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("delete from ").append(TABLE_NAME);
		// Deletes every row but keeps the table itself.
		db.execSQL(sql.toString(), null);
	}
}
