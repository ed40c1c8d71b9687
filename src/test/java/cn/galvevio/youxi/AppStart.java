/*
 * Starts the app under Robolectric from a plain main and prints the texts each screen shows. Run
 * starts the local HTTP server first, builds LauncherActivity, waits up to five seconds for it to
 * start its next activity, and builds GameHallMainActivity from that intent. It then lets
 * background work run for three seconds before printing the hall's texts and drawing its decor
 * view into target/screen.png.
 */
package cn.galvevio.youxi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.LauncherActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): the stand-in server, then LauncherActivity, its splash,
 * and GameHallMainActivity; prints what the screen shows and writes target/screen.png.
 */
public class AppStart {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		// Exit code 0 only when the test passed; the explicit exit also ends the JVM while other
		// threads are still running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void start() throws Exception {
			// Must come before any activity is built, because start() also sets the http proxy
			// properties that send the app's requests to the local server.
			TestServer.start();
			// the native graphics runtime looks up its JNI classes on first use: do that on this thread,
			// before the image loader's threads decode
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
			Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
			System.out.println("== splash\n" + Screen.texts(launcher.getWindow().getDecorView()));
			// A one-slot array lets the lambda keep the intent it found; getNextStartedActivity
			// removes it from the queue, so it is read once, inside the wait.
			Intent[] next = new Intent[1];
			Screen.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
					.getNextStartedActivity()) != null, 5000);
			// Built from the launcher's own intent, so the hall gets whatever extras the launcher
			// set.
			Activity main = Robolectric.buildActivity(GameHallMainActivity.class, next[0]).setup().get();
			View decor = main.getWindow().getDecorView();
			// A condition that is never true makes waitFor simply run the main looper for the
			// whole 3000 ms, giving loads and image decoding time to finish.
			Screen.waitFor(() -> false, 3000);
			System.out.println("== " + main.getClass().getSimpleName() + "\n" + Screen.texts(decor));
			// Sized from the decor laid out by setup; a width or height of 0 would make
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== wrote " + png.getAbsolutePath());
		}
	}
}
