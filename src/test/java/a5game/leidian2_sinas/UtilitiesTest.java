/*
 * Checks the overlay helpers of Utilities under Robolectric with native graphics: message boxes
 * and fade-out tips, achievement pops, and the three-part background drawn by drawRectBg. Each
 * test starts from setUp's reset of the static overlay state and the achievement flags, then
 * drives whole frames through frame(), whose summed alpha tells whether anything was drawn.
 * answers records each delegate call as "tag:ok", so a test can check which box answered and how.
 */
package a5game.leidian2_sinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import a5game.common.Common;
import a5game.common.MessageBoxDelegate;
import a5game.common.XMotionEvent;
import a5game.leidian2.gamestate.UserData;
import a5game.leidian2.ui.object.AchievementPop;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilitiesTest
{
	private Bitmap screen;
	private final Paint paint = new Paint();
	private final List<String> answers = new ArrayList<>();
	private final MessageBoxDelegate delegate = (tag, ok) -> answers.add(tag + ":" + ok);
	
	@Before
	public void setUp()
	{
		// A fresh screen for each test, the size of the game's logical view.
		screen = Bitmap.createBitmap(Common.viewWidth, Common.viewHeight, Bitmap.Config.ARGB_8888);
		// Utilities and UserData keep static state from test to test, so the flags are cleared,
		// the overlay is reset and any open box is closed.
		Arrays.fill(UserData.bAchievements, false);
		Utilities.init();
		Utilities.closeMessage();
		// A close takes effect on the next cycle, so one cycle runs here to start every test with
		// no box on screen.
		Utilities.cycle();
	}
	
	// one game frame; returns the sum of the alpha drawn onto the screen
	private long frame()
	{
		Utilities.cycle();
		screen.eraseColor(0);
		Utilities.draw(new Canvas(screen), paint);
		int[] px = new int[screen.getWidth() * screen.getHeight()];
		screen.getPixels(px, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		long sum = 0;
		for (int p : px)
			sum += p >>> 24;
		return sum;
	}
	
	private static boolean key(int keyCode)
	{
		return Utilities.handleKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}
	
	@Test
	public void oneBoxAtATimeTakesEveryTouchAndLeavesOnTheNextCycle()
	{
		// An UP at (5, 5) with no box open is not consumed, which is the baseline for the
		// assertion after the box opens.
		XMotionEvent tap = new XMotionEvent(XMotionEvent.ACTION_UP, 5, 5);
		assertFalse(Utilities.handleEvent(tap));
		Utilities.showConfirmMessage("退出游戏？", delegate, 3);
		// beside the buttons: the box answers nothing, yet the touch is taken
		assertTrue(Utilities.handleEvent(tap));
		
		// a replaced box no longer answers its delegate
		Utilities.showWarnMessage("警告");
		// ENTER is taken by the warning, yet it stays open until the next cycle: that frame draws
		// nothing, and only after it does isMessageClosed turn true.
		assertTrue(key(KeyEvent.KEYCODE_ENTER));
		assertFalse(Utilities.isMessageClosed());
		assertEquals(0, frame());
		assertTrue(Utilities.isMessageClosed());
		// BACK on a confirm box answers its delegate with false; only tag 8 is recorded, never tag
		// 3 of the box the warning replaced.
		Utilities.showConfirmMessage("是否购买？", delegate, 8);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals("[8:false]", answers.toString());
		// Runs the cycle that removes the answered box, so the tips below are drawn alone.
		frame();
		
		// An empty tip draws nothing, while a non-empty one draws in its very first frame.
		Utilities.showFadeOutTip("");
		assertEquals(0, frame());
		Utilities.showFadeOutTip("水晶+1000");
		assertTrue(frame() > 0);
	}
	
	@Test
	public void achievementIsRecordedOnceAndItsPopsPlayOneAfterTheOther()
	{
		// Of 12, 12 and 30 only one pop is drawn, on LIFE - 1 of 3 * LIFE frames, and of the three
		// ids only 12 ends up recorded: the repeat of 12 adds nothing, and 30 is neither recorded
		// nor shown.
		Utilities.showAchPop(12);
		Utilities.showAchPop(12);
		Utilities.showAchPop(30);
		assertTrue(UserData.bAchievements[12]);
		assertEquals(AchievementPop.LIFE - 1, framesDrawn(3 * AchievementPop.LIFE));
		
		// Two new ids give two pops in turn, 2 * (LIFE - 1) drawn frames, and the recorded flags
		// become 12, 3 and 25, three in all.
		Utilities.showAchPop(3);
		Utilities.showAchPop(25);
		assertEquals(2 * (AchievementPop.LIFE - 1), framesDrawn(3 * AchievementPop.LIFE));
		assertEquals(3, countTrue(UserData.bAchievements));
	}
	
	private int framesDrawn(int frames)
	{
		// Counts frames with any alpha at all, so two pops shown on the same frame would still
		// count once.
		int drawn = 0;
		for (int i = 0; i < frames; ++ i)
			if (frame() > 0)
				++ drawn;
		return drawn;
	}
	
	private static int countTrue(boolean[] flags)
	{
		int n = 0;
		for (boolean f : flags)
			if (f)
				++ n;
		return n;
	}
	
	@Test
	public void rectBgStacksTopCentreAndBottomToTheTargetHeight()
	{
		// Pieces 20, 25 and 20 px high in red, green and blue, drawn at y 5 with a target height
		// of 100: the top takes 5-24, the centre fills the 60 rows left (25-84), and the bottom
		// takes 85-104.
		Bitmap[] imgs = {solid(20, 0xFFFF0000), solid(25, 0xFF00FF00), solid(20, 0xFF0000FF)};
		Bitmap bg = Bitmap.createBitmap(10, 200, Bitmap.Config.ARGB_8888);
		Utilities.drawRectBg(new Canvas(bg), imgs, 0, 5, 100, paint);
		assertEquals("5-24:ff0000 25-84:ff00 85-104:ff", runs(bg));
		
		// too short for one centre piece: one is drawn anyway
		bg.eraseColor(0);
		// Here 50 - 20 - 20 leaves 10 rows for the centre; the whole 25-row piece takes 20-44 and
		// pushes the bottom down to 45-64, 65 rows in all.
		Utilities.drawRectBg(new Canvas(bg), imgs, 0, 0, 50, paint);
		assertEquals("0-19:ff0000 20-44:ff00 45-64:ff", runs(bg));
		
		bg.eraseColor(0);
		// With only top and centre images given nothing is drawn at all, so runs returns "".
		Utilities.drawRectBg(new Canvas(bg), Arrays.copyOf(imgs, 2), 0, 0, 100, paint);
		assertEquals("", runs(bg));
	}
	
	private static Bitmap solid(int height, int color)
	{
		// 10 px wide like the background, so column 0 is covered wherever a piece lands.
		Bitmap img = Bitmap.createBitmap(10, height, Bitmap.Config.ARGB_8888);
		img.eraseColor(color);
		return img;
	}
	
	// the runs of drawn colour down column 0, as "first-last:rgb"
	private static String runs(Bitmap bg)
	{
		StringBuilder sb = new StringBuilder();
		for (int y = 0; y < bg.getHeight(); ++ y)
		{
			int c = bg.getPixel(0, y);
			// A row starts a run only when it is drawn and differs from the row above, so each run
			// of one colour is reported once; fully zero pixels count as undrawn.
			if (c == 0 || y > 0 && bg.getPixel(0, y - 1) == c)
				continue;
			int end = y;
			while (end + 1 < bg.getHeight() && bg.getPixel(0, end + 1) == c)
				++ end;
			// The colour is printed without alpha and without leading zeros, so green reads ff00
			// and blue ff.
			sb.append(sb.length() == 0 ? "" : " ").append(y).append('-').append(end).append(':')
					.append(Integer.toHexString(c & 0xFFFFFF));
		}
		return sb.toString();
	}
}
