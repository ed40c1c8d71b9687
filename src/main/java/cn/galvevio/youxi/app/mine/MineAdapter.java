/*
 * Shows up to four recently played games in a grid and turns each cell click into a launch plus a
 * click-statistics event. The constructor and updateData take the game list together with a
 * separate played-game total. That total, not the list length, decides whether the fourth cell
 * becomes a "更多" entry that opens MineListActivity. getView binds either that entry or a game
 * cell, and every click path ends in addStatLog, which reads comma-separated page and location ids
 * from string resources and hands them to StatClickAgent.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 「我的」游戏适配器
 * 用于显示最近玩过游戏。限制显示个数。
 * 
 */
public class MineAdapter extends BaseAdapter {
    /** 图片加载 */
    private ImageLoader mImageLoader = null;

    private final LayoutInflater mLayoutInflater;
    /**
     * Host activity, used to start screens. For web games that need a login it is cast to
     * BaseActivity to call authorize, so it must be a BaseActivity.
     */
    private Activity mInstance;
    /**
     * Application context, used for the login check, the string lookups in addStatLog and the stat
     * event.
     */
    private Context mContext;

    /** 最多显示玩过游戏数量 */
    private static final int MAX_COUNTER = 4;

    /** 玩过游戏游戏信息模型 */
    private ArrayList<GameModel> mTheLatest = null;
    /** 是否显示「更多」入口 */
    private boolean mIsShowMore = false;
    /**
     * playedGameCounter is compared with MAX_COUNTER rather than with datas.size(). With 6 played
     * games the "more" flag is set even if datas holds only four entries.
     */
    public MineAdapter(Activity context, ArrayList<GameModel> datas,
            int playedGameCounter) {
        mInstance = context;
        mContext = context.getApplicationContext();
        mLayoutInflater = LayoutInflater.from(context);
        mImageLoader = new ImageLoader(context.getApplicationContext());
        mTheLatest = datas;
        if (playedGameCounter > MAX_COUNTER) {
            mIsShowMore = true;
        } else {
            mIsShowMore = false;
        }
    }

    /**
     * Per-cell view cache, stored as the convertView tag so that recycled cells skip findViewById.
     */
    class ViewHolder {
        public ImageView logo;
        public TextView name;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, and the result is capped at MAX_COUNTER, so getView is only
        // asked for cells 0 to 3.
        int count = (mTheLatest != null ? mTheLatest.size() : 0);
        if (count > MAX_COUNTER) {
            count = MAX_COUNTER;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return mTheLatest.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holderView = null;
        // Child views are inflated and cached only for a fresh cell; a recycled cell reuses the
        // holder from its tag.
        if (convertView == null) {
            holderView = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.gamehall_mine_gridview_item,
                    null);
            holderView.logo = (ImageView) convertView
                    .findViewById(R.id.game_logo);
            holderView.name = (TextView) convertView
                    .findViewById(R.id.game_title);
            convertView.setTag(holderView);
        } else {
            holderView = (ViewHolder) convertView.getTag();
        }

        // Cell 3 is the last of the MAX_COUNTER cells. When the total exceeds four it shows the
        // entry to the full list instead of the fourth game. Example: a total of 6 gives games in
        // cells 0 to 2 and the entry in cell 3.
        if (mIsShowMore && position == 3) {
            holderView.name.setText("更多");
            holderView.logo.setImageResource(R.drawable.gamehall_mine_more);
            // A listener is set on every bind because a recycled view would otherwise keep the
            // previous cell's listener.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mInstance.getApplicationContext(), MineListActivity.class);
                    mInstance.startActivity(intent);
                    // The "more" entry reports location index 4, the same slot a fourth game would
                    // report.
                    addStatLog(MAX_COUNTER);
                }
            });
        } else {
            final GameModel gameModel = mTheLatest.get(position);
            holderView.name.setText(gameModel.getName());
            // 加载图片
            mImageLoader.displayImage(gameModel.getAid(),gameModel.getLogo(), holderView.logo);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // appContext serves the install check and the play log for client games. Every
                    // game-cell click, whichever branch it takes, is then reported with location
                    // index position + 1.
                    Context appContext = mInstance.getApplicationContext();
                    // 应用类别：1代表网页游戏
                    if (gameModel.getKind().equals("1")) {
                        // Logged-in users start the web game at once. Others go through authorize,
                        // and the same start and play log happen in authSuccess.
                        if (Wyx.getInstance().isLogin(mContext)) {
                            Intent intent = new Intent();
                            intent.putExtra("webgamemodel", gameModel);
                            intent.setClass(mInstance,
                                    WebGameActivity.class);
                            mInstance.startActivity(intent);

                            // 增加统计记录
                            GamePlayUtils.addPlayLog(mInstance, gameModel);
                        } else {
                            ((BaseActivity) mInstance)
                                    .authorize(new BaseActivity.AuthCallBack() {

                                        @Override
                                        public void authSuccess() {
                                            Intent intent = new Intent();
                                            intent.putExtra("webgamemodel",
                                                    gameModel);
                                            intent.setClass(mInstance,
                                                    WebGameActivity.class);
                                            mInstance.startActivity(intent);

                                            // 增加统计记录
                                            GamePlayUtils.addPlayLog(
                                                    mInstance, gameModel);
                                        }

                                    });
                        }
                    } else {
                        // 判断是否有应用安装
                        if (!InstalledUtils.isInstalled(appContext,
                                gameModel.getAppidentity())) {
                            // A client that is not installed opens the detail page with the model
                            // under "gameModel". An installed one is launched directly and a play
                            // record is added.
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("gameModel", gameModel);
                            intent.putExtras(bundle);
                            intent.setClass(mInstance.getApplicationContext(),
                                    GameDetailsActivity.class);
                            mInstance.startActivity(intent);
                        } else {
                            // 启动游戏客户端
                            CommonUtils.openGame(mInstance, gameModel.getAid(), gameModel.getAppidentity());

                            // 增加统计记录
                            GamePlayUtils.addPlayLog(appContext, gameModel);
                        }
                    }

                    // 统计点击数据
                    addStatLog(position + 1);
                }
            });
        }
        return convertView;
    }
    
    /**
     * @功能描述：增加统计记录
     * @param locationIndex 栏目位置索引
     */
    private void addStatLog(int locationIndex) {
        // 1.获得当前页面ID
        String[] pageArray = StringUtils.split(mContext
                .getString(R.string.gamehall_pages), ",");
        // The fourth entry of the comma-separated gamehall_pages list is this page's id, so that
        // list needs at least four entries.
        String pageId = pageArray[3];

        // 2.获得栏目ID
        String columnIdStr = mContext.getString(R.string.gamehall_columns_mine_top);

        // 3.获得栏目位置ID
        String[] locationArray = StringUtils.split(mContext
                .getString(R.string.gamehall_location_mine_top), ",");
        // locationIndex indexes the location list directly, so that list needs at least MAX_COUNTER + 1
        // entries. Callers here pass 1 to 4, and entry 0 is never read.
        String locationIdStr = locationArray[locationIndex];

        // 4.组装统计参数
        LinkedHashMap<String, String> typeValues = new LinkedHashMap<String, String>();
        // LinkedHashMap iterates in insertion order, so the parameters stay in the order type,
        // page, column, location, time, uid.
        typeValues.put("type", "location");
        typeValues.put("pageId", pageId);
        typeValues.put("columnId", columnIdStr);
        typeValues.put("locationId", locationIdStr);
        typeValues.put("currentTime", DateUtils.getCurrentTime());

        // 5.获得UID
        typeValues.put("uid", Wyx.getInstance().getLoginUID(mContext));
        // The uid is read at click time, so it reflects the login state when the event is sent.
        StatClickAgent.onEvent(mContext, typeValues);
    }

    /**
     * 刷新数据
     */
    public void updateData(ArrayList<GameModel> theLatest, int playedGameCounter) {
        // Replaces the list reference. The more flag is recomputed from the new total before
        // notifyDataSetChanged makes the grid rebind.
        mTheLatest = theLatest;

        if (playedGameCounter > MAX_COUNTER) {
            mIsShowMore = true;
        } else {
            mIsShowMore = false;
        }

        this.notifyDataSetChanged();
    }
}
