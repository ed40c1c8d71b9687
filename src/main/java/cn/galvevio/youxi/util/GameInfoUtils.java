/*
 * Turns a game's JSON record into a GameModel. getGameInfo reads kind, download address,
 * appidentity and size from the first entry of an "apks" array. getGameModel and
 * getGameModelFromApp read the descriptive fields themselves and take kind, download address and
 * appidentity from getGameInfo. They then pass the address through GameUtils.getDownloadUrl, which
 * replaces it for kind "1". getGameModel reads everything from one object, while
 * getGameModelFromApp splits its reads between an outer object and its nested "info".
 */
package cn.galvevio.youxi.util;

import android.content.Context;

import cn.galvevio.youxi.app.game.GameModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoUtils
{
    /**
     * Returns a fresh model with no setters applied when info is null, has no "apks" key or holds
     * an empty array. Only element 0 of "apks" is read, so later entries never influence the
     * result.
     */
    public static GameModel getGameInfo(Context context, JSONObject info)
    {
        GameModel model = new GameModel();
        JSONArray apks = null;
        try
        {
            if (info != null && info.has("apks"))
            {
                apks = (JSONArray)info.get("apks");
            }
            if ((apks != null) && (apks.length() > 0))
            {
                JSONObject apk = apks.getJSONObject(0);
                String kind = JSONUtils.getString(apk, "kind");
                String downloadUrl = JSONUtils.getString(apk, "downloadurl");
                String appidentity = JSONUtils.getString(apk, "appidentity");
                // The stored address is the one returned by CommonUtils.addFCode4GameUrl, not the
                // raw "downloadurl" value read just above.
                downloadUrl = CommonUtils.addFCode4GameUrl(context, downloadUrl);
                model.setKind(kind);
                model.setDownloadUrl(downloadUrl);
                model.setAppidentity(appidentity);
                model.setSize(JSONUtils.getString(apk, "size"));
            }
        }
        catch (JSONException e)
        {
            // A JSONException, for example when element 0 is not an object, is logged here. The
            // model is then returned with only the setters that ran before the failure.
            e.printStackTrace();
        }
        return model;
    }
    
    /**
     * Builds a complete model from one object. The top-level "size" replaces the apk size that
     * getGameInfo read, because only the download address, appidentity and kind are copied from
     * the getGameInfo result.
     */
    public static GameModel getGameModel(Context context, JSONObject info)
    {
        
        int aid = JSONUtils.getInt(info, "aid");
        int bid = JSONUtils.getInt(info, "bizid");
        String score = JSONUtils.getString(info, "score");// 积分
        String extid = JSONUtils.getString(info, "extid");
        String size = JSONUtils.getString(info, "size");
        String name = JSONUtils.getString(info, "name");
        String logo = JSONUtils.getString(info, "logo");
        String description = JSONUtils.getString(info, "description");
        String promote=JSONUtils.getString(info,"promote_help");
        GameModel gameInfo = getGameInfo(context, info);
        String downloadUrl = gameInfo.getDownloadUrl();
        String appidentity = gameInfo.getAppidentity();
        String kind = gameInfo.getKind();
        
        GameModel model = new GameModel();
        
        model.setAid(String.valueOf(aid));
        model.setBizid(String.valueOf(bid));
        model.setExtid(extid);
        model.setSize(size);
        model.setName(name);
        model.setLogo(logo);
        model.setAppidentity(appidentity);
        model.setDescription(description);
        model.setPromoteHelp(promote);
        // For kind "1" this discards the apk address and builds a start address from aid and bid.
        // Any other kind keeps the address that getGameInfo already passed through
        // addFCode4GameUrl.
        downloadUrl = GameUtils.getDownloadUrl(context, aid, bid, kind, downloadUrl);
        model.setDownloadUrl(downloadUrl);
        model.setKind(String.valueOf(kind));
        
        model.setScore(score);// 积分
        return model;
        
    }
    
    /**
     * Unlike getGameModel, aid and bizid are read from the outer object, and all other fields from
     * its nested "info" object.
     */
    public static GameModel getGameModelFromApp(Context context, JSONObject app)
    {
        // optJSONObject yields null when "info" is absent or is not an object. In that case
        // getGameInfo returns an empty model, and aid and bizid still come from app.
        JSONObject info = app.optJSONObject("info");
        int aid = JSONUtils.getInt(app, "aid");
        int bid = JSONUtils.getInt(app, "bizid");
        String score = JSONUtils.getString(info, "score");// 积分
        String extid = JSONUtils.getString(info, "extid");
        String size = JSONUtils.getString(info, "size");
        String name = JSONUtils.getString(info, "name");
        String logo = JSONUtils.getString(info, "logo");
        String description = JSONUtils.getString(info, "description");
        GameModel gameInfo = getGameInfo(context, info);
        String downloadUrl = gameInfo.getDownloadUrl();
        String appidentity = gameInfo.getAppidentity();
        String kind = gameInfo.getKind();
        
        GameModel model = new GameModel();
        
        model.setAid(String.valueOf(aid));
        model.setBizid(String.valueOf(bid));
        model.setExtid(extid);
        model.setSize(size);
        model.setName(name);
        model.setLogo(logo);
        model.setAppidentity(appidentity);
        model.setDescription(description);
        model.setPromoteHelp(JSONUtils.getString(info, "promote_help"));
        downloadUrl = GameUtils.getDownloadUrl(context, aid, bid, kind, downloadUrl);
        model.setDownloadUrl(downloadUrl);
        model.setKind(String.valueOf(kind));
        
        model.setScore(score);// 积分
        return model;
    }
}
