package a5game.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the host game engine's A5Lib (the a5game engine is not part of this project). The
 * engine reads the operator from the SIM; here it comes from the system property a5game.operator
 * (1 China Unicom, 2 China Telecom, anything else China Mobile).
 */
public class A5Lib
{
	public static final String OPERATOR_PROPERTY = "a5game.operator";
	
	public static byte getOperator()
	{
		return Byte.parseByte(System.getProperty(OPERATOR_PROPERTY, "0").trim());
	}
	
	//handler on the main (UI) looper
	public static Handler getHandler()
	{
		return new Handler(Looper.getMainLooper());
	}
}
