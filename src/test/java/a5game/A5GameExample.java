/*
 * Runs the nested Robolectric test Game from a plain main and prints what it sees, so the game's
 * billing and overlay code can be watched without a device. Game first calls A5Pay init, pay twice
 * and exit, printing the backend chosen and each callback result. It then drives Utilities through
 * cycle and draw, one frame at a time, into a single Bitmap and counts the pixels left non-zero.
 * The frames field counts every frame drawn and also bounds the closing loop.
 */
package a5game;

import static org.robolectric.Shadows.shadowOf;

import a5game.common.Common;
import a5game.leidian2.gamestate.UserData;
import a5game.leidian2_sinas.Utilities;
import a5game.lib.A5Lib;
import a5game.lib.pay.A5Pay;
import a5game.lib.pay.A5PayCallback;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game's part of a5game, hosted in Robolectric: it buys two items through the carrier backend
 * that A5Pay picks (operator from -Da5game.operator, 1 Unicom, 2 Telecom, else Mobile), ends
 * billing, and drives the overlay (a message, a confirm box, an achievement) frame by frame onto a
 * Bitmap, written to target/a5game.png while the box and the achievement show. Run (README):
 *   mvn -q process-test-classes exec:exec -Dexec.args="-Drobolectric.usePreinstrumentedJars=false
 *       -Da5game.operator=0 -classpath %classpath a5game.A5GameExample"
 */
public class A5GameExample
{
	/**
	 * JUnitCore runs Game outside Maven's test phase; failures are printed as stack traces and the
	 * exit status is 0 only when the test passed.
	 */
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(Game.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// Robolectric's looper thread is not a daemon, so the run ends here
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
	
	@RunWith(RobolectricTestRunner.class)
	@Config(sdk = 35, application = Application.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Game
	{
		/**
		 * Indexed directly by the value A5Pay.getPayType() returns, so that value has to fall
		 * within 0 to 3.
		 */
		private static final String[] BACKENDS = {"CM (中国移动)", "CU (中国联通)", "CT (中国电信)", "MM (移动MM)"};
		/**
		 * Indexed by the result code the callback receives; index 0 has no name, and A5PayTest
		 * shows 1 for a paid item and 2 for an unpaid one.
		 */
		private static final String[] RESULTS = {"", "PAY_SUCCESS", "PAY_FAILD", "PAY_TIMEOUT", "PAY_CANCEL"};
		
		/**
		 * Sized to the game's logical view and reused for every frame; the PNG is written from
		 * this same bitmap.
		 */
		private final Bitmap screen = Bitmap.createBitmap(Common.viewWidth, Common.viewHeight, Bitmap.Config.ARGB_8888);
		private final Paint paint = new Paint();
		/**
		 * Frames drawn so far; frame() increments it before returning, and the closing loop stops
		 * once it reaches 500 so a box that never closes cannot hang the run.
		 */
		private int frames;
		
		@Test
		public void play() throws IOException
		{
			Activity activity = Robolectric.setupActivity(Activity.class);
			A5Pay.init(activity);
			System.out.println("A5Pay.init: operator " + A5Lib.getOperator() + " -> backend "
					+ BACKENDS[A5Pay.getPayType()]);
			A5PayCallback callback = (result, feeIndex) -> System.out.println("A5Pay.pay(" + feeIndex
					+ "): " + RESULTS[result]);
			A5Pay.pay(0, callback);
			A5Pay.pay(1, callback);
			// Runs the work queued on the main looper so the pay callbacks print before billing is
			// ended.
			shadowOf(Looper.getMainLooper()).idle();
			A5Pay.exit(activity);
			System.out.println("A5Pay.exit: billing ended");
			
			Utilities.init();
			Utilities.showMessage("欢迎来到雷电2！");
			System.out.println("message shown; frame " + frame());
			// Java evaluates the concatenation left to right, so the key is handled first, then a
			// frame runs, and the closed state is read only after that frame's cycle.
			System.out.println("BACK key taken by the box: " + key(KeyEvent.KEYCODE_BACK) + "; frame "
					+ frame() + "; message closed: " + Utilities.isMessageClosed());
			
			Utilities.showConfirmMessage("确定要退出游戏吗？", (tag, ok) -> System.out.println("confirm box "
					+ tag + " answered " + (ok ? "确定" : "取消")), 1);
			Utilities.showAchPop(0);
			System.out.println("confirm box and achievement 0 shown (recorded: " + UserData.bAchievements[0]
					+ ")");
			// Twenty frames advance the overlay before the screen is saved, so the PNG shows the
			// box and the achievement after they have played for a while.
			for (int i = 0; i < 20; ++ i)
				frame();
			System.out.println("frame " + frame());
			File png = new File("target/a5game.png");
			try (FileOutputStream out = new FileOutputStream(png))
			{
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("wrote " + png.getAbsolutePath());
			System.out.println("ENTER key taken by the box: " + key(KeyEvent.KEYCODE_ENTER));
			String last;
			// Frames run until one draws nothing, meaning the overlay has gone, or until frames
			// reaches 500; the count includes the frames drawn earlier, so the cap is on the
			// total.
			do
				last = frame();
			while (last.endsWith(" 0 px drawn") == false && frames < 500);
			System.out.println("frame " + last + "; confirm box closed: " + Utilities.isMessageClosed());
		}
		
		/**
		 * One game frame: cycle advances the overlay, the bitmap is cleared to transparent so only
		 * this frame's drawing counts, and draw paints onto it.
		 */
		private String frame()
		{
			Utilities.cycle();
			screen.eraseColor(0);
			Utilities.draw(new Canvas(screen), paint);
			// Any pixel that is not all zero counts as drawn, whatever its colour or alpha.
			int[] px = new int[screen.getWidth() * screen.getHeight()];
			screen.getPixels(px, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
			int drawn = 0;
			for (int p : px)
				if (p != 0)
					++ drawn;
			// The pre-increment numbers the first frame 1; the text ends in " N px drawn", which
			// the closing loop compares against " 0 px drawn".
			return ++ frames + ": " + drawn + " px drawn";
		}
		
		/**
		 * Sends a single ACTION_DOWN through the overlay's key handler; the return value tells
		 * whether the overlay took the key.
		 */
		private static boolean key(int keyCode)
		{
			return Utilities.handleKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		}
	}
}
