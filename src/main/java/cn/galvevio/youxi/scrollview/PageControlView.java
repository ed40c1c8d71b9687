/*
 * A horizontal, centered row of round page dots: the current page's dot is white and the rest are
 * grey. Set count, call generatePageControl to rebuild the dots, then call refreshPageControl with
 * each new page index.
 */
package cn.galvevio.youxi.scrollview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of page dots; the dot of the current page is highlighted.
 */
public class PageControlView extends LinearLayout {

	public int count;

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Builds count dots, the first one current.
	 */
	public void generatePageControl() {
		removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		// Sizes are 6 dp and 3 dp rounded to pixels; at density 1.5 that gives 9 px dots with 5 px
		// margins.
		int size = (int) (6 * density + 0.5f);
		int margin = (int) (3 * density + 0.5f);
		for (int i = 0; i < count; i++) {
			LayoutParams lp = new LayoutParams(size, size);
			lp.setMargins(margin, margin, margin, margin);
			addView(new View(getContext()), lp);
		}
		refreshPageControl(0);
	}

	public void refreshPageControl(int currentIndex) {
		for (int i = 0; i < getChildCount(); i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			// An index outside the range of dots leaves every dot grey.
			dot.setColor(i == currentIndex ? 0xFFFFFFFF : 0xFF888888);
			getChildAt(i).setBackground(dot);
		}
	}
}
