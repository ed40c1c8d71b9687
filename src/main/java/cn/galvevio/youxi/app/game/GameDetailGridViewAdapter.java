/*
 * Feeds a grid of games in which each cell shows a game's name and logo. Tapping a cell opens
 * GameDetailsActivity with that GameModel in the intent extras, then sends a click statistics
 * event. The list is held by reference, set in the constructor or replaced with setData, and
 * recycled cells keep their child views in a ViewHolder stored as the view tag.
 */
package cn.galvevio.youxi.app.game;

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
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GameDetailGridViewAdapter extends BaseAdapter {

	private Activity mInstance  = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	
	private ArrayList<GameModel> gameList = null;
	private ImageLoader imageLoader = null;
	
	/**
	 * The list must not be null, because getCount and getItem call isEmpty on it.
	 */
	public GameDetailGridViewAdapter(Activity instance, ArrayList<GameModel> data) {
		super();
		
		init(instance);
		gameList = data;
	}
	
	/*
	 * Add log statistics
	 * @param position: the position of current view in gridview
	 */
	private void addStatLog(int position){
		// The page id is the fifth entry of the comma-separated pages resource, and the location
		// id is picked by grid position, so position 2 sends the third location entry. The
		// location resource needs at least as many entries as there are cells.
		String[] pages = StringUtils.split(mContext
				.getString(R.string.gamehall_pages), ",");
		String column = mContext.getString(R.string.gamehall_columns_detail);
		String[] location = StringUtils.split(mContext
				.getString(R.string.gamehall_location_detail), ",");
		LinkedHashMap<String, String> paraListOfLog = new LinkedHashMap<String, String>();
		paraListOfLog.put("type", "location");
		paraListOfLog.put("pageId", pages[4]);
		paraListOfLog.put("columnId", column);
		paraListOfLog.put("locationId", location[position]);
		paraListOfLog.put("currentTime", DateUtils.getCurrentTime());
		paraListOfLog.put("uid", Wyx.getInstance().getLoginUID(mContext));
		StatClickAgent.onEvent(mContext, paraListOfLog);
	}
	
	private void init (Activity instance){
		mInstance = instance;
		// The application context is kept for strings, statistics and image loading, while the
		// Activity itself is kept to start the details screen.
		mContext = instance.getApplicationContext();
		mInflater = instance.getLayoutInflater();
		imageLoader = new ImageLoader(mContext, R.drawable.gamehall_logo_default_60);

	}
	
	@Override
	public int getCount() {
		return (gameList.isEmpty() ? 0 : gameList.size());
	}

	@Override
	public Object getItem(int position) {
		return (gameList.isEmpty() ? null : gameList.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A null convertView means there is no cell to recycle, so one is inflated and its child
		// views are cached; otherwise the holder comes from the tag.
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.gamehall_detail_gridview_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.game_detail_title);
			viewHolder.logoView = (ImageView) convertView.findViewById(R.id.game_detail_logo);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final GameModel gameModel = gameList.get(pos);
		
		viewHolder.titleView.setText(gameModel.getName());
		imageLoader.displayImage(gameModel.getAid(), gameModel.getLogo(), viewHolder.logoView);
		
		//设置点击效果
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putParcelable("gameModel", gameModel);
					intent.putExtras(bundle);
					intent.setClass(mInstance.getApplicationContext(), GameDetailsActivity.class);
					mInstance.startActivity(intent);
					//Add log statistics
					addStatLog(pos);
			}
		});
		return convertView;
	}
	static class ViewHolder {
		TextView titleView;
		ImageView logoView;
	}
	public void setData(ArrayList<GameModel> data) {
		gameList = data;
	}
}
