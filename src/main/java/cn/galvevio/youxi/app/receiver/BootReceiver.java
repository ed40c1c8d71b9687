/*
 * Keeps the app's download records in step with the installed packages. On PACKAGE_ADDED it finds
 * the first download row matching the package, marks it installed, and, when the "autodelapk"
 * setting is on, deletes the APK from storage and marks the row deleted. On PACKAGE_REMOVED it
 * removes the package from the played-games records and then, only if the matching download's
 * status is 32, either restores the row as successfully downloaded when the APK file still exists
 * or marks it uninstalled. PACKAGE_REPLACED is only logged, and nothing is done when the
 * application has no DownloadManager.
 */
package cn.galvevio.youxi.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.util.FileHelper;
import cn.galvevio.youxi.util.Log;

public class BootReceiver extends BroadcastReceiver {

    private final String LOG_TAG = "install_broadcastReceiver_log";

    public BootReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast requires the application object to be a BaseApplication.
        DownloadManager downloadManager = ((BaseApplication) context.getApplicationContext()).getDownloadManager();
        if (null != downloadManager) {
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                Log.e(LOG_TAG, "安装完毕");
                // The data string has the form "package:<name>"; for example
                // "package:com.example.game" becomes "com.example.game" after the replace below.
                String packageName = intent.getDataString();
                SharedPreferences settingSP = context.getSharedPreferences("settingSP", Context.MODE_PRIVATE);
                // Defaults to false, so APKs are kept unless the setting has been stored as true.
                boolean autodeleteapk = settingSP.getBoolean("autodelapk", false);
                // 需要去掉 package:
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterByPackageName(packageName.replace("package:", ""));
                query.setFilterByIsWithOutDelete(true);
                Cursor cursor = downloadManager.query(query);
                if (cursor != null) {
                    int count = cursor.getCount();
                    if (count > 0) {
                        // Only the first matching row is handled; further rows for the same
                        // package stay unchanged.
                        if (cursor.moveToFirst()) {
                            int apkpathIndex = cursor.getColumnIndex("local_uri");
                            int idIndex = cursor.getColumnIndex("_id");
                            String apkpath = cursor.getString(apkpathIndex);
                            long id = cursor.getLong(idIndex);
                            //更新数据库
                            try {
                                Log.e(LOG_TAG, "安装完毕，要开始更新数据库");
                                downloadManager.installedDownload(id);
                                Log.e(LOG_TAG, "安装完毕，更新数据库更新完");
                            } catch (IllegalArgumentException e) {
                                Log.e(LOG_TAG, "异常中，安装完毕，没有进行任何数据库更新");
                                // This return skips the close at the end of the block, so the
                                // cursor is closed here, and the APK is not deleted when the row
                                // could not be marked installed.
                                cursor.close();
                                return;
                            }

                            if (autodeleteapk) {
                                try {
                                    // The path is cut to start at "/TopGame/" and resolved against
                                    // FileHelper.SDPATH; for example a local_uri ending in
                                    // "/TopGame/a.apk" gives "/TopGame/a.apk". If that segment is
                                    // absent, indexOf returns -1 and substring throws, which lands
                                    // in the catch below and shows the toast.
                                    FileHelper.getInstance(context).delFile(apkpath.substring(apkpath.indexOf("/TopGame/")), FileHelper.SDPATH);
                                    Log.i(LOG_TAG, apkpath);
                                    // The row is marked deleted only after delFile has returned
                                    // without throwing.
                                    downloadManager.markRowDeleted(id);
                                    Log.i(LOG_TAG, "删除apk成功");
                                    Log.i(LOG_TAG, apkpath);
                                } catch (Exception e) {
                                    ((BaseApplication) context.getApplicationContext()).showToast("删除apk失败");
                                    Log.i(LOG_TAG, e.getMessage());
                                }
                            }// 删除apk结束
                        }
                    }
                    cursor.close();
                }
            } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
                String packageNameRemoved = intent.getDataString();
                // The played-games entry is removed before the download lookup, whether or not any
                // download row exists.
                PlayGamesDBHelper.getInstance(context).deletebyPackage(packageNameRemoved.replace("package:", ""));
                // 需要去掉 package:
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterByPackageName(packageNameRemoved.replace("package:", ""));
                query.setFilterByIsWithOutDelete(true);
                Cursor cursor = downloadManager.query(query);

                Log.e("fuck 监听到PACKAGE_REMOVED", "fuck 监听到PACKAGE_REMOVED");
                if (cursor != null) {
                    int count = cursor.getCount();
                    if (count > 0) {
                        if (cursor.moveToFirst()) {
                            Log.e("fuck 监听到PACKAGE_REMOVED cursor有数据", "fuck 监听到PACKAGE_REMOVED cursor有数据");
                            int apkpathIndex = cursor.getColumnIndex("local_uri");
                            int idIndex = cursor.getColumnIndex("_id");
                            String apkpath = cursor.getString(apkpathIndex);
                            long id = cursor.getLong(idIndex);
                            // 卸载事件，更新数据库中的状态//
                            try {
                                //判断当前下载任务的状态
                                Cursor cursorFileStatus = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                                try {
                                    int columnStatusIndex;
                                    for (cursorFileStatus.moveToFirst(); !cursorFileStatus.isAfterLast(); cursorFileStatus.moveToNext()) {
                                        columnStatusIndex = cursorFileStatus.getColumnIndex("status");
                                        int status = cursorFileStatus.getInt(columnStatusIndex);
                                            // Any status other than 32 ends handling; the outer
                                            // cursor is closed here because this return skips its
                                            // close further down, while the finally block closes
                                            // the inner one.
                                            if (status != 32) {
                                                //状态不是32时不做任何操作
                                                cursor.close();
                                                return;
                                            }
                                        }
                                } finally {
                                    cursorFileStatus.close();
                                }

                                // Whether the APK is still on storage decides the new state; the
                                // path is derived the same way as in the install branch.
                                if (FileHelper.getInstance(context).isFileExist(apkpath.substring(apkpath.indexOf("/TopGame/")),
                                        FileHelper.SDPATH)) {
                                    System.out.println("卸载了，还有包");
                                    Log.e("fuck 监听到PACKAGE_REMOVED reSuccessDownLoad", "fuck 监听到PACKAGE_REMOVED reSuccessDownLoad");
                                    // The package is gone but the APK remains, so the row is
                                    // handed to reSuccessDownLoad with the same id.
                                    downloadManager.reSuccessDownLoad(context, id);
                                } else {
                                    System.out.println("卸载了，没包了");
                                    //卸载的时候文件不在 数据库更新标记为未安装状态
                                    try {
                                        Log.e(LOG_TAG, "卸载包之后， 开始进行数据库更新");
                                        // An IllegalArgumentException from this update is only
                                        // logged, so the receiver goes on and closes the cursor
                                        // normally.
                                        downloadManager.uninstalledDownload(id);
                                        Log.e(LOG_TAG, "卸载包之后， 数据库更新完毕");
                                    } catch (IllegalArgumentException e) {
                                        Log.e(LOG_TAG, "卸载包之后，处于异常之中， 数据库更新完毕");
                                    }
                                }
                            } catch (Exception e) {
                                // Any other failure in this block, including a path without
                                // "/TopGame/", is logged with the row id, and the cursor is still
                                // closed afterwards.
                                Log.i(LOG_TAG, "更新下载表失败+  " + id + "  " + e.getMessage());
                            }

                        }
                    }
                    cursor.close();
                }
            } else if (intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")) {
                // A replacement changes no records here.
                Log.i(LOG_TAG, "包 被替换");
            }
        }
    }

    @Override
    public IBinder peekService(Context context, Intent service) {
        return super.peekService(context, service);
    }

}
