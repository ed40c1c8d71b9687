package a5game.lib.pay;

import android.app.Activity;

/**
 * One carrier billing backend, chosen by A5Pay.init.
 */
public interface A5PayInterface
{
	void exit(Activity activity);
	
	//results come back through callback, with feeIndex
	void pay(int feeIndex, A5PayCallback callback);
}
