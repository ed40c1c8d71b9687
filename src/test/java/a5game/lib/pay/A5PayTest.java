/*
 * Checks how A5Pay picks a billing backend from the SIM operator and the manifest's a5_pay_type
 * meta-data, what each backend reports through A5PayCallback, and that exit ends the carrier
 * session. GameInterface and SMS expose setPaid and fields of their last call, which these tests
 * set and read. setUp resets them and CtPay's channel id so each test starts unpaid, and
 * init(operator) imitates a fresh start by clearing bPayAvailable and setting the operator
 * property before A5Pay.init.
 */
package a5game.lib.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a5game.lib.A5Lib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import cn.cmgame.billing.api.GameInterface;
import cn.game189.sms.SMS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class A5PayTest
{
	private Activity activity;
	private final List<String> results = new ArrayList<>();
	
	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(Activity.class);
		// These are static, so each test starts with no cached channel id and neither carrier
		// paid.
		CtPay.channelID = null;
		GameInterface.setPaid(false);
		SMS.setPaid(false);
	}
	
	@After
	public void tearDown()
	{
		// The operator is a JVM-wide system property, so it is cleared to keep it out of later
		// tests.
		System.clearProperty(A5Lib.OPERATOR_PROPERTY);
	}
	
	// a fresh start of the game on a SIM of this operator
	private byte init(int operator)
	{
		// Cleared first so the flags show only what this init call allowed.
		Arrays.fill(A5Pay.bPayAvailable, false);
		System.setProperty(A5Lib.OPERATOR_PROPERTY, String.valueOf(operator));
		A5Pay.init(activity);
		return A5Pay.getPayType();
	}
	
	private void setMetaData(String key, String value)
	{
		// The internal package info is edited in place, so A5Pay.init reads the new meta-data on
		// its next call; a null value removes the key.
		Bundle meta = shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
		if (value == null)
			meta.remove(key);
		else
			meta.putString(key, value);
	}
	
	private String pay(A5PayInterface backend, int index)
	{
		results.clear();
		A5PayCallback callback = (result, feeIndex) -> results.add(result + "/" + feeIndex);
		// A null backend goes through A5Pay.pay and so reaches whichever backend init picked;
		// otherwise the given backend is called directly.
		if (backend == null)
			A5Pay.pay(index, callback);
		else
			backend.pay(index, callback);
		// Callbacks can be posted to the main looper, so it is run before the results are read;
		// each reads "result/feeIndex".
		shadowOf(Looper.getMainLooper()).idle();
		return results.toString();
	}
	
	@Test
	public void initPicksTheOperatorsBackendWhenTheManifestAllowsIt()
	{
		// the manifest allows "pay:cm,cu,ct,mm"
		assertEquals(A5Pay.TYPE_CU, init(1));
		assertEquals(A5Pay.TYPE_CT, init(2));
		assertEquals(A5Pay.TYPE_CM, init(0));
		assertEquals(A5Pay.TYPE_CM, init(5));
		assertEquals("[true, true, true, true]", Arrays.toString(A5Pay.bPayAvailable));
	}
	
	@Test
	public void initFallsBackToCmThenMmThenCmAnyway()
	{
		// Text before the colon is dropped and the entries are trimmed and matched without regard
		// to case, so "x: MM , ct" allows MM and CT; operator 1 then gets MM, 2 keeps CT, and 0
		// gets MM because CM is not allowed.
		setMetaData("a5_pay_type", "x: MM , ct");
		assertEquals(A5Pay.TYPE_MM, init(1));
		assertEquals(A5Pay.TYPE_CT, init(2));
		assertEquals(A5Pay.TYPE_MM, init(0));
		// With "cu,cm", operator 2 falls back to CM while operator 1 keeps CU.
		setMetaData("a5_pay_type", "cu,cm");
		assertEquals(A5Pay.TYPE_CM, init(2));
		assertEquals(A5Pay.TYPE_CU, init(1));
		// An entry naming no known backend allows none of them, and CM is used anyway.
		setMetaData("a5_pay_type", "pay:sms");
		assertEquals(A5Pay.TYPE_CM, init(1));
		// without a5_pay_type nothing is allowed and ct_channel_id is not read
		setMetaData("a5_pay_type", null);
		setMetaData("ct_channel_id", "channel:MC123456");
		CtPay.channelID = null;
		assertEquals(A5Pay.TYPE_CM, init(2));
		assertNull(CtPay.channelID);
	}
	
	@Test
	public void cmAndCtPayReachTheCarrierWithTheItemsCodeAndReportUnpaidUntilPaid()
	{
		init(0);
		// Unpaid CM reports 2 for item 0, billed under "012" as not repeated; once paid, item 1
		// reports 1, billed under "001" as repeated.
		assertEquals("[2/0]", pay(null, 0));
		assertEquals("012", GameInterface.lastBillingIndex);
		assertFalse(GameInterface.lastRepeated);
		GameInterface.setPaid(true);
		assertEquals("[1/1]", pay(null, 1));
		assertEquals("001", GameInterface.lastBillingIndex);
		assertTrue(GameInterface.lastRepeated);
		
		init(2);
		// CT sends item 1 through SMS with its fee name, fee code and tip and reports 2 while
		// unpaid; once paid, item 0 reports 1 with its success text and no repeat.
		assertEquals("[2/1]", pay(null, 1));
		assertEquals("复活", SMS.lastFeeName);
		assertEquals("0211C1105511022208769911022208701001MC099424000000000000000000000000", SMS.lastFeeCode);
		assertTrue(SMS.lastTip.startsWith("立即复活"));
		assertTrue(SMS.lastRepeat);
		SMS.setPaid(true);
		assertEquals("[1/0]", pay(null, 0));
		assertEquals("激活成功", SMS.lastOkInfo);
		assertFalse(SMS.lastRepeat);
	}
	
	@Test
	public void ctFeeCodesCarryTheConfiguredChannelId()
	{
		// The prefix before the colon and the surrounding spaces are dropped, and the id takes the
		// place of the default channel part inside the fee code.
		setMetaData("ct_channel_id", "channel: MC123456");
		init(2);
		pay(null, 3);
		assertEquals("0211C1105511022208769911022208702001MC123456000000000000000000000000", SMS.lastFeeCode);
		// a value without a prefix is taken whole
		setMetaData("ct_channel_id", "MC654321");
		init(2);
		pay(null, 3);
		assertTrue(SMS.lastFeeCode.contains("01MC654321000"));
		// no channel id read: the default stays in the code
		CtPay.channelID = null;
		pay(new CtPay(activity), 5);
		assertEquals("0211C1105511022208769911022208701101MC099424000000000000000000000000", SMS.lastFeeCode);
	}
	
	@Test
	public void exitEndsTheCarriersSession()
	{
		// Picking CT starts the SMS session, and A5Pay.exit stops it.
		init(2);
		assertTrue(SMS.started);
		A5Pay.exit(activity);
		assertFalse(SMS.started);
	}
}
