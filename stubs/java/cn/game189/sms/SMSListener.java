package cn.game189.sms;

/**
 * Stand-in for China Telecom's SMS billing SDK listener (cn.game189.sms), a billing service that
 * is not available here; see SMS.
 */
public interface SMSListener
{
	void smsOK(String message);
	
	void smsFail(String smsCode, int retCode);
	
	void smsCancel(String smsCode, int retCode);
}
