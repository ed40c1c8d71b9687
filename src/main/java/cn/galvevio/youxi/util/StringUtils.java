package cn.galvevio.youxi.util;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class StringUtils {

	private static final String UNSAFE = " \"<>\\^`{|}";

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Splits on the literal separator, keeping the entries in order. */
	public static String[] split(String s, String sep) {
		if (s == null) {
			return new String[0];
		}
		return s.split(Pattern.quote(sep), -1);
	}

	/** The first max characters with "..." when longer. */
	public static String subString(String s, int max) {
		if (s == null) {
			return "";
		}
		return s.length() > max ? s.substring(0, max) + "..." : s;
	}

	/** Percent-encodes spaces, controls and non-ASCII characters; keeps : / ? & = % and the rest. */
	public static String encodeUrl(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c > 0x20 && c < 0x7f && UNSAFE.indexOf(c) < 0) {
				sb.append(c);
				continue;
			}
			int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
			try {
				for (byte b : url.substring(i, end).getBytes("UTF-8")) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always there
			}
			i = end - 1;
		}
		return sb.toString();
	}
}
