/*
 * Grid adapter for installed stand-alone games given as PackageInfo entries. Each cell shows the
 * label and icon from PackageManager and launches the package through CommonUtils.openGame. With
 * limiting on, the grid shows at most four cells, and when more than four games exist the fourth
 * becomes a "更多" entry that opens StandAloneListActivity. With limiting off, every game is listed.
 */
package cn.galvevio.youxi.app.mine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.util.CommonUtils;

import java.util.ArrayList;

/**
 * 「我的」游戏|独立游戏适配器
 * 用于显示已安装的独立游戏。限制显示个数。
 * 
 */
public class StandAloneAdapter extends BaseAdapter {

	private final LayoutInflater mLayoutInflater;

	/** 已安装游戏数量 */
	private int standAloneCounter = 0;

	/** 应用实例 */
    private Activity mInstance;
	
	/** 已安装的独立游戏 */
	private ArrayList<PackageInfo> standAloneGames;

	private PackageManager packageManager = null;

	public StandAloneAdapter(Activity context,
			ArrayList<PackageInfo> standAloneGames) {
		mInstance = context;
		mLayoutInflater = LayoutInflater.from(context);
		packageManager = context.getPackageManager();
		this.standAloneGames = standAloneGames;
		this.standAloneCounter = (standAloneGames != null ? standAloneGames
				.size() : 0);
	}

	/**
	 * Passing false lists every game; the two-argument form keeps the default of true.
	 */
	public StandAloneAdapter(Activity context, ArrayList<PackageInfo> standAloneGames,boolean isLimitCounter){
		this(context, standAloneGames);
		// The field's initializer runs inside the delegated constructor, before this assignment,
		// so the passed value is the one that stays.
		this.isLimitCounter = isLimitCounter;
	}
	
	/** 是否对数量进行限制 */
	private boolean isLimitCounter = true;

	class ViewHolder {
		public ImageView logo;
		public TextView name;
	}

	@Override
	public int getCount() {
		int count = (standAloneGames != null ? standAloneGames.size() : 0);
		// Example with limiting on: 3 games give 3 cells, 4 give 4, and 10 give 4.
		if (isLimitCounter && count > 3) {
			count = 4;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return standAloneGames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holderView = null;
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

		final PackageInfo packageInfo = standAloneGames.get(position);
		// The real name and icon are bound first; on the "more" cell they are then overwritten.
		final Drawable icon = packageManager
				.getApplicationIcon(packageInfo.applicationInfo);
		String appName = packageManager.getApplicationLabel(
				packageInfo.applicationInfo).toString();

		// 加载游戏名称
		holderView.name.setText(appName);
		// 加载图片
		holderView.logo.setImageDrawable(icon);
		// With exactly four games all four are shown. With five or more, cell 3 shows the entry,
		// giving three games plus "more".
		if (isLimitCounter && position == 3 && standAloneCounter > 4) {
			holderView.name.setText("更多");
			holderView.logo.setImageResource(R.drawable.gamehall_mine_more);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mInstance.getApplicationContext(),
							StandAloneListActivity.class);
					mInstance.startActivity(intent);
				}
			});
		} else {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 启动游戏客户端
					CommonUtils.openGame(mInstance, "", packageInfo.applicationInfo.packageName);
				}
			});
		}
		return convertView;
	}

	/**
	 * 更新数据
	 * 
	 * @param standAloneGames
	 */
	public void setData(ArrayList<PackageInfo> standAloneGames) {
		// The grid rebinds only once notifyDataSetChanged is called, and this method does not call
		// it.
		this.standAloneGames = standAloneGames;
		this.standAloneCounter = (standAloneGames != null ? standAloneGames
				.size() : 0);
	}

}
