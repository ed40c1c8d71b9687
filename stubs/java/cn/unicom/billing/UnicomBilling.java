package cn.unicom.billing;

import android.app.Activity;

/**
 * Stand-in for China Unicom's SMS billing SDK, a billing service that is not available here. It
 * charges nothing: pay answers RESULT_FAIL (unpaid) unless a test's own call setPaid(true) made it
 * answer RESULT_OK.
 */
public class UnicomBilling
{
	public static final int RESULT_OK = 1;
	public static final int RESULT_FAIL = 2;
	public static final int RESULT_CANCEL = 3;
	
	public interface PayListener
	{
		void onPayResult(String feeCode, int result);
	}
	
	private static boolean paid;
	
	public static void setPaid(boolean value)
	{
		paid = value;
	}
	
	public static void init(Activity activity)
	{
	}
	
	public static void exit(Activity activity)
	{
	}
	
	public static void pay(Activity activity, String feeCode, boolean isRepeated, PayListener listener)
	{
		listener.onPayResult(feeCode, paid ? RESULT_OK : RESULT_FAIL);
	}
}
