/*
 * Payment backend built on the cn.game189 SMS library; the constructor starts the library session
 * and exit ends it. pay posts its work to A5Lib's handler. There it builds the fee code for the
 * index, swapping in channelID when set, and passes the matching name, tip, success text and
 * repeat flag from five parallel tables. A CtCallBack turns the library's cancel, fail and OK
 * callbacks into A5Pay result codes.
 */
package a5game.lib.pay;

import a5game.lib.A5Lib;

import android.app.Activity;

import cn.game189.sms.SMS;
import cn.game189.sms.SMSListener;

public class CtPay implements A5PayInterface
{
	/**
	 * Set by A5Pay.loadConfig from the meta-data; while it is null, FeeCodes are sent unchanged.
	 */
	public static String channelID;
	/**
	 * Embedded in every FeeCodes entry so that pay can find and replace it.
	 */
	private static final String DEFAULT_CHANNEL_ID = "MC099424";
	
	private Activity activity;
	
	public CtPay(Activity activity)
	{
		this.activity = activity;
		SMS.gameStart(activity);
	}
	
	@Override
	public void exit(Activity activity)
	{
		SMS.gameExit(activity);
	}
	
	@Override
	public void pay(final int feeIndex, final A5PayCallback a5PayCallback)
	{
		// The billing call runs later on the handler's thread, not inside pay, so pay returns
		// before any SMS prompt.
		A5Lib.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				String code = CtPay.FeeCodes[feeIndex];
				// Read when the posted task runs, not when pay is called.
				if (channelID != null)
				{
					//replace default channel id with channelID
					code = code.replace(DEFAULT_CHANNEL_ID, channelID);
				}

		    	// All five tables are read with one index, so they must keep the same order and
		    	// length, 12 entries each.
		    	SMS.checkFee(CtPay.FeeNames[feeIndex], activity, 
		    			new CtCallBack(feeIndex, a5PayCallback), 
		    			code, CtPay.FeeTips[feeIndex],
		    			CtPay.FeeOkInfos[feeIndex], 
		    			CtPay.IsRepeateds[feeIndex]);
			}
		});
    }

	/**
	 * Passes on only the kind of result; smsCode, retCode and message are ignored.
	 */
	class CtCallBack implements SMSListener 
	{
		private A5PayCallback a5PayCallback;
		private int feeIndex;
		public CtCallBack(int feeIndex, A5PayCallback a5PayCallback) 
		{
			this.feeIndex = feeIndex;
			this.a5PayCallback = a5PayCallback;
		}
		
		@Override
		public void smsCancel(String smsCode, int retCode)
		{
			a5PayCallback.onPayResult(A5Pay.PAY_CANCEL, feeIndex);
		}

		@Override
		public void smsFail(String smsCode, int retCode) 
		{
			a5PayCallback.onPayResult(A5Pay.PAY_FAILD, feeIndex);
		}

		@Override
		public void smsOK(String message) 
		{
			a5PayCallback.onPayResult(A5Pay.PAY_SUCCESS, feeIndex);
		}
	}
	
    /**
     * The same repeat flags as CmPay's table, with entry i belonging to fee i.
     */
    private static boolean[] IsRepeateds = 
    {
		false, true, true, true, true,
		false, false, false, false, false, false, false
	};

	//fee names shown to the user
	private static String[] FeeNames = 
	{
		"游戏激活", "复活", "必杀购买", "护盾购买", "水晶购买",
		"机甲战神", "强化满级1", "强化满级2", "强化满级3", "强化满级4",
		"强化满级5", "强化满级6"
	};
	
	//detailed fee tips for the user to confirm
	private static String[] FeeTips = 
	{
		"开启全部关卡，赠必杀＊1，护盾＊1，水晶＊1000！\n信息费4元（不含通信费） ，通过短信代收，是否确认购买？", 
		"立即复活，赠生命*2\n信息费2元（不含通信费） ，通过短信代收，是否确认购买？",
		"必杀补给，必杀*5\n信息费2元（不含通信费） ，通过短信代收，是否确认购买？",
		"护盾补给，护盾*5\n信息费2元（不含通信费） ，通过短信代收，是否确认购买？",
		"水晶补充，补充10000水晶\n信息费2元（不含通信费） ，通过短信代收，是否确认购买？",
		"提前开启机甲战神的使用权\n信息费2元（不含通信费） ，通过短信代收，是否确认购买？",
		"至尊升级，高效回收升至满级\n信息费2元（不含通信费） ，通过短信代收，是否确认购买？",
		"至尊升级，僚机支援升至满级\n信息费2元（不含通信费） ，通过短信代收，是否确认购买？",
		"至尊升级，火神炮升至满级\n信息费2元（不含通信费） ，通过短信代收，是否确认购买？",
		"至尊升级，光之翼升至满级\n信息费2元（不含通信费） ，通过短信代收，是否确认购买？",
		"至尊升级，能量护盾升至满级\n信息费2元（不含通信费） ，通过短信代收，是否确认购买？",
		"至尊升级，神鬼咆哮升至满级\n信息费2元（不含通信费） ，通过短信代收，是否确认购买？",
	};
	
	//info shown after payment success
	private static String[] FeeOkInfos = 
	{
		"激活成功",
		"购买成功", "购买成功", "购买成功", "购买成功",
		"购买成功",
		"升级成功", "升级成功", "升级成功", "升级成功", "升级成功", "升级成功",
	};
	
	/**
	 * Each code contains DEFAULT_CHANNEL_ID, which pay replaces with channelID when it is set.
	 */
	private static String[] FeeCodes =
	{
		"0411C1105511022208769911022208700901" + DEFAULT_CHANNEL_ID + "000000000000000000000000",
		"0211C1105511022208769911022208701001" + DEFAULT_CHANNEL_ID + "000000000000000000000000",
		"0211C1105511022208769911022208701901" + DEFAULT_CHANNEL_ID + "000000000000000000000000",
		"0211C1105511022208769911022208702001" + DEFAULT_CHANNEL_ID + "000000000000000000000000",
		"0211C1105511022208769911022208701201" + DEFAULT_CHANNEL_ID + "000000000000000000000000",
		"0211C1105511022208769911022208701101" + DEFAULT_CHANNEL_ID + "000000000000000000000000",
		"0211C1105511022208769911022208701301" + DEFAULT_CHANNEL_ID + "000000000000000000000000",
		"0211C1105511022208769911022208701401" + DEFAULT_CHANNEL_ID + "000000000000000000000000",
		"0211C1105511022208769911022208701501" + DEFAULT_CHANNEL_ID + "000000000000000000000000",
		"0211C1105511022208769911022208701601" + DEFAULT_CHANNEL_ID + "000000000000000000000000",
		"0211C1105511022208769911022208701701" + DEFAULT_CHANNEL_ID + "000000000000000000000000",
		"0211C1105511022208769911022208701801" + DEFAULT_CHANNEL_ID + "000000000000000000000000",
	};
}
