/*
 * Builds the list rows for game entries and keeps each row's download button in step with that
 * game's state. Each bind checks the state in a fixed order: installed native game, web game, a
 * pending or paused entry in the shared DownloadQueue, then the download-manager entry cached
 * under the game's appidentity in the static AdapterCache, and finally the plain download button.
 * Clicks send actions to the queue, open or install a game, or clear a stale download from the
 * download manager, the cache and the queue's lastActionMap. The isUpdateListView flag changes
 * which branch applies, so it should be set before rows are bound.
 */
package cn.galvevio.youxi.app.game;

import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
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
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.downloader.DownloadQueueActions;
import cn.galvevio.youxi.loader.LazyImageLoader;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.DownloadButtonView;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.GameUtils;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows are built only from dataSource, while button state is read on every getView call from the
 * shared queue and cache, so a refresh of the list picks up download progress.
 */
public class GameListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private DownloadQueue downloadQueue;
    private LazyImageLoader loader;
    /**
     * Kept as the app's BaseActivity rather than a plain Context because rows need nextPage,
     * authorize and getBaseApplication from it.
     */
    private BaseActivity mContext;
    private List<GameModel> dataSource;
    /**
     * Scratch field written only by the paused-row click listener just before it reads the
     * download id; no other method uses it.
     */
    private AdapterCacheInfo adapterCacheInfo;
    /**
     * When true, installed kind "0" games are not shown as startable, and a cached entry with
     * status 32 is treated as absent, so such rows fall through to the download button.
     */
    boolean isUpdateListView = false;

	
	/**
	 * Registers this adapter with the process-wide DownloadQueue instance and takes the image
	 * loader from the application, so the activity must already be attached to its
	 * BaseApplication.
	 */
	public GameListAdapter(BaseActivity context) {
        this.mContext = context;
        downloadQueue = DownloadQueue.getInstance(context);
		downloadQueue.addAdapter(this);
        this.layoutInflater = LayoutInflater.from(context);
        dataSource = new ArrayList<GameModel>();
        this.loader = context.getBaseApplication().getImageLoader();
	}

    /**
     * Appends to the current list, which may be a list the caller handed to setDataSource, then
     * redraws.
     */
    public void addDataSource(List<GameModel> list) {
        dataSource.addAll(list);
        notifyDataSetChanged();
    }
	@Override
	public int getCount() {
		return dataSource.size();
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by the caller show up after the next
	 * notifyDataSetChanged.
	 */
	public List<GameModel> getDataSource() {
		return dataSource;
	}
	
	@Override
	public Object getItem(int position) {
		if(dataSource.size() > 0 && position < dataSource.size()) {
			return dataSource.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
    /**
     * Maps the DownloadManager reason code stored in the cache entry to a message. Insufficient
     * space picks the external-storage or cache wording by where the file lives,
     * file-already-exists gets its own text only on external storage, and every other code gets
     * the generic failure text.
     */
    private String getErrorMessage(AdapterCacheInfo aci) {
        switch (aci.reasonId) {
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                if (isOnExternalStorage(aci)) {
                    return mContext.getString(R.string.dialog_insufficient_space_on_external);
                } else {
                    return mContext.getString(R.string.dialog_insufficient_space_on_cache);
                }
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return mContext.getString(R.string.dialog_media_not_found);
            case DownloadManager.ERROR_CANNOT_RESUME:
                return mContext.getString(R.string.dialog_cannot_resume);
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                if (isOnExternalStorage(aci)) {
                    return mContext.getString(R.string.dialog_file_already_exists);
                } else {
                    return getUnknownErrorMessage();
                }
            default:
                return getUnknownErrorMessage();
        }
    }
    private String getUnknownErrorMessage() {
        return mContext.getString(R.string.dialog_failed_body);
    }
    /**
     * Returns whether the given selected download is on external storage.
     */
    private boolean isOnExternalStorage(AdapterCacheInfo aci) {
        String filename = aci.localUriString;
        if (filename == null) {
            return false;
        }
        Uri fileUri = Uri.parse(filename);
        if (!fileUri.getScheme().equals("file")) {
            return false;
        }
        String path = fileUri.getPath();
        if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
            return true;
        }
        return false;
    }
	
	/**
	 * A total of -1 means the size is not known yet, so the bar shows 0. Otherwise the result
	 * truncates: 50 of 200 bytes gives 25, and 199 of 200 gives 99.
	 */
	public int getProgressValue(long totalBytes, long currentBytes) {
		if(totalBytes == -1) {
			return 0;
		}else {
			return (int) (currentBytes*100/totalBytes);
		}
	}
	/**
	 * Passes the whole GameModel to WebGameActivity under the extra key "webgamemodel".
	 */
	private void openWebGame(GameModel gm) {
        mContext.nextPage(WebGameActivity.class,gm,"webgamemodel");
	}
	@Override
	public View getView(int position, View convertView,ViewGroup parent) {
		final GameModel model = dataSource.get(position);
		GameViewHolder viewHolder = null;

		if(convertView == null) {
			// The holder caches the child views once per inflated row, and the tag lets recycled
			// rows skip findViewById.
			viewHolder = new GameViewHolder();
			convertView = layoutInflater.inflate(R.layout.gamehall_gamepage_item, null);
			viewHolder.logo = (ImageView) convertView.findViewById(R.id.gamehall_logo);
			viewHolder.name = (TextView) convertView.findViewById(R.id.gamehall_name);
			viewHolder.description = (TextView) convertView.findViewById(R.id.gamehall_description);
			viewHolder.size = (TextView) convertView.findViewById(R.id.gamehall_size);
            viewHolder.downloadButtonView = (DownloadButtonView) convertView.findViewById(R.id.gamehall_download_btn_view);
            convertView.setTag(viewHolder);
		}else {
			viewHolder = (GameViewHolder) convertView.getTag();
		}
		
        viewHolder.name.setText(model.getName());
        viewHolder.description.setText(model.getDescription());
        viewHolder.size.setText(CommonUtils.getGameSizeText(model.getKind(), model.getSize()));
        // The holder's flag is refreshed from the model on every bind, so the once-only error
        // toast follows the game, not the recycled view.
        viewHolder.msgSent = model.isMsgSent();
        Bitmap bm = loader.getImageManager().get(model.getLogo());
        viewHolder.logo.setImageBitmap(bm);

        // Branch order matters. An installed kind "0" game (outside the update list) and any kind
        // "1" game show "start" before the queue or the download cache are consulted.
        if(model.getKind().equals("0") && !isUpdateListView && InstalledUtils.isInstalled(mContext, model.getAppidentity())) {
            model.setProgressbartext(mContext.getString(R.string.gamehall_startgame_text));
            model.setProgress(100);
            viewHolder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_start);
            viewHolder.downloadButtonView.setButtonText("开始");
            // Opens the installed game by aid and identity, then records a play log entry.
            viewHolder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.openGame(mContext, model.getAid(), model.getAppidentity());
                    GamePlayUtils.addPlayLog(mContext, model);
                }
            });
        } else if(model.getKind().equals("1")) {
            model.setProgressbartext(mContext.getString(R.string.gamehall_startgame_text));
            model.setProgress(100);
            viewHolder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_start);
            viewHolder.downloadButtonView.setButtonText("开始");
            viewHolder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Wyx.getInstance().isLogin(mContext)) {
                        openWebGame(model);
                        GamePlayUtils.addPlayLog(mContext, model);
                    }else {
                        mContext.authorize(new BaseActivity.AuthCallBack() {
                            @Override
                            public void authSuccess() {
                                openWebGame(model);
                                GamePlayUtils.addPlayLog(mContext, model);
                            }
                        });
                    }
                }
            });
        } else if(downloadQueue.shouldShowPendingState(model.getAppidentity())){
            if(downloadQueue.getPendingState(model.getAppidentity()) == DownloadQueue.PENDINGSTATUS_PAUSED){
                model.setProgressbartext(mContext.getString(R.string.gamehall_pause_text));
                viewHolder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_continue);
                viewHolder.downloadButtonView.setButtonText("继续");
                viewHolder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cache is read at click time, not bind time. If an entry exists, its
                        // download id is passed so the queue resumes that download; without one,
                        // the resume command carries no id.
                        adapterCacheInfo = AdapterCache.adapterCache.get(model.getAppidentity());
                        if(adapterCacheInfo==null){
                            downloadQueue.enqueueCmd(model,DownloadQueueActions.PENDINGRESUMEACTION);
                        }else{
                            long downloadId = adapterCacheInfo.downloadId;
                            downloadQueue.enqueueCmd(model,DownloadQueueActions.PENDINGRESUMEACTION,downloadId);
                        }

                    }
                });
            }else if(downloadQueue.getPendingState(model.getAppidentity()) == DownloadQueue.PENDINGSTATUS_PENDING){
                model.setProgressbartext(mContext.getString(R.string.gamehall_waiting_text));
                viewHolder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_watting);
                viewHolder.downloadButtonView.setButtonText("等待中");
                viewHolder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking a waiting row pauses the pending command instead of cancelling
                        // it, so the row then shows the continue button.
                        downloadQueue.enqueueCmd(model, DownloadQueueActions.PENDINGPAUSEACTION);
                    }
                });
            }
            // Set for both sub-states; if the pending state is neither paused nor pending, only
            // this progress value changes and the button keeps whatever the recycled view last
            // showed.
            model.setProgress(100);
        } else {
            // Without a cache entry, or in the update list while the old version is installed, the
            // row falls through to the plain download button.
            AdapterCacheInfo aci = AdapterCache.adapterCache.get(model.getAppidentity());
            if(aci != null && !(isUpdateListView && aci.status == 32)) {
                final long totalLength = aci.totalBytes;
                final long currentLength = aci.currentBytes;
                final long downloadId = aci.downloadId;
                // Each case sets the progress text, progress value and button face from the cached
                // status, bytes and download id, which are copied into finals for the listeners.
                switch (aci.status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        model.setProgressbartext(mContext.getString(R.string.gamehall_install_text));
                        model.setProgress(100);
                        viewHolder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_install);
                        viewHolder.downloadButtonView.setButtonText("安装");
                        viewHolder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // aci, bound here, stays usable after a failed open removes it
                                // from the cache.
                                boolean openRes = GameUtils.openCurrentDownload(mContext, aci);
                                // A failed open clears the download from the system download
                                // manager, the adapter cache and the queue's last-action record,
                                // so the next bind finds no cache entry and shows the download
                                // button.
                                if(!openRes) {
                                    mContext.getBaseApplication().getDownloadManager().remove(downloadId);
                                    AdapterCache.adapterCache.remove(model.getAppidentity());
                                    downloadQueue.lastActionMap.remove(model.getAppidentity());
                                }
                            }
                        });
                        break;
                    case DownloadManager.STATUS_FAILED:
                        model.setProgressbartext(mContext.getString(R.string.gamehall_retry_text));
                        // The partial progress is kept on a failed row. Example: 30 of 120 bytes
                        // shows 25 while the retry button restarts the same download id.
                        model.setProgress(getProgressValue(totalLength, currentLength));
                        viewHolder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_download);
                        viewHolder.downloadButtonView.setButtonText("重试");
                        viewHolder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadQueue.enqueueCmd(model, DownloadQueueActions.RESTARTDOWNLOADACTION,downloadId);
                            }
                        });
                        //如果没发过toast才发toast
                        if (!viewHolder.msgSent) {
                            // The flag is stored on the model, which outlives row recycling, so
                            // later binds of the same game skip the toast.
                            mContext.getBaseApplication().showToast(getErrorMessage(aci));
                            model.setMsgSent(true);
                        }
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        model.setProgressbartext(mContext.getString(R.string.gamehall_pause_text));
                        // If the queue's last recorded action for this game exists but is not a
                        // pause, a pause command is enqueued with the download id, so the queue's
                        // record matches the paused status.
                        if(downloadQueue.lastActionMap.containsKey(model.getAppidentity()) && downloadQueue.lastActionMap.get(model.getAppidentity()).equals(DownloadQueueActions.PAUSEDOWNLOADACTION) == false){
                            Log.e("现在已经处于暂停状态了，但是lastaction却不是PAUSEDOWNLOADACTION","现在已经处于暂停状态了，但是lastaction却不是PAUSEDOWNLOADACTION");
                            downloadQueue.enqueueCmd(model, DownloadQueueActions.PAUSEDOWNLOADACTION,downloadId);
                        }
                        model.setProgress(getProgressValue(totalLength, currentLength));
                        viewHolder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_continue);
                        viewHolder.downloadButtonView.setButtonText("继续");
                        viewHolder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("下载ID " + downloadId);
                                // Resumes the existing download by id rather than starting a new
                                // one.
                                downloadQueue.enqueueCmd(model, DownloadQueueActions.RESUMEDOWNLOADACTION, downloadId);
                            }
                        });
                        break;
                    case DownloadManager.STATUS_PENDING:
                        // Only the face and label change here; no progress text or value is set
                        // and no listener is attached.
                        viewHolder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_watting);
                        viewHolder.downloadButtonView.setButtonText("等待中");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        // The running face shows progress on the progress view, so the pause
                        // listener is attached to mProgressView instead of mButtonView. Example:
                        // 512 of 2048 bytes gives 25 and the text "25%".
                        final int progress = getProgressValue(totalLength, currentLength);
                        model.setProgress(progress);
                        model.setProgressbartext(String.valueOf(progress) + "%");
                        viewHolder.downloadButtonView.setProgressText(progress);
                        viewHolder.downloadButtonView.mProgressView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("暂停ID " + downloadId);
                                downloadQueue.enqueueCmd(model, DownloadQueueActions.PAUSEDOWNLOADACTION, downloadId);
                            }
                        });
                        break;
                    // Shows the start face; the click decides at that moment whether the game is
                    // still installed.
                    case 32:
                        model.setProgressbartext(mContext.getString(R.string.gamehall_startgame_text));
                        model.setProgress(100);
                        viewHolder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_start);
                        viewHolder.downloadButtonView.setButtonText("开始");
                        viewHolder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(InstalledUtils.isInstalled(mContext, model.getAppidentity())) {
                                    CommonUtils.openGame(mContext, model.getAid(), model.getAppidentity());
                                    GamePlayUtils.addPlayLog(mContext, model);
                                } else{
                                    // Opening and closing a read-only descriptor only checks that
                                    // the downloaded file can still be reached. If it cannot, the
                                    // download is cleared from the manager, the cache and the
                                    // last-action record, and the user is told the file is
                                    // missing.
                                    Uri appUri = Uri.parse(aci.localUriString);
                                    try {
                                        ParcelFileDescriptor pfd = mContext.getContentResolver()
                                                .openFileDescriptor(appUri, "r");
                                        pfd.close();
                                    } catch (FileNotFoundException e) {
                                        mContext.getBaseApplication().getDownloadManager().remove(downloadId);
                                        AdapterCache.adapterCache.remove(model.getAppidentity());
                                        downloadQueue.lastActionMap.remove(model.getAppidentity());
                                        Toast.makeText(mContext, mContext.getString(R.string.dialog_file_missing_body), Toast.LENGTH_LONG).show();
                                        return;
                                    } catch (IOException e){
                                        mContext.getBaseApplication().getDownloadManager().remove(downloadId);
                                        AdapterCache.adapterCache.remove(model.getAppidentity());
                                        downloadQueue.lastActionMap.remove(model.getAppidentity());
                                        Toast.makeText(mContext, mContext.getString(R.string.dialog_file_missing_body), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // 当文件存在时，提示用户已经卸载了该应用
                                    Toast.makeText(mContext, mContext.getString(R.string.gamehall_application_already_uninstalled), Toast.LENGTH_LONG).show();
                                    // The file is present but the app is gone, so the user is told
                                    // it was uninstalled and the download is marked successful
                                    // through the app's download manager.
                                    mContext.getBaseApplication().getDownloadManager().setStatusSuccess(downloadId);
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            } else {
                model.setProgressbartext(mContext.getString(R.string.gamehall_download_text));
                model.setProgress(100);
                viewHolder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_download);
                viewHolder.downloadButtonView.setButtonText("下载");
                viewHolder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!TextUtils.isEmpty(model.getDownloadUrl()) && !TextUtils.isEmpty(model.getAppidentity()) && model.getDownloadUrl().endsWith(".apk")) {
                            downloadQueue.enqueueCmd(model, DownloadQueueActions.STARTDOWNLOADACTION);
                        } else {
                            Toast.makeText(mContext, mContext.getString(R.string.gamehall_cannot_download), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
		return convertView;
	}
	/**
	 * Keeps the caller's list itself, so later addDataSource calls append to that same list.
	 */
	public void setDataSource(List<GameModel> list) {
		dataSource = list;
		notifyDataSetChanged();
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the new mode shows only when rows are next bound.
	 */
	public void setIsUpdateListView(boolean update) {
		isUpdateListView = update;
	}
}
