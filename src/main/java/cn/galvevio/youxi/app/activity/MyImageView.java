/*
 * Draws its background drawable through a bitmap at an offset and, while highlighting is on,
 * pulses its contrast. Each onDraw renders the background into a new bitmap, picks a color filter
 * from the highlight flag and mAngle, draws the bitmap, then calls invalidate so drawing repeats
 * every frame. enableHighlight only sets the flag that the next frame reads.
 */
package cn.galvevio.youxi.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

class MyImageView extends ImageView {
	private float x;//横坐标
	private float y;//纵坐标
	private boolean highlight;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBitmap = null;
    private float mAngle;
    
	public MyImageView(Context context) {
		super(context);
		Rect r = new Rect();
		getDrawingRect(r);
		// Only this constructor takes the offset from the drawing rectangle, and the others leave
		// x and y at zero.
		x = r.left;//初始化显示同时的横坐标
		y = r.top;//初始化显示同时的纵坐标
	}

	public MyImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public MyImageView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}
    
    private static void setContrastScaleOnly(ColorMatrix cm, float scale) {
    	// Red, green and blue are multiplied by scale + 1 and alpha is kept, so scale 0.5 gives
    	// each channel times 1.5.
    	float contrast = scale + 1.0F;
    	float offset = (-0.5F * contrast + 0.5F) * 255.0F;
        float values[] = (new float[] { contrast, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, contrast, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
                contrast, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
        cm.set(values);
    }
    
    public void enableHighlight(boolean enabled) {
    	highlight = enabled;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Needs a background with positive intrinsic size, and a background that is not opaque
        // gets a bitmap with an alpha channel.
        mBitmap = Bitmap.createBitmap(getBackground().getIntrinsicWidth(), getBackground().getIntrinsicHeight(), 
        		getBackground().getOpacity() != PixelFormat.OPAQUE 
        	    ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas bitmapCanvas = new Canvas(mBitmap);
        getBackground().setBounds(0, 0, getBackground().getIntrinsicWidth(), getBackground().getIntrinsicHeight());
        getBackground().draw(bitmapCanvas);
        
        Paint paint = mPaint;        

        if(highlight) {
	        ColorMatrix cm = new ColorMatrix();
	        // mAngle climbs by 2 each frame and drops to 0 once past 180, so sc ramps from 0 to 1
	        // and contrast from 1 to 2 before restarting.
	        mAngle += 2;
	        if(mAngle > 180.0f) {
	        	mAngle = 0.0f;
	        }
	        float sc = mAngle/180.0f;
		    setContrastScaleOnly(cm, sc);
		    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		    paint.setColorFilter(filter);
        } else {
        	paint.setColorFilter(null);
        }
        canvas.drawBitmap(mBitmap, x, y, paint);
        this.invalidate();
    }
}
