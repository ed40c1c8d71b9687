/*
 * Builds the status-bar notifications for the download service from a snapshot of its downloads.
 * updateNotification first groups running, unpaused, visible downloads by app package into
 * NotificationItem records. It then renders each group as a progress notification, but only when a
 * matching GameModel is found in the home, game-list or hot-games lists. After that it broadcasts
 * a hide action for each download that is complete or paused and set to notify on completion.
 * mNotifications is shared between these steps and is rebuilt from scratch on every active update.
 */
package cn.galvevio.youxi.downloader;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameListView;
import cn.galvevio.youxi.app.game.GameMainActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.home.HomeMainActivity;
import cn.galvevio.youxi.app.mine.MineActivity;
import cn.galvevio.youxi.loader.LazyImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * notification ui
 * 
 */
class DownloadNotification {

    /**
     * Must be the DownloadService itself, because the constructor casts it to reach the
     * application's image loader.
     */
    Context mContext;

    /**
     * Groups of active downloads keyed by app package name; a null package is a valid HashMap key,
     * so such downloads share one group.
     */
    HashMap<String, NotificationItem> mNotifications;
    
    /**
     * Supplies the cached logo bitmap shown as the notification's app icon.
     */
    private LazyImageLoader loader;
    
    static final String LOGTAG = "DownloadNotification";
    /**
     * Selection for running downloads: status 100 through 199 with visibility null, 0 or 1.
     */
    static final String WHERE_RUNNING =
        "(status >= '100') AND (status <= '199') AND (visibility IS NULL OR visibility == '0' "
                +"OR visibility == '1')";
    static final String WHERE_COMPLETED =
        "status >= '200' AND visibility == '1'";

    /**
     * This inner class is used to collate downloads that are owned by the same
     * application. This is so that only one notification line item is used for
     * all downloads of a given application.
     * 
     */
    static class NotificationItem {
        int mId; // This first db _id for the download for the app
        /**
         * Sum of current bytes across the group; mTotalTotal holds the summed sizes, or -1 once
         * any member has an unknown size.
         */
        long mTotalCurrent;
        long mTotalTotal;
        /**
         * Counts every download added, even though only the first two titles are kept.
         */
        int mTitleCount;
        String[] mTitles; // download titles.
        String mPackageName; // App package name
        String mDescription;
        String mAppPackageName;
        String mPausedText;

        NotificationItem() {
            mTotalCurrent = 0;
            mTotalTotal = 0;
            mTitleCount = 0;
            mTitles = new String[2];
            mPausedText = null;
        }

        /**
         * Example: sizes 100 then 0 give mTotalTotal -1, and a later size of 500 leaves it at -1,
         * because -1 is sticky. A third title is counted but not stored.
         */
        void addItem(String title, long currentBytes, long totalBytes) {
            mTotalCurrent += currentBytes;
            if (totalBytes <= 0 || mTotalTotal == -1) {
                mTotalTotal = -1;
            } else {
                mTotalTotal += totalBytes;
            }
            if (mTitleCount < 2) {
                mTitles[mTitleCount] = title;
            }
            mTitleCount++;
        }
    }

    private SystemFacade mSystemFacade;

    /**
     * Constructor
     * 
     * @param ctx The download service, used to reach the application's image loader
     */
    DownloadNotification(Context ctx, SystemFacade systemFacade) {
        mContext = ctx;
        mSystemFacade = systemFacade;
        mNotifications = new HashMap<String, NotificationItem>();
        // Throws ClassCastException unless ctx is a DownloadService whose application is a
        // BaseApplication.
        loader = ((BaseApplication)((DownloadService) ctx).getApplication()).getImageLoader();
    }

    /*
     * Update the notification ui.
     */
    public void updateNotification(Collection<DownloadInfo> downloads) {
        // Active groups are rebuilt and posted first; then completed or paused downloads get their
        // hide broadcasts.
        updateActiveNotification(downloads);
        updateCompletedNotification(downloads);
    }
    /*
     * Helper function to build the downloading text.
     */
    private String getDownloadingText(long totalBytes, long currentBytes) {
        // Unknown size yields empty text instead of dividing by zero or by -1.
        if (totalBytes <= 0) {
            return "";
        }
        // Multiplying before dividing keeps precision, e.g. 250 of 1000 bytes gives 25000 / 1000 =
        // 25, shown as "25%".
        long progress = currentBytes * 100 / totalBytes;
        StringBuilder sb = new StringBuilder();
        sb.append(progress);
        sb.append('%');
        return sb.toString();
    }

    private boolean isActiveAndVisible(DownloadInfo download) {
        // Running range is 100 to 199 inclusive, excluding hidden downloads.
        return (100 <= download.mStatus && download.mStatus < 200
                && download.mVisibility != Downloads.VISIBILITY_HIDDEN);
    }

    private boolean isCompleteAndVisible(DownloadInfo download) {
        return Downloads.isStatusCompleted(download.mStatus)
                && download.mVisibility == Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
    }

    /**
     * Helper function to check whether the download is paused and visible.
     */
    private boolean isPausedAndVisible(DownloadInfo download) {
        return Downloads.isStatusPaused(download.mStatus)
                && download.mVisibility == Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
    }

    /**
     * update the active download notification
     * 
     * @param downloads
     */
    private void updateActiveNotification(Collection<DownloadInfo> downloads) {
        // Clearing drops groups whose downloads are no longer present or active in this snapshot.
        mNotifications.clear();

        for (DownloadInfo download : downloads) {
            if (isActiveAndVisible(download)) {
                //判断当前是否是暂停状态
                if(!Downloads.isStatusPaused(download.mStatus)){
                // Reached only for running downloads whose status is not a paused one.
                String pkg = download.mAppPackageName;
                long max = download.mTotalBytes;
                long progress = download.mCurrentBytes;
                long id = download.mId;
                String title = download.mTitle;
                // A null or empty title falls back to the localized unknown-title string.
                if (title == null || title.length() == 0) {
                    title = mContext.getResources().getString(
                            R.string.download_unknown_title);
                }
                NotificationItem item;
                // The first download seen for a package fixes the group's id and description;
                // later ones only add bytes and titles.
                if (mNotifications.containsKey(pkg)) {
                    item = mNotifications.get(pkg);
                    item.addItem(title, progress, max);
                } else {
                    item = new NotificationItem();
                    item.mId = (int) id;
                    item.mPackageName = pkg;
                    item.mDescription = download.mDescription;
                    item.mAppPackageName = download.mAppPackageName;
                    item.addItem(title, progress, max);
                    mNotifications.put(pkg, item);
                }
                // 196: queued until Wi-Fi is available
                if (download.mStatus == Downloads.STATUS_QUEUED_FOR_WIFI
                        && item.mPausedText == null) {
                    // Set at most once per group; a non-null value later suppresses the progress
                    // bar.
                    item.mPausedText = mContext.getResources().getString(
                            R.string.notification_need_wifi_for_size);
                }
            }
            }
        }
        
        for (NotificationItem item : mNotifications.values()) {
            Notification n = new Notification();
            Intent enIntent = new Intent();
            boolean isPause = item.mPausedText != null;
            n.flags |= Notification.FLAG_ONGOING_EVENT;// onging不会有清除按钮

            RemoteViews expandedView = new RemoteViews(
                    mContext.getPackageName(),
                    R.layout.download_status_bar_ongoing_event_progress_bar);
            // Example with four titles A, B, C, D: the text becomes A, then the separator, then B,
            // then the extras string formatted with 2, and n.number is 4.
            StringBuilder title = new StringBuilder(item.mTitles[0]);
            if (item.mTitleCount > 1) {
                title.append(mContext
                        .getString(R.string.notification_filename_separator));
                title.append(item.mTitles[1]);
                n.number = item.mTitleCount;
                if (item.mTitleCount > 2) {
                    title.append(mContext.getString(
                            R.string.notification_filename_extras,
                            new Object[] { Integer.valueOf(item.mTitleCount - 2) }));
                }
            }
            expandedView.setTextViewText(R.id.gamehall_notification_title,
                    title);
            // When waiting for Wi-Fi the bar is left as laid out; otherwise a total of -1 makes it
            // indeterminate.
            if (!isPause) {
                expandedView.setProgressBar(
                        R.id.gamehall_notification_progress_bar,
                        (int) item.mTotalTotal, (int) item.mTotalCurrent,
                        item.mTotalTotal == -1);
            }
            // Percentage text is set even for a waiting group and is empty when the total is
            // unknown.
            expandedView
                    .setTextViewText(
                            R.id.gamehall_notification_progress_text,
                            getDownloadingText(item.mTotalTotal,
                                    item.mTotalCurrent));
            n.contentView = expandedView;
            n.flags |= Notification.FLAG_ONGOING_EVENT;

            // The model is searched in order: home list, then each game list view, then hot games.
            // Every later search checks model == null, so the first match wins.
            GameModel model = null;
            /**
             * 从首页的gamelist里面筛选中该游戏的gamemodel对象
             */
            if(HomeMainActivity.getTotalList()!=null &&model==null){
            List<GameModel> models = HomeMainActivity.getTotalList();
            for(int i =0;i<models.size();i++){
                // getAppidentity() is dereferenced before the emptiness check, so a model with a
                // null identity throws here.
                if(models.get(i).getAppidentity().equals(item.mAppPackageName)&&!TextUtils.isEmpty(models.get(i).getAppidentity())){
                    Log.e("bingo1", models.get(i).getName()+"=="+models.get(i).getAppidentity());
                    model = models.get(i);
                    break;
                }
            }
            }
            /**
             * 从游戏页的各个列表里面筛选出
             */
            ArrayList<GameListView> gameListViews = GameMainActivity.getGameListView();

            // The outer loop keeps running after a match, but the null-model check skips any
            // further scanning.
            for(int i=0;i<gameListViews.size();i++){
                if(GameMainActivity.getGameListView().get(i)!=null&&model==null){
                    List<GameModel> listModels = GameMainActivity.getGameListView().get(i).getAdapter().getDataSource();
                for(int j = 0;j<listModels.size();j++){
                    if(listModels.get(j).getAppidentity().equals(item.mAppPackageName)&&!TextUtils.isEmpty(listModels.get(j).getAppidentity())){
                        Log.e("bingo2", listModels.get(j).getAppidentity());
                        Log.e("bingo2", listModels.get(j).getName());
                        model = listModels.get(j);
                        break;
                    }
                }
                }
            }
            /**
             * 从热门里面筛选出
             */
            if(MineActivity.hotGames!=null&&model==null){
                // Last fallback source; searched only if the earlier lists produced no match.
                for(int i=0;i<MineActivity.hotGames.size();i++){
                    if(MineActivity.hotGames.get(i).getAppidentity().equals(item.mAppPackageName)&&!TextUtils.isEmpty(MineActivity.hotGames.get(i).getAppidentity())){
                        model = MineActivity.hotGames.get(i);
                        break;
                    }
                }
            }

            // The icon is assigned before the model check, but it is used only if the notification
            // is posted below.
            n.icon = R.drawable.gamehall_notification_logo;

            // Without a matching model this group gets no notification in this pass.
            if (model != null) {
                Log.e("现在通知栏里面的gamemodel的描述",model.getName());
                Bundle bundle = new Bundle();
                bundle.putParcelable("gameModel", model);
                enIntent.putExtras(bundle);
                // The bitmap comes from the loader's image manager, keyed by the model's logo URL.
                Bitmap icon =  loader.getImageManager().get(model.getLogo());
                expandedView.setImageViewBitmap(
                        R.id.gamehall_notification_appIcon, icon);
                // The notification opens GameDetailsActivity with the model parcel.
                // FLAG_ACTIVITY_NEW_TASK is needed because a service context starts the activity.
                enIntent.setClass(mContext, GameDetailsActivity.class);
                enIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                enIntent.setData(ContentUris.withAppendedId(
                        Downloads.ALL_DOWNLOADS_CONTENT_URI, item.mId));
                // Tells the details screen whether this notification stands for more than one
                // download.
                enIntent.putExtra("multiple", item.mTitleCount > 1);
                // The group's own data URI makes its PendingIntent distinct, so each group's
                // notification opens its own game.
                n.contentIntent = PendingIntent.getActivity(mContext, item.mId,
                        enIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Log.i("发送系统通知到状态栏", "发送系统通知到状态栏");
                // Posting under the group's first download id means each later pass replaces the
                // same notification.
                mSystemFacade.postNotification(item.mId, n);
                
            }
        }

    }

    /*
     * Update the downloads complete notification line items.
     */
    private void updateCompletedNotification(Collection<DownloadInfo> downloads) {
        // Uses each download's own state, not the groups built above, so it runs whether or not an
        // active notification was posted.
        for (DownloadInfo download : downloads) {
            if (isCompleteAndVisible(download) || isPausedAndVisible(download)) {
                Log.i("isCompleteAndVisible 验证成功",
                        "isCompleteAndVisible 验证成功");
                Intent intent = new Intent();
                // The data URI names the download by id, so whatever handles ACTION_HIDE can tell
                // which download the broadcast is for.
                intent.setAction(Downloads.ACTION_HIDE);
                long id = download.mId;
                intent.setData(ContentUris.withAppendedId(
                        Downloads.ALL_DOWNLOADS_CONTENT_URI, id));
                Log.i("发送 Constants.ACTION_HIDE 以取消通知",
                        "发送 Constants.ACTION_HIDE 以取消通知");
                mSystemFacade.sendBroadcast(intent);
            }
        }
    }
}
