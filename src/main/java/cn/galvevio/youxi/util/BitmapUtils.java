/*
 * Builds a drawable that tiles an image resource across its bounds, for repeating backgrounds.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

	/** The image resource tiled in both directions. */
	public static Drawable createRepeater(Context context, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		// Without REPEAT in both directions, the bitmap would be stretched to fill the bounds.
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return drawable;
	}
}
