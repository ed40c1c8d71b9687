package cn.unicom.billing;

import android.app.Activity;

/**
 * Stand-in for China Unicom's SMS billing SDK, a billing service that is not available here. It
 * charges nothing: pay answers RESULT_FAIL (unpaid) unless a test's own call setPaid(true) made it
 * answer RESULT_OK. It keeps the last request it was given.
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
	public static boolean started;
	public static String lastFeeCode;
	public static boolean lastRepeated;
	
	public static void setPaid(boolean value)
	{
		paid = value;
	}
	
	public static void init(Activity activity)
	{
		started = true;
	}
	
	public static void exit(Activity activity)
	{
		started = false;
	}
	
	public static void pay(Activity activity, String feeCode, boolean isRepeated, PayListener listener)
	{
		lastFeeCode = feeCode;
		lastRepeated = isRepeated;
		listener.onPayResult(feeCode, paid ? RESULT_OK : RESULT_FAIL);
	}
}
