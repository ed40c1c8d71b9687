/*
 * Keeps one shared client for a Weibo game platform. It holds the app key and secret, plus the
 * current session: session key, user id, expiry, name and picture. The session lives both in
 * fields and in the "userInfo" SharedPreferences file. init must run first, because it stores the
 * context, creates the async runner and the Weibo object, and reloads any saved session. Most API
 * methods build a Bundle from the session fields, sign many of them with SHA-1, and hand it to the
 * runner with the caller's listener. Login runs through authorize and saveData, and checkVersion
 * polls for updates on a worker thread, then shows its dialog through a Handler.
 */
package cn.galvevio.youxi.pay.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.pay.sdk.util.Downloader;
import cn.galvevio.youxi.pay.sdk.util.EncryptUtil;
import cn.galvevio.youxi.pay.sdk.util.PayDialog;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner.ResponseListener;
import cn.galvevio.youxi.pay.sdk.util.WyxSha1Util;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;
import cn.galvevio.youxi.ui.customdialog.VersionCheckDialog;
import cn.galvevio.youxi.ui.customdialog.VersionCheckDialog.CallBack;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.MetadataUtils;
import cn.galvevio.youxi.util.PhoneUtils;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Wyx {
    private static final String TAG = "WyxSDK";
    /**
     * Single instance, created lazily by getInstance; stays null until the first call.
     */
    private static Wyx wyx = null;
    /**
     * Set only by setupConsumerConfig. Many methods here dereference it, so init must have
     * succeeded before they run.
     */
    private Context appContext = null;
    /**
     * Created in setupConsumerConfig; every request method sends through it, so they all depend on
     * init having run.
     */
    private WyxAsyncRunner wyxRunner = null;
    private HttpClient httpClient = null;
    /**
     * The app key is sent as "source"; the secret is appended to the text that gets hashed into
     * request signatures.
     */
    private String appKey = null;
    private String appScrect = null;
    /**
     * Only read and written through getOrderId and setOrderId; placeOrder and queryOrder do not
     * touch it.
     */
    private String orderId = null;
    /**
     * These five session fields mirror the keys sessionKey, expiresIn, userId, userName and
     * userPic in the "userInfo" preferences file.
     */
    private String sessionKey = null;
    private String expireTime = null;
    private String userId = null;
    private String userName = null;
    private String userPic = null;

    /**
     * Built from the app key in setupConsumerConfig, then passed to each SsoHandler that authorize
     * creates.
     */
    private static Weibo mWeibo = null;
    /**
     * Kept so that authorizeCallBack can forward the activity result to the same handler that
     * started authorization; it stays null until authorize is called.
     */
    private SsoHandler mSsoHandler;

    /**
     * Private, so instances only come from getInstance.
     */
    private Wyx() {
    }

    /**
     * Sends the access token, uid, app key and secret as an unsigned POST. The reply goes to the
     * listener through the async runner.
     */
    public void exchangeSessionKey(Context context, String uid, String accessToken,
            ResponseListener listener) {
        Bundle parameters = new Bundle();
        parameters.putString("accessToken", accessToken);
        parameters.putString("source", appKey);
        parameters.putString("secret", appScrect);
        parameters.putString("uid", uid);
        parameters.putString("response_type", "android");
        wyxRunner.request("http://game.weibo.com/oauth/auth/checkaccesstoken", parameters, "POST", listener);
    }

    /**
     * Signs the request: source, session_key, the current userId and a timestamp are encoded by
     * WyxUtil.encodeUrl. The secret is appended, and the lowercase SHA-1 digest of those bytes
     * becomes "signature".
     */
    public void focusOnGameWeibo(Context context, ResponseListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("source", appKey);
        bundle.putString("session_key", sessionKey);
        bundle.putString("uid", userId);
        bundle.putString("timestamp", String.valueOf(WyxUtil.getTimestamp()));
        String encodeUrl = WyxUtil.encodeUrl(bundle);
        encodeUrl += appScrect;
        WyxSha1Util wyxsha1 = new WyxSha1Util();
        String signature = wyxsha1.getDigestOfString(encodeUrl.getBytes()).toLowerCase();
        // Added after encoding, so the signature is sent but is not part of the text it signs.
        bundle.putString("signature", signature);
        wyxRunner.request("http://game.weibo.com/api/2/friendships/follow_dev_blog.json", bundle,
                "POST", listener);
    }

    /**
     * Same signing as focusOnGameWeibo, except that uid is the target user passed in rather than
     * the logged-in user.
     */
    public void focusOnPerson(Context context, String uid, ResponseListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("source", appKey);
        bundle.putString("session_key", sessionKey);
        bundle.putString("uid", uid);
        bundle.putString("timestamp", String.valueOf(WyxUtil.getTimestamp()));
        String encodeUrl = WyxUtil.encodeUrl(bundle);
        encodeUrl += appScrect;
        WyxSha1Util wyxsha1 = new WyxSha1Util();
        String signature = wyxsha1.getDigestOfString(encodeUrl.getBytes()).toLowerCase();
        bundle.putString("signature", signature);
        wyxRunner.request("http://game.weibo.com/api/2/friendships/create.json", bundle, "POST", listener);
    }

    /**
     * Signs source, session_key, uids and timestamp with the secret appended.
     */
    public void showBatch(String uids, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        bundle.putString("uids", uids);
        bundle.putString("timestamp", String.valueOf(WyxUtil.getTimestamp()));
        String encodeUrl = WyxUtil.encodeUrl(bundle);
        encodeUrl += appScrect;
        WyxSha1Util wyxsha1 = new WyxSha1Util();
        String signature = wyxsha1.getDigestOfString(encodeUrl.getBytes()).toLowerCase();
        bundle.putString("signature", signature);
        // trim_status and is_encoded are added after the digest, so they travel with the request
        // but are not covered by the signature.
        bundle.putInt("trim_status", 1);
        bundle.putInt("is_encoded", 1);
        wyxRunner.request("http://api.weibo.com/game/1/user/show_batch.json", bundle, "GET",
                listener);
    }

    /**
     * Unsigned; only source and session_key are sent.
     */
    public void showCurrentUserAchievement(ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        wyxRunner.request("http://game.weibo.com/api/1/user_achievements/show_batch.json", bundle,
                "POST", listener);
    }

    /**
     * Signed like the other calls, with limit included in the signed parameters. For example,
     * rankId 3 and limit 10 are sent as the strings "3" and "10".
     */
    public void getTotalLeaderboards(int rankId, int limit, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        bundle.putString("rank_id", String.valueOf(rankId));
        bundle.putString("limit", String.valueOf(limit));
        bundle.putString("timestamp", String.valueOf(WyxUtil.getTimestamp()));
        String encodeUrl = WyxUtil.encodeUrl(bundle);
        encodeUrl += appScrect;
        WyxSha1Util wyxsha1 = new WyxSha1Util();
        String signature = wyxsha1.getDigestOfString(encodeUrl.getBytes()).toLowerCase();
        bundle.putString("signature", signature);
        wyxRunner.request("http://api.weibo.com/game/1/leaderboards/get_total.json", bundle,
                "GET", listener);
    }

    /**
     * Same request as the overload above, minus the limit parameter.
     */
    public void getTotalLeaderboards(int rankId, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        bundle.putString("rank_id", String.valueOf(rankId));
        bundle.putString("timestamp", String.valueOf(WyxUtil.getTimestamp()));
        String encodeUrl = WyxUtil.encodeUrl(bundle);
        encodeUrl += appScrect;
        WyxSha1Util wyxsha1 = new WyxSha1Util();
        String signature = wyxsha1.getDigestOfString(encodeUrl.getBytes()).toLowerCase();
        bundle.putString("signature", signature);
        wyxRunner.request("http://api.weibo.com/game/1/leaderboards/get_total.json", bundle,
                "GET", listener);
    }

    /**
     * Unsigned, unlike getTotalLeaderboards.
     */
    public void getFrendsLeaderboards(int rankId, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        bundle.putString("rank_id", String.valueOf(rankId));
        wyxRunner.request("http://api.weibo.com/game/1/leaderboards/get_friends.json", bundle,
                "GET", listener);
    }

    /**
     * The fixed platform_id "4" is part of the signed text, so changing it changes the signature.
     */
    public void postUserAchievement(int achievementId, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        bundle.putString("achv_id", String.valueOf(achievementId));
        bundle.putString("platform_id", "4");
        bundle.putString("timestamp", String.valueOf(WyxUtil.getTimestamp()));
        String encodeUrl = WyxUtil.encodeUrl(bundle);
        encodeUrl += appScrect;
        WyxSha1Util wyxsha1 = new WyxSha1Util();
        String signature = wyxsha1.getDigestOfString(encodeUrl.getBytes()).toLowerCase();
        bundle.putString("signature", signature);
        wyxRunner.request("http://api.weibo.com/game/1/achievements/set.json", bundle, "POST",
                listener);
    }

    /**
     * Signs rank_id, value, platform_id and timestamp together with the session parameters before
     * posting.
     */
    public void postLeaderboards(int rankId, int value, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        bundle.putString("rank_id", String.valueOf(rankId));
        bundle.putString("value", String.valueOf(value));
        bundle.putString("platform_id", "4");
        bundle.putString("timestamp", String.valueOf(WyxUtil.getTimestamp()));
        String encodeUrl = WyxUtil.encodeUrl(bundle);
        encodeUrl += appScrect;
        WyxSha1Util wyxsha1 = new WyxSha1Util();
        String signature = wyxsha1.getDigestOfString(encodeUrl.getBytes()).toLowerCase();
        bundle.putString("signature", signature);
        wyxRunner.request("http://api.weibo.com/game/1/leaderboards/set.json", bundle, "POST",
                listener);
    }

    /**
     * With a null uid the request carries only source and session_key.
     */
    public void showUserInfo(String uid, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        if (uid != null) {
            bundle.putString("uid", uid);
        }
        wyxRunner.request("http://api.weibo.com/game/1/user/show.json", bundle, "GET", listener);
    }

    /**
     * Unsigned GET carrying only the session parameters.
     */
    public void userAppFriendIDS(ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        wyxRunner.request("http://api.weibo.com/game/1/user/app_friend_ids.json", bundle, "GET",
                listener);
    }

    /**
     * trim is sent as its decimal string.
     */
    public void userAppFriends(int trim, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        bundle.putString("trim", String.valueOf(trim));
        wyxRunner.request("http://api.weibo.com/game/1/user/app_friends.json", bundle, "GET",
                listener);
    }

    /**
     * page and count are sent as decimal strings; no signature is added.
     */
    public void userFriendIds(int page, int count, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        bundle.putString("page", String.valueOf(page));
        bundle.putString("count", String.valueOf(count));
        wyxRunner.request("http://api.weibo.com/game/1/user/friend_ids.json", bundle, "GET",
                listener);
    }

    /**
     * Unsigned paged request; page, count and trim are all sent as decimal strings.
     */
    public void userFriends(int page, int count, int trim, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        bundle.putString("page", String.valueOf(page));
        bundle.putString("count", String.valueOf(count));
        bundle.putString("trim", String.valueOf(trim));
        wyxRunner.request("http://api.weibo.com/game/1/user/friends.json", bundle, "GET", listener);
    }

    /**
     * Unsigned; sends both uids as given, including null values.
     */
    public void userIsFriend(String uid1, String uid2, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());
        bundle.putString("uid1", uid1);
        bundle.putString("uid2", uid2);
        wyxRunner.request("http://api.weibo.com/game/1/user/are_friends.json", bundle, "GET",
                listener);
    }

    /**
     * The uid sent is whatever WyxUtil.getCurrentUserId returns for the session key, and it is
     * included in the signed text.
     */
    public void sendFeed(String status, int uid, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());

        bundle.putString("timestamp", String.valueOf(WyxUtil.getTimestamp()));
        bundle.putString("status", status);
        // Reads session_key back from the bundle, so the derived uid matches the session value
        // being signed.
        bundle.putString("uid",
                WyxUtil.getCurrentUserId(bundle.getString("session_key")));
        String encodeUrl = WyxUtil.encodeUrl(bundle);
        encodeUrl += appScrect;
        WyxSha1Util wyxsha1 = new WyxSha1Util();
        String signature = wyxsha1.getDigestOfString(encodeUrl.getBytes()).toLowerCase();
        bundle.putString("signature", signature);
        wyxRunner.request("http://game.weibo.com/api/1/statuses/update.json", bundle, "POST",
                listener);
    }

    /**
     * Signed the same way as the text-only sendFeed, with the uid argument also sent as a string
     * under "secrets".
     */
    public void sendFeed(String status, byte[] pic, int uid, ResponseListener listener) {
        Bundle bundle = putSessionParams(new Bundle());

        bundle.putString("timestamp", String.valueOf(WyxUtil.getTimestamp()));
        bundle.putString("status", status);
        bundle.putString("secrets", String.valueOf(uid));
        bundle.putString("uid",
                WyxUtil.getCurrentUserId(bundle.getString("session_key")));
        String encodeUrl = WyxUtil.encodeUrl(bundle);
        encodeUrl += appScrect;
        WyxSha1Util wyxsha1 = new WyxSha1Util();
        String signature = wyxsha1.getDigestOfString(encodeUrl.getBytes()).toLowerCase();
        bundle.putString("signature", signature);
        // The image bytes are added after signing, so the picture is not part of the digest.
        bundle.putByteArray("pic", pic);
        wyxRunner.request("http://game.weibo.com/api/1/statuses/upload.json", bundle, "POST",
                listener);
    }

    /**
     * Mutates and returns the same bundle, which lets callers write putSessionParams(new
     * Bundle()). Both values are null until init or a login sets them.
     */
    private Bundle putSessionParams(Bundle bundle) {
        bundle.putString("source", appKey);
        bundle.putString("session_key", sessionKey);
        return bundle;
    }

    /**
     * 清除用户信息
     */
    public void clearSessionKey() {
        // Does nothing, not even clearing the fields, until init has set appContext.
        if (appContext != null) {
            sessionKey = null;
            expireTime = null;
            userId = null;
            userName = null;
            userPic = null;
            SharedPreferences userData = appContext.getSharedPreferences("userInfo",
                    Context.MODE_PRIVATE);
            Editor editor = userData.edit();
            // clear() wipes every key in "userInfo", including the access_token written by
            // saveWeiboToken.
            editor.clear();
            editor.commit();
            WyxUtil.clearCookies(appContext);
        }
    }

    /**
     * 支付请求接口
     */
    public void placeOrder(long amount, String desc, ResponseListener responseLisener) {
        // Uses its own signing path: encodeUrl2 combines the bundle with the secret, and
        // EncryptUtil.getSHA1 hashes the result.
        Bundle bundle = new Bundle();
        bundle.putString("method", "order");
        bundle.putString("source", appKey);
        bundle.putString("amount", String.valueOf(amount));
        bundle.putString("desc", desc);
        bundle.putString("uid", getUserId());
        bundle.putString("sessionkey", sessionKey);
        String channel = "";
        try {
            // Drops the first nine characters of the metadata value; for example, "GAMEHALL_1001"
            // becomes "1001".
            channel = MetadataUtils
                    .getMetadata(appContext, "GAMEHALL_CHANNEL");
            channel = channel.substring("GAMEHALL_".length());
        } catch (Exception e) {
            // If the lookup throws, channel stays ""; if only the substring step throws, channel
            // keeps whatever the lookup returned.
            e.printStackTrace();
        }
        bundle.putString("from", channel);
        // Signature is computed before it is added, so it is not part of the signed text.
        String encodeUrl = WyxUtil.encodeUrl2(bundle, appScrect);
        bundle.putString("signature", EncryptUtil.getSHA1(encodeUrl).toLowerCase());
        wyxRunner.request("http://i.game.weibo.cn/pay.php", bundle, "GET", responseLisener);
    }

    /**
     * 订单查询接口,可以根据orderId查询order的结果
     */
    public void queryOrder(String orderId, ResponseListener responseLisener) {
        // Unsigned and without "source"; the method selector travels in the URL query, and the
        // bundle adds order_id and sessionkey.
        Bundle bundle = new Bundle();
        bundle.putString("order_id", orderId);
        bundle.putString("sessionkey", sessionKey);
        wyxRunner.request("http://i.game.weibo.cn/pay.php?method=query", bundle, "GET", responseLisener);
    }

    /**
     * 打开支付对话框
     */
    public void openPaymentWebView(Activity activity, String url,
            ResponseListener responseLisener) {
        // The dialog is given the listener, and is shown as soon as it is built.
        PayDialog dialog = new PayDialog(activity, url, responseLisener);
        dialog.show();
    }

    /**
     * Same as above, also passing a dismiss listener to the dialog.
     */
    public void openPaymentWebView(Activity activity, String url,
            ResponseListener responseLisener, OnDismissListener listener) {
        PayDialog dialog = new PayDialog(activity, url, responseLisener, listener);
        dialog.show();
    }

    /**
     * Parses a redirect fragment such as "access_token=abc_123&expires_in=3600". The intent needs
     * data with a fragment that holds access_token; otherwise a NullPointerException is thrown.
     */
    private void saveData(Intent intent) {
        String fragment = intent.getData().getFragment();
        String pairs[] = fragment.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i++) {
            // Splits each pair at its first '=', so a value may itself contain '='. A pair with no
            // '=' is skipped.
            int index = pairs[i].indexOf("=");
            if (index != -1) {
                map.put(pairs[i].substring(0, index), pairs[i].substring(index + 1));
            }
        }
        String accessToken = map.get("access_token");
        String expiresIn = map.get("expires_in");
        // Takes the text after the last underscore, so "abc_123" gives uid "123". With no
        // underscore, lastIndexOf returns -1 and the whole token is used.
        String uid = accessToken.substring(accessToken.lastIndexOf("_") + 1, accessToken.length());
        // The access token is stored as the session key.
        saveData(accessToken, expiresIn, uid);

    }

    public void saveWeiboToken(String accessToken) {
        // Stores the token in the same file that clearSessionKey wipes.
        SharedPreferences userData = appContext.getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
        Editor editor = userData.edit();
        editor.putString("access_token", accessToken);
        editor.commit();
    }

    /**
     * Persists the session, updates the fields, then fetches the user's profile. Every outcome of
     * that fetch broadcasts action android.intent.action.GAMEHALL_WEIBO, except an exception
     * inside onComplete.
     */
    public void saveData(String sessionKey, String expiresIn, final String userId) {
        try {
            SharedPreferences userData = appContext.getSharedPreferences("userInfo",
                    Context.MODE_PRIVATE);
            Editor editor = userData.edit();
            editor.putString("sessionKey", sessionKey);
            editor.putString("expiresIn", expiresIn);
            editor.putString("userId", userId);
            editor.commit();
            this.sessionKey = sessionKey;
            this.userId = userId;
            this.expireTime = expiresIn;

            // showUserInfo builds its parameters through putSessionParams, so it uses the session
            // key assigned just above.
            showUserInfo(userId, new ResponseListener() {

                @Override
                public void onFail(Exception e) {
                    e.printStackTrace();
                    // On a network failure, the broadcast carries only an "error" extra holding
                    // the exception text.
                    Intent intent = new Intent();
                    intent.putExtra("error", String.valueOf(e));
                    intent.setAction("android.intent.action.GAMEHALL_WEIBO");
                    appContext.sendBroadcast(intent);
                }

                @Override
                public void onComplete(String response) {
                    try {
                        // -1 marks "no error_code in the response"; success is judged by this
                        // alone.
                        int errorCode = -1;
                        String error = "";
                        SharedPreferences userData = appContext.getSharedPreferences("userInfo",
                                Context.MODE_PRIVATE);
                        JSONObject json = WyxUtil.parseToJSON(response);
                        if (json.has("error_code")) {
                            errorCode = json.getInt("error_code");
                        }
                        if (json.has("error")) {
                            error = json.getString("error");
                        }

                        if (errorCode == -1) {
                            // getString throws if screen_name or avatar_large is missing; the
                            // catch below then ends the call with no broadcast.
                            String screenName = json.getString("screen_name");
                            String avatarLarge = json.getString("avatar_large");
                            Editor editor = userData.edit();
                            editor.putString("userName", screenName);
                            editor.putString("userPic", avatarLarge);
                            editor.commit();
                            userName = screenName;
                            userPic = avatarLarge;
                            // A success broadcast has no extras; receivers tell it apart from
                            // failure by the missing "error" and "errorCode".
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.GAMEHALL_WEIBO");
                            appContext.sendBroadcast(intent);
                        } else {
                            // An API error broadcasts both errorCode and the "error" text, which
                            // is "" when absent.
                            Intent intent = new Intent();
                            intent.putExtra("errorCode", errorCode);
                            intent.putExtra("error", error);
                            intent.setAction("android.intent.action.GAMEHALL_WEIBO");
                            appContext.sendBroadcast(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads from preferences, not from the fields. Missing keys become "", so the map always holds
     * all five keys.
     */
    public HashMap<String, String> getData() {
        SharedPreferences userData = appContext.getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("userId", userData.getString("userId", ""));
        data.put("sessionKey", userData.getString("sessionKey", ""));
        data.put("expiresIn", userData.getString("expiresIn", ""));
        data.put("userName", userData.getString("userName", ""));
        data.put("userPic", userData.getString("userPic", ""));
        return data;
    }

    /**
     * The check inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static Wyx getInstance() {
        if (wyx == null) {
            synchronized (Wyx.class) {
                if (wyx == null) {
                    wyx = new Wyx();
                }
            }
        }
        return wyx;
    }

    public WyxAsyncRunner getAsyncRunner() {
        return wyxRunner;
    }

    /**
     * Same lazy pattern as getInstance, locking on the class object.
     */
    public HttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (Wyx.class) {
                if (httpClient == null) {
                    httpClient = new HttpClient();
                }
            }
        }
        return httpClient;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppScrect(String appScrect) {
        this.appScrect = appScrect;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Changes only the in-memory key; the preferences file keeps its old value, and isLogin
     * reloads from it.
     */
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppScrect() {
        return appScrect;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Memory only. isLogin tests this field, not the stored userId.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    /**
     * Does nothing for a null context. Otherwise it reloads any saved session, so a user logged in
     * earlier stays logged in after a restart.
     */
    private void setupConsumerConfig(Context appContext, String appKey, String appscrect) {
        if (appContext != null) {
            this.appContext = appContext;
            this.appKey = appKey;
            this.appScrect = appscrect;
            // Passes the static singleton, which is this same object when reached through
            // getInstance.
            this.wyxRunner = new WyxAsyncRunner(wyx);
            SharedPreferences userData = appContext.getSharedPreferences("userInfo",
                    Context.MODE_PRIVATE);
            sessionKey = userData.getString("sessionKey", null);
            userId = userData.getString("userId", null);
            expireTime = userData.getString("expiresIn", null);
            userName = userData.getString("userName", null);
            userPic = userData.getString("userPic", null);
            // Builds the Weibo object with the app key and a fixed redirect URL; authorize depends
            // on it.
            mWeibo = Weibo.getInstance(this.appKey, "http://game.weibo.com/m");
        }
    }

    /**
     * An empty key or secret is only logged, so the SDK stays unconfigured and later calls that
     * need appContext or wyxRunner fail.
     */
    public void init(Context context, String appKey, String appScrect) {
        if (TextUtils.isEmpty(appKey)) {
            Log.e(TAG, "无法读取您的APPKEY！！");
        } else if (TextUtils.isEmpty(appScrect)) {
            Log.e(TAG, "无法读取您的APPSECRET！！");
        } else {
            setupConsumerConfig(context, appKey, appScrect);
        }
    }

    public boolean isLogin(Context context) {
        SharedPreferences userData = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Side effect: overwrites the sessionKey field with the stored one, while userId comes
        // from memory. Both must be non-empty to count as logged in.
        sessionKey = userData.getString("sessionKey", null);
        return !TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(userId);
    }

    /**
     * Returns "" when not logged in; otherwise returns the stored userId rather than the field.
     */
    public String getLoginUID(Context context) {
        return isLogin(context) ?
                context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("userId",
                        null)
                : "";
    }

    public void authorize(Activity activity, WeiboAuthListener listener) {
        // Each call replaces the previous handler, so only the latest authorization receives
        // callbacks.
        mSsoHandler = new SsoHandler(activity, mWeibo);
        mSsoHandler.authorize(listener);
    }

    /**
     * Meant to be called from the activity's onActivityResult. It is ignored if authorize was
     * never called.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Requires init, since appContext supplies the package info. Must be called on a thread with a
     * Looper, because the Handler binds to the calling thread.
     */
    public void checkVersion(final Activity activity) {
        PackageInfo packageInfo = PhoneUtils.getPackageInfo(appContext);
        String appkey = "";
        try {
            appkey = MetadataUtils.getMetadata(appContext, "WYX_APPKEY");
            // Drops the four-character "WYX_" prefix. If either step throws, appkey stays "" or
            // keeps the raw lookup result.
            appkey = appkey.substring("WYX_".length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String channelid = "";
        try {
            channelid = MetadataUtils.getMetadata(appContext, "GAMEHALL_CHANNEL");
            channelid = channelid.substring("GAMEHALL_".length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Bundle params = new Bundle();
        params.putString("cmd", "appversioninfo");
        params.putString("appkey", appkey);
        params.putString("channelid", channelid);
        params.putString("versionCode", String.valueOf(packageInfo.versionCode));
        params.putString("versionName", packageInfo.versionName);
        params.putString("packageName", packageInfo.packageName);
        PackageManager packageManager = activity.getPackageManager();
        final String appName = packageManager.getApplicationLabel(activity.getApplicationInfo())
                .toString();
        // 弹出框
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The bundle comes from the worker thread below; a message is only sent when an
                // update is available.
                Bundle bundle = (Bundle) msg.obj;
                final String versionName = bundle.getString("versionName");
                final String downloadurl = bundle.getString("downloadurl");
                final String updateContent = bundle.getString("updateContent");
                final String updateType = bundle.getString("updateType");
                StringBuffer sb = new StringBuffer();
                sb.append(appName).append("存在新版本：V").append(versionName).append("\n")
                        .append(updateContent);
                VersionCheckDialog dialog = new VersionCheckDialog(activity,
                        R.layout.gamehall_version_check_dialog, sb.toString(), updateType,
                        new CallBack() {

                            @Override
                            public void onComplete(String value) {
                                // The download needs external storage mounted; otherwise the user
                                // just gets a toast.
                                if (!Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    Toast.makeText(activity, "没有挂载SD卡，无法更新版本。",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Downloader downloader = Downloader.getInstance();
                                    downloader.init(activity, downloadurl);
                                    downloader.start();
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                // Skips the dialog when the activity is already closing, because its window may no
                // longer be usable.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }

        };

        // The network call runs on this thread, and results only reach the UI through the handler.
        Thread thread = new Thread() {

            @Override
            public void run() {

                try {
                    String response = WyxUtil.openUrl("http://i.game.weibo.cn/appsvc/appsvc.php",
                            "GET", params);
                    // A null or empty response is turned into "" before it is parsed.
                    JSONObject json = JSONUtils
                            .parse2JSONObject(TextUtils.isEmpty(response) ? "" : response);
                    String versionName = JSONUtils.getString(json, "versionName");
                    String downloadurl = JSONUtils.getString(json, "downloadurl");
                    String updateContent = JSONUtils.getString(json, "updateContent");
                    boolean updateFlag = JSONUtils.getBoolean(json, "updateFlag");
                    String updateType = JSONUtils.getString(json, "updateType");

                    // When updateFlag is false or missing, nothing is posted and no dialog
                    // appears.
                    if (updateFlag) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("versionName", versionName);
                        bundle.putString("downloadurl", downloadurl);
                        bundle.putString("updateContent", updateContent);
                        bundle.putString("updateType", updateType);
                        msg.obj = bundle;
                        // Hands the bundle to the handler's thread, so the dialog is created there
                        // rather than on this worker thread.
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        thread.start();
    }
}
