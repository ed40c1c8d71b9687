/*
 * Assembles GameModel lists for the game screens from locally cached server responses and the
 * played-games store. Each cache reader fills a request Bundle and encodes it with
 * CommonUtils.encodeUrl. That string is used to fetch a stored body from CacheDBHelper. parse2List
 * or getServerGames then turn the JSON into models through getGameModel, which rewrites download
 * addresses via getDownloadUrl. getInitList merges played and server games, and contains
 * deduplicates by aid; openCurrentDownload checks that a downloaded file can be opened before
 * handing it to a viewer.
 */
package cn.galvevio.youxi.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.AdapterCacheInfo;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.cache.CacheDBHelper;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * define Game public methods
 * 
 * 
 */
public class GameUtils
{
    
    /**
     * Caps the merged list in getInitList when played games exist. It is also the "s" entry of the
     * ranking and category cache lookups.
     */
    public final static int MAX_GAMES = 16;
    
    /**
     * getInitList puts at most this many played games at the head of the merged list.
     */
    public final static int MAX_PLAYED_GAMES = 4;
    
    /**
     * get initial list contain 16 games,according the played games and server games
     * 
     * @param gamesList server games
     * @param playedGamesList played games
     */
    public static ArrayList<GameModel> getInitList(Context context, ArrayList<GameModel> gamesList, ArrayList<GameModel> playedGamesList)
    {
        ArrayList<GameModel> fullList = new ArrayList<GameModel>();
        int gamesSize = gamesList != null ? gamesList.size() : 0;
        int cachePlayGamesSize = playedGamesList != null ? playedGamesList.size() : 0;
        // Example: 6 played games and 20 server games give the first 4 played games. Server games
        // whose aid is not yet present are then appended until the list holds 16.
        if (cachePlayGamesSize > MAX_PLAYED_GAMES)
        {
            cachePlayGamesSize = MAX_PLAYED_GAMES;
        }
        if ((playedGamesList != null) && (playedGamesList.size() != 0))
        { // merge local and net data
            for (int i = 0; i < cachePlayGamesSize; i++)
            {
                fullList.add(playedGamesList.get(i));
            }
            
            // Each server game is checked against everything added so far. This drops aids already
            // among the played games as well as repeats within the server list itself.
            for (int i = 0; (i < gamesSize) && (fullList.size() < MAX_GAMES); i++)
            {
                if (!contains(fullList, gamesList.get(i)))
                {
                    fullList.add(gamesList.get(i));
                }
            }
        }
        else
        { // just net data
            // Without played games, every server game is copied in order, with no MAX_GAMES cap
            // and no aid check. A null gamesList yields an empty list because gamesSize is 0.
            for (int i = 0; i < gamesSize; i++)
            {
                fullList.add(gamesList.get(i));
            }
        }
        return fullList;
    }
    
    /**
     * parse the JSONArray to the ArrayList.
     * 
     * @param jsonArray the httpResult,the JSONArray type
     */
    public static ArrayList<GameModel> parse2List(Context context, JSONArray jsonArray)
    {
        
        ArrayList<GameModel> gameList = new ArrayList<GameModel>();
        int len = jsonArray != null ? jsonArray.length() : 0;
        
        // The first element that is not an object ends the loop. The models built before it are
        // returned, rather than the bad entry being skipped.
        for (int i = 0; i < len; i++)
        {
            try
            {
                gameList.add(GameUtils.getGameModel(context, jsonArray.getJSONObject(i)));
            }
            catch (JSONException e)
            {
                Log.e("JSONObject error", "parse2List error," + e.getStackTrace());
                e.printStackTrace();
                break;
            }
        }
        return gameList;
    }
    
    public static ArrayList<GameModel> parse2List(Context context, JSONArray jsonArray, int size)
    {
        
        ArrayList<GameModel> gameList = new ArrayList<GameModel>();
        int len = jsonArray != null ? jsonArray.length() : 0;
        // Caps parsing at size entries: with size 5 and 8 entries only the first 5 are parsed. A
        // size of zero or less makes len non-positive, so an empty list is returned.
        if(len > size)
            len = size;
        
        for (int i = 0; i < len; i++)
        {
            try
            {
                gameList.add(GameUtils.getGameModel(context, jsonArray.getJSONObject(i)));
            }
            catch (JSONException e)
            {
                Log.e("JSONObject error", "parse2List error," + e.getStackTrace());
                e.printStackTrace();
                break;
            }
        }
        return gameList;
    }
    
    /**
     * Accepts both entry shapes, with fields nested under "info" or lying on the object itself.
     * aid and bizid are always read from the outer object, whichever shape arrives.
     */
    private static GameModel getGameModel(Context context, JSONObject jsonObject)
    {
        GameModel model = new GameModel();
        
        JSONObject info = null;
        if (!jsonObject.has("info"))
        {
            info = jsonObject;
        }
        else
        {
            try
            {
                // If "info" exists but is not an object, the exception is logged and info stays
                // null for the reads that follow.
                info = jsonObject.getJSONObject("info");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        
        int aid = JSONUtils.getInt(jsonObject, "aid");
        int bid = JSONUtils.getInt(jsonObject, "bizid");
        String score = JSONUtils.getString(info, "score");
        String promoteHelp = JSONUtils.getString(info, "promote_help");
        String extid = JSONUtils.getString(info, "extid");
        String size = JSONUtils.getString(info, "size");
        String name = JSONUtils.getString(info, "name");
        String logo = JSONUtils.getString(info, "logo");
        String description = JSONUtils.getString(info, "description");
        GameModel gameInfo = GameInfoUtils.getGameInfo(context, info);
        String downloadUrl = gameInfo.getDownloadUrl();
        String appidentity = gameInfo.getAppidentity();
        String kind = gameInfo.getKind();
        
        model.setAid(String.valueOf(aid));
        model.setBizid(String.valueOf(bid));
        model.setExtid(extid);
        model.setSize(size);
        model.setName(name);
        model.setLogo(logo);
        model.setAppidentity(appidentity);
        model.setDescription(description);
        // Kind "1" entries get a generated start address here, in place of the apk address taken
        // from getGameInfo.
        downloadUrl = getDownloadUrl(context, aid, bid, kind, downloadUrl);
        model.setDownloadUrl(downloadUrl);
        model.setKind(String.valueOf(kind));
        model.setScore(score);
        model.setPromoteHelp(promoteHelp);
        return model;
    }
    
    /**
     * inner games (kind "1") get a start url with the channel fcode,
     * other games keep the given download url
     */
    public static String getDownloadUrl(Context context, long aid, long bizid, String kind, String downloadUrl)
    {
        // kind is compared with equals, so callers must pass a non-null value. Only the exact text
        // "1" triggers the rebuild; every other kind returns downloadUrl unchanged.
        if (kind.equals("1"))
        {// get inner game download url
            String fcode = "";
            try
            {
                // The channel code is the "GAMEHALL_CHANNEL" metadata with its first
                // "GAMEHALL_".length() characters removed, so "GAMEHALL_abc" gives "abc". Any
                // exception, such as a value shorter than that prefix, leaves fcode empty, and the
                // address is still built.
                fcode = MetadataUtils.getMetadata(context, "GAMEHALL_CHANNEL");
                fcode = fcode.substring("GAMEHALL_".length());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            StringBuffer buffer = new StringBuffer();
            // The address carries aid, bizid and fcode as query parameters in that order, with the
            // numbers written in decimal.
            buffer.append("http://game.weibo.cn/startaid.php").append("?aid=").append(aid).append("&bid=").append(bizid).append("&fcode=").append(fcode);
            downloadUrl = buffer.toString();
        }
        return downloadUrl;
    }
    
    /**
     * get played games store cache database
     */
    public static ArrayList<GameModel> getCachePlayGames(Context context)
    {
        return PlayGamesDBHelper.getInstance(context).getAllGames(context);
    }
    
    /**
     * get game server list from cache database
     */
    public static ArrayList<GameModel> getCacheHotListGames(Context context)
    {
        // The lookup string passed to CacheDBHelper.getBody is built from exactly these entries.
        // The hot list is read from the "apps" array of a cached object rather than from a bare
        // array.
        Bundle params = new Bundle();
        
        params.putString("cmd", "getlist");
        params.putString("ver", "1");
        params.putString("bid", "13");
        params.putString("d", PhoneUtils.getIMEI(context));
        params.putString("type", "hot");
        params.putString("p", String.valueOf(1));
        params.putString("s", String.valueOf(3));
        JSONArray cacheArray = getHotCacheList(context, params);
        return parse2List(context, cacheArray);
    }
    
    /**
     * get ranking list games from cache database
     */
    public static ArrayList<GameModel> getCachBangdanGames(Context context, int listID)
    {
        
        // Ranking entries are read as a bare JSON array through getCacheList, not through an
        // "apps" reader. At most MAX_GAMES rows are requested through "s".
        Bundle params = new Bundle();
        
        params.putString("cmd", "listinbiz");
        params.putString("lid", String.valueOf(listID));
        params.putString("p", String.valueOf(1));
        params.putString("s", String.valueOf(MAX_GAMES));
        params.putString("detail", String.valueOf(1));
        
        JSONArray cacheArray = getCacheList(context, params);
        
        return parse2List(context, cacheArray);
    }
    
    /**
     * Returns the cached array unparsed. pageSize fills the "p" entry while "s" stays MAX_GAMES.
     * "c" is added only for a category above zero, so 0 or less leaves it out of the lookup string
     * entirely.
     */
    public static JSONArray getCacheGames(Context context, String type, int pageSize, int category, int bizid)
    {
        
        Bundle params = new Bundle();
        params.putString("cmd", "getlist");
        params.putString("ver", "1");
        params.putString("sid", "54");
        params.putString("bid", String.valueOf(bizid));
        params.putString("d", PhoneUtils.getIMEI(context));
        params.putString("type", type);
        params.putString("p", String.valueOf(pageSize));
        params.putString("s", String.valueOf(MAX_GAMES));
        
        if (category > 0)
        {
            params.putString("c", String.valueOf(category));
        }
        
        return getCacheList(context, params);
    }
    
    /**
     * get data from cache database
     */
    private static JSONArray getCacheList(Context context, Bundle params)
    {
        // The encoded Bundle is the only varying part of the lookup; the method "get" and the
        // empty second argument are fixed. The stored body is then parsed directly as an array.
        String url = CommonUtils.encodeUrl(params);
        CacheDBHelper cacheHelper = CacheDBHelper.getInstance(context);
        String content = cacheHelper.getBody("get", "", url);
        return JSONUtils.parse2JSONArray(content);
    }
    
    /**
     * get data from cache database
     */
    private static JSONArray getHotCacheList(Context context, Bundle params)
    {
        String url = CommonUtils.encodeUrl(params);
        CacheDBHelper cacheHelper = CacheDBHelper.getInstance(context);
        String content = cacheHelper.getBody("get", "", url);
        JSONObject resultObj = JSONUtils.parse2JSONObject(content);
        JSONArray jArray = null;
        
        // Returns null when the body does not parse to an object or has no "apps" key. parse2List
        // turns a null array into an empty list.
        if (resultObj != null)
        {
            try
            {
                if (resultObj.has("apps"))
                {
                    jArray = resultObj.getJSONArray("apps");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return jArray;
    }
    
    /**
     * Same lookup as getHotCacheList, but without the has check. A missing "apps" key makes
     * getJSONArray throw, and the exception is logged before null is returned.
     */
    private static JSONArray getCacheAppsList(Context context, Bundle params)
    {
        
        String url = CommonUtils.encodeUrl(params);
        CacheDBHelper cacheHelper = CacheDBHelper.getInstance(context);
        String content = cacheHelper.getBody("get", "", url);
        JSONObject resultObj = JSONUtils.parse2JSONObject(content);
        
        JSONArray jArray = null;
        if (resultObj != null)
        {
            try
            {
                jArray = resultObj.getJSONArray("apps");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return jArray;
    }
    
    /**
     * 获取本地缓存的游戏信息(仅kind为0的游戏)
     * 
     * @param context
     * @param bizId
     * @return
     */
    public static ArrayList<GameModel> getServerGames(Context context, int bizId)
    {
        
        Bundle params = new Bundle();
        params.putString("cmd", "getlist");
        params.putString("ver", "1");
        params.putString("bid", String.valueOf(bizId));
        params.putString("d", PhoneUtils.getIMEI(context));
        params.putString("type", "morder");
        params.putString("p", String.valueOf(1));
        params.putString("s", String.valueOf(10000));
        
        JSONArray cacheArray = getCacheAppsList(context, params);
        ArrayList<GameModel> result = new ArrayList<GameModel>();
        int len = cacheArray != null ? cacheArray.length() : 0;
        
        for (int i = 0; i < len; i++)
        {
            try
            {
                GameModel gameInfo = getGameModel(context, cacheArray.getJSONObject(i));
                // Keeps only kind "0" entries. A later entry whose aid is already in result is
                // dropped, so the first occurrence of each aid wins.
                if (gameInfo.getKind().equals("0") && !GameUtils.contains(result, gameInfo))
                {
                    result.add(gameInfo);
                }
            }
            catch (JSONException e)
            {
                Log.e("JSONObject error", "parse2List error," + e.getStackTrace());
                e.printStackTrace();
                break;
            }
        }
        return result;
    }
    
    /**
     * Matches on aid string equality only and stops at the first hit. A null list or a null model
     * gives false, and every element must have a non-null aid.
     */
    public static boolean contains(ArrayList<GameModel> gameArray, GameModel model)
    {
        boolean result = false;
        if ((gameArray == null) || (model == null))
        {
            return result;
        }
        
        for (int i = 0; i < gameArray.size(); i++)
        {
            GameModel gameModel = gameArray.get(i);
            if (gameModel.getAid().equals(model.getAid()))
            {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Same scan as the model overload but with a bare aid string. A blank aid returns false
     * without looking at the list.
     */
    public static boolean contains(ArrayList<GameModel> gameArray, String aid)
    {
        boolean result = false;
        if ((gameArray == null) || StringUtils.isBlank(aid))
        {
            return result;
        }
        
        for (int i = 0; i < gameArray.size(); i++)
        {
            GameModel gameModel = gameArray.get(i);
            if (gameModel.getAid().equals(aid))
            {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * <p>
     * Description:打开当前下载内容
     * <p>
     * 
     * @param info
     * @return
     */
    public static boolean openCurrentDownload(BaseActivity context, AdapterCacheInfo info)
    {
        
        // Returns false, after a missing-file toast, when the file behind localUriString cannot be
        // opened. It returns true once the file checks out.
        Uri uri = Uri.parse(info.localUriString);
        // Open the file descriptor to check file existence.
        try
        {
            // Opening and immediately closing a read-only descriptor tests only that the content
            // resolver can reach the file. Every failure, including a null descriptor surfacing as
            // an exception, shows the same toast.
            context.getContentResolver().openFileDescriptor(uri, "r").close();
        }
        catch (FileNotFoundException exc)
        {
            context.getBaseApplication().showToast(context.getString(R.string.dialog_file_missing_body));
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            context.getBaseApplication().showToast(context.getString(R.string.dialog_file_missing_body));
            return false;
        }
        catch (Exception e)
        {
            context.getBaseApplication().showToast(context.getString(R.string.dialog_file_missing_body));
            return false;
        }
        
        // Open the downloaded content with a matching application.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, info.mediaType);
        // The read grant lets the receiving application open the content address, and the new-task
        // flag starts it in its own task.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            context.startActivity(viewIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            context.getBaseApplication().showToast(context.getString(R.string.download_no_application_title, 1));
        }
        // true means only that the file was reachable. It is also returned when no application
        // handled the intent and just the no-application toast appeared.
        return true;
    }
    
}
