package a5game.leidian2.ui.object;

import a5game.common.Common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Stand-in for the game's achievement pop (the leidian2 UI is not part of this project). Once
 * played it advances when visited, like the engine's scene nodes: it slides down from the top of
 * the view, stays, slides back up, and is closed after LIFE frames. Achievements 0-9, 10-19 and
 * 20-29 show achTypeImgs 0, 1 and 2.
 */
public class AchievementPop
{
	public static final int SLIDE = 10;
	public static final int LIFE = SLIDE * 2 + 40;
	private static final int HEIGHT = 80;
	private static final int TEXT_SIZE = 22;
	
	public static Bitmap bgImg;
	public static Bitmap[] achTypeImgs;
	
	private int achIndex;
	private boolean visible;
	private boolean closed;
	private int frames;
	
	public AchievementPop(int achIndex)
	{
		this.achIndex = achIndex;
	}
	
	public boolean getVisible()
	{
		return visible;
	}
	
	public void play()
	{
		visible = true;
		frames = 0;
	}
	
	public boolean isClosed()
	{
		return closed;
	}
	
	public void removeFromParent()
	{
		visible = false;
	}
	
	public void cleanup()
	{
	}
	
	public void visit(Canvas canvas, Paint paint)
	{
		if (visible == false || closed)
			return;
		int shown = Math.min(Math.min(frames, LIFE - frames), SLIDE);
		float top = HEIGHT * shown / SLIDE - HEIGHT;
		float w = Common.viewWidth;
		RectF rect = new RectF(w * 0.2f, top, w * 0.8f, top + HEIGHT);
		Paint old = new Paint(paint);
		if (bgImg != null)
			canvas.drawBitmap(bgImg, null, rect, paint);
		Bitmap type = achTypeImgs == null ? null : achTypeImgs[achIndex / 10];
		if (type != null)
			canvas.drawBitmap(type, null, new RectF(rect.left + 8, top + 8, rect.left + HEIGHT - 8, top + HEIGHT - 8), paint);
		paint.setColor(0xFFFFFFFF);
		paint.setTextSize(TEXT_SIZE);
		canvas.drawText("获得成就 " + (achIndex + 1), rect.left + HEIGHT, top + HEIGHT / 2 + TEXT_SIZE / 2, paint);
		paint.set(old);
		if (++ frames >= LIFE)
			closed = true;
	}
}
