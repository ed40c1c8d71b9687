/*
 * Applies game download commands (start, pause, resume, restart, pending pause, pending resume,
 * cancel) from the UI through one background worker, against the application's download manager.
 * enqueueCmd filters each command by time gap, SD card, network and a repeat of the package's last
 * action. It then merges the command into any entry for the same package or appends a new one,
 * marks it pending and wakes the worker. Each worker pass walks cmdqueue: active slots issue their
 * download call once, then are dropped when the cached status says so. Waiting entries only update
 * pendingMap and rotate to the tail. After each pass a message makes the Handler notify every
 * registered adapter or handler, which read pendingMap and visibleSet through the query methods.
 */
package cn.galvevio.youxi.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.BaseAdapter;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.GameListAdapter;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.FileHelper;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide command queue for game downloads. One worker thread applies the commands, and every
 * step runs while holding the loopQueueThread object's lock. The first CONCURRENTMAX entries of
 * cmdqueue are active slots; later entries wait their turn.
 */
public class DownloadQueue {
	/**
	 * Values stored in pendingMap: PENDING when an entry is enqueued, PAUSED after a pending
	 * pause.
	 */
	public static final int                 PENDINGSTATUS_PENDING              = 10;
	public static final int                 PENDINGSTATUS_PAUSED               = 20;
	/**
	 * NOTIFYADAPTER is posted to this class's own handler; NOTIFYUPDATE is what registered Handler
	 * receivers get in turn.
	 */
	private static final int                NOTIFYADAPTER                      = 1;
	public static final int                 NOTIFYUPDATE                      = 2;
	/**
	 * 最大能同时启动任务的队列数量
	 */
	private static int                      CONCURRENTMAX                      = 1;
	/**
	 * Ordered command entries; an index below CONCURRENTMAX is an active slot, matched by the same
	 * index in the worker's slot lists.
	 */
	public ArrayList<DownloadQueueItem>     cmdqueue                           = new ArrayList<DownloadQueueItem>();
	/**
	 * Packages whose real download state should be shown: added when the worker issues a call,
	 * removed on enqueue and cancel.
	 */
	private Set<String>                     visibleSet                         = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Packages waiting for the worker: put on enqueue, removed once the worker issues their call
	 * or on cancel.
	 */
	private Map<String, Integer>            pendingMap                         = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * Also the lock object for every queue change; destroy sets it to null.
	 */
	public static LoopQueueThread           loopQueueThread                    = null;
	private static DownloadQueue            downloadQueue                      = null;
	/**
	 * Receivers refreshed after each pass; created together with the worker in the constructor.
	 */
	private HashSet<Object>                 adapters;
	private Context                         mContext                           = null;
	/**
	 * Supplies the clock for enqueueCmd and cancels notifications; set by getInstance.
	 */
	static SystemFacade                     systemFacade;
	/**
	 * Built without a Looper argument, so messages run on the thread that created the instance.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case NOTIFYADAPTER:
					// Taking the worker's lock means this runs between passes, never during one.
					synchronized (loopQueueThread) {
						for (Object o : adapters) {
							// Handlers get NOTIFYUPDATE and BaseAdapters are refreshed; objects of
							// any other type are skipped.
							if (o instanceof Handler) {
								Log.i("下载队列通知详情页更新", "下载队列通知详情页更新");
								((Handler) o).sendEmptyMessage(NOTIFYUPDATE);
							} else if (o instanceof android.widget.BaseAdapter) {
								android.widget.BaseAdapter a = (android.widget.BaseAdapter) o;
								if(a instanceof GameListAdapter){
									Log.i("下载队列通知游戏列表页更新", "下载队列通知游戏列表页更新");
								}
								a.notifyDataSetChanged();
							}
						}
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Double-checked creation: only the first caller's context is kept, and the code later casts
	 * it to BaseActivity.
	 */
	public static DownloadQueue getInstance(Context context) {
		if (downloadQueue == null) {
			synchronized (DownloadQueue.class) {
				if (downloadQueue == null) {
					downloadQueue = new DownloadQueue(context);
					systemFacade = new RealSystemFacade(context);
				}
			}
		}

		return downloadQueue;
	}

	private DownloadQueue(Context c) {
		this.mContext = c;
		if (loopQueueThread == null) {
			loopQueueThread = new LoopQueueThread();
			// A freshly built thread is always NEW, so the worker starts here.
			if (loopQueueThread.getState() == Thread.State.NEW
					|| loopQueueThread.getState() == Thread.State.TERMINATED) {
				loopQueueThread.start();
				adapters = new HashSet<Object>();
			}
		}
	}

	/**
	 * Ends the worker and forgets the instance, under the worker's lock so that no pass is
	 * running; the next getInstance builds a new queue and worker.
	 */
	public void destroy() {
		synchronized (loopQueueThread) {
			loopQueueThread.interrupt();
			loopQueueThread = null;
			downloadQueue = null;
			// Drops queued refreshes so the handler does not run against a destroyed queue.
			handler.removeMessages(NOTIFYADAPTER);
			// Must come before cmdqueue is set to null, as clear uses it.
			clear();
			cmdqueue = null;
		}
	}

	/**
	 * Registered objects are refreshed after every worker pass.
	 */
	public void addAdapter(Object o) {
		adapters.add(o);
	}

	public void removeAdapter(Object o) {
		adapters.remove(o);
	}

	/**
	 * Last accepted action per package identity; enqueueCmd drops an exact repeat unless it is a
	 * restart.
	 */
	public HashMap<String, Integer> lastActionMap = new HashMap<String, Integer>();

	/**
	 * -1 means no command has been accepted yet, so the first one always passes the gap check.
	 */
	private long                    lastEnqueueCmdTime = -1;

	public class LoopQueueThread extends Thread {
		/**
		 * Parallel to the active slots, with exactly CONCURRENTMAX elements each. Every remove(i)
		 * below is followed by an add, so the sizes never change. A value of 0 marks an idle slot.
		 */
		private ArrayList<Integer> ongoingactions  = new ArrayList<Integer>(
				CONCURRENTMAX);
		private ArrayList<String>  ongoingpackageNms = new ArrayList<String>(
				CONCURRENTMAX);
		
		/**
		 * Entry under examination in the current pass.
		 */
		DownloadQueueItem item;

		/**
		 * Fills every slot with 0 and a null name so get(i) and set(i) are valid for any i below
		 * CONCURRENTMAX.
		 */
		public LoopQueueThread() {
			for (int j = 0; j < CONCURRENTMAX; j++)
				ongoingactions.add(Integer.valueOf(0));
			for (int j = 0; j < CONCURRENTMAX; j++)
				ongoingpackageNms.add(null);
		}

		@Override
		public void run() {
			synchronized (this) {
				while (true) {
					try {
						// Each pass starts on a notify from enqueueCmd or MyDataSetObserver.onChanged.
						// Both hold this lock, which the worker gives up only while it waits, so
						// they can only notify while the worker is waiting and no notify is lost.
						this.wait();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						// destroy() interrupts the worker: it ends here.
						return;
					}
					Log.i("DownloadQueue", "队列线程启动已经启动");
					// Rotating entries to the tail keeps the size unchanged, so the count stops
					// the pass after each original entry is visited once. With three entries and
					// one slot, the two waiting ones rotate at i=1, then count 3 equals the size
					// and the loop breaks.
					int loopCmdQueueCount = 0;
					int cmdQueueSize = cmdqueue.size();

					for (int i = 0; i < cmdqueue.size(); i++) {

						Log.i("DownloadQueue", "开始命令循环" + i);
						if (loopCmdQueueCount == cmdQueueSize) {
							break;
						}
						item = cmdqueue.get(i);
						String pkName = item.gameModel.getAppidentity();
						loopCmdQueueCount++;
						// Only active slots issue download calls.
						if (i < CONCURRENTMAX) {

							switch (item.action) {
								case DownloadQueueActions.PAUSEDOWNLOADACTION:
									Log.i("进入LoopQueueThread的switch case 的DownloadQueueActions.PAUSEDOWNLOADACTION",
											ongoingactions.toString());
									Log.i("ongoingactions.get(i)为", String.valueOf(ongoingactions.get(i)));
									Log.i("ongoingactions.get(i)的i为", String.valueOf(i));
									Log.i("ongoingactions.get(i).equals(DownloadQueueActions.PAUSEDOWNLOADACTION)",
											String.valueOf(ongoingactions.get(i).equals(
													DownloadQueueActions.PAUSEDOWNLOADACTION)));
									// The first visit issues the pause; later visits, with the
									// slot already marked, only check the cache.
									if (!ongoingactions.get(i).equals(
											DownloadQueueActions.PAUSEDOWNLOADACTION)) {
										try {
											Log.i("开始执行pauseDownload,downloadId为",
													String.valueOf(item.downloadId));
											// The slot is marked before the call, so when
											// pauseDownload throws, the retry below goes to the
											// cache branch after setting the control directly.
											ongoingpackageNms.set(i, pkName);
											pendingMap.remove(pkName);
											ongoingactions
													.set(i,
															DownloadQueueActions.PAUSEDOWNLOADACTION);
											visibleSet.add(pkName);
											((BaseActivity) mContext)
													.getBaseApplication()
													.getDownloadManager()
													.pauseDownload(item.downloadId);
											Log.i("刚刚执行完pauseDownload,downloadId为",
													String.valueOf(item.downloadId));
										} catch (IllegalArgumentException e) {
											
											((BaseActivity) mContext)
											.getBaseApplication()
											.getDownloadManager()
											.setControl(Downloads.CONTROL_PAUSED, item.downloadId);
											
											// 重新处理当前命令
											i--;
											// Undoes the count so the retried entry is not counted
											// twice.
											loopCmdQueueCount--;
										}
									} else {
										// Reads the cache entry of the package held in this slot.
										int currentStatus = AdapterCache.adapterCache
												.get(ongoingpackageNms.get(i)).status;
										int currentVisibility = AdapterCache.adapterCache
												.get(ongoingpackageNms.get(i)).visibility;

										if (currentStatus == 4) {
											Log.i("现在处于暂停状态，但是visibility为",
													String.valueOf(currentVisibility));
										}
										// Only status 4 with a visible row frees the slot;
										// otherwise the entry stays for the next pass.
										if (currentVisibility == Downloads.VISIBILITY_VISIBLE
												&& currentStatus == 4) {
											
												// remove(i) shifts the next entry into index i, and
												// i-- examines it next. Appending idle values keeps
												// the slot lists at CONCURRENTMAX.
												cmdqueue.remove(i);
												ongoingactions.remove(i);
												ongoingpackageNms.remove(i);
												ongoingpackageNms.add(null);
												ongoingactions.add(Integer.valueOf(0));
												i--;
											

											Log.i("下载已经暂停，通知也已经取消",
													"下载已经暂停，通知也已经取消");
											Log.i("ongoingactions 为", ongoingactions.toString());
											

										}

									}
									break;

								case DownloadQueueActions.STARTDOWNLOADACTION:
									Log.i("DownloadQueue",
											"进入DownloadQueueActions.STARTDOWNLOADACTION分支");
									// A new start is issued once; the slot then records it so
									// later passes only poll.
									if (!ongoingactions.get(i).equals(DownloadQueueActions.STARTDOWNLOADACTION)) {
										Log.i("DownloadQueue",
												"开始调用下载函数startDownload");
										GameModel g = item.gameModel;
										((BaseActivity) mContext)
												.getBaseApplication()
												.startDownload(g.getAid(),
														g.getLogo(),
														g.getDownloadUrl(),
														g.getName(),
														pkName);
										// The slot is recorded after startDownload returns.
										ongoingpackageNms.set(i, pkName);
											
										ongoingactions.set(i, DownloadQueueActions.STARTDOWNLOADACTION);
										visibleSet.add(pkName);
										pendingMap.remove(pkName);
										
										Log.i("在ongoingactions.get(i) != DownloadQueueActions.STARTDOWNLOADACTION中"
														, "在ongoingactions.get(i) != DownloadQueueActions.STARTDOWNLOADACTION中");
										
									} else {
										
										// -1 stands in when the cache has no entry, so the entry
										// stays in its slot.
										int currentStatus = -1;
										int currentVisibility = -1;
										if(AdapterCache.adapterCache.get(ongoingpackageNms.get(i))!=null){
											currentStatus= AdapterCache.adapterCache.get(ongoingpackageNms.get(i)).status;
											currentVisibility= AdapterCache.adapterCache.get(ongoingpackageNms.get(i)).visibility;
										}
										if (currentVisibility == Downloads.VISIBILITY_VISIBLE) {
											
											// Status 8 or 16 frees the slot; any other status
											// keeps it, and the waiting entries behind it wait
											// too.
											if(currentStatus==8){
												visibleSet.add(pkName);
												Log.i("在mStatus == DownloadManager.STATUS_SUCCESSFUL中", 
														"在mStatus == DownloadManager.STATUS_SUCCESSFUL中");

												cmdqueue.remove(i);
												ongoingactions.remove(i);
												ongoingpackageNms.remove(i);
												ongoingpackageNms.add(null);
												ongoingactions.add(Integer.valueOf(0));
												i--;
											}
											else if(currentStatus==16){
												

												cmdqueue.remove(i);
												ongoingactions.remove(i);
												ongoingpackageNms.remove(i);
												ongoingpackageNms.add(null);
												ongoingactions.add(Integer.valueOf(0));
												i--;

											}
											
										}
										
										
										
									}

									break;
								case DownloadQueueActions.RESTARTDOWNLOADACTION:
									// If reStartDownload throws, nothing is recorded, so the next
									// pass tries the restart again.
									if (!ongoingactions
											.get(i)
											.equals(DownloadQueueActions.RESTARTDOWNLOADACTION)) {
										try {
											((BaseActivity) mContext)
													.getBaseApplication()
													.reStartDownload(
															item.downloadId);
											ongoingpackageNms.set(i, pkName);
											pendingMap.remove(pkName);
											ongoingactions
													.set(i,
															DownloadQueueActions.RESTARTDOWNLOADACTION);
											visibleSet.add(pkName);
										} catch (IllegalArgumentException e) {

										}
									} 
									else {
										
										// Same completion check as the start branch, with no null
										// guard on the cache entry.
										int currentStatus = AdapterCache.adapterCache
												.get(ongoingpackageNms.get(i)).status;
										int currentVisibility = AdapterCache.adapterCache
												.get(ongoingpackageNms.get(i)).visibility;

										if (currentVisibility == Downloads.VISIBILITY_VISIBLE) {
										if(currentStatus==8){
											
											

												cmdqueue.remove(i);
												ongoingactions.remove(i);
												ongoingpackageNms.remove(i);
												ongoingpackageNms.add(null);
												ongoingactions.add(Integer.valueOf(0));
												i--;
											

										}
										
										else if(currentStatus==16){
											

												cmdqueue.remove(i);
												ongoingactions.remove(i);
												ongoingpackageNms.remove(i);
												ongoingpackageNms.add(null);
												ongoingactions.add(Integer.valueOf(0));
												i--;
											

										}
										}

									}
									break;
								case DownloadQueueActions.RESUMEDOWNLOADACTION:
									// If resumeDownload throws, the slot stays unmarked and the
									// resume is retried on the next pass.
									if (!ongoingactions
											.get(i)
											.equals(DownloadQueueActions.RESUMEDOWNLOADACTION)) {
										try {
											Log.i("运行到 resume download，开始resume",
													"运行到 resume download，开始resume");
											((BaseActivity) mContext)
													.getBaseApplication()
													.getDownloadManager()
													.resumeDownload(mContext,
															item.downloadId);
											ongoingpackageNms.set(i, pkName);
											pendingMap.remove(pkName);
											ongoingactions
													.set(i,
															DownloadQueueActions.RESUMEDOWNLOADACTION);
											visibleSet.add(pkName);
										} catch (IllegalArgumentException e) {

										}
									} else {
										// Status 8 or 16 with a visible row frees the slot;
										// otherwise the entry remains.
										int currentStatus = AdapterCache.adapterCache
												.get(ongoingpackageNms.get(i)).status;
										int currentVisibility = AdapterCache.adapterCache
												.get(ongoingpackageNms.get(i)).visibility;

										if (currentVisibility == Downloads.VISIBILITY_VISIBLE) {
										if(currentStatus==8){
											
												cmdqueue.remove(i);
												ongoingactions.remove(i);
												ongoingpackageNms.remove(i);
												ongoingpackageNms.add(null);
												ongoingactions.add(Integer.valueOf(0));
												i--;
											

										}
										
										else if(currentStatus==16){
											

												cmdqueue.remove(i);
												ongoingactions.remove(i);
												ongoingpackageNms.remove(i);
												ongoingpackageNms.add(null);
												ongoingactions.add(Integer.valueOf(0));
												i--;
											

										}
										}

									}
									break;
								case DownloadQueueActions.PENDINGPAUSEACTION:
									// Only packages still waiting get PAUSED; an issued package is
									// not put back in pendingMap.
									if (pendingMap.containsKey(pkName)) {
										pendingMap.put(pkName,
												PENDINGSTATUS_PAUSED);
									}
									// 移到队尾
									cmdqueue.add(cmdqueue.remove(i));
									ongoingactions.remove(i);
									ongoingpackageNms.remove(i);
									ongoingpackageNms.add(null);
									ongoingactions.add(Integer.valueOf(0));
									i--;
									break;
								case DownloadQueueActions.PENDINGRESUMEACTION:
									Log.i("运行到DownloadQueueActions.PENDINGRESUMEACTION",
											"运行到DownloadQueueActions.PENDINGRESUMEACTION");
									// 恢复为等待前的动作，并重新处理当前命令
									item.action = item.extraAction;
									Log.i("马上会运行的action为",
											DownloadQueueActions.getActionName(item.action));
									// Undoing both i and the count reprocesses this same entry
									// with the restored action.
									i--;
									loopCmdQueueCount--;
									break;
								case DownloadQueueActions.CANCELDOWNLOAD:
									// Reads the status cached for the cancelled package, which is -1
									// when there is no entry. Status 32 marks the row deleted, and
									// anything else removes the download.
									int cancelStatus = -1;
									if(AdapterCache.adapterCache.get(pkName)!=null){
										cancelStatus = AdapterCache.adapterCache.get(pkName).status;
									}
									if (cancelStatus == 32) {
										((BaseActivity) mContext)
												.getBaseApplication()
												.getDownloadManager()
												.markRowDeleted(item.downloadId);
									} else {
										((BaseActivity) mContext)
												.getBaseApplication()
												.getDownloadManager()
												.remove(item.downloadId);
									}
									visibleSet.remove(pkName);
									pendingMap.remove(pkName);
									cmdqueue.remove(i);
									ongoingactions.remove(i);
									ongoingpackageNms.remove(i);
									ongoingpackageNms.add(null);
									ongoingactions.add(Integer.valueOf(0));
									i--;
									// Cancels every notification from the facade, not only this
									// package's.
									systemFacade.cancelAllNotifications();
									// Drops the cached state so later status reads fall back to
									// defaults.
									AdapterCache.adapterCache.remove(pkName);
									break;
							}
						} else {
							// Waiting entries never issue calls; they only update pendingMap.
							switch (item.action) {
								case DownloadQueueActions.PENDINGPAUSEACTION:
									if (pendingMap.containsKey(pkName)) {
										pendingMap.put(
												item.gameModel.getAppidentity(),
												PENDINGSTATUS_PAUSED);
									}
									break;
								case DownloadQueueActions.PENDINGRESUMEACTION:
									if (pendingMap.containsKey(pkName)) {
										pendingMap.put(pkName,
												PENDINGSTATUS_PENDING);
									}
									break;
								// A cancelled waiting entry is removed, and continue skips the
								// rotation below.
								case DownloadQueueActions.CANCELDOWNLOAD:
									pendingMap.remove(pkName);
									cmdqueue.remove(i);
									i--;
									continue;
							}
							// Rotating each waiting entry once per pass restores their order: with
							// A active, [A,B,C] becomes [A,C,B], then [A,B,C].
							cmdqueue.add(cmdqueue.remove(i));
							i--;

						}

					}

					Log.i("LoopQueueThread 在线程最后发送 NOTIFYADAPTER 通知",
							"LoopQueueThread 在线程最后发送 NOTIFYADAPTER 通知");
					// Posted after every pass, even one that changed nothing.
					handler.sendEmptyMessage(NOTIFYADAPTER);
				}
			}

		}
	}

	/**
	 * True while the package is waiting for the worker to issue its call.
	 */
	public boolean shouldShowPendingState(String pkName) {
		return pendingMap.containsKey(pkName);
	}

	/**
	 * True once the worker has issued a call for the package and no later enqueue has hidden it.
	 */
	public boolean shouldShowRealDownloadState(String pkName) {
		return visibleSet.contains(pkName);
	}

	/**
	 * The value is unboxed to int, so callers should check shouldShowPendingState first.
	 */
	public int getPendingState(String pkName) {
		return pendingMap.get(pkName);
	}

	/**
	 * Empties only cmdqueue; the slot lists, pendingMap and visibleSet are left as they are.
	 */
	public void clear() {
		cmdqueue.clear();
	}

	/**
	 * Minimum milliseconds between accepted commands.
	 */
	private long gap = 800;

	/**
	 * downloadId is optional; when none is passed, -1 is stored.
	 */
	public void enqueueCmd(GameModel gameModel, int action,long ... downloadId) {
		
		synchronized (loopQueueThread) {
			// 忽略间隔过短的连续命令
			if(lastEnqueueCmdTime==-1||systemFacade.currentTimeMillis() - lastEnqueueCmdTime >= gap){
				lastEnqueueCmdTime = systemFacade.currentTimeMillis();
			}else{
				lastEnqueueCmdTime = systemFacade.currentTimeMillis();
				return;
			}
			
			
			// Only the start-type actions require an SD card and a network; pause and cancel skip
			// these checks.
			switch (action) {
				case DownloadQueueActions.STARTDOWNLOADACTION:
				case DownloadQueueActions.RESUMEDOWNLOADACTION:
				case DownloadQueueActions.RESTARTDOWNLOADACTION:
				case DownloadQueueActions.PENDINGRESUMEACTION:
					if(FileHelper.getInstance(mContext).SDCardPath()==null){
						((BaseActivity)mContext).getBaseApplication().showToast("未检测到SD卡");
						return;
					}
					if (!NetWorkHelper.isNetAvailable(mContext)) {
						((BaseActivity)mContext).getBaseApplication().showToast(mContext.getString(R.string.gamehall_network_null));
						return;
					}
					break;
			}
			
			// Becomes the entry's extraAction; replaced by the existing entry's extraAction when
			// an entry is replaced.
			int lastActionForThisPackage = action;
			
			Log.i("enqueueCmd 当前包名为 gameModel.getAppidentity()",gameModel.getAppidentity());
			Log.i("enqueueCmd 当前动作为 ",DownloadQueueActions.getActionName(action));
			
			// lastActionMap is updated only when the action changes, and a repeat is dropped
			// except for restart.
			if (!new Integer(action)
					.equals(lastActionMap.get(gameModel.getAppidentity()))) {
				
				lastActionMap.put(gameModel.getAppidentity(), action);
			} else {
				
				if (DownloadQueueActions.RESTARTDOWNLOADACTION != action) {
					return;
				} 
			}

			
			Log.i("幸存的enqueueCmd 当前包名为 gameModel.getAppidentity()",gameModel.getAppidentity());
			Log.i("幸存的enqueueCmd 当前动作为 ",DownloadQueueActions.getActionName(action));
			

			// Only the first entry for the same package is merged, because of the break.
			for (int i = 0; i < cmdqueue.size(); i++) {
				if (gameModel.getAppidentity().equals(
						cmdqueue.get(i).gameModel.getAppidentity())) {

					
					// Pause, pending pause and cancel overwrite the existing entry in place;
					// gameModel becomes null so no new entry is appended.
					if (action == DownloadQueueActions.PAUSEDOWNLOADACTION
							|| action == DownloadQueueActions.PENDINGPAUSEACTION
							|| action == DownloadQueueActions.CANCELDOWNLOAD) {
						cmdqueue.get(i).action = action;
						cmdqueue.get(i).downloadId = downloadId.length==0?-1:downloadId[0];
						gameModel = null;
					} else {
						// Other actions replace the entry: it is removed and a new one is appended
						// at the tail, keeping the old extraAction.
						lastActionForThisPackage = cmdqueue.get(i).extraAction;
						cmdqueue.remove(i);
						pendingMap.remove(gameModel.getAppidentity());
						// An active slot is freed with its entry, as the worker does, so the next
						// entry does not inherit this package's action.
						if (i < CONCURRENTMAX) {
							loopQueueThread.ongoingactions.remove(i);
							loopQueueThread.ongoingpackageNms.remove(i);
							loopQueueThread.ongoingpackageNms.add(null);
							loopQueueThread.ongoingactions.add(Integer.valueOf(0));
						}
						
					}
					break;

				}
			}

			// A new entry shows as pending and hides the real state until the worker issues its
			// call.
			if (gameModel != null) {
				DownloadQueueItem item = new DownloadQueueItem(gameModel,
						action, lastActionForThisPackage,
						downloadId.length==0?-1:downloadId[0]);
				cmdqueue.add(item);
				
				pendingMap.put(gameModel.getAppidentity(),
						PENDINGSTATUS_PENDING);
				
				visibleSet.remove(gameModel.getAppidentity());
			}

			Log.i("DownloadQueue", "开始启动队列线程，使用notify");
			// notify needs the lock held here; it wakes the worker for one pass.
			loopQueueThread.notify();
		}
	}

}
