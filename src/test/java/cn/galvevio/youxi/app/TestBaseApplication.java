package cn.galvevio.youxi.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

import cn.galvevio.youxi.Screen;
import cn.galvevio.youxi.app.receiver.BootReceiver;
import cn.galvevio.youxi.downloader.DownloadReceiver;
import cn.galvevio.youxi.downloader.Downloads;

/**
 * The application Robolectric runs in tests (it picks Test + the manifest's application class). It
 * gives the host's ActivityThread the system context that SDK 35's LocalActivityManager path reads
 * (the tab host GameHallMainActivity starts its tabs through it), which Robolectric leaves null,
 * and the device's ANDROID_ID.
 */
public class TestBaseApplication extends BaseApplication {

	@Override
	public void onCreate() {
		ActivityThread thread = ActivityThread.currentActivityThread();
		IPackageManager pm = ActivityThread.getPackageManager();
		IPackageManager systemPm = (IPackageManager) Proxy.newProxyInstance(
				IPackageManager.class.getClassLoader(), new Class<?>[] { IPackageManager.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getSdkSandboxPackageName")) {
						return "com.android.sdksandbox";
					}
					try {
						return method.invoke(pm, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		Context system = getBaseContext().createConfigurationContext(new Configuration());
		try {
			Class<?> apm = Class.forName("android.app.ApplicationPackageManager");
			Constructor<?> c = apm.getDeclaredConstructor(
					Class.forName("android.app.ContextImpl"), IPackageManager.class);
			c.setAccessible(true);
			ReflectionHelpers.setField(system, "mPackageManager", c.newInstance(system, systemPm));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ReflectionHelpers.setField(thread, "mSystemContext", system);
		// A device has an ANDROID_ID, which the host leaves unset.
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5c1d2e3f4a5b6c7d");
		super.onCreate();
		// The host registers manifest receivers by their actions alone, so intents with data miss
		// them; these two are registered with the manifest's filters.
		register(new DownloadReceiver(), "content", Downloads.ACTION_HIDE);
		register(new BootReceiver(), "package", Intent.ACTION_PACKAGE_ADDED,
				Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_REPLACED);
	}

	/**
	 * The host ends each test here, but the app's worker threads live on and what they post would
	 * run in the next test. They finish first, and what they post runs in this one.
	 */
	@Override
	public void onTerminate() {
		Screen.waitFor(TestBaseApplication::workersIdle, 5000);
		shadowOf(Looper.getMainLooper()).idle();
		super.onTerminate();
	}

	private static boolean workersIdle() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread() || e.getKey().getState() == Thread.State.WAITING) {
				continue;
			}
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().startsWith("cn.galvevio.youxi.")) {
					return false;
				}
			}
		}
		return true;
	}

	private void register(BroadcastReceiver receiver, String scheme, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addDataScheme(scheme);
		registerReceiver(receiver, filter);
	}
}
