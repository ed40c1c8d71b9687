/*
 * Draws a progress bar with a text label centred over it. setProgress turns progress into a
 * whole-number percent label, while the setText overloads show any text and redraw. The label is
 * drawn in white, or the colour given to setColor, at a size read once from a dimension resource
 * during construction. A label must have been set before the first draw, because onDraw measures
 * text directly.
 */
package cn.galvevio.youxi.ui.customprogressbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import cn.galvevio.youxi.R;

public class CustomProgressBar extends ProgressBar {

	String text;
	Paint mPaint;
	Context context;
	Resources res;
	private float textSize = 0;

	public CustomProgressBar(Context context) {
		super(context);
		this.context = context;
		initText();
	}

	public CustomProgressBar(Context context, AttributeSet attrs){
		super(context,attrs);
		initText();
	}

	public CustomProgressBar(Context context, AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		initText();
	}

	private void initText(){
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		res = getResources();
		// Read here once per instance, so a later resource or configuration change does not resize
		// the label until a new bar is built.
		textSize = res.getDimension(R.dimen.gamehall_listview_btn_textsize);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		mPaint.setTextSize(textSize);
		mPaint.getTextBounds(text, 0, text.length(), rect);  
		// Centres the measured bounds rather than the baseline: width 200 and bounds centreX 20
		// give x = 80, and height 40 with bounds top -15, bottom 3 gives centreY -6, so the
		// baseline y = 26.
		int x = (getWidth() / 2) - rect.centerX();  
		int y = (getHeight() / 2) - rect.centerY();  
		canvas.drawText(text, x, y, mPaint);  
	} 

	public void setColor(int color){
		mPaint.setColor(color);
	}

	@Override
	public synchronized void setProgress(int progress) {
		// Integer percent of max, rounded down: progress 37 of max 200 gives 3700 / 200 = 18,
		// shown as "18%". It is computed before super.setProgress so the redraw that call triggers
		// already has the new label; a max of zero throws ArithmeticException.
		int percent = progress * 100 / getMax();
		text = String.valueOf(percent) + "%";
		super.setProgress(progress);
	}

	public void setText(String newText){
		text = newText;
		// Calls super rather than this.setProgress, because the override would replace the custom
		// text with a percent label.
		super.setProgress(getProgress());
		invalidate();
	}

	public void setText(String newText, int progress){
		text = newText;
		super.setProgress(progress);
		invalidate();
	}

}
