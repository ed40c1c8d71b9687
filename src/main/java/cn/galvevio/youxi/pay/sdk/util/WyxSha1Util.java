/*
 * Computes a SHA-1 digest and renders it as uppercase hex.
 */
package cn.galvevio.youxi.pay.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 摘要，输出十六进制串
 */
public class WyxSha1Util {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public String getDigestOfString(byte[] bytes) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// High nibble first, then low; the mask drops the sign extension of negative
				// bytes, e.g. byte 0xA7 gives "A7".
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
