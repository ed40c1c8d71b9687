package cn.galvevio.youxi.downloader;

import cn.galvevio.youxi.app.game.GameModel;

/**
 * One command of DownloadQueue. extraAction is the action PENDINGRESUMEACTION restores.
 */
public class DownloadQueueItem {
	public GameModel gameModel;
	public int action;
	public int extraAction;
	public long downloadId;

	public DownloadQueueItem(GameModel gameModel, int action, int extraAction, long downloadId) {
		this.gameModel = gameModel;
		this.action = action;
		this.extraAction = extraAction;
		this.downloadId = downloadId;
	}
}
