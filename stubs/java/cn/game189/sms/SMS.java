package cn.game189.sms;

import android.app.Activity;

/**
 * Stand-in for China Telecom's SMS billing SDK (cn.game189.sms), a billing service that is not
 * available here. It sends nothing: checkFee answers smsFail (unpaid) unless a test's own call
 * setPaid(true) made it answer smsOK. It keeps the last request it was given.
 */
public class SMS
{
	public static final int RET_UNPAID = 1;
	
	private static boolean paid;
	public static boolean started;
	public static String lastFeeName;
	public static String lastFeeCode;
	public static String lastTip;
	public static String lastOkInfo;
	public static boolean lastRepeat;
	
	public static void setPaid(boolean value)
	{
		paid = value;
	}
	
	public static void gameStart(Activity activity)
	{
		started = true;
	}
	
	public static void gameExit(Activity activity)
	{
		started = false;
	}
	
	public static boolean checkFee(String feeName, Activity activity, SMSListener listener,
			String feeCode, String tip, String okInfo, boolean isRepeat)
	{
		lastFeeName = feeName;
		lastFeeCode = feeCode;
		lastTip = tip;
		lastOkInfo = okInfo;
		lastRepeat = isRepeat;
		if (paid)
			listener.smsOK(okInfo);
		else
			listener.smsFail(feeCode, RET_UNPAID);
		return paid;
	}
}
