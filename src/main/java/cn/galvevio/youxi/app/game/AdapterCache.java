/*
 * Builds a static snapshot of download rows from a cursor, keyed by package name, so adapters can
 * look up progress and state without querying again. initialize resolves the column indices into
 * static fields, and generateHashMapCacheForAdapter walks every row and copies its values into one
 * AdapterCacheInfo per package. The map is shared by all callers and is only reset when it is null
 * or empty.
 */
package cn.galvevio.youxi.app.game;

import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

public class AdapterCache {
    /**
     * Column positions in the download cursor, filled by initialize and reused for every later row
     * and call.
     */
    private static int mMediaTypeColumnId;
    private static int mIdColumnId;
    private static int mVisibilityColumnId;
	private static int mPackageNameColumnId;
	private static int mLocalUriColumnId;
	private static int mTotalBytesColumnId;
	private static int mCurrentBytesColumnId;
	private static int mStatusColumnId;
	private static int mReasonColumnId;
	
	private static int mUriColumnId;
	public static HashMap<String, AdapterCacheInfo> adapterCache;
	
	public static void generateHashMapCacheForAdapter(Cursor cursor){
		// Column indices are read whenever the map is missing or empty, so a first null cursor does
		// not leave them unread; every later cursor must have the same column layout.
		if(adapterCache == null || adapterCache.isEmpty()){
			AdapterCache.initialize(cursor);
		}
		// Rows are read only when the cursor exists, has at least one row and can move to its
		// first row.
		if( cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
			
			do{
				String appPackageName =  cursor.getString(mPackageNameColumnId);
				
            	long totalSize = cursor.getLong(mTotalBytesColumnId);
				long sofarSize = cursor.getLong(mCurrentBytesColumnId);
				long downloadId  = cursor.getLong(mIdColumnId);
            	int status = cursor.getInt(mStatusColumnId);
            	String localUriString = cursor.getString(mLocalUriColumnId);
            	int reasonId = cursor.getInt(mReasonColumnId);
            	String mediaType = cursor.getString(mMediaTypeColumnId);
            	int visibility = cursor.getInt(mVisibilityColumnId);
            	// Update the cache info for the package
				AdapterCacheInfo cacheInfo = adapterCache.get(appPackageName);
				// With two rows for the same package, the later row's values overwrite the earlier
				// one. Entries for packages that are missing from a newer cursor stay in the map.
				if(cacheInfo == null){
					cacheInfo = new AdapterCacheInfo();
				}
				cacheInfo.currentBytes = sofarSize;
				cacheInfo.totalBytes = totalSize;
				cacheInfo.downloadId = downloadId;
				cacheInfo.status = status;
				cacheInfo.localUriString = localUriString;
				cacheInfo.reasonId = reasonId;
				cacheInfo.mediaType = mediaType;
				cacheInfo.visibility = visibility; 
				Log.i("该下载的可见性为cacheInfo.visibility", String.valueOf(cacheInfo.visibility));
				adapterCache.put(appPackageName, cacheInfo);
			}while ( cursor.moveToNext() );
		}
	}
	
	public static void  initialize (Cursor cursor){
		// A fresh map is created even when the cursor is null, so adapterCache is never null after
		// this call.
		adapterCache = new HashMap<String, AdapterCacheInfo>();
		if( cursor != null){
        	
        	mStatusColumnId =
                    cursor.getColumnIndexOrThrow("status");
        	// Unlike the other columns, a missing package name column gives -1 here instead of an
        	// exception.
        	mPackageNameColumnId = (cursor.getColumnIndex("app_package_name"));
        	mLocalUriColumnId = cursor.getColumnIndexOrThrow("local_uri");
        	mTotalBytesColumnId =
                    cursor.getColumnIndexOrThrow("total_size");
        	mCurrentBytesColumnId =
                    cursor.getColumnIndexOrThrow("bytes_so_far");
        	mReasonColumnId = cursor.getColumnIndexOrThrow("reason");
        	mUriColumnId = cursor.getColumnIndexOrThrow("uri");
        	mIdColumnId = cursor.getColumnIndexOrThrow("_id");
        	mMediaTypeColumnId = cursor.getColumnIndexOrThrow("media_type");
        	mVisibilityColumnId = cursor.getColumnIndexOrThrow("visibility");
        }
	}
	
}
