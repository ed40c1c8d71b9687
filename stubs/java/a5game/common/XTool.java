package a5game.common;

import android.app.ActivityThread;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the host game engine's drawing helpers (the a5game engine is not part of this
 * project). createImage decodes an asset of the running app and gives a plain grey placeholder
 * for an asset it can't find.
 */
public class XTool
{
	public static final int PLACEHOLDER_SIZE = 64;
	public static final int PLACEHOLDER_COLOR = 0xFF808080;
	
	public static Bitmap createImage(String path)
	{
		Application app = ActivityThread.currentApplication();
		if (app != null)
		{
			try (InputStream in = app.getAssets().open(path))
			{
				Bitmap img = BitmapFactory.decodeStream(in);
				if (img != null)
					return img;
			}
			catch (IOException ex)
			{
			}
		}
		Bitmap img = Bitmap.createBitmap(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, Bitmap.Config.ARGB_8888);
		img.eraseColor(PLACEHOLDER_COLOR);
		return img;
	}
	
	public static void drawImage(Canvas canvas, Bitmap img, int x, int y)
	{
		canvas.drawBitmap(img, x, y, null);
	}
	
	//draws tile number index (w x h, laid out left to right from the image's top) at x, y
	public static void drawTile(Canvas canvas, Bitmap img, int index, int w, int h, int x, int y)
	{
		Rect src = new Rect(index * w, 0, index * w + w, h);
		Rect dst = new Rect(x, y, x + w, y + h);
		canvas.drawBitmap(img, src, dst, null);
	}
}
