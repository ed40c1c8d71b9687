/*
 * Shows one game's detail screen and keeps its download or start button in step with download
 * state. The game arrives as a parcelable in the launching intent and is re-read on every resume.
 * setGameInfo then fills the title, size, rank, logo and description, and builds the screenshot
 * gallery and recommendation grid from cached JSON. onResume also starts AsyncLoader, which
 * refreshes both caches off the UI thread and then redraws the gallery and grid from them. For
 * games whose kind is not "1", the handler is registered with the DownloadQueue singleton from
 * onResume until onPause; on each NOTIFYUPDATE it rebuilds the download button's text, background,
 * progress and click action from the queue's pending state or the AdapterCache entry keyed by the
 * game's identity.
 */
package cn.galvevio.youxi.app.game;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.DownloadQueueActions;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.BitmapUtils;
import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @info 游戏详情页
 * 
 */
public class GameDetailsActivity extends BaseActivity {

    /**
     * This activity itself, set in onCreate; used as the Context for helpers and for
     * getBaseApplication and authorize.
     */
    private BaseActivity mContext;
    /**
     * Created in onCreate with a default logo drawable; setGameInfo uses it to load the game logo.
     */
    private ImageLoader mImageLoader;

    // 返回和右边按钮和文字
    private ImageButton mBackBtn = null;
    private Button mRightBtn = null;
    /**
     * Visible from initView until AsyncLoader finishes, or hidden at once in onResume when there
     * is no network.
     */
    private ProgressBar mTitleProgressBar = null;
    private TextView mTitleView = null;

    /**
     * Scrolled to the top on each resume, then back to mScrollY once AsyncLoader has redrawn the
     * content.
     */
    private ScrollView mScrollView;
    // 触摸时记录的Y坐标，加载完成后滚动到该位置
    private int mScrollY = 0;

    // Gallery滑动的位置
    private int mGalleryIndex = 0;

    private TextView mGameTitleView;
    private GameRankView mGameRankView;
    private TextView mGameSizeView;
    private TextView mGameDescriptionView;
    private ImageView mGameLogoView;
    private ImageView mGameDescriptionIndicateView;
    private GridView mRecommendGridView;
    private ViewGroup mGameDetailGalleryWrapper;
    private Gallery mGameDetailGallery;
    /**
     * Exactly one of these two buttons is visible, chosen in setGameInfo; the handler only
     * restyles this one.
     */
    private Button mApkGameBtn;
    private Button mStartGameBtn;

    // 进度图
    private ProgressBar mProgressBar;
    private TextView mProgressRate;
    private TextView mProgressStatus;
    /**
     * Holds the progress bar, rate and status; shown while a download runs or right after a start,
     * resume or retry click, hidden in every other state.
     */
    private ViewGroup mProgressView;

    // 得到的Game信息
    private GameModel mGameModel = null;

    /**
     * Created on the first setDetailGallery call that finds screenshots; later calls only swap its
     * data.
     */
    private GameDetailGalleryAdapter mDetailGalleryAdapter;
    private GameDetailGridViewAdapter mRmdAdapter;

    /**
     * True while the description shows the shortened text; setGameDescription flips it on each
     * call.
     */
    private boolean mIsDescriptionShort = false;
    private boolean mIsLogoLoaded = false;

    /**
     * Replaced by a new task on every resume that has network; onDestroy cancels the latest one.
     */
    private AsyncLoader mAsyncLoader = null;

    /**
     * Read by setDetailGallery to fetch the cached appinfo body by key.
     */
    private CacheDBHelper mCacheDB = null;
    /**
     * Consulted by the start-button logic to see whether this game was played before.
     */
    private PlayGamesDBHelper playedDBHelper = null;
    /**
     * Set once in onCreate from CommonUtils.isSDKMode; changes how the start button picks its
     * action.
     */
    boolean isSDKMode = false;
    /**
     * The AdapterCache entry most recently read by the handler or a click on the paused-pending
     * button; may be null when the game has no tracked download.
     */
    private AdapterCacheInfo adapterCacheInfo;

    /**
     * Assigned only in onResume and only for games whose kind is not "1"; the handler uses it, and
     * it is registered only in that same case.
     */
    private DownloadQueue downloadQueue;
    /**
     * Copy of the game's appidentity set in setGameInfo; the handler uses it as the key into the
     * queue's pending state and AdapterCache.
     */
    private String mPackageName;

    /**
     * Created while the activity is constructed on the UI thread, so it is bound to the main
     * looper and handleMessage may touch views directly.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // Only NOTIFYUPDATE is handled; every other message goes straight to
            // super.handleMessage.
            switch (msg.what) {
            case DownloadQueue.NOTIFYUPDATE:
                Log.i("进入游戏详情页面的handler执行", "进入游戏详情页面的handler执行");

                // Each branch calls setBackgroundResource, which can reset a view's padding to the
                // drawable's own padding, so these values are reapplied right after every
                // background change.
                int padding_top = (int) getResources().getDimension(
                        R.dimen.gamehall_btn_top);
                int padding_bottom = (int) getResources().getDimension(
                        R.dimen.gamehall_btn_bottom);
                int padding_left = (int) getResources().getDimension(
                        R.dimen.gamehall_btn_left);
                int padding_right = (int) getResources().getDimension(
                        R.dimen.gamehall_btn_right);

                // Disabled while its state is rebuilt; setOnClickListener makes a view clickable
                // again, so the final setClickable(clickable) below decides the result.
                mApkGameBtn.setClickable(false);
                // Stays true in every state except STATUS_PENDING, which leaves the button
                // disabled.
                boolean clickable = true;
                // States kept by the queue before a download exists or before install take
                // priority over the AdapterCache entry.
                if (downloadQueue.shouldShowPendingState(mPackageName)) {
                    // 下载前或安装前的状态更新

                    if (downloadQueue.getPendingState(mPackageName) == DownloadQueue.PENDINGSTATUS_PAUSED) {

                        mApkGameBtn.setText(mContext
                                .getString(R.string.gamehall_pause_text));
                        mProgressView.setVisibility(View.GONE);
                        mApkGameBtn
                                .setBackgroundResource(R.drawable.gamehall_game_pause);
                        mApkGameBtn.setPadding(padding_left, padding_top,
                                padding_right, padding_bottom);
                        // A click resumes the pending entry, passing the download id only when
                        // AdapterCache already has an entry for this game.
                        mApkGameBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // mPackageName holds the same appidentity, so this is the key the
                                // else branch uses.
                                adapterCacheInfo = AdapterCache.adapterCache
                                        .get(mGameModel.getAppidentity());
                                if (adapterCacheInfo == null) {
                                    downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.PENDINGRESUMEACTION);
                                } else {
                                    final long downloadId = adapterCacheInfo.downloadId;
                                    downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.PENDINGRESUMEACTION,
                                            downloadId);
                                }

                            }
                        });

                    } else if (downloadQueue.getPendingState(mPackageName) == DownloadQueue.PENDINGSTATUS_PENDING) {

                        mApkGameBtn.setText(mContext
                                .getString(R.string.gamehall_waiting_text));
                        mProgressView.setVisibility(View.GONE);
                        mApkGameBtn
                                .setBackgroundResource(R.drawable.gamehall_game_download);
                        mApkGameBtn.setPadding(padding_left, padding_top,
                                padding_right, padding_bottom);
                        // Tapping while queued asks the queue to pause the pending entry.
                        mApkGameBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.PENDINGPAUSEACTION);
                            }
                        });

                    }

                } else {
                    // A null entry means the queue has no tracked download for this game, which
                    // leads to the plain download button at the end.
                    adapterCacheInfo = AdapterCache.adapterCache.get(mPackageName);

                    if (adapterCacheInfo != null) {
                        final long totalBytes = adapterCacheInfo.totalBytes;
                        final long currentBytes = adapterCacheInfo.currentBytes;
                        final long downloadId = adapterCacheInfo.downloadId;
                        // Copied into final locals so the click listeners created below keep this
                        // update's values even after adapterCacheInfo is replaced by a later
                        // update.
                        final AdapterCacheInfo cacheInfo = adapterCacheInfo;

                        // Each case sets text, background, padding, progress visibility and a new
                        // click listener; a status matching no case changes nothing but the
                        // clickable flag.
                        switch (adapterCacheInfo.status) {
                        case DownloadManager.STATUS_RUNNING:
                            Log.i("fuckin游戏详情页面的DownloadManager.STATUS_RUNNING",
                                    "fuckin游戏详情页面的DownloadManager.STATUS_RUNNING");
                            mApkGameBtn.setText(mContext
                                    .getString(R.string.gamehall_pause_text));
                            mProgressView.setVisibility(View.VISIBLE);
                            mApkGameBtn
                                    .setBackgroundResource(R.drawable.gamehall_game_download);
                            mApkGameBtn.setPadding(padding_left, padding_top,
                                    padding_right, padding_bottom);
                            // 设置progress值
                            int runningProgress = getProgressValue(totalBytes, currentBytes);
                            // For example, 3,000,000 of 12,000,000 bytes gives 25, shown as "25%".
                            mProgressBar.setProgress(runningProgress);
                            mProgressRate.setText(runningProgress + "%");

                            mProgressStatus.setText(mContext
                                    .getString(R.string.gamehall_downloading_text));
                            // A tap pauses the running download by its id.
                            mApkGameBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Log.i("暂停ID " + downloadId);
                                    downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.PAUSEDOWNLOADACTION,
                                            downloadId);
                                }
                            });
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            Log.i("fuckin游戏详情页面的DownloadManager.STATUS_PAUSED",
                                    "fuckin游戏详情页面的DownloadManager.STATUS_PAUSED");
                            mApkGameBtn.setText(mContext
                                    .getString(R.string.gamehall_resume_text));
                            mApkGameBtn
                                    .setBackgroundResource(R.drawable.gamehall_game_download);
                            mApkGameBtn.setPadding(padding_left, padding_top,
                                    padding_right, padding_bottom);
                            mProgressView.setVisibility(View.GONE);
                            // 防止重复添加？
                            if (downloadQueue.lastActionMap
                                    .containsKey(mGameModel.getAppidentity())) {
                                // A pause command is queued again only when the last recorded
                                // action for this game is something other than a pause; with no
                                // recorded action, nothing is queued.
                                if (!downloadQueue.lastActionMap.get(
                                        mGameModel.getAppidentity()).equals(DownloadQueueActions.PAUSEDOWNLOADACTION)) {
                                    downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.PAUSEDOWNLOADACTION,
                                            downloadId);
                                }
                            }
                            // 设置progress值
                            int pausedProgress = getProgressValue(totalBytes, currentBytes);
                            mProgressBar.setProgress(pausedProgress);
                            mProgressRate.setText(pausedProgress + "%");
                            mProgressStatus
                                    .setText(mContext
                                            .getString(R.string.gamehall_paused_text));

                            // A tap resumes by download id and shows the progress view at once,
                            // before the next update arrives.
                            mApkGameBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Log.i("下载ID " + downloadId);
                                    downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.RESUMEDOWNLOADACTION,
                                            downloadId);
                                    mProgressView.setVisibility(View.VISIBLE);
                                }
                            });
                            break;
                        // A finished download offers install; the listener hands the whole cache
                        // entry to GameUtils.openCurrentDownload.
                        case DownloadManager.STATUS_SUCCESSFUL:
                            Log.i("fuckin游戏详情页面的DownloadManager.STATUS_SUCCESSFUL",
                                    "fuckin游戏详情页面的DownloadManager.STATUS_SUCCESSFUL");
                            mApkGameBtn.setText(mContext
                                    .getString(R.string.gamehall_install_text));
                            mProgressView.setVisibility(View.GONE);
                            mApkGameBtn
                                    .setBackgroundResource(R.drawable.gamehall_game_download);
                            mApkGameBtn.setPadding(padding_left, padding_top,
                                    padding_right, padding_bottom);
                            mApkGameBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    boolean success = GameUtils.openCurrentDownload(
                                            mContext, cacheInfo);
                                    // When opening fails, the download is dropped from the
                                    // download manager, AdapterCache and lastActionMap, so the
                                    // next update finds no entry and shows the download button.
                                    if (!success) {
                                        mContext.getBaseApplication()
                                                .getDownloadManager()
                                                .remove(downloadId);
                                        AdapterCache.adapterCache
                                                .remove(mGameModel
                                                        .getAppidentity());
                                        downloadQueue.lastActionMap
                                                .remove(mGameModel
                                                        .getAppidentity());
                                        return;
                                    }

                                }
                            });
                            break;

                        // A tap restarts the failed download under the same id.
                        case DownloadManager.STATUS_FAILED:
                            Log.i("fuckin游戏详情页面的DownloadManager.STATUS_FAILED",
                                    "fuckin游戏详情页面的DownloadManager.STATUS_FAILED");
                            mApkGameBtn.setText(mContext
                                    .getString(R.string.gamehall_retry_text));
                            mProgressView.setVisibility(View.GONE);
                            mApkGameBtn
                                    .setBackgroundResource(R.drawable.gamehall_game_download);
                            mApkGameBtn.setPadding(padding_left, padding_top,
                                    padding_right, padding_bottom);

                            mApkGameBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.RESTARTDOWNLOADACTION,
                                            downloadId);
                                    mProgressView.setVisibility(View.VISIBLE);

                                }
                            });
                            break;

                        // The button keeps the text and listener from the previous update; only
                        // clickable changes, so it cannot be tapped until another status arrives.
                        case DownloadManager.STATUS_PENDING:
                            clickable = false;
                            Log.i("fuckin游戏详情页面的DownloadManager.STATUS_PENDING",
                                    "fuckin游戏详情页面的DownloadManager.STATUS_PENDING");

                            break;
                        // This status offers to start the game; the listener checks install state
                        // when tapped, not when this update runs.
                        case 32:
                            Log.e("详情页下载按钮被更新成开始", "详情页下载按钮被更新成开始");
                            mApkGameBtn.setText(mContext
                                    .getString(R.string.gamehall_startgame_text));
                            mProgressView.setVisibility(View.GONE);
                            mApkGameBtn
                                    .setBackgroundResource(R.drawable.gamehall_game_download);
                            mApkGameBtn.setPadding(padding_left, padding_top,
                                    padding_right, padding_bottom);

                            mApkGameBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // If installed, the game opens by aid and package, and the
                                    // play is logged.
                                    if (InstalledUtils.isInstalled(mContext,
                                            mPackageName)) {
                                        CommonUtils.openGame(
                                                GameDetailsActivity.this,
                                                mGameModel.getAid(),
                                                mPackageName);
                                        GamePlayUtils.addPlayLog(mContext,
                                                mGameModel);
                                    } else {

                                        // Not installed: the downloaded file's uri from the cache
                                        // entry is checked before anything else.
                                        Uri uri = Uri
                                                .parse(cacheInfo.localUriString);
                                        // 判断 uri 是否有效
                                        try {
                                            // Opening and closing a read descriptor proves the
                                            // file is still there; FileNotFoundException must be
                                            // caught before IOException, its superclass, and both
                                            // failures clean up the same three stores and show the
                                            // file-missing toast.
                                            mContext.getContentResolver()
                                                    .openFileDescriptor(uri,
                                                            "r").close();
                                        } catch (FileNotFoundException e) {
                                            mContext.getBaseApplication()
                                                    .getDownloadManager()
                                                    .remove(downloadId);
                                            AdapterCache.adapterCache
                                                    .remove(mGameModel
                                                            .getAppidentity());
                                            downloadQueue.lastActionMap
                                                    .remove(mGameModel
                                                            .getAppidentity());
                                            Toast.makeText(
                                                    mContext,
                                                    mContext.getString(R.string.dialog_file_missing_body),
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        } catch (IOException e) {
                                            mContext.getBaseApplication()
                                                    .getDownloadManager()
                                                    .remove(downloadId);
                                            AdapterCache.adapterCache
                                                    .remove(mGameModel
                                                            .getAppidentity());
                                            downloadQueue.lastActionMap
                                                    .remove(mGameModel
                                                            .getAppidentity());
                                            Toast.makeText(
                                                    mContext,
                                                    mContext.getString(R.string.dialog_file_missing_body),
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // The file exists but the app is not installed, so the
                                        // user is told it was uninstalled.
                                        Toast.makeText(
                                                mContext,
                                                mContext.getString(R.string.gamehall_application_already_uninstalled),
                                                Toast.LENGTH_SHORT).show();
                                        // The download is then passed to setStatusSuccess on the
                                        // application's download manager.
                                        mContext.getBaseApplication()
                                                .getDownloadManager()
                                                .setStatusSuccess(downloadId);

                                    }
                                }
                            });
                            break;
                        }
                    } else {

                        // With no queue state and no cache entry the button offers a fresh
                        // download.
                        mApkGameBtn.setText(mContext
                                .getString(R.string.gamehall_download_text));
                        mProgressView.setVisibility(View.GONE);
                        mApkGameBtn
                                .setBackgroundResource(R.drawable.gamehall_game_download);
                        mApkGameBtn.setPadding(padding_left, padding_top,
                                padding_right, padding_bottom);
                        mApkGameBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                // Download starts only when both the URL and the identity are
                                // non-empty and the URL ends in ".apk"; a URL ending in ".zip",
                                // for example, gets the cannot-download toast.
                                if (TextUtils.isEmpty(mGameModel
                                        .getDownloadUrl())
                                        || TextUtils.isEmpty(mGameModel
                                                .getAppidentity())
                                        || !mGameModel.getDownloadUrl()
                                                .endsWith(".apk")) {
                                    Toast.makeText(
                                            mContext,
                                            mContext.getString(R.string.gamehall_cannot_download),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    // Starts the download through the queue and shows the progress
                                    // view at once; the button is rebuilt on the next
                                    // NOTIFYUPDATE.
                                    downloadQueue.enqueueCmd(mGameModel, DownloadQueueActions.STARTDOWNLOADACTION);
                                    mProgressView.setVisibility(View.VISIBLE);
                                }

                            }
                        });

                    }
                }
                // Applied after all listeners are set, so the STATUS_PENDING case really ends
                // disabled.
                mApkGameBtn.setClickable(clickable);
            }
            // Runs for every message, including NOTIFYUPDATE.
            super.handleMessage(msg);
        }
    };

    /**
     * Re-read on every resume; if the intent carries no "gameModel", mGameModel keeps its previous
     * value, which is null on the first resume.
     */
    private void getInitInfo() {
        Bundle bundle = getIntent().getExtras();

        if (bundle != null && bundle.containsKey("gameModel")) {
            mGameModel = bundle.getParcelable("gameModel");
        }
    }

    /**
     * Percent done, 0 to 100 for currentBytes within totalBytes; a total of zero or less, such as
     * an unknown size, gives 0 instead of dividing by zero.
     */
    private int getProgressValue(long totalBytes, long currentBytes) {

        // The product is computed in long, so large byte counts do not overflow before the
        // division: 1,500,000,000 of 3,000,000,000 gives 50.
        return totalBytes <= 0 ? 0 : (int) (currentBytes * 100 / totalBytes);
    }

    /**
     * Looks up every view and wires listeners; onCreate calls it before any code that reads these
     * fields.
     */
    private void initView() {
        mTitleView = (TextView) findViewById(R.id.gamehall_pagename);
        mTitleView.setText(getString(R.string.gamehall_game_detail));

        mBackBtn = (ImageButton) findViewById(R.id.gamehall_leftBtn);
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setBackgroundResource(R.drawable.gamehall_title_back_btn);

        mRightBtn = (Button) findViewById(R.id.gamehall_rightBtn);
        mRightBtn.setVisibility(View.INVISIBLE);

        mTitleProgressBar = (ProgressBar) findViewById(R.id.gamehall_rightProgress);
        // Shows loading progress in the title bar until data arrives.
        mTitleProgressBar.setVisibility(View.VISIBLE);

        mScrollView = (ScrollView) findViewById(R.id.view_scrollView);
        // Records the scroll position at the latest touch, which onPostExecute later restores with
        // scrollTo. Returning false lets the ScrollView still handle the touch.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mScrollY = v.getScrollY();
                return false;
            }
        });
        mGameTitleView = (TextView) findViewById(R.id.game_title);
        mGameRankView = (GameRankView) findViewById(R.id.game_rank);
        mGameSizeView = (TextView) findViewById(R.id.game_size);
        mGameDescriptionView = (TextView) findViewById(R.id.game_description);
        mGameLogoView = (ImageView) findViewById(R.id.game_logo);
        mGameDescriptionIndicateView = (ImageView) findViewById(R.id.game_description_indicate);
        mRecommendGridView = (GridView) findViewById(R.id.game_detail_recommend);

        mGameDetailGalleryWrapper = (ViewGroup) findViewById(R.id.game_detail_gallery_wrapper);
        mGameDetailGallery = (Gallery) findViewById(R.id.game_detail_gallery);

        // All of these views share one listener that dispatches on the view id.
        mBackBtn.setOnClickListener(listener);
        mGameDescriptionIndicateView.setOnClickListener(listener);

        // 下载进度条
        mProgressView = (ViewGroup) findViewById(R.id.game_down_progress_view);
        mProgressBar = (ProgressBar) findViewById(R.id.game_progressbar);
        mProgressRate = (TextView) findViewById(R.id.game_progressate);
        mProgressStatus = (TextView) findViewById(R.id.game_progressstatus);
        // The shared listener has no branch for this id or for the APK button, so clicks on them
        // do nothing until the handler installs the APK button's own listener.
        mProgressView.setOnClickListener(listener);

        // 底部开始游戏按钮
        mApkGameBtn = (Button) findViewById(R.id.gamehall_apk_btn);
        mStartGameBtn = (Button) findViewById(R.id.gamehall_web_btn);
        mApkGameBtn.setOnClickListener(listener);
        mStartGameBtn.setOnClickListener(listener);
    }

    /**
     * Handles back, the description toggle and the start button; the start button tries direct
     * launch cases first and falls back to the web page.
     */
    private android.view.View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.gamehall_leftBtn) {
                finish();
            } else if (v.getId() == R.id.game_description_indicate) {
                setGameDescription();
            } else if (v.getId() == R.id.gamehall_web_btn) {

                // 如果我自己是属于SDK游戏，并且我正在运行我自己，直接运行我自己
                if (isSDKMode
                        && mGameModel.getAppidentity().equals(
                                mContext.getPackageName())) {
                    // SDK mode where the game is this app itself: open it directly and log the
                    // play.
                    CommonUtils.openGame(GameDetailsActivity.this,
                            mGameModel.getAid(), mGameModel.getAppidentity());
                    GamePlayUtils.addPlayLog(mContext, mGameModel);
                } else if (!isSDKMode
                        && playedDBHelper.isHaving(mGameModel.getAid(),
                                mGameModel.getAppidentity(), mGameModel.getKind())
                        && mGameModel.getKind().equals("0")
                        && InstalledUtils.isInstalled(mContext,
                                mGameModel.getAppidentity())) {
                    // 非SDK模式下，玩过且已安装的APK游戏，直接打开
                    CommonUtils.openGame(GameDetailsActivity.this,
                            mGameModel.getAid(), mGameModel.getAppidentity());
                    // In non-SDK mode, a kind "0" game that the played-games store knows and that
                    // is installed opens directly.
                    GamePlayUtils.addPlayLog(mContext, mGameModel);
                } else if (mGameModel.getKind().equals("0")
                        && InstalledUtils.isInstalled(
                                mContext, mGameModel.getAppidentity())) {
                    // 这台机子上已安装这个APK游戏，直接开始
                    CommonUtils.openGame(GameDetailsActivity.this,
                            mGameModel.getAid(), mGameModel.getAppidentity());
                    // Any kind "0" game installed on the device opens directly, whatever the mode
                    // or play history.
                    GamePlayUtils.addPlayLog(mContext, mGameModel);
                } else if (Wyx.getInstance().isLogin(mContext)) {
                    // 如果都不满足，但是是登录的，则走网页
                    nextPage(WebGameActivity.class, mGameModel, "webgamemodel");
                    // Otherwise, if Wyx reports a login, WebGameActivity opens with the model
                    // under the "webgamemodel" key.
                    GamePlayUtils.addPlayLog(mContext, mGameModel);
                } else {
                    // 未登录的处理
                    mContext.authorize(new AuthCallBack() {
                        @Override
                        public void authSuccess() {
                            // Without a login, authorize runs first and the web page opens only
                            // from its success callback, so nothing opens if authorization does
                            // not succeed.
                            nextPage(WebGameActivity.class, mGameModel,
                                    "webgamemodel");
                            GamePlayUtils.addPlayLog(mContext, mGameModel);
                        }
                    });
                }
            }
        }
    };

    /**
     * 
     * @info 禁止ScrollView 中 Grid View滑动
     * 
     */
    private View.OnTouchListener forbidScroll() {
        // Attached to the recommendation grid so the surrounding ScrollView does all the
        // scrolling.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning true consumes move events so the grid does not scroll; other events
                // return false so taps still reach the grid.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;// 禁止滑动
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Toggles between the full description and a shortened one, and swaps the indicator icon to
     * match.
     */
    private void setGameDescription() {
        if (mIsDescriptionShort) {// 当前是缩短状态 变成全文显示状态
            mGameDescriptionView.setText(mGameModel.getDescription());
            mGameDescriptionIndicateView
                    .setImageResource(R.drawable.ghallhall_detail_description_less);
            mIsDescriptionShort = false;
        } else {
            // The shortened text comes from StringUtils.subString with a limit of 80.
            String des = StringUtils.subString(mGameModel.getDescription(), 80);
            mGameDescriptionView.setText(des);
            mGameDescriptionIndicateView
                    .setImageResource(R.drawable.ghallhall_detail_description_more);
            mIsDescriptionShort = true;
        }
    }

    /**
     * Fills the page from mGameModel; it runs on every resume and expects mGameModel to be
     * non-null.
     */
    private void setGameInfo() {
        // Kind is compared as a string, "1" and "0"; any other value counts as neither web nor APK
        // game.
        boolean isWebGame = mGameModel.getKind().equals("1");
        boolean isApkGame = mGameModel.getKind().equals("0");
        boolean hasInstalled = InstalledUtils.isInstalled(mContext,
                mGameModel.getAppidentity());
        // The start button shows for kind "1", for SDK mode when the game's identity equals this
        // app's package, and for installed kind "0" games; all other cases show the download
        // button.
        if (isWebGame
                || (isSDKMode && mGameModel.getAppidentity().equals(
                        mContext.getPackageName()))
                || (!isSDKMode
                        && isApkGame
                        && playedDBHelper.isHaving(mGameModel.getAid(),
                                mGameModel.getAppidentity(),
                                mGameModel.getKind()) && hasInstalled)
                || (isApkGame && hasInstalled)) {
            // 可直接开始的游戏显示开始按钮
            mApkGameBtn.setVisibility(View.GONE);
            mStartGameBtn.setVisibility(View.VISIBLE);
        } else {
            mApkGameBtn.setVisibility(View.VISIBLE);
            mStartGameBtn.setVisibility(View.GONE);
        }

        mGameTitleView.setText(mGameModel.getName());
        mGameSizeView.setText(CommonUtils.getGameSizeText(
                mGameModel.getKind(), mGameModel.getSize()));
        mGameRankView.setRanks(CommonUtils.getGameRank(mGameModel.getScore()));
        // The last argument to displayImage is chosen by mIsLogoLoaded; the aid and logo address
        // are passed unchanged.
        if (!mIsLogoLoaded) {
            // 首次进入此页面
            mImageLoader.displayImage(mGameModel.getAid(),
                    mGameModel.getLogo(), mGameLogoView, true);
        } else {
            mImageLoader.displayImage(mGameModel.getAid(),
                    mGameModel.getLogo(), mGameLogoView, false);
        }
        // Must be set before onResume sends the first NOTIFYUPDATE, because the handler keys all
        // lookups on it.
        mPackageName = mGameModel.getAppidentity();
        // Each resume shows the excerpt; only the user's tap on the indicator toggles it.
        mIsDescriptionShort = false;
        setGameDescription();

        // 游戏大图
        setDetailGallery();

        // 游戏推荐
        setRecommendView();

    }

    /**
     * Shows the screenshot gallery from the cached appinfo response, or hides it when that
     * response has no "resources" entries.
     */
    private void setDetailGallery() {
        // These five parameters match what requestAppinfo passes to CacheUtils.saveCache; keep the
        // two in step so the lookup key matches.
        Bundle cacheParam = new Bundle();
        cacheParam.putString("cmd", "appinfo");
        cacheParam.putString("ver", "1");
        cacheParam.putString("bid", mGameModel.getBizid());
        cacheParam.putString("apid", mGameModel.getAid());
        cacheParam.putString("d", PhoneUtils.getIMEI(mContext));
        // The parameters are turned into a single key for the cache database.
        String key = CommonUtils.encodeUrl(cacheParam);
        JSONObject jsonObject = JSONUtils.parse2JSONObject(mCacheDB.getBody(
                "get", "", key));

        // With no cached body, the gallery keeps the visibility onResume gave it and no adapter is
        // created.
        if (jsonObject == null) {
            return;
        }

        JSONArray data = null;
        // A missing or non-array "resources" leaves data null, which hides the gallery below.
        try {
            data = jsonObject.getJSONArray("resources");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty array hides it in the same way.
        if (data == null || data.length() == 0) {
            mGameDetailGallery.setVisibility(View.GONE);
            return;
        }

        mGameDetailGallery.setVisibility(View.VISIBLE);

        // First use creates the adapter at position 0; later calls keep the adapter and reuse the
        // saved position.
        if (mDetailGalleryAdapter == null) {
            mDetailGalleryAdapter = new GameDetailGalleryAdapter(this);
            mDetailGalleryAdapter.setData(data);
            mGameDetailGallery.setAdapter(mDetailGalleryAdapter);
            mGameDetailGallery.setSelection(0);
            mGalleryIndex = 0;
        } else {
            mDetailGalleryAdapter.setData(data);
            mDetailGalleryAdapter.notifyDataSetChanged();
            // Restores the screenshot the user last viewed when the gallery is refilled after
            // AsyncLoader finishes.
            mGameDetailGallery.setSelection(mGalleryIndex);
        }

        // 设置画廊背景
        mGameDetailGalleryWrapper.setBackgroundDrawable(BitmapUtils
                .createRepeater(this, R.drawable.ghallhall_detail_gallery_bg));
        // The wrapper and the gallery both get a tiled background built from the same drawable.
        mGameDetailGallery.setBackgroundDrawable(BitmapUtils.createRepeater(
                this, R.drawable.ghallhall_detail_gallery_bg));

        // Set again on each call, replacing the previous listener; it records every selection into
        // mGalleryIndex.
        mGameDetailGallery
                .setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id) {
                        // 通过滑动变量mGalleryIndex保存下滑动位置
                        mGalleryIndex = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

    }

    /**
     * Fills the recommendation grid from the cached recommend response; the parameters match
     * requestRecommendGames so both use the same cache entry.
     */
    private void setRecommendView() {
        // 构造请求recommend的参数
        Bundle recommendPar = new Bundle();
        recommendPar.putString("cmd", "recommend");
        recommendPar.putString("bid", mGameModel.getBizid());
        recommendPar.putString("apid", mGameModel.getAid());
        // The cached body is parsed into a JSON array and then into GameModel items for the grid.
        String cache = CacheUtils.getCache(mContext, recommendPar);

        JSONArray recommendData = JSONUtils.parse2JSONArray(cache);

        // 得到解析后的数据
        ArrayList<GameModel> data = GameUtils.parse2List(mContext,
                recommendData);

        // The adapter is created once; later calls only replace its data and redraw.
        if (mRmdAdapter == null) {
            mRmdAdapter = new GameDetailGridViewAdapter(mContext, data);
            mRecommendGridView.setAdapter(mRmdAdapter);
            // The scroll block is attached only once, together with the adapter.
            mRecommendGridView.setOnTouchListener(forbidScroll());
        } else {
            mRmdAdapter.setData(data);
            mRmdAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamehall_game_detail);
        Log.i("进入游戏详情页", "进入游戏详情页");
        // Must be set before the helpers below, which all take it as their Context.
        mContext = this;

        mImageLoader = new ImageLoader(mContext, R.drawable.gamehall_logo_default_80);
        mCacheDB = CacheDBHelper.getInstance(mContext);
        playedDBHelper = PlayGamesDBHelper.getInstance(mContext);
        // Fixed for the life of this activity; onResume does not recompute it.
        isSDKMode = CommonUtils.isSDKMode(mContext);
        // Runs before onResume, which reads mGameDetailGallery, mScrollView and the other views.
        initView();

        // The page-id resource is a comma-separated list; index 4 is used, so it must have at
        // least five entries.
        String[] pages = StringUtils.split(getString(R.string.gamehall_pages),
                ",");
        // LinkedHashMap keeps the fields in insertion order for the click-stat event.
        LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
        data.put("type", "location");
        data.put("pageId", pages[4]);
        data.put("columnId", "");
        data.put("locationId", "");
        data.put("currentTime", DateUtils.getCurrentTime());
        data.put("uid", Wyx.getInstance().getLoginUID(mContext));
        // One "location" event is sent per activity creation, not per resume.
        StatClickAgent.onEvent(mContext, data);
    }

    /**
     * Cancels the loader so it cannot touch views after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAsyncLoader != null && !mAsyncLoader.isCancelled()) {
            // cancel(true) may interrupt the background work, and a cancelled AsyncTask does not
            // run onPostExecute.
            mAsyncLoader.cancel(true);
        }
    };

    /**
     * Pairs with onResume: the handler stops receiving queue updates while the page is not in
     * front.
     */
    protected void onPause() {
        super.onPause();
        // Also runs for kind "1" games, whose handler was never added.
        DownloadQueue.getInstance(mContext).removeAdapter(handler);
    };

    /**
     * Reloads everything on each return to the page, so state changed elsewhere, such as an
     * install, shows up.
     */
    protected void onResume() {
        super.onResume();

        // Must run before setGameInfo, which reads mGameModel.
        getInitInfo();
        // Shown before setGameInfo, whose setDetailGallery hides it when there are no screenshots.
        mGameDetailGallery.setVisibility(View.VISIBLE);
        setGameInfo();

        // Kind "1" games have no download button, so they skip the queue.
        if (!mGameModel.getKind().equals("1")) {
            // Assigned before the first message is sent, because handleMessage reads this field.
            downloadQueue = DownloadQueue.getInstance(mContext);
            DownloadQueue.getInstance(mContext).addAdapter(handler);
            // Sends one update right away so the button shows the current state without waiting
            // for the queue.
            handler.sendEmptyMessage(DownloadQueue.NOTIFYUPDATE);
        }

        // 开始异步请求数据
        if (NetWorkHelper.isNetAvailable(mContext)) {
            // A new task is started on every resume that has network, so each resume refreshes
            // both caches.
            mAsyncLoader = new AsyncLoader();
            mAsyncLoader.execute();
        } else {
            // Without network, only cached data is shown and the title progress stops at once.
            mTitleProgressBar.setVisibility(View.GONE);
            Toast.makeText(mContext,
                    getString(R.string.gamehall_network_null),
                    Toast.LENGTH_LONG).show();
        }

        // Posted so the scroll happens after the new content has been laid out.
        mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Refreshes the appinfo and recommend caches on a background thread, then redraws the gallery
     * and grid from them on the UI thread.
     */
    class AsyncLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The two requests run one after the other on the same background thread.
            requestAppinfo();
            requestRecommendGames();
            return null;
        }

        /**
         * Its parameters must stay identical to those setDetailGallery uses to build its cache
         * key.
         */
        private void requestAppinfo() {
            Bundle params = new Bundle();
            params.putString("cmd", "appinfo");
            params.putString("ver", "1");
            params.putString("bid", mGameModel.getBizid());
            params.putString("apid", mGameModel.getAid());
            params.putString("d", PhoneUtils.getIMEI(mContext));

            // The result goes only into the cache; onPostExecute reads it back from there.
            CacheUtils.saveCache(mContext, params);
        }

        /**
         * Its parameters must stay identical to those setRecommendView passes to
         * CacheUtils.getCache.
         */
        private void requestRecommendGames() {

            Bundle params = new Bundle();
            params.putString("cmd", "recommend");
            params.putString("bid", mGameModel.getBizid());
            params.putString("apid", mGameModel.getAid());

            CacheUtils.saveCache(mContext, params);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after both requests, and rebuilds the gallery and grid from
            // the refreshed caches.
            super.onPostExecute(result);

            // 设置游戏简介大图
            setDetailGallery();

            // 设置游戏推荐
            setRecommendView();

            // 请求完成
            mTitleProgressBar.setVisibility(View.GONE);

            // Returns to the offset recorded at the user's last touch rather than the top set in
            // onResume.
            mScrollView.post(new Runnable() {
                public void run() {
                    mScrollView.scrollTo(0, mScrollY);
                }
            });

        }
    }
}
