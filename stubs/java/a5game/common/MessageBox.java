package a5game.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;

/**
 * Stand-in for the host game engine's message box (the a5game engine is not part of this
 * project). It holds its text and type (0 normal, 1 skippable, 2 confirm), draws onto the given
 * Canvas, and closes on its keys or a tap: ENTER/DPAD_CENTER answer OK, BACK answers cancel on a
 * confirm box and OK on the others. A confirm box takes a tap on its OK or cancel button only. The
 * delegate is told the answer with the box's tag.
 */
public class MessageBox
{
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_SKIPPABLE = 1;
	public static final int TYPE_CONFIRM = 2;
	
	public static Bitmap messageRectImg;
	public static Bitmap messageGirlImg;
	public static Bitmap messageSkipImg;
	public static Bitmap msgOKImg;
	public static Bitmap msgCancelImg;
	
	private static final int BUTTON_W = 96;
	private static final int BUTTON_H = 48;
	private static final int TEXT_SIZE = 24;
	
	public int tag;
	private String text;
	private int type;
	private MessageBoxDelegate delegate;
	private boolean closed;
	private int frames;
	
	public MessageBox(String text)
	{
		this(text, TYPE_NORMAL);
	}
	
	public MessageBox(String text, int type)
	{
		this.text = text;
		this.type = type;
	}
	
	public void setDelegate(MessageBoxDelegate delegate)
	{
		this.delegate = delegate;
	}
	
	public void close()
	{
		closed = true;
	}
	
	public boolean isClosed()
	{
		return closed;
	}
	
	public void cleanup()
	{
		delegate = null;
	}
	
	public void cycle()
	{
		++ frames;
	}
	
	public void draw(Canvas canvas, Paint paint)
	{
		if (closed)
			return;
		Paint old = new Paint(paint);
		RectF box = boxRect();
		if (messageRectImg != null)
			canvas.drawBitmap(messageRectImg, null, box, paint);
		if (messageGirlImg != null)
			canvas.drawBitmap(messageGirlImg, box.left, box.top - messageGirlImg.getHeight(), paint);
		
		paint.setColor(0xFFFFFFFF);
		paint.setTextSize(TEXT_SIZE);
		float y = box.top + TEXT_SIZE * 2;
		for (String line : text.split("\n"))
		{
			canvas.drawText(line, box.left + TEXT_SIZE, y, paint);
			y += TEXT_SIZE * 1.25f;
		}
		
		if (type == TYPE_CONFIRM)
		{
			if (msgOKImg != null)
				canvas.drawBitmap(msgOKImg, null, buttonRect(true), paint);
			if (msgCancelImg != null)
				canvas.drawBitmap(msgCancelImg, null, buttonRect(false), paint);
		}
		else if (type == TYPE_SKIPPABLE && messageSkipImg != null && frames / 15 % 2 == 0)
		{
			canvas.drawBitmap(messageSkipImg, box.right - messageSkipImg.getWidth(),
					box.bottom - messageSkipImg.getHeight(), paint);
		}
		paint.set(old);
	}
	
	public boolean handleEvent(XMotionEvent event)
	{
		if (closed || event.getAction() != XMotionEvent.ACTION_UP)
			return false;
		if (type != TYPE_CONFIRM)
			answer(true);
		else if (buttonRect(true).contains(event.getX(), event.getY()))
			answer(true);
		else if (buttonRect(false).contains(event.getX(), event.getY()))
			answer(false);
		else
			return false;
		return true;
	}
	
	public boolean handleKeyDown(int keyCode, KeyEvent event)
	{
		if (closed)
			return false;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			answer(true);
			return true;
		case KeyEvent.KEYCODE_BACK:
			answer(type != TYPE_CONFIRM);
			return true;
		default:
			return false;
		}
	}
	
	private void answer(boolean ok)
	{
		closed = true;
		if (delegate != null)
			delegate.onMessageBoxResult(tag, ok);
	}
	
	private static RectF boxRect()
	{
		float w = Common.viewWidth, h = Common.viewHeight;
		return new RectF(w * 0.1f, h * 0.35f, w * 0.9f, h * 0.65f);
	}
	
	private static RectF buttonRect(boolean ok)
	{
		RectF box = boxRect();
		float cx = box.left + box.width() * (ok ? 0.25f : 0.75f);
		float bottom = box.bottom - BUTTON_H / 2;
		return new RectF(cx - BUTTON_W / 2, bottom - BUTTON_H, cx + BUTTON_W / 2, bottom);
	}
}
