/*
 * Holds one download. The id, title and URL are fixed at construction; the ETag, end position and
 * size are set later. startPos and completeSize have no setter, so they stay 0.
 */
package cn.galvevio.youxi.util;

/**
 * One file for util/Downloader: the notification id, title, URL and the byte range to fetch.
 */
public class DownloadInfo {
	private int gameID;
	private String gameTitle;
	private String gameUrl;
	/**
	 * Null until seteTag is called. HttpClientUtils.getETag returns null when the response has no
	 * ETag header.
	 */
	private String eTag;
	private int startPos;
	private int endPos;
	private int completeSize;
	/**
	 * These are ints, so a size or position above 2,147,483,647 bytes cannot be held.
	 */
	private int gameSize;

	public DownloadInfo(int gameID, String gameTitle, String gameUrl) {
		this.gameID = gameID;
		this.gameTitle = gameTitle;
		this.gameUrl = gameUrl;
	}

	public int getGameID() {
		return gameID;
	}

	public String getGameTitle() {
		return gameTitle;
	}

	public String getGameUrl() {
		return gameUrl;
	}

	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public int getGameSize() {
		return gameSize;
	}

	public void setGameSize(int gameSize) {
		this.gameSize = gameSize;
	}
}
