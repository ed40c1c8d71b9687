/*
 * Requeries the given cursor whenever the observed content changes, with callbacks delivered
 * through a Handler on the thread that built the observer.
 */
package cn.galvevio.youxi.app.game;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

public class MyContentObserver extends ContentObserver {
	Cursor mDateSortedCursor;

	public MyContentObserver(Cursor mDateSortedCursor) {
		super(new Handler());

		this.mDateSortedCursor = mDateSortedCursor;

	}

	@Override
	public void onChange(boolean selfChange) {

		mDateSortedCursor.requery();

	}
}
