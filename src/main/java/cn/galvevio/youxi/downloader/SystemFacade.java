package cn.galvevio.youxi.downloader;

import android.app.Notification;
import android.content.Intent;

/**
 * What the downloader asks of the system, so it can be replaced in one place.
 */
public interface SystemFacade {
	long currentTimeMillis();

	void postNotification(long id, Notification notification);

	void cancelNotification(long id);

	void cancelAllNotifications();

	void sendBroadcast(Intent intent);
}
