/*
 * Records a played game in the content provider addressed by getUri. If a stored row already
 * matches, it is updated; otherwise a new row is inserted. addPlayLog chooses the match key from
 * the model's kind: aid for kind "1" and appidentity for every other kind. The lookup query and
 * the later update use that same key. Every write stores all model fields plus the current time in
 * "createtime".
 */
package cn.galvevio.youxi.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.galvevio.youxi.app.game.GameModel;

public class GamePlayUtils
{
    /**
     * Calls equals on getKind, so the model's kind must be set. A model with any other kind and a
     * blank appidentity skips the lookup. Its cursor stays null, so it always gets a new inserted
     * row.
     */
    public static void addPlayLog(Context context, GameModel model)
    {
        Uri uri = GamePlayUtils.getUri(context);

        Cursor c = null;
        ContentResolver resolver = context.getContentResolver();
        if (model.getKind().equals("1"))
        {
            c = resolver.query(GamePlayUtils.getUri(context), new String[] { "aid" }, "aid=?", new String[] { model.getAid() }, null);
        }
        else
        {
            if (!StringUtils.isBlank(model.getAppidentity()))
            {
                c = resolver.query(GamePlayUtils.getUri(context), new String[] { "appidentity" }, "appidentity=?", new String[] { model.getAppidentity() }, null);
            }
        }
        
        // A count above zero is treated as a match. The update below then rewrites every row that
        // carries that key.
        if ((c != null) && (c.getCount() > 0))
        {// record already exists: update it, otherwise insert a new one
            
            ContentValues values = new ContentValues();
            
            values.put("aid", model.getAid());
            values.put("bid", model.getBizid());
            values.put("extid", model.getExtid());
            values.put("size", model.getSize());
            values.put("name", model.getName());
            values.put("logo", model.getLogo());
            values.put("appidentity", model.getAppidentity());
            values.put("description", model.getDescription());
            values.put("downloadurl", model.getDownloadUrl());
            values.put("kind", model.getKind());
            values.put("score", model.getScore());
            values.put("promoteHelp", model.getPromoteHelp());
            
            // createtime is refreshed on update, so a game played again is stamped with the time
            // of this call.
            values.put("createtime", System.currentTimeMillis());
            if (model.getKind().equals("1"))
            {
                resolver.update(uri, values, "aid=?", new String[] { model.getAid() });
            }
            else
            {
                resolver.update(uri, values, "appidentity=?", new String[] { model.getAppidentity() });
            }
        }
        else
        {
            ContentValues values = new ContentValues();
            
            values.put("aid", model.getAid());
            values.put("bid", model.getBizid());
            values.put("extid", model.getExtid());
            values.put("size", model.getSize());
            values.put("name", model.getName());
            values.put("logo", model.getLogo());
            values.put("appidentity", model.getAppidentity());
            values.put("description", model.getDescription());
            values.put("downloadurl", model.getDownloadUrl());
            values.put("kind", model.getKind());
            values.put("score", model.getScore());
            values.put("promoteHelp", model.getPromoteHelp());
            values.put("createtime", System.currentTimeMillis());
            
            resolver.insert(uri, values);
        }
        
        // The cursor is closed only after the write has finished, and only when a query actually
        // ran.
        if (c != null)
        {
            c.close();
        }
    }
    
    /**
     * The address is the content scheme, then the running package name with
     * ".providers.playedgameprovider" appended as the authority, then the path "app_playgames". It
     * therefore follows whichever package the app is installed under.
     */
    public static Uri getUri(Context context)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("content://").append(context.getPackageName()).append(".providers.playedgameprovider").append("/")
                .append("app_playgames");
        return Uri.parse(buffer.toString());
    }
}
