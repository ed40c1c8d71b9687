/*
 * Demonstrates the Wyx SDK from one Activity. onCreate reads the app key and secret from
 * application metadata and initializes the SDK singleton. It then shows a login-state header above
 * a list of API names. Tapping a row runs one SDK call. Most calls report to reqListener, which
 * stores the raw response and, unless sessionInvalid starts reauthorization, asks mHandler to show
 * it in a managed dialog titled with the tapped row's text. The payment row places an order,
 * builds a payment-page URL and passes it to payHandler, which opens the payment web view. Login
 * runs through AuthDialogListener, which exchanges an OAuth2 token for a session key and saves it.
 */
package cn.galvevio.youxi.pay.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;
import cn.galvevio.youxi.util.StringUtils;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Example extends Activity {

	private static final String TAG = "Example";

	private static final int DIALOGID = 100;

	private Wyx mWyx = null;

	private ListView listView;

	private String dialogMsg = null;

	private String dialogTitle = null;

	private TextView loginState;

	/**
	 * The no-argument Handler is bound to the thread that constructs the activity, so a URL sent
	 * from placeOrderListener opens the web view there. A message without a "url" entry is
	 * ignored.
	 */
	private Handler payHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			Bundle data = msg.getData();
			if (data == null || !data.containsKey("url"))
				return;
			Wyx.getInstance().openPaymentWebView(Example.this,
					data.getString("url"), new WyxAsyncRunner.ResponseListener() {
						public void onFail(Exception exception) {
						}

						public void onComplete(String response) {
							JSONObject obj = WyxUtil.parseToJSON(response);
							// sessionInvalid may itself clear the session key and start a new
							// authorization; here the outcome is only logged.
							boolean isExpires = sessionInvalid(obj);
							if (isExpires) {
								Log.i(TAG, "sessionKey过期，并重新登录了~");
							}
						}
					}, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Log.i(TAG, "dialog 关闭");
						}

					});
		}

	};

	/**
	 * 
	 * 说明：如果想获得微博API接口返回的数据，需要在下面初始化一个handler
	 */
	private final Handler mHandler = new Handler() {
		// showDialog calls onCreateDialog the first time only, then onPrepareDialog before every
		// display. The dialog therefore always shows the current dialogMsg and dialogTitle.
		public void handleMessage(Message msg) {
			showDialog(DIALOGID);
		}
	};

	/**
	 * 绑定ListView的OnItemClickListener
	 */
	private void bindOnClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// One toast is shared by every click. It is shown on each tap and cancelled when
			// reqListener receives a success or failure.
			Toast toast = Toast.makeText(Example.this, "请稍后...",
					Toast.LENGTH_LONG);

			WyxAsyncRunner.ResponseListener reqListener = new WyxAsyncRunner.ResponseListener() {

				@Override
				public void onFail(Exception exception) {
					toast.cancel();
				}

				@Override
				public void onComplete(String response) {
					toast.cancel();
					// dialogMsg is set before the message is sent, so onPrepareDialog reads this
					// response.
					dialogMsg = response;
					JSONObject obj = WyxUtil.parseToJSON(response);
					boolean isExpires = sessionInvalid(obj);
					// With an invalid session, sessionInvalid has already shown the error and
					// reopened authorization, so no result dialog appears.
					if (isExpires) {
						/* 在 mToken 过期或者没有授权过的判断 */
						/* do nothing */
					} else {
						mHandler.sendEmptyMessage(DIALOGID);
					}
				}

			};
			/*
			 * 说明：以下回调是用来测试支付功能
			 */
			WyxAsyncRunner.ResponseListener placeOrderListener = new WyxAsyncRunner.ResponseListener() {

				@Override
				public void onFail(Exception exception) {
					exception.printStackTrace();
				}

				@Override
				public void onComplete(String response) {
					Log.i(TAG, response);
					JSONObject rtnObj = JSONUtils.parse2JSONObject(response);
					String errorCode = JSONUtils.getString(rtnObj, "code");
					// A non-blank "code" field marks a failed order. The response is logged and
					// payment stops.
					if (!StringUtils.isBlank(errorCode)) {
						Log.e(TAG, response);
						return;
					}
					Bundle params = new Bundle();
					String order_id = JSONUtils.getString(rtnObj, "order_id");
					params.putString("order_id", order_id);
					params.putString("sessionkey", Wyx.getInstance()
							.getSessionKey());
					params.putString("ru", "wyxandroidsdk://callback");
					// The base URL already holds a query parameter, so the encoded order_id,
					// sessionkey and ru are appended after "&".
					StringBuffer sb = new StringBuffer();
					String orderPayMaintainUrl = "https://i.game.weibo.cn/pay.php?method=page";
					sb.append(orderPayMaintainUrl);
					String paramsString = WyxUtil.encodeUrl(params);
					sb.append("&");
					sb.append(paramsString);
					Log.i(TAG, "order_id:" + order_id);
					Bundle data = new Bundle();
					data.putString("url", sb.toString());
					Message msg = new Message();
					msg.setData(data);
					payHandler.sendMessage(msg);

				}
			};

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialogTitle = ((TextView) view).getText().toString();
				toast.show();
				// The switch uses id, not position, because the header row shifts positions by
				// one. The header's id is -1, so it falls to default, while the first API name has
				// id 0.
				switch ((int) id) {
				case 0:
					mWyx.authorize(Example.this, new AuthDialogListener());
					break;
				// Logging out clears the stored session key and resets the header locally.
				case 1:
					mWyx.clearSessionKey();
					loginState.setText("当前状态：未登录");
					loginState.setTextColor(Color.GRAY);
					break;
				case 2:
					mWyx.userFriends(1, 20, 0, reqListener);
					break;
				case 3:
					mWyx.userFriendIds(1, 10, reqListener);
					break;
				case 4:
					mWyx.userAppFriends(2, reqListener);
					break;
				case 5:
					mWyx.userAppFriendIDS(reqListener);
					break;
				case 6:
					mWyx.getTotalLeaderboards(1, 3, reqListener);
					break;
				case 7:
					mWyx.getFrendsLeaderboards(3, reqListener);
					break;
				case 8:
					mWyx.showCurrentUserAchievement(reqListener);
					break;
				case 9:
					mWyx.postUserAchievement(3, reqListener);
					break;
				case 10:
					mWyx.postLeaderboards(1, 3, reqListener);
					break;
				case 11:
					// The launcher icon is encoded as PNG, whose quality argument has no effect
					// because PNG is lossless, and the bytes are sent as the feed image.
					Bitmap btm = BitmapFactory.decodeResource(getResources(),
							R.drawable.gamehall_ic_launcher);
					ByteArrayOutputStream blob = new ByteArrayOutputStream();
					btm.compress(Bitmap.CompressFormat.PNG, 100, blob);
					blob.toByteArray();
					mWyx.sendFeed("发送FEED测试", blob.toByteArray(), 0, reqListener);
					break;
				case 12:
					// placeOrderListener, not reqListener, handles this response and continues
					// into the payment page.
					mWyx.placeOrder(1L, "这是一次测试支付过程", placeOrderListener);
					break;
				case 13:
					mWyx.queryOrder("515016e266fc82110", reqListener);
					break;
				case 14:
					mWyx.focusOnPerson(Example.this, "1780426541", reqListener);
					break;
				case 15:
					mWyx.focusOnGameWeibo(Example.this, reqListener);
					break;
				case 16:
					mWyx.showBatch("1647200593,1730336902", reqListener);
					break;
				default:
					break;
				}

			}

		});
	}

	/**
	 * 初始化
	 */
	private void initApiList() {
		// The order of these names must match the case numbers in onItemClick. Inserting a name
		// shifts every later case.
		String[] apiNames = {"登录", "注销", "互粉好友信息", "互粉好友ID", 
				"当前应用互粉好友", "当前应用互粉好友ID", 
				"总排行榜", "好友排行",
				"成就信息", "上传成就",
				"上传排行", "发送FEED", 
				"支付测试", "支付订单查询", 
				"关注某用户", "关注游戏官方微博",
				"批量获取用户信息"
				};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, apiNames);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding activity results lets the SDK complete an authorization that returns through
		// an activity result.
		mWyx.authorizeCallBack(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_pay_example);
		mWyx = Wyx.getInstance();
		// Both values come from the manifest's application metadata under these keys.
		String appKey = WyxUtil.getApplicationMetaData(this, "WYX_APPKEY");
		String appSecret = WyxUtil.getApplicationMetaData(this, "WYX_APPSECRET");
		mWyx.init(this, appKey, appSecret);
		listView = (ListView) this.findViewById(R.id.listview);
		loginState = new TextView(this);
		loginState.setPadding(10, 10, 10, 10);
		loginState.setTextSize(18);
		// The header reflects the login state stored when the activity starts. Later changes
		// happen in the logout case and after a successful session-key exchange.
		if (mWyx.isLogin(this.getApplicationContext())) {
			loginState.setText("当前状态：已登录");
			loginState.setTextColor(Color.GREEN);
		} else {
			loginState.setText("当前状态：未登录");
			loginState.setTextColor(Color.GRAY);
		}
		// The header is added before initApiList sets the adapter, because older platform versions
		// reject addHeaderView after setAdapter.
		listView.addHeaderView(loginState);
		initApiList();
		bindOnClickListener();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// An empty message is set at creation so the dialog builds its message view. Without it,
		// the setMessage in onPrepareDialog would not show.
		builder.setTitle("JSON")
				.setCancelable(true)
				.setMessage("")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// dismissDialog keeps the dialog managed, so the next showDialog
								// reuses it.
								dismissDialog(DIALOGID);
							}
						});
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		AlertDialog alertDialog = (AlertDialog) dialog;
		alertDialog.setMessage(dialogMsg);
		alertDialog.setTitle(dialogTitle);
	}

	/**
	 * 判断sessionKey是否已经过期？ <br/>
	 * 如果已经过期，则进行重新登录授权程序...
	 */
	private boolean sessionInvalid(JSONObject obj) {
		// A null object, a missing error_code (read as 0) or any code other than 38 or 39 returns
		// false. For example, {"error_code":39,"error":"x"} shows "x", clears the key,
		// reauthorizes and returns true. A missing "error" field throws, so the method returns
		// false instead.
		if (null != obj) {
			try {
				int errorCode = obj.has("error_code") ? obj
						.getInt("error_code") : 0;
				/*
				 * 检查 sessionKey 的状态，一般常见的有过期、没有登录过等状态。
				 */
				if (errorCode == 38
						|| errorCode == 39) {
					final String errorMsg = obj.getString("error");
					// The toast and the authorization dialog need the UI thread, and this method
					// is called from response listeners.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Example.this, errorMsg, Toast.LENGTH_LONG)
									.show();
							// 因为sessionKey是server返过来的，属于Oauth2 Token交换sessionKey。
							// sessionKey过期了，则清空旧的token,重新授权一次。
							Wyx.getInstance().clearSessionKey();
							mWyx.authorize(Example.this, new AuthDialogListener());
						}
					});
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 授权认证回调监听器
	 *
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// The token is built from the dialog's access_token and expires_in. If it is not
			// valid, nothing further happens and no message is shown.
			String uid = values.getString("uid");
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			final Oauth2AccessToken oauth2Token = new Oauth2AccessToken(token,
					expires_in);
			if (oauth2Token.isSessionValid()) {
				mWyx.exchangeSessionKey(Example.this, uid, oauth2Token.getToken(), new WyxAsyncRunner.ResponseListener() {

					@Override
					public void onFail(Exception exception) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(Example.this, "登录失败！",
										Toast.LENGTH_SHORT).show();
							}

						});

					}

					@Override
					public void onComplete(String jsonStr) {
						// An unparsable response ends silently, and so does an empty access_token.
						// In both cases the header stays unchanged.
						JSONObject jsonObj = null;
						try {
							jsonObj = new JSONObject(jsonStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (jsonObj == null) {
							return;
						}
						String access_token = jsonObj.optString("access_token");
						if(!TextUtils.isEmpty(access_token)){
							// 拿到可用 的sessionKey.
							String expires_in = jsonObj.optString("expires_in");
							// The user id is the part after the last underscore, e.g.
							// "abc_123_XYZ" gives "XYZ". With no underscore, lastIndexOf returns
							// -1 and the whole token is kept.
							String userId = access_token.substring(
									access_token.lastIndexOf("_") + 1,
									access_token.length());
							// 保存登录用户信息及 SessionKey
							mWyx.saveData(
									access_token,
									expires_in, userId);
							
							// The header and toast are updated through runOnUiThread, whatever
							// thread delivers the exchange response.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loginState.setText("当前状态：已登录");
									loginState.setTextColor(Color.GREEN);
									Toast.makeText(Example.this, "登录成功。",
											Toast.LENGTH_SHORT).show();
								}
							});
						}

					}
				});
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			// These three callbacks only report the outcome. No session state is changed.
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(),
					"提示信息：用户点击取消，或者Back键。", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}

}
