/*
 * Wraps the app_cache table, where one process-wide instance reads and writes cached response
 * bodies keyed by request type, URL and encoded parameter string. Every call goes through one
 * Query object built over the writable database that SQLiteTemplate gets from DatabaseHelper. add
 * writes a row, getCache and getBody look one up, getCacheAll reads every row, and delAll empties
 * the table.
 */
package cn.galvevio.youxi.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.galvevio.youxi.database.Query;
import cn.galvevio.youxi.database.SQLiteTemplate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheDBHelper {

	public static CacheDBHelper instance;
	public static final String TABLE_NAME = "app_cache";
	
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_URL = "url";
	public static final String FIELD_PARAM = "param";
	public static final String FIELD_BODY = "body";
	public static final String FIELD_LAST_TIME = "lastTime";

	public SQLiteTemplate template;

	public DatabaseHelper helper;

	public Query query;

	/**
	 * The writable database is opened once here, and the same Query object serves every later
	 * call.
	 */
	private CacheDBHelper(Context context) {
		helper = DatabaseHelper.getInstance(context);
		template = new SQLiteTemplate(helper);
		query = new Query(template.getDb(true));
	}

	/**
	 * Locks on the class so that two threads cannot both create an instance; the Context from the
	 * first call is the one kept.
	 */
	public static CacheDBHelper getInstance(Context context) {
		synchronized (CacheDBHelper.class) {
			if (instance == null) {
				instance = new CacheDBHelper(context);
			}
			return instance;
		}
	}

	/**
	 * lastTime is not put, so it takes the column default set in DatabaseHelper. The table's
	 * primary key is (url, param) and does not include type.
	 */
	public long add(String type, String url, String param, String body) {
		ContentValues values = new ContentValues();
		values.put(FIELD_TYPE, type);
		values.put(FIELD_URL, url);
		values.put(FIELD_PARAM, param);
		values.put(FIELD_BODY, body);
		return query.into(TABLE_NAME).values(values).replace();
	}

	public long delAll() {
		return query.from(TABLE_NAME).delete();
	}

	/**
	 * Returns "" rather than null when no row matches.
	 */
	public String getBody(String type, String url, String param) {
		String result = "";
		CacheModel cacheModel = getCache(type, url, param);
		if (cacheModel != null) {
			result = cacheModel.getBody();
		}
		return result;
	}

	public JSONObject getBodyJson(String type, String url, String param)
			throws JSONException {
		String dbAppJson = getBody(type, url, param);
		return new JSONObject(dbAppJson);
	}

	/**
	 * Matches on all three of type, URL and param and reads only the first row. Returns null when
	 * nothing matches or when an exception is caught and printed.
	 */
	public CacheModel getCache(String type, String url, String param)
			throws RuntimeException {
		CacheModel cacheModel = null;
		try {
			Cursor cursor = query.from(TABLE_NAME).whereEqual(FIELD_TYPE, type)
					.whereEqual(FIELD_URL, url).whereEqual(FIELD_PARAM, param)
					.select();
			if ((cursor != null) && cursor.moveToFirst()) {
				String body = cursor.getString(cursor
						.getColumnIndex(FIELD_BODY));
				long lastTime = cursor.getLong(cursor
						.getColumnIndex(FIELD_LAST_TIME));
				String cache_url = cursor.getString(cursor
						.getColumnIndex(FIELD_URL));
				String cache_param = cursor.getString(cursor
						.getColumnIndex(FIELD_PARAM));
				
				cacheModel = new CacheModel();
				// Type comes from the argument, not the row; the two are equal because the query
				// matched on it.
				cacheModel.setType(type);
				cacheModel.setUrl(cache_url);
				cacheModel.setParam(cache_param);
				cacheModel.setBody(body);
				cacheModel.setLastTime(lastTime);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cacheModel;
	}

	/**
	 * Unlike getCache, a failure here is rethrown as a RuntimeException instead of being
	 * swallowed. An empty table gives an empty list, because isAfterLast is already true.
	 */
	public List<CacheModel> getCacheAll() {
		List<CacheModel> cacheModels = new ArrayList<CacheModel>();
		
		try {
			Cursor cursor = query.from(TABLE_NAME).select();
			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
				String body = cursor.getString(cursor
						.getColumnIndex(FIELD_BODY));
				long lastTime = cursor.getLong(cursor
						.getColumnIndex(FIELD_LAST_TIME));
				String url = cursor.getString(cursor
						.getColumnIndex(FIELD_URL));
				String type = cursor.getString(cursor
						.getColumnIndex(FIELD_TYPE));
				String param = cursor.getString(cursor
						.getColumnIndex(FIELD_PARAM));
				
				CacheModel cacheModel = new CacheModel();
				cacheModel.setType(type);
				cacheModel.setUrl(url);
				cacheModel.setParam(param);
				cacheModel.setBody(body);
				cacheModel.setLastTime(lastTime);
				cacheModels.add(cacheModel);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return cacheModels;
	}

}
