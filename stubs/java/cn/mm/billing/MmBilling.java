package cn.mm.billing;

import android.app.Activity;

/**
 * Stand-in for China Mobile's MM store billing SDK, a billing service that is not available here.
 * It charges nothing: order answers ORDER_FAIL (unpaid) unless a test's own call setPaid(true)
 * made it answer ORDER_OK.
 */
public class MmBilling
{
	public static final int ORDER_OK = 0;
	public static final int ORDER_FAIL = 1;
	public static final int ORDER_CANCEL = 2;
	
	public interface OrderListener
	{
		void onOrderFinish(String payCode, int code);
	}
	
	private static boolean paid;
	
	public static void setPaid(boolean value)
	{
		paid = value;
	}
	
	public static void init(Activity activity)
	{
	}
	
	public static void order(Activity activity, String payCode, OrderListener listener)
	{
		listener.onOrderFinish(payCode, paid ? ORDER_OK : ORDER_FAIL);
	}
}
