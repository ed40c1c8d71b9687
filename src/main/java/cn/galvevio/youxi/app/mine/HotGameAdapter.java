/*
 * Fills a small grid with up to three games followed by a fixed home cell. Game cells open the
 * detail page with the model as a parcelable extra, and the home cell switches the host to tab 0.
 * Both kinds of cell record a click event whose location id is chosen by the cell's position.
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
import cn.galvevio.youxi.app.GameHallMainActivity;
import cn.galvevio.youxi.app.game.GameDetailsActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.ImageLoader;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 热门游戏适配器
 *
 */
public class HotGameAdapter extends BaseAdapter {
	
	private ImageLoader mImageLoader = null;
	private ArrayList<GameModel> mGameList = null;
	private Activity mInstance;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	
	public HotGameAdapter(final Activity activity, ArrayList<GameModel> gameList) {
		this.mInstance = activity;
		this.mContext = activity.getApplicationContext();
		mLayoutInflater = LayoutInflater.from(activity);
		mImageLoader = new ImageLoader(activity.getApplicationContext());
		this.mGameList = gameList;
	}

	@Override
	public int getCount() {		
		// The home cell is added only when at least three games exist: 10 games give 4 cells
		// (three games plus home), 2 games give 2 cells and no home cell, and a null list gives 0.
		int size = 0;	
		if(mGameList!=null){
			size = mGameList.size();		
		}
		// 额外添加一个主页按钮
		return size>=3?4:size;
	}

	@Override
	public Object getItem(int pos) {
		return mGameList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		
		 ViewHolder holder = null;
		 // Reuses a recycled view through its ViewHolder tag, so the two child lookups happen only
		 // when a view is first inflated.
		 if (convertView == null) {
			 
			 holder = new ViewHolder();
			 convertView = mLayoutInflater.inflate(R.layout.gamehall_mine_gridview_item, null);
			 holder.logo = (ImageView)convertView.findViewById(R.id.game_logo);
		     holder.name = (TextView)convertView.findViewById(R.id.game_title);
		     convertView.setTag(holder);
		     
		 } else {
			holder = (ViewHolder) convertView.getTag();
		 }
	     
	     // Position 3 exists only when getCount returned 4, so it is always the home cell and
	     // never a game.
	     if(pos==3){
				//主页		
				holder.name.setText("主页");
				holder.logo.setImageResource(R.drawable.gamehall_mine_home);			 
				// The listener is set on every bind and replaces the previous one, because a
				// recycled view may switch between the home cell and a game cell.
				convertView.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						// 跳到首页
						GameHallMainActivity.setTab(0, false);
						
						addStatLog(pos);
					}
				});
		}else {							
	     final GameModel gameModel = mGameList.get(pos);
	        		        		        
	     holder.name.setText(gameModel.getName());
	     mImageLoader.displayImage(gameModel.getAid(), gameModel.getLogo(), holder.logo);     
	     
	     //进入游戏详情
	     convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The detail page receives the whole model as a parcelable under the key
				// gameModel.
				bundle.putParcelable("gameModel", gameModel);		
				intent.putExtras(bundle);
				intent.setClass(mInstance.getApplicationContext(), GameDetailsActivity.class); 
				
				mInstance.startActivity(intent);	
				
				//添加统计
				addStatLog(pos);
			}
		});
		}
	      
	    return convertView;
	}
	
	class ViewHolder {
		public ImageView logo;
		public TextView name;
	}
	
	/**
	 * Replaces the list reference and redraws; the count rule in getCount applies to the new list.
	 */
	public void updateData(ArrayList<GameModel> data) {
		this.mGameList = data;
		this.notifyDataSetChanged();
	}
	
	
	private void addStatLog(int pos) {
		
		// The resources are split on commas. The page id is always the fourth entry, and the
		// location list needs an entry for each position from 0 to 3, or indexing it with pos
		// fails.
		String[] pageIds = StringUtils.split(mContext.getString(R.string.gamehall_pages), ",");
		String columnId = mContext.getString(R.string.gamehall_columns_mine_bottom);
		String[] locationIds = StringUtils.split(mContext.getString(R.string.gamehall_location_mine_bottom), ",");
		
		// LinkedHashMap keeps the fields in insertion order when they are passed to
		// StatClickAgent.
		LinkedHashMap<String,String> hashMap= new LinkedHashMap<String,String>();			
		hashMap.put("type","location");
		hashMap.put("pageId",pageIds[3]);
		hashMap.put("columnId",columnId);			
		hashMap.put("locationId",locationIds[pos]);
		hashMap.put("currentTime",DateUtils.getCurrentTime());
		hashMap.put("uid",Wyx.getInstance().getLoginUID(mContext));
		
		StatClickAgent.onEvent(mContext, hashMap);
	}
}
