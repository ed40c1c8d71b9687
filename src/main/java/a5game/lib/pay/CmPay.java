/*
 * Payment backend built on the cn.cmgame GameInterface library, which the constructor initializes
 * with the activity. pay looks up the fee index in two parallel tables. The caller's callback is
 * wrapped so that library results come back as A5Pay codes with the same index.
 */
package a5game.lib.pay;

import android.app.Activity;

import cn.cmgame.billing.api.GameInterface;

public class CmPay implements A5PayInterface
{
	private Activity activity;
	
	public CmPay(Activity activity)
	{
		this.activity = activity;
		GameInterface.initializeApp(activity);
	}
	
	/**
	 * No shutdown call is made for this backend.
	 */
	@Override
	public void exit(Activity activity)
	{
	}
	
	@Override
	public void pay(int feeIndex, A5PayCallback callback)
	{
		// feeIndex must be between 0 and 11, the length of both tables.
		GameInterface.doBilling(activity, true, IsRepeateds[feeIndex], 
				BillingIndexes[feeIndex], new CmCallBack(feeIndex, callback));
	}
	
	/**
	 * One instance per pay call; it keeps feeIndex so the result reaches the caller with the index
	 * it asked for, and billingIndex is ignored.
	 */
	class CmCallBack implements GameInterface.BillingCallback
	{
		private A5PayCallback a5PayCallback;
		private int feeIndex;
		
		public CmCallBack(int feeIndex, A5PayCallback callback)
		{
			this.feeIndex = feeIndex;
			this.a5PayCallback = callback;
		}
		
		@Override
		public void onBillingFail(String billingIndex)
		{
			a5PayCallback.onPayResult(A5Pay.PAY_FAILD, feeIndex);
		}

		@Override
		public void onBillingSuccess(String billingIndex)
		{
			a5PayCallback.onPayResult(A5Pay.PAY_SUCCESS, feeIndex);
		}

		@Override
		public void onUserOperCancel(String billingIndex)
		{
			a5PayCallback.onPayResult(A5Pay.PAY_CANCEL, feeIndex);
		}
	}
	
	//boolean: is repeated
	private static boolean[] IsRepeateds = 
	{
		false, true, true, true, true,
		false, false, false, false, false, false, false
	};
	
	/**
	 * Parallel to IsRepeateds: entry i is the billing index sent for fee i.
	 */
	private static String[] BillingIndexes = 
	{
		"012", "001", "010", "011", "003",
		"002", "004", "005", "006", "007",
		"008", "009"
	};
}
