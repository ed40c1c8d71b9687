package a5game.lib.pay;

/**
 * result is one of A5Pay.PAY_SUCCESS, PAY_FAILD, PAY_TIMEOUT and PAY_CANCEL.
 */
public interface A5PayCallback
{
	void onPayResult(int result, int feeIndex);
}
