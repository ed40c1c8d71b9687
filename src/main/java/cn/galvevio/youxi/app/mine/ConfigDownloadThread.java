/*
 * Refreshes the client configuration off the main thread when the network is up, then reports the
 * stored "type" value to the given handler. The message carries an isConfig flag and the value,
 * with what left at 0, so the receiver must identify it by its data.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.galvevio.youxi.util.CacheUtils;
import cn.galvevio.youxi.util.ClientConfigUtils;
import cn.galvevio.youxi.util.NetWorkHelper;

public class ConfigDownloadThread implements Runnable {
	
	private Activity mInstance;
	private Context mContext;
	private Handler handler;
	
	public ConfigDownloadThread(final Activity context,Handler handler) {
		this.mInstance = context;
		this.mContext = context.getApplicationContext();
		this.handler = handler;
	}

	@Override
	public void run() {
		
		if(NetWorkHelper.isNetAvailable(mContext)){
			Bundle model = new Bundle();
			model.putString("cmd", "clientconfig");
			CacheUtils.saveCache(mContext, model);
		}
		
		// Read even when offline, so the result is whatever configuration was stored earlier.
		String clientconfig = ClientConfigUtils.getConfig(mContext).get("type");
		
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putBoolean("isConfig", true);
		data.putString("clientconfig", clientconfig);
		msg.setData(data);
		handler.sendMessage(msg);			
	}

}
