/*
 * Turns a fee index into a China Mobile MM order and reports the outcome for that same index. pay
 * posts the order to the A5Lib handler, which looks up the pay code for the index; MmCallBack then
 * maps the SDK's result code to an A5Pay result.
 */
package a5game.lib.pay;

import a5game.lib.A5Lib;

import android.app.Activity;

import cn.mm.billing.MmBilling;

/**
 * China Mobile MM store backend. feeIndex must be in 0..11. This backend never reports
 * PAY_TIMEOUT.
 */
public class MmPay implements A5PayInterface
{
	private Activity activity;
	
	public MmPay(Activity activity)
	{
		this.activity = activity;
		MmBilling.init(activity);
	}
	
	@Override
	public void exit(Activity activity)
	{
	}
	
	@Override
	public void pay(final int feeIndex, final A5PayCallback a5PayCallback)
	{
		// The order runs later on the A5Lib handler, so pay returns before any result arrives.
		A5Lib.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// The index picks the pay code, e.g. feeIndex 4 orders "005".
				MmBilling.order(activity, PayCodes[feeIndex], new MmCallBack(feeIndex, a5PayCallback));
			}
		});
	}
	
	class MmCallBack implements MmBilling.OrderListener
	{
		private A5PayCallback a5PayCallback;
		private int feeIndex;
		
		public MmCallBack(int feeIndex, A5PayCallback a5PayCallback)
		{
			this.feeIndex = feeIndex;
			this.a5PayCallback = a5PayCallback;
		}
		
		@Override
		public void onOrderFinish(String payCode, int code)
		{
			switch (code)
			{
			case MmBilling.ORDER_OK:
				a5PayCallback.onPayResult(A5Pay.PAY_SUCCESS, feeIndex);
				break;
			case MmBilling.ORDER_CANCEL:
				a5PayCallback.onPayResult(A5Pay.PAY_CANCEL, feeIndex);
				break;
			// Any code other than ok or cancel counts as a failure.
			default:
				a5PayCallback.onPayResult(A5Pay.PAY_FAILD, feeIndex);
				break;
			}
		}
	}
	
	//pay codes in fee-index order
	private static String[] PayCodes = 
	{
		"001", "002", "003", "004", "005",
		"006", "007", "008", "009", "010",
		"011", "012"
	};
}
