package cn.cmgame.billing.api;

import android.app.Activity;

/**
 * Stand-in for China Mobile's game billing SDK (cn.cmgame.billing.api), a billing service that is
 * not available here. It charges nothing: doBilling answers onBillingFail (unpaid) unless a test's
 * own call setPaid(true) made it answer onBillingSuccess. It keeps the last request it was given.
 */
public class GameInterface
{
	public interface BillingCallback
	{
		void onBillingSuccess(String billingIndex);
		
		void onBillingFail(String billingIndex);
		
		void onUserOperCancel(String billingIndex);
	}
	
	private static boolean paid;
	public static String lastBillingIndex;
	public static boolean lastRepeated;
	
	public static void setPaid(boolean value)
	{
		paid = value;
	}
	
	public static void initializeApp(Activity activity)
	{
	}
	
	public static void doBilling(Activity activity, boolean useSms, boolean isRepeated,
			String billingIndex, BillingCallback callback)
	{
		lastBillingIndex = billingIndex;
		lastRepeated = isRepeated;
		if (paid)
			callback.onBillingSuccess(billingIndex);
		else
			callback.onBillingFail(billingIndex);
	}
}
