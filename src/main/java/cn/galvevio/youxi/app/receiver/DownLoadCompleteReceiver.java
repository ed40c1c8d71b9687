/*
 * Handles two download broadcasts. On DOWNLOAD_COMPLETE it looks up the reported download id in
 * the application's DownloadManager and, if the row's status is 8, starts an ACTION_VIEW intent on
 * the downloaded file with its stored media type so a matching app such as the package installer
 * opens it; any other status is only logged. On DOWNLOAD_NOTIFICATION_CLICKED it opens
 * GameHallMainActivity in a new task. Nothing happens on completion when the application has no
 * DownloadManager.
 */
package cn.galvevio.youxi.app.receiver;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.util.Log;

public class DownLoadCompleteReceiver extends BroadcastReceiver {
    private final String LOG_TAG = "download_broadcastReceiver_log";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
            DownloadManager downloadManager = ((BaseApplication) context.getApplicationContext()).getDownloadManager();
            if (null != downloadManager) {
                Log.e(LOG_TAG, "下载完成");
                // A missing extra gives 0, which is queried like any other id; if no row matches,
                // the count is 0 and nothing is launched.
                long downloadId = intent.getLongExtra("extra_download_id", 0L);
                Log.e(LOG_TAG, "downloadId->" + downloadId);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Log.e(LOG_TAG, "query->" + query.toString());

                Cursor c = ((BaseApplication) context.getApplicationContext()).getDownloadManager().query(query);
                Log.e(LOG_TAG, "Cursor c->" + c);
                if (null != c) {
                    int count = c.getCount();
                    if (count > 0) {
                        // Only the first row of the result is looked at.
                        if (c.moveToFirst()) {
                            Log.e(LOG_TAG, "in c.moveToFirst()");
                            int columnIndex = c.getColumnIndex("status");
                            int status = c.getInt(columnIndex);
                            Log.e(LOG_TAG, "status->" + status);
                            if (status == 8) {
                                // 下载完成
                                String uriString = c.getString(c.getColumnIndex("local_uri"));
                                Uri fileUri = Uri.parse(uriString);
                                Intent intentInstall = new Intent("android.intent.action.VIEW");
                                // The type stored with the download is used as the intent type, so
                                // the handler chosen depends on it, for example an APK type
                                // selecting the installer.
                                String type = c.getString(c.getColumnIndex("media_type"));
                                intentInstall.setDataAndType(fileUri, type);
                                // NEW_TASK is needed because the activity is started from the
                                // application context rather than an Activity, and the read grant
                                // lets the receiving app open the file URI.
                                intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intentInstall.putExtra("apkpath", fileUri.toString());
                                // If no app can handle the URI and type, ActivityNotFoundException
                                // is caught and only a toast is shown.
                                try {
                                    ((BaseApplication) context.getApplicationContext()).startActivity(intentInstall);
                                } catch (ActivityNotFoundException ex) {
                                    ((BaseApplication) context.getApplicationContext()).showToast("不能安装");
                                }
                            } else {
                                Log.e(LOG_TAG, "下载失败");
                            }
                        }
                    }
                    // There are no early returns above, so every cursor obtained here reaches this
                    // close.
                    c.close();
                }
            }
        }
        else if ("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED".equals(action)){
            Intent hallIntent=new Intent();
            // A receiver's context is not an Activity, so NEW_TASK is needed to start the main
            // screen from here.
            hallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            hallIntent.setClass(context, GameHallMainActivity.class);
            context.startActivity(hallIntent);
            Log.e("fufufufufufufuufu", "点击了通知");
        }
    }
}
