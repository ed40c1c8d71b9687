/*
 * Picks one payment backend at startup and forwards pay and exit calls to it. init must run first.
 * It stores the activity, reads the listed pay types and a channel id from the app's manifest
 * meta-data, and then chooses a backend from the operator that A5Lib reports, falling back to
 * TYPE_CM or TYPE_MM. payType records the choice.
 */
package a5game.lib.pay;

import a5game.lib.A5Lib;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public abstract class A5Pay
{
	/**
	 * These values also serve as indices into bPayAvailable and PAY_FLAG.
	 */
	public static final byte TYPE_CM = 0;
	public static final byte TYPE_CU = 1;
	public static final byte TYPE_CT = 2;
	public static final byte TYPE_MM = 3;
	public static final byte PAY_TYPE_NUM = 4;
	
	/**
	 * Result codes that backends pass to A5PayCallback.onPayResult.
	 */
	public static final int PAY_SUCCESS = 1;
	public static final int PAY_FAILD = 2;
	public static final int PAY_TIMEOUT = 3;
	public static final int PAY_CANCEL = 4;
	
	private static final String KEY_PAY_TYPE = "a5_pay_type";
	private static final String KEY_CT_CHANNEL_ID = "ct_channel_id";
	/**
	 * The order must match the TYPE_ constants, since loadConfig sets bPayAvailable[k] for the
	 * matching flag k.
	 */
	public static final String[] PAY_FLAG = {"cm", "cu", "ct", "mm"};
	
	private static Activity ownerActivity;
	private static A5PayInterface a5pay;
	private static byte payType = TYPE_CM;
	
	//record availabe pay-type
	public static boolean[] bPayAvailable = new boolean[PAY_TYPE_NUM];
	
	public static void exit(Activity activity)
	{
		// Requires init to have run, because a5pay is only set there.
		a5pay.exit(activity);
	}
	
	//get current payment stategy
	public static byte getPayType()
	{
		return payType;
	}
	
	public static void init(Activity activity)
	{
		ownerActivity = activity;
		boolean bDefault = true;
		
		// Must come after ownerActivity is set, since the meta-data is read through it.
		loadConfig();

		byte op = A5Lib.getOperator();
		// Operator 1 prefers TYPE_CU and operator 2 prefers TYPE_CT, each only if listed. Any
		// other operator, or an unlisted type, falls through to the default choice.
		switch (op)
		{
		case 1:
			if (bPayAvailable[TYPE_CU])
			{
				bDefault = false;
				payType = TYPE_CU;
				a5pay = new CuPay(activity);
			}
			break;
			
		case 2:
			if (bPayAvailable[TYPE_CT])
			{
				bDefault = false;
				payType = TYPE_CT;
				a5pay = new CtPay(activity);
			}
			break;
			
		default:
			break;
		}
		
		if (bDefault)
		{
			// The default order is TYPE_CM, then TYPE_MM; with neither listed, TYPE_CM is still
			// used, so a5pay is always set after init.
			if (bPayAvailable[TYPE_CM])
			{
				payType = TYPE_CM;
				a5pay = new CmPay(activity);
			}
			else if (bPayAvailable[TYPE_MM])
			{
				payType = TYPE_MM;
				a5pay = new MmPay(activity);
			}
			else
			{
				payType = TYPE_CM;
				a5pay = new CmPay(activity);
			}
		}
	}
	
	private static void loadConfig()
	{
		try
		{
			PackageManager pm = ownerActivity.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(ownerActivity.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			
			//read available pay type
			String value = bundle.getString(KEY_PAY_TYPE);
			// Keeps only the text after the first colon, or all of it when there is none, since
			// indexOf then gives -1. For example, "x: cm, ct" becomes "cm, ct".
			value = value.substring(value.indexOf(':') + 1).trim();
			Log.v("A5Pay", "KEY_PAY_TYPE: " + value);
			String[] types = value.split(",");
			for (int i = 0; i < types.length; ++ i)
			{
				String type = types[i].trim();
				for (int k = 0; k < PAY_FLAG.length; ++ k)
				{
					// Matching ignores case and skips unknown flags, so "CM, foo" sets only
					// bPayAvailable[0].
					if (type.compareToIgnoreCase(PAY_FLAG[k]) == 0)
					{
						bPayAvailable[k] = true;
						break;
					}
				}
			}
			
			//read channel id for china-telecom
			value = bundle.getString(KEY_CT_CHANNEL_ID);
			value = value.substring(value.indexOf(':') + 1).trim();
			Log.v("A5Pay", "KEY_CT_CHANNEL_ID: " + value);
			CtPay.channelID = value;
		}
		catch (Exception ex)
		{
			// Any failure, such as a missing key, is printed and skips the rest of the reading;
			// flags already set stay set.
			ex.printStackTrace();
		}
	}
	
	public static void pay(int index, A5PayCallback callback)
	{
		a5pay.pay(index, callback);
	}
}
