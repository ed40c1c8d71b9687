/*
 * Integer codes for DownloadQueue commands, stored in an entry's action or extraAction, with a
 * helper that names them for log output.
 */
package cn.galvevio.youxi.downloader;

/**
 * 为 DownloadQueue 提供所有的常量定义
 */
public class DownloadQueueActions {
	public static final int INITIALIZEACTION = 0;// 初始化
	public static final int STARTDOWNLOADACTION = 1; //新下载
	public static final int PAUSEDOWNLOADACTION = 2; //暂停 老的
	public static final int RESTARTDOWNLOADACTION = 3; //新下载恢复  老的删除
	public static final int RESUMEDOWNLOADACTION = 4; //老的恢复
	public static final int PENDINGPAUSEACTION = 6; //等待暂停 
	public static final int PENDINGRESUMEACTION = 7; //等待期间恢复 
	public static final int CANCELDOWNLOAD = 8; //删除
	
	/**
	 * Maps a code to its constant name for logging; codes without a case, including CANCELDOWNLOAD
	 * (8) and 0, return "INITIALIZEACTION".
	 */
	public static String getActionName(int action){
		String result;
		switch(action){
			case STARTDOWNLOADACTION ://= 1; //新下载
				result="STARTDOWNLOADACTION";break;
			case PAUSEDOWNLOADACTION ://= 2; //暂停 老的
				result="PAUSEDOWNLOADACTION";break;
			case RESTARTDOWNLOADACTION ://= 3; //新下载恢复  老的删除
				result="RESTARTDOWNLOADACTION";break;
			case RESUMEDOWNLOADACTION ://= 4; //老的恢复
				result="RESUMEDOWNLOADACTION";break;
			case PENDINGPAUSEACTION ://= 6; //等待暂停 
				result="PENDINGPAUSEACTION";break;
			case PENDINGRESUMEACTION ://= 7; //等待期间恢复 
				result="PENDINGRESUMEACTION";break;
			default :
				result="INITIALIZEACTION";break;
		}
		return result;
	}
	
}
