package a5game.lib.pay;

import a5game.lib.A5Lib;

import android.app.Activity;

import cn.unicom.billing.UnicomBilling;

/**
 * China Unicom backend. feeIndex must be in 0..11. This backend never reports PAY_TIMEOUT.
 */
public class CuPay implements A5PayInterface
{
	private Activity activity;
	
	public CuPay(Activity activity)
	{
		this.activity = activity;
		UnicomBilling.init(activity);
	}
	
	@Override
	public void exit(Activity activity)
	{
		UnicomBilling.exit(activity);
	}
	
	@Override
	public void pay(final int feeIndex, final A5PayCallback a5PayCallback)
	{
		// Like CtPay, the SDK shows its own dialogs, so the request runs on the A5Lib handler.
		A5Lib.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				UnicomBilling.pay(activity, FeeCodes[feeIndex], IsRepeateds[feeIndex],
						new CuCallBack(feeIndex, a5PayCallback));
			}
		});
	}
	
	class CuCallBack implements UnicomBilling.PayListener
	{
		private A5PayCallback a5PayCallback;
		private int feeIndex;
		
		public CuCallBack(int feeIndex, A5PayCallback a5PayCallback)
		{
			this.feeIndex = feeIndex;
			this.a5PayCallback = a5PayCallback;
		}
		
		@Override
		public void onPayResult(String feeCode, int result)
		{
			switch (result)
			{
			case UnicomBilling.RESULT_OK:
				a5PayCallback.onPayResult(A5Pay.PAY_SUCCESS, feeIndex);
				break;
			case UnicomBilling.RESULT_CANCEL:
				a5PayCallback.onPayResult(A5Pay.PAY_CANCEL, feeIndex);
				break;
			default:
				a5PayCallback.onPayResult(A5Pay.PAY_FAILD, feeIndex);
				break;
			}
		}
	}
	
	//same items as CtPay, in fee-index order
	private static boolean[] IsRepeateds = 
	{
		false, true, true, true, true,
		false, false, false, false, false, false, false
	};
	
	private static String[] FeeCodes = 
	{
		"001", "002", "003", "004", "005",
		"006", "007", "008", "009", "010",
		"011", "012"
	};
}
