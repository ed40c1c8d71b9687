package cn.galvevio.youxi.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws its drawable as a circle as wide as the view, from the top. A view lower than it is wide
 * shows only the upper part of the circle: DownloadButtonView lowers the front image this way to
 * show progress.
 */
public class CircleImageView extends ImageView {

	private final Path mClip = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int diameter = getWidth() - left - getPaddingRight();
		if (drawable == null || diameter <= 0) {
			return;
		}
		float radius = diameter / 2f;
		canvas.save();
		mClip.reset();
		mClip.addCircle(left + radius, top + radius, radius, Path.Direction.CW);
		canvas.clipPath(mClip);
		drawable.setBounds(left, top, left + diameter, top + diameter);
		drawable.draw(canvas);
		canvas.restore();
	}
}
