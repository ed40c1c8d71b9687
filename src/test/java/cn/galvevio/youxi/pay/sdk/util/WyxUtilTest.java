package cn.galvevio.youxi.pay.sdk.util;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the Weibo-game requests rest on: the two signature bases and the uid inside a session key.
 */
@RunWith(RobolectricTestRunner.class)
public class WyxUtilTest {

	private static Bundle params() {
		Bundle b = new Bundle();
		b.putString("status", "发送 FEED");
		b.putString("source", "WYX_2061738490");
		b.putString("session_key", null);
		b.putInt("trim", 1);
		b.putByteArray("pic", new byte[] {1, 2});
		b.putString("ru", "wyxandroidsdk://callback");
		return b;
	}

	@Test
	public void signatureBaseAIsSortedAndUrlEncoded() {
		String base = WyxUtil.encodeUrl(params());
		assertEquals("ru=wyxandroidsdk%3A%2F%2Fcallback&source=WYX_2061738490"
				+ "&status=%E5%8F%91%E9%80%81+FEED&trim=1", base);
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
				new WyxSha1Util().getDigestOfString("abc".getBytes()).toLowerCase());
	}

	@Test
	public void signatureBaseBKeepsValuesAndEndsWithSecret() {
		String base = WyxUtil.encodeUrl2(params(), "WYX_secret");
		assertEquals("ru=wyxandroidsdk://callback&source=WYX_2061738490&status=发送 FEED&trim=1WYX_secret", base);
		assertEquals(new WyxSha1Util().getDigestOfString(base.getBytes(java.nio.charset.StandardCharsets.UTF_8)),
				EncryptUtil.getSHA1(base));
	}

	@Test
	public void sessionKeyEndsWithTheUid() {
		assertEquals("2000000001", WyxUtil.getCurrentUserId("a1b2c3_x_2000000001"));
		assertEquals("2000000001", WyxUtil.getCurrentUserId("2000000001"));
	}
}
