/*
 * Holds the game's shared overlay layer in static fields: at most one modal message box, a list of
 * fading tips and a queue of achievement pops. init must run first, because it creates the lists
 * and loads the images that boxes and pops need. After that, cycle is called each frame to advance
 * or retire overlays, and draw paints them over the scene. While a box is open, handleEvent and
 * handleKeyDown pass input to it first. The show methods either replace the current box, cleaning
 * up the old one, or append a tip or pop.
 */
package a5game.leidian2_sinas;

import a5game.common.Common;
import a5game.common.FadeOutTip;
import a5game.common.MessageBox;
import a5game.common.MessageBoxDelegate;
import a5game.common.MessageContent;
import a5game.common.XFont;
import a5game.common.XMotionEvent;
import a5game.common.XTool;
import a5game.leidian2.gamestate.UserData;
import a5game.leidian2.ui.object.AchievementPop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import java.util.Vector;

public abstract class Utilities
{
    //common font
    public static XFont font30 = new XFont(30);
	/**
	 * font28 through font12 follow font30: one shared instance per size, created when the class is
	 * first loaded.
	 */
	public static XFont font28 = new XFont(28);
	public static XFont font26 = new XFont(26);
	public static XFont font24 = new XFont(24);
	public static XFont font22 = new XFont(22);
	public static XFont font20 = new XFont(20); 
	public static XFont font18 = new XFont(18);
	public static XFont font16 = new XFont(16);
	public static XFont font14 = new XFont(14);
	public static XFont font12 = new XFont(12);
	
	//common color
	public static final int LIGHT_BLUE_COLOR = 0xFF28D5F7;
	public static final int DARK_BLUE_COLOR = 0xFF102050;
	
	/**
	 * Null when no box is open; cycle resets it to null once the box reports closed, which is what
	 * isMessageClosed checks.
	 */
	private static MessageBox messageBox;
	/**
	 * Every tip is drawn each frame, and each is removed on its own once done.
	 */
	private static Vector<FadeOutTip> fadeOutTips;
	/**
	 * Used as a queue: only the head is played and retired, while the rest wait their turn.
	 */
	private static Vector<AchievementPop> achPops;
	
	private static Vector<MessageContent> messages;
	
	
	/**
	 * Only asks the box to close; the field is cleared later by cycle, so isMessageClosed stays
	 * false until then.
	 */
	public static void closeMessage()
	{
		if (messageBox != null)
			messageBox.close();
	}
	
	public static void cycle()
	{
		//extra local variable for temp storage
		MessageBox box = messageBox;
		if (box != null)
		{
			// A closed box is cleaned up and dropped in the same frame, so it is never cycled
			// again.
			if (box.isClosed())
			{
				box.cleanup();
				messageBox = null;
			}
			else
			{
				box.cycle();
			}
		}
		
		Vector<FadeOutTip> tips = fadeOutTips;
		if (tips != null)
		{
			// Walks backwards so that removing a finished tip does not shift the indices still to
			// be visited.
			for (int i = tips.size() - 1; i >= 0; -- i)
			{
				FadeOutTip tip = tips.elementAt(i);
				if (tip.isDone())
				{
					tip.cleanup();
					tips.removeElement(tip);
				}
			}
		}
		
		Vector<AchievementPop> pops = achPops;
		// Only the head is handled, so pops appear one at a time in the order showAchPop added
		// them.
		if (pops != null && pops.size() > 0)
		{
			AchievementPop first = pops.elementAt(0);
			// The same frame that starts a hidden pop also checks whether it has closed.
			if (first.getVisible() == false)
				first.play();
			if (first.isClosed())
			{
				// A closed pop is detached, released and dequeued, so the next one starts on the
				// following cycle.
				first.removeFromParent();
				first.cleanup();
				pops.removeElementAt(0);
			}
		}
	}
	
	public static void draw(Canvas canvas, Paint paint)
	{
		// Draw order is box, then tips, then pops, so later layers appear over the message box.
		if (messageBox != null)
			messageBox.draw(canvas, paint);
		
		if (fadeOutTips != null)
		{
			for (FadeOutTip tip : fadeOutTips)
				tip.visit(canvas, paint);
		}
		
		if (achPops != null)
		{
			for (AchievementPop pop : achPops)
				pop.visit(canvas, paint);
		}
	}
	
	//imgs[0]: top, imgs[1]: center, imgs[2]: bottom
	public static void drawRectBg(Canvas canvas, Bitmap[] imgs, int x, int y, int tarHeight, Paint paint)
	{
		// All three pieces are needed; a shorter array draws nothing.
		if (imgs.length < 3)
			return;
		
		// Worked example: tarHeight 100 with top 20, bottom 20 and center 25 gives centerHeight
		// 60, centerNum 2 and left 10. That draws two full center pieces and a 10-pixel strip, and
		// places the bottom at y+80, so it ends exactly at y+100.
		int centerHeight = tarHeight - imgs[0].getHeight() - imgs[2].getHeight();
		int centerNum = centerHeight / imgs[1].getHeight();
		int left = centerHeight % imgs[1].getHeight();
		//if no enough space, draw at least one center img
		if (centerNum < 1)
		{
			// When top and bottom alone leave less than one center height, one full center piece
			// is still drawn, so the result is taller than tarHeight.
			centerNum = 1;
			left = 0;
		}
		
		XTool.drawImage(canvas, imgs[0], x, y);
		int base = y + imgs[0].getHeight();
		for (int i = 0; i < centerNum; ++ i)
			XTool.drawImage(canvas, imgs[1], x, base + i * imgs[1].getHeight());
		if (left > 0)
		{
			// The leftover height is filled from the center image just below the last full piece,
			// using its full width.
			XTool.drawTile(canvas, imgs[1], 0, imgs[1].getWidth(), left, 
					x, base + centerNum * imgs[1].getHeight());
		}
		XTool.drawImage(canvas, imgs[2], x, base + centerNum * imgs[1].getHeight() + left);
	}
	
	//return true if event consumed
	public static boolean handleEvent(XMotionEvent event)
	{
		boolean res = false;
		if (messageBox != null)
		{
			// Any touch event counts as consumed while a box exists, whatever the box does with
			// it, so input below the box is blocked.
			messageBox.handleEvent(event);
			res = true;
		}
		return res;
	}
	
	public static boolean handleKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = false;
		// Unlike touch events, key consumption depends on the box's own answer.
		if (messageBox != null)
			res = messageBox.handleKeyDown(keyCode, event);
		return res;
	}
	
	public static void init()
	{
		// Must run before showFadeOutTip or showAchPop, which add to these lists.
		messages = new Vector<MessageContent>();
		fadeOutTips = new Vector<FadeOutTip>();
		achPops = new Vector<AchievementPop>();
		
		// Fills the static image fields on MessageBox and AchievementPop before any box or pop is
		// created.
		MessageBox.messageRectImg = XTool.createImage("ui/messageBg.png");
		MessageBox.messageGirlImg = XTool.createImage("ui/messageGirl.png");
		MessageBox.messageSkipImg = XTool.createImage("ui/messageSkip.png");
        MessageBox.msgOKImg = XTool.createImage("ui/messageOK.png");
        MessageBox.msgCancelImg = XTool.createImage("ui/messageCancel.png");
        
        AchievementPop.bgImg = XTool.createImage("ui/achBg.png");
        AchievementPop.achTypeImgs = new Bitmap[3];
        AchievementPop.achTypeImgs[0] = XTool.createImage("ui/stageClass0.png");
        AchievementPop.achTypeImgs[1] = XTool.createImage("ui/stageClass1.png");
        AchievementPop.achTypeImgs[2] = XTool.createImage("ui/stageClass2.png");
	}
	
	public static boolean isMessageClosed()
	{
		return messageBox == null;
	}
	
	//give notification once achievement add
	public static void showAchPop(int achIndex)
	{
		// Indices outside 0 to 29 are ignored.
		if (achIndex >= 0 && achIndex < 30)
		{
			// A pop appears only on first unlock; setting the flag here makes later calls for the
			// same index do nothing.
			if (UserData.bAchievements[achIndex] == false)
			{
				UserData.bAchievements[achIndex] = true;
				AchievementPop pop = new AchievementPop(achIndex);
				achPops.addElement(pop);
			}
		}
	}
	
	public static void showConfirmMessage(String message, MessageBoxDelegate delegate, int tag)
	{
		if (messageBox != null)
			messageBox.cleanup();
		// Confirm boxes use type 2, while showMessage(String, boolean) uses 0 or 1.
		messageBox = new MessageBox(message, 2);
		messageBox.setDelegate(delegate);
		messageBox.tag = tag;
	}
	
	public static void showFadeOutTip(String msg)
	{
		// Centered horizontally, a quarter of the way down; for example, 240, 200 on a 480 by 800
		// view.
		showFadeOutTip(msg, Common.viewWidth / 2, Common.viewHeight / 4);
	}
	
	public static void showFadeOutTip(String msg, float x, float y)
	{
		// Null or empty text is ignored, so no blank tip is queued.
		if (msg != null && msg.equals("") == false)
		{
			FadeOutTip tip = new FadeOutTip(msg);
			tip.setPos(x, y);
			fadeOutTips.addElement(tip);
		}
	}
	
	//a self created messagebox
	public static void showMessage(MessageBox box)
	{
		// Takes the given box as it is; unlike the other overloads, no delegate or tag is set
		// here.
		if (messageBox != null)
			messageBox.cleanup();
		messageBox = box;
	}
	
	public static void showMessage(String message)
	{
		if (messageBox != null)
			messageBox.cleanup();
		messageBox = new MessageBox(message);
	}
	
	public static void showMessage(String message, MessageBoxDelegate delegate, int tag)
	{
		if (messageBox != null)
			messageBox.cleanup();
		
		messageBox = new MessageBox(message);
		messageBox.tag = tag;
		messageBox.setDelegate(delegate);
	}
	
	public static void showMessage(String message, boolean bSkippable)
	{
		// Non-skippable maps to type 0 and skippable to type 1.
		int type = bSkippable ? 1 : 0;
		if (messageBox != null)
			messageBox.cleanup();
		messageBox = new MessageBox(message, type);
	}
	
	public static void showWarnMessage(String message)
	{
		// Builds the same box as showMessage(String).
		if (messageBox != null)
			messageBox.cleanup();
		messageBox = new MessageBox(message);
	}
}
