package cn.galvevio.youxi.app.game;

/**
 * One download row as AdapterCache copies it from the download cursor.
 */
public class AdapterCacheInfo {
	public long currentBytes;
	public long totalBytes;
	public long downloadId;
	/** 1 pending, 2 running, 4 paused, 8 successful, 16 failed, 32 installed. */
	public int status;
	public String localUriString;
	public int reasonId;
	public String mediaType;
	/** 0 visible, 1 visible and notify when complete, 2 hidden. */
	public int visibility;
}
