package a5game.common;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for the host game engine's fade-out tip (the a5game engine is not part of this
 * project). Like the engine's scene nodes it advances when visited: each visit draws one frame of
 * its text, centred on its position, fainter each frame, and it is done after LIFE frames.
 */
public class FadeOutTip
{
	public static final int LIFE = 30;
	private static final int TEXT_SIZE = 24;
	
	private String text;
	private float x, y;
	private int frames;
	
	public FadeOutTip(String text)
	{
		this.text = text;
	}
	
	public void setPos(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
	
	public boolean isDone()
	{
		return frames >= LIFE;
	}
	
	public void cleanup()
	{
		text = null;
	}
	
	public void visit(Canvas canvas, Paint paint)
	{
		if (isDone())
			return;
		Paint old = new Paint(paint);
		paint.setColor(0xFFFFFF00);
		paint.setAlpha(255 * (LIFE - frames) / LIFE);
		paint.setTextSize(TEXT_SIZE);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, x, y, paint);
		paint.set(old);
		++ frames;
	}
}
