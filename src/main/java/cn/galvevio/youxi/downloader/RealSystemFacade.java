/*
 * Backs SystemFacade with the system clock, the NotificationManager and the context's broadcasts.
 */
package cn.galvevio.youxi.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public class RealSystemFacade implements SystemFacade {
	private final Context mContext;
	private final NotificationManager mNotificationManager;

	public RealSystemFacade(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public void postNotification(long id, Notification notification) {
		// The row id cast to int serves as the notification id, so post and cancel for one row use
		// the same id.
		mNotificationManager.notify((int) id, notification);
	}

	@Override
	public void cancelNotification(long id) {
		mNotificationManager.cancel((int) id);
	}

	@Override
	public void cancelAllNotifications() {
		mNotificationManager.cancelAll();
	}

	@Override
	public void sendBroadcast(Intent intent) {
		mContext.sendBroadcast(intent);
	}
}
