/*
 * Runs the upload of collected statistics and then records startup events. When the network is
 * available, run writes a device entry into its own log file and posts that file, the statistics
 * log and the error log through StatClickUtils.post. Whether or not anything was posted, run sends
 * an empty message to the handler, which appends a device entry to the statistics log and records
 * an "enter" event and a "location" event through StatClickAgent.onEvent. The handler is created
 * with the no-argument constructor, so it is bound to the Looper of the thread that constructs the
 * StatThread, and that thread must have one.
 */
package cn.galvevio.youxi.app.mine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.stat.StatClickUtils;
import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.StringUtils;

import java.util.LinkedHashMap;

public class StatThread implements Runnable{

	private Context mContext;

	public StatThread(Context context) {

		this.mContext = context;
	}

	@Override
	public void run() {
		if (NetWorkHelper.isNetAvailable(mContext)) {
			//日志文件所在目录
			String path = StatClickAgent.getLogPath(mContext);
			// The device entry goes to a separate file whose name comes from
			// CacheUtils.encodeFileName, so it is uploaded on its own before the main log.
			String deviceFileName=CacheUtils.encodeFileName("device");

			StatClickUtils.addDeviceLog(mContext, path,deviceFileName);
			// The device file and the statistics log both use the log URL for type 1; the error
			// log below uses the error URL with type 0.
			StatClickUtils.post(mContext, StatClickUtils.getLogUrl(mContext, 1), path, deviceFileName,1);



			//统计信息
			StatClickUtils.post(mContext, StatClickUtils.getLogUrl(mContext, 1), path, StatClickAgent.LOG_NAME,1);



			//错误信息
			StatClickUtils.post(mContext, StatClickUtils.getErrorUrl(0),path, StatClickAgent.ERROR_NAME,0);
		}
		// Sent outside the network check, so the event recording in the handler happens even when
		// nothing could be uploaded.
		handler.sendEmptyMessage(-1);
	}
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// The statistics log was posted earlier in run, so this device entry is written to the
			// log after that post.
			StatClickUtils.addDeviceLog(mContext, StatClickAgent.getLogPath(mContext), StatClickAgent.LOG_NAME);

			LinkedHashMap<String,String> enterMap=new LinkedHashMap<String,String>();
			enterMap.put("type", "enter");
			enterMap.put("currentTime", DateUtils.getCurrentTime());
			enterMap.put("uid", Wyx.getInstance().getLoginUID(mContext));
			StatClickAgent.onEvent(mContext, enterMap);

			String pages=mContext.getString(R.string.gamehall_pages);
			String[] pagesArray=StringUtils.split(pages, ",");
			LinkedHashMap<String,String> locationMap=new LinkedHashMap<String,String>();
			locationMap.put("type", "location");
			// The first comma-separated entry of the gamehall_pages resource is reported as the
			// page, with empty column and location ids; the resource must yield at least one
			// element or this index fails.
			locationMap.put("pageId",pagesArray[0]);
			locationMap.put("columnId", "");
			locationMap.put("locationId", "");
			locationMap.put("currentTime",DateUtils.getCurrentTime());
			locationMap.put("uid", Wyx.getInstance().getLoginUID(mContext));
			StatClickAgent.onEvent(mContext, locationMap);
		}


	};
}
