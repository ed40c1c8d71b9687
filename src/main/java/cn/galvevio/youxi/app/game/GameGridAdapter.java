/*
 * Binds a list of games, capped at 16, into grid cells that show an icon, a name and a status
 * button. The button's text, icon, click action and long-click action come from the game's state,
 * checked in a fixed order: an installed kind "0" package, a web game, a state in the shared
 * DownloadQueue, an entry in the static AdapterCache map, and finally a previously played game or
 * a fresh download. The adapter registers itself with the DownloadQueue singleton when it is
 * built. Clicks turn into commands enqueued on that queue, keyed by the game's app identity, and
 * most successful clicks also send a click statistic tied to the cell's position.
 * AdapterCache.adapterCache and downloadQueue.lastActionMap are shared with the queue, and some
 * click paths remove entries from both.
 */
package cn.galvevio.youxi.app.game;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.DownloadQueueActions;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Grid adapter whose getView rebuilds the status and listeners of a cell on every bind, so a cell
 * always reflects the cache and queue state at the moment it is drawn.
 */
public class GameGridAdapter extends BaseAdapter {
    /**
     * Hosting activity, used to launch games, open pages, show dialogs and toasts, run
     * authorization and reach the application's download manager; mContext is its application
     * context, used for resources and statistics.
     */
    private BaseActivity mInstance;
    private ArrayList<GameModel> totalList;
    private LayoutInflater layoutInflater;
    private Context mContext;
    private ImageLoader mImageLoader = null;
    private PlayGamesDBHelper playedDBHelper = null;
    /**
     * Shared queue singleton. It receives every download command from this adapter, and the
     * constructor registers this adapter with it.
     */
    private DownloadQueue downloadQueue;

    /**
     * Upper bound for getCount: with 20 games only positions 0 to 15 are offered to the grid, and
     * the rest are never bound.
     */
    private static final int MAX_COUNTER = 16;

    /**
     * Cache entry looked up most recently, overwritten by each getView that reaches the cache
     * branch and by clicks on paused queue items; listeners that need a stable entry copy it into
     * final locals at bind time.
     */
    private AdapterCacheInfo adapterCacheInfo;

    /**
     * Setup happens once per adapter: it registers with the queue, prepares the inflater and image
     * loader, and opens the played-games helper.
     */
    public GameGridAdapter(BaseActivity activity, ArrayList<GameModel> gameList) {
        mInstance = activity;
        mContext = activity.getApplicationContext();
        //初始化下载队列
        downloadQueue = DownloadQueue.getInstance(activity);
        downloadQueue.addAdapter(this);
        layoutInflater = LayoutInflater.from(activity);
        // The list is kept by reference, so later changes made by the caller to the same list are
        // seen on the next redraw.
        totalList = gameList;
        mImageLoader = new ImageLoader(mInstance.getApplicationContext());
        playedDBHelper = PlayGamesDBHelper.getInstance(mContext);
    }

    /**
     * Holds widgets looked up once per inflated cell and stored as the view's tag, so a recycled
     * cell skips findViewById.
     */
    class GameViewHolder {
        public View convertView;
        public ImageView logo;              // 游戏图标
        public TextView name;               // 游戏名称
        public TextView description;        // 游戏描述
        public ViewGroup statusView;        // 下载状态按钮
        private TextView statusText;        // 下载状态显示
        private ImageView statusLogo;       // 下载状态图标
        public TextView size;               // 文件大小
    }

    /**
     * Sends one click event, using comma-separated resource strings for page and location. The
     * page is always the first entry, and the location is picked by position: position 3 uses the
     * fourth location entry. The location list therefore needs an entry for each drawn position
     * (up to 16), or indexing fails.
     */
    private void addStatLog(int index) {
        String[] pages = StringUtils.split(mContext.getString(R.string.gamehall_pages), ",");
        String columnName = mContext.getString(R.string.gamehall_columns_rmd);
        String[] locations = StringUtils.split(mContext
                .getString(R.string.gamehall_location_rmd), ",");

        // LinkedHashMap keeps the keys in the order they are put, so the event fields go out in
        // this order.
        LinkedHashMap<String, String> extra = new LinkedHashMap<String, String>();
        extra.put("type", "location");
        extra.put("pageId", pages[0]);
        extra.put("columnId", columnName);
        extra.put("locationId", locations[index]);
        extra.put("currentTime", DateUtils.getCurrentTime());
        // The uid is read at click time, so a login that finishes just before the click is
        // included.
        extra.put("uid", Wyx.getInstance().getLoginUID(mContext));

        StatClickAgent.onEvent(mContext, extra);
    }

    /**
     * Web games are those whose kind is exactly "1"; getKind must not be null here.
     */
    private boolean isWebGame(GameModel game) {
        return game.getKind().equals("1");
    }

    /**
     * Hands the whole model to WebGameActivity under the key "webgamemodel" through the activity's
     * nextPage helper.
     */
    private void openWebGame(GameModel game) {
        mInstance.nextPage(WebGameActivity.class, game, "webgamemodel");
    }

    /**
     * A null list counts as empty, and larger lists are cut to MAX_COUNTER.
     */
    @Override
    public int getCount() {
        int size = 0;
        if (totalList != null) {
            size = totalList.size();
        }
        if (size > MAX_COUNTER) {
            size = MAX_COUNTER;
        }
        return size;
    }

    /**
     * Returns null rather than throwing for positions past the end of the list. The bound is the
     * full list size, not the capped count.
     */
    @Override
    public Object getItem(int position) {
        return (totalList.size() > 0 && position < totalList.size() ? totalList.get(position) : null);
    }

    /**
     * Positions double as ids, so ids are stable only while the list order does not change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A total of -1 means the size is unknown and yields 0. Otherwise the percentage is truncated
     * in long arithmetic before the cast: 3,500,000 of 10,000,000 bytes gives 35.
     */
    public int getProgressValue(long totalBytes, long currentBytes) {
        return (totalBytes == -1) ? 0 : (int) (currentBytes * 100 / totalBytes);
    }

    /**
     * The branches below are exclusive and checked in order, so an installed game never shows
     * download state even if a cache entry exists for it.
     */
    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        GameViewHolder viewHolder;
        if (view == null) {
            // A new cell is inflated only when the grid offers no view to reuse; its widgets are
            // found once and cached in a holder.
            view = layoutInflater.inflate(R.layout.gamehall_game_gridview_item,
                    null);
            viewHolder = new GameViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.logo = (ImageView) view.findViewById(R.id.logo);
            viewHolder.statusView = (ViewGroup) view.findViewById(R.id.game_status_view);
            viewHolder.statusText = (TextView) view.findViewById(R.id.game_status_text);
            viewHolder.statusLogo = (ImageView) view.findViewById(R.id.game_status_logo);
            viewHolder.convertView = view;
            // The holder tag is what the recycled-view branch reads back.
            view.setTag(viewHolder);
        } else {
            // A recycled view keeps the status widget and listeners from its last item, so the
            // status area is hidden and the listeners dropped first; branches that never show it
            // or set no listener (STATUS_PENDING, the played-game branch, unknown statuses) then leave it so.
            viewHolder = (GameViewHolder) view.getTag();
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
            view.setLongClickable(false);

            // 还原界面初始状态
            viewHolder.statusView.setVisibility(View.GONE);
        }

        // Listeners set below also mark the view clickable, so it starts unclickable here and the
        // flag applied at the end decides the final state; STATUS_PENDING relies on this to leave the item
        // inert.
        view.setClickable(false);
        boolean clickable = true;
        final GameModel model = totalList.get(pos);
        // Image loading is keyed by the game's aid, with the logo as the source.
        mImageLoader.displayImage(model.getAid(), model.getLogo(),
                viewHolder.logo);
        viewHolder.name.setText(model.getName());

        // 判定B包是否已安装
        if (model.getKind().equals("0") && InstalledUtils.isInstalled(mInstance, model.getAppidentity())) {
            // Kind "0" games whose package is installed show the start state. A click launches the
            // package by aid and identity, adds a play log, then records the statistic.
            viewHolder.statusView.setVisibility(View.VISIBLE);

            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.statusText.setText("开始");
            viewHolder.statusLogo.setVisibility(View.VISIBLE);
            viewHolder.statusLogo.setImageResource(R.drawable.gamehall_game_status_start);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 直接运行B包
                    CommonUtils.openGame(mInstance, model.getAid(), model.getAppidentity());

                    // 更新数据库，增游戏可启动
                    GamePlayUtils.addPlayLog(mInstance, model);

                    // 点击统计
                    addStatLog(pos);
                }
            });
        } else if (isWebGame(model)) {
            // Web games always show the start state, whatever their install or download state.
            viewHolder.statusView.setVisibility(View.VISIBLE);

            viewHolder.statusText.setVisibility(View.VISIBLE);
            viewHolder.statusText.setText("开始");
            viewHolder.statusLogo.setVisibility(View.VISIBLE);
            viewHolder.statusLogo.setImageResource(R.drawable.gamehall_game_status_start);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A logged-in user opens the page at once. Otherwise authorization runs first,
                    // and the same three steps happen only in authSuccess; no other outcome is
                    // handled here.
                    if (Wyx.getInstance().isLogin(mContext)) {
                        openWebGame(model);

                        // 更新数据库，增游戏可启动
                        GamePlayUtils.addPlayLog(mInstance, model);

                        // 点击统计
                        addStatLog(pos);
                    } else {
                        mInstance.authorize(new BaseActivity.AuthCallBack() {
                            @Override
                            public void authSuccess() {
                                openWebGame(model);

                                // 更新数据库，增游戏可启动
                                GamePlayUtils.addPlayLog(mInstance, model);

                                // 点击统计
                                addStatLog(pos);
                            }
                        });
                    }
                }
            });
        } else if (downloadQueue.shouldShowPendingState(model.getAppidentity())) {
            // 显示排队相关信息
            if (downloadQueue.getPendingState(model.getAppidentity()) == DownloadQueue.PENDINGSTATUS_PAUSED) {
                // Only the paused and pending queue states are drawn. Any other value from
                // getPendingState leaves the cell with no listeners.
                viewHolder.statusView.setVisibility(View.VISIBLE);

                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.statusText.setText("已暂停");
                viewHolder.statusLogo.setVisibility(View.VISIBLE);
                viewHolder.statusLogo.setImageResource(R.drawable.gamehall_game_status_paused);

                // 点击时进入队列
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cache is read at click time, not bind time, so a downloadId that
                        // appeared after drawing is reused. With no entry, the resume command is
                        // enqueued without an id.
                        adapterCacheInfo = AdapterCache.adapterCache.get(model.getAppidentity());
                        if (adapterCacheInfo == null) {
                            downloadQueue.enqueueCmd(model, DownloadQueueActions.PENDINGRESUMEACTION);
                        } else {
                            long downloadIdToActivate = adapterCacheInfo.downloadId;
                            downloadQueue.enqueueCmd(model, DownloadQueueActions.PENDINGRESUMEACTION, downloadIdToActivate);
                        }

                        // 点击统计
                        addStatLog(pos);
                    }
                });
                // Returning true consumes the long press, so no click follows it. Choosing "否"
                // runs the empty onCancel and changes nothing.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        CommonDialog dialog = new CommonDialog(mInstance,
                                R.layout.gamehall_confirm_dialog,
                                "是否取消下载？", "是", "否",
                                new CommonDialog.CallBack() {

                                    @Override
                                    public void onCancel() {

                                    }

                                    @Override
                                    public void onComplete(String result) {
                                        // 取消下载
                                        downloadQueue.enqueueCmd(model, DownloadQueueActions.CANCELDOWNLOAD);
                                    }
                                });
                        dialog.show();
                        return true;
                    }
                });
            } else if (downloadQueue.getPendingState(model.getAppidentity()) == DownloadQueue.PENDINGSTATUS_PENDING) {
                // A queued item shows the waiting text. A click sends the pending-pause command,
                // so the item moves toward the paused branch above.
                viewHolder.statusView.setVisibility(View.VISIBLE);

                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.statusText.setText(mContext.getString(R.string.gamehall_waiting_text));
                viewHolder.statusLogo.setVisibility(View.VISIBLE);
                viewHolder.statusLogo.setImageResource(R.drawable.gamehall_game_status_paused);

                // 点击取消排队
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadQueue.enqueueCmd(model, DownloadQueueActions.PENDINGPAUSEACTION);
                        // 点击统计
                        addStatLog(pos);
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        CommonDialog dialog = new CommonDialog(mInstance,
                                R.layout.gamehall_confirm_dialog,
                                "是否取消下载？", "是", "否",
                                new CommonDialog.CallBack() {

                                    @Override
                                    public void onCancel() {

                                    }

                                    @Override
                                    public void onComplete(String result) {
                                        // 取消下载
                                        downloadQueue.enqueueCmd(model, DownloadQueueActions.CANCELDOWNLOAD);
                                    }
                                });
                        dialog.show();
                        return true;
                    }
                });
            }
        } else {
            // 为当前View获取适配器缓存信息
            adapterCacheInfo = AdapterCache.adapterCache.get(model.getAppidentity());

            // 如果下载中则显示状态信息，否则继续展现默认按钮
            if (adapterCacheInfo != null) {
                // Copied out at bind time; listeners in this block use the downloadId and entry
                // captured here, which stay usable after a click removes the entry from the cache.
                long totalBytes = adapterCacheInfo.totalBytes;
                long currentBytes = adapterCacheInfo.currentBytes;
                final long downloadId = adapterCacheInfo.downloadId;
                final AdapterCacheInfo cacheInfo = adapterCacheInfo;

                // The status is compared with DownloadManager constants plus one extra code
                // handled below. Statuses with no case draw nothing and set no listener.
                switch (adapterCacheInfo.status) {
                    // A finished download shows install. A click opens the bound entry's package,
                    // and only if opening fails are the download, cache entry and last action
                    // dropped.
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // 点击时进入安装流程
                        viewHolder.statusView.setVisibility(View.VISIBLE);

                        viewHolder.statusText.setVisibility(View.VISIBLE);
                        viewHolder.statusText.setText("安装");
                        viewHolder.statusLogo.setVisibility(View.VISIBLE);
                        viewHolder.statusLogo.setImageResource(R.drawable.gamehall_game_status_start);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The bound entry is used: a status change redraws the item, and a
                                // failed open below removes the entry from the cache.
                                if (!GameUtils.openCurrentDownload(mInstance, cacheInfo)) {
                                    // 打开安装包失败
                                    mInstance.getBaseApplication().getDownloadManager()
                                            .remove(downloadId);
                                    // Removing the cache entry and the last action means the next
                                    // redraw falls through to the download branch at the end.
                                    AdapterCache.adapterCache.remove(model.getAppidentity());
                                    downloadQueue.lastActionMap.remove(model.getAppidentity());
                                }

                                // 点击统计
                                addStatLog(pos);
                            }
                        });
                        break;

                    // A failed download offers a retry, which reuses the same downloadId rather
                    // than starting a new download.
                    case DownloadManager.STATUS_FAILED:
                        // 点击时重试
                        viewHolder.statusView.setVisibility(View.VISIBLE);

                        viewHolder.statusText.setVisibility(View.VISIBLE);
                        viewHolder.statusText.setText("重试");
                        viewHolder.statusLogo.setVisibility(View.VISIBLE);
                        viewHolder.statusLogo.setImageResource(R.drawable.gamehall_game_status_refresh);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 添加一个重试动作到下载队列
                                downloadQueue.enqueueCmd(model, DownloadQueueActions.RESTARTDOWNLOADACTION, downloadId);
                                // 点击统计
                                addStatLog(pos);
                            }
                        });
                        view.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                CommonDialog dialog = new CommonDialog(mInstance,
                                        R.layout.gamehall_confirm_dialog,
                                        "是否取消下载？", "是", "否",
                                        new CommonDialog.CallBack() {

                                            @Override
                                            public void onCancel() {

                                            }

                                            @Override
                                            public void onComplete(String result) {
                                                // 取消下载
                                                downloadQueue.enqueueCmd(model, DownloadQueueActions.CANCELDOWNLOAD, downloadId);
                                            }
                                        });
                                dialog.show();
                                return true;
                            }
                        });
                        break;

                    // A paused download shows paused. A click resumes it by downloadId, and a
                    // confirmed long press cancels it.
                    case DownloadManager.STATUS_PAUSED:
                        // 点击时恢复下载
                        viewHolder.statusView.setVisibility(View.VISIBLE);

                        viewHolder.statusText.setVisibility(View.VISIBLE);
                        viewHolder.statusText.setText("已暂停");
                        viewHolder.statusLogo.setVisibility(View.VISIBLE);
                        viewHolder.statusLogo.setImageResource(R.drawable.gamehall_game_status_paused);

                        // 上一次操作不是暂停时，页面刷新后补发暂停命令
                        if (downloadQueue.lastActionMap.containsKey(model.getAppidentity())) {
                            // Runs during binding, so every redraw of this cell re-sends a pause
                            // while the last recorded action is something other than pause. With
                            // no recorded action, nothing is sent.
                            if (!downloadQueue.lastActionMap.get(model.getAppidentity()).equals(DownloadQueueActions.PAUSEDOWNLOADACTION))
                                downloadQueue.enqueueCmd(model, DownloadQueueActions.PAUSEDOWNLOADACTION, downloadId);

                        }

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.i("下载ID " + downloadId);
                                // 添加一个恢复下载任务到下载队列
                                downloadQueue.enqueueCmd(model, DownloadQueueActions.RESUMEDOWNLOADACTION,
                                        downloadId);
                                // 点击统计
                                addStatLog(pos);
                            }
                        });

                        view.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                CommonDialog dialog = new CommonDialog(mInstance,
                                        R.layout.gamehall_confirm_dialog,
                                        "是否取消下载？", "是", "否",
                                        new CommonDialog.CallBack() {

                                            @Override
                                            public void onCancel() {

                                            }

                                            @Override
                                            public void onComplete(String result) {
                                                // 取消下载
                                                downloadQueue.enqueueCmd(model, DownloadQueueActions.CANCELDOWNLOAD, downloadId);
                                            }
                                        });
                                dialog.show();
                                return true;
                            }
                        });
                        break;

                    // A running download shows its truncated percentage from the bytes copied at
                    // bind time, for example 512 of 2048 bytes shows "25%". A click pauses it, and
                    // a confirmed long press cancels it.
                    case DownloadManager.STATUS_RUNNING:
                        // 点击时暂停
                        viewHolder.statusView.setVisibility(View.VISIBLE);

                        viewHolder.statusText.setVisibility(View.VISIBLE);
                        viewHolder.statusLogo.setVisibility(View.VISIBLE);

                        viewHolder.statusText.setText(getProgressValue(totalBytes, currentBytes) + "%");
                        viewHolder.statusLogo.setImageResource(R.drawable.gamehall_game_status_downloading);

                        // 点击时暂停下载，再次点击当前按钮时会在该状态则恢复下载
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Logs the id being paused before the pause command is enqueued.
                                Log.i("暂停ID " + downloadId);
                                downloadQueue.enqueueCmd(model, DownloadQueueActions.PAUSEDOWNLOADACTION,
                                        downloadId);
                                // 点击统计
                                addStatLog(pos);
                            }
                        });
                        view.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                CommonDialog dialog = new CommonDialog(mInstance,
                                        R.layout.gamehall_confirm_dialog,
                                        "是否取消下载？", "是", "否",
                                        new CommonDialog.CallBack() {

                                            @Override
                                            public void onCancel() {

                                            }

                                            @Override
                                            public void onComplete(String result) {
                                                // 取消下载
                                                downloadQueue.enqueueCmd(model, DownloadQueueActions.CANCELDOWNLOAD, downloadId);
                                            }
                                        });
                                dialog.show();
                                return true;
                            }
                        });
                        break;

                    // A pending download gets no listener and no status widget, and the clickable
                    // flag set after all branches keeps the cell inert.
                    case DownloadManager.STATUS_PENDING:
                        // 点击后无反应
                        clickable = false;
                        viewHolder.statusView.setVisibility(View.GONE);
                        break;

                    // Shows start. A click launches the package when it is installed, or else
                    // checks that the downloaded file is still present.
                    case 32:
                        // 已安装则直接启动，否则检查安装包是否还在
                        viewHolder.statusView.setVisibility(View.VISIBLE);

                        viewHolder.statusText.setVisibility(View.VISIBLE);
                        viewHolder.statusText.setText("开始");
                        viewHolder.statusLogo.setVisibility(View.VISIBLE);
                        viewHolder.statusLogo.setImageResource(R.drawable.gamehall_game_status_start);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Installation is checked at click time, so a package removed
                                // after the cell was drawn falls through to the file check.
                                if (InstalledUtils.isInstalled(mInstance, model.getAppidentity())) {
                                    CommonUtils.openGame(mInstance, model.getAid(), model.getAppidentity());

                                    // 更新数据库，增游戏可启动
                                    GamePlayUtils.addPlayLog(mInstance, model);

                                    // 点击统计
                                    addStatLog(pos);
                                } else {
                                    // Reads the bound entry's local URI; opening it for reading and
                                    // closing it at once only checks that the downloaded file still
                                    // exists.
                                    Uri uri = Uri.parse(cacheInfo.localUriString);
                                    try {
                                        // openFileDescriptor throws when the file cannot be
                                        // opened, and the handler treats that as the file being
                                        // gone.
                                        mContext.getContentResolver().openFileDescriptor(uri, "r").close();
                                    } catch (IOException e) {
                                        // 安装包已丢失，清除下载记录
                                        mInstance.getBaseApplication().getDownloadManager()
                                                .remove(downloadId);
                                        // Clearing the cache entry and last action sends the cell
                                        // back to the download branch on its next redraw;
                                        // returning here skips the uninstalled toast.
                                        AdapterCache.adapterCache.remove(model.getAppidentity());
                                        downloadQueue.lastActionMap.remove(model.getAppidentity());
                                        Toast.makeText(mInstance,
                                                mInstance.getString(R.string.dialog_file_missing_body), Toast.LENGTH_SHORT)
                                                .show();
                                        return;
                                    }
                                    // The file exists but the app is not installed: a toast says
                                    // so, and setStatusSuccess is called with the bound
                                    // downloadId. No statistic is recorded on this path.
                                    Toast.makeText(mInstance,
                                            mInstance.getString(R.string.gamehall_application_already_uninstalled), Toast.LENGTH_SHORT)
                                            .show();
                                    mInstance.getBaseApplication().getDownloadManager()
                                            .setStatusSuccess(downloadId);
                                }
                            }
                        });
                        break;

                    // Unknown statuses keep the clickable flag true with no listener attached.
                    default:
                        break;
                }
            } else {
                // 已玩过的客户端游戏直接启动
                if (!CommonUtils.isSDKMode(mContext) && playedDBHelper.isHaving(model.getAid(), model.getAppidentity(), model.getKind()) && model.getKind().equals("0")) {
                    // Outside SDK mode, a kind "0" game found in the played-games table launches
                    // directly with no status widget and no new play log. The SDK check comes
                    // first, so the table is not queried in SDK mode.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 直接运行B包
                            CommonUtils.openGame(mInstance, model.getAid(), model.getAppidentity());

                            // 点击统计
                            addStatLog(pos);
                        }
                    });
                } else {
                    // 点击后添加到下载队列
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The download is refused when the URL or identity is empty or the URL
                            // does not end in ".apk". The toast path returns before the statistic,
                            // so only valid enqueues are counted. The check runs at click time on
                            // the current model values.
                            if (TextUtils.isEmpty(model.getDownloadUrl()) || TextUtils.isEmpty(model.getAppidentity()) || !model.getDownloadUrl().endsWith(".apk")) {
                                Toast.makeText(mContext, mContext.getString(R.string.gamehall_cannot_download), Toast.LENGTH_LONG)
                                        .show();

                                return;
                            } else {
                                // 添加到下载队列
                                downloadQueue.enqueueCmd(model, DownloadQueueActions.STARTDOWNLOADACTION);
                            }

                            // 点击统计
                            addStatLog(pos);
                        }
                    });

                    // 长按确认后开始下载
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // A long press asks for confirmation and then applies the same
                            // validation as a click. A confirmed start records no statistic.
                            CommonDialog dialog = new CommonDialog(mInstance,
                                    R.layout.gamehall_confirm_dialog,
                                    "是否开始下载游戏？", "下载", "取消",
                                    new CommonDialog.CallBack() {

                                        @Override
                                        public void onCancel() {

                                        }

                                        @Override
                                        public void onComplete(String result) {
                                            if (TextUtils.isEmpty(model.getDownloadUrl()) || TextUtils.isEmpty(model.getAppidentity()) || !model.getDownloadUrl().endsWith(".apk")) {
                                                Toast.makeText(mContext, mContext.getString(R.string.gamehall_cannot_download), Toast.LENGTH_LONG)
                                                        .show();
                                            } else {
                                                // 添加到下载队列
                                                downloadQueue.enqueueCmd(model, DownloadQueueActions.STARTDOWNLOADACTION);
                                            }
                                        }
                                    });
                            dialog.show();
                            return true;
                        }
                    });
                }
            }
        }
        // Runs after every listener is set, because each setOnClickListener call marks the view
        // clickable again and would otherwise override the false chosen for STATUS_PENDING.
        view.setClickable(clickable);

        // The returned view is the inflated or recycled cell, fully rebound for this position.
        return view;
    }

    /**
     * Only swaps the list reference. The caller needs to call notifyDataSetChanged for the grid to
     * redraw, and getCount applies the cap to the new list.
     */
    public void setGameList(ArrayList<GameModel> gameList) {
        this.totalList = gameList;
    }
}
