/*
 * SHA-1 of the string's UTF-8 bytes as 40 uppercase hex characters.
 */
package cn.galvevio.youxi.pay.sdk.util;

import java.nio.charset.Charset;

public class EncryptUtil {

	public static String getSHA1(String str) {
		return new WyxSha1Util().getDigestOfString(str.getBytes(Charset.forName("UTF-8")));
	}
}
