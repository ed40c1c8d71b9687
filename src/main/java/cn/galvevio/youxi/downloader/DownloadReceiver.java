package cn.galvevio.youxi.downloader;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Receives DOWNLOAD_HIDE, which DownloadNotification sends for a finished or paused download:
 * the row's notification is handled (visibility 0) and cancelled. DownloadQueue frees a slot only
 * once the row it waits for has visibility 0.
 */
public class DownloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Uri uri = intent.getData();
		if (!Downloads.ACTION_HIDE.equals(intent.getAction()) || uri == null) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put("visibility", Downloads.VISIBILITY_VISIBLE);
		// A row resumed since the broadcast was sent keeps notifying.
		if (context.getContentResolver().update(uri, v, "visibility = ? AND (status >= ? OR status = ?)",
				new String[] { String.valueOf(Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED), "200",
						String.valueOf(Downloads.STATUS_PAUSED_BY_APP) }) > 0) {
			new RealSystemFacade(context).cancelNotification(ContentUris.parseId(uri));
		}
	}
}
