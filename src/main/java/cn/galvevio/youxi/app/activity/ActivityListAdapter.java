/*
 * Fills a ListView with ActivityModel rows held in an in-memory list. Each row layout is inflated
 * once per new view, and its child views are cached in a holder stored as the view's tag, so
 * recycled views skip the lookups. Rows arrive either by appending a batch (addDataSource) or by
 * replacing the whole list (setDataSource), and both redraw the list. Logos are fetched by URL
 * from the shared image loader's manager.
 */
package cn.galvevio.youxi.app.activity;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.loader.LazyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ActivityListAdapter extends BaseAdapter {
	private static final String TAG = "ActivityListAdapter";

	private BaseActivity context;
	private LayoutInflater layoutInflater;
	private List<ActivityModel> dataSource;
	private LazyImageLoader loader;
	/**
	 * One holder field is reused across getView calls, so it only refers to the current row while
	 * a getView call is running.
	 */
	private ActivityViewHolder holder = null;

	public ActivityListAdapter(BaseActivity context) {
		this.context = context;
		layoutInflater = LayoutInflater.from(this.context);
		dataSource = new ArrayList<ActivityModel>();
		loader = context.getBaseApplication().getImageLoader();
	}

	public void addDataSource(List<ActivityModel> list) {
		// Appends to whatever list is current, which may be a list passed in earlier through
		// setDataSource.
		dataSource.addAll(list);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataSource.size();
	}

	/**
	 * Returns the live list, not a copy, so changes made through it show up only after the next
	 * notify.
	 */
	public List<ActivityModel> getDataSource() {
		return dataSource;
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end yield null instead of throwing. pageImgLoad relies on this
		// when it skips rows with no model.
		return dataSource.size() > 0 && position < dataSource.size() ? dataSource
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it is not stable across setDataSource.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Unlike getItem, there is no bounds check here; the ListView only asks for positions
		// below getCount.
		ActivityModel model = dataSource.get(position);
		if (convertView == null) {
			holder = new ActivityViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.gamehall_activityitem, null);

			// 活动logo
			holder.logo = (ImageView) convertView
					.findViewById(R.id.gamehall_activityimage);
			holder.name = (TextView) convertView
					.findViewById(R.id.gamehall_activityname);
			holder.time = (TextView) convertView
					.findViewById(R.id.gamehall_activitytime);
			holder.detail = (TextView) convertView
					.findViewById(R.id.gamehall_activitydetail);
			holder.status = (Button) convertView
					.findViewById(R.id.gamehall_activitystat);
			convertView.setTag(holder);
		} else {
			// A recycled view always carries the holder set on it when it was first inflated.
			holder = (ActivityViewHolder) convertView.getTag();
		}
		holder.model = model;
		holder.name.setText(model.getEvtname());
		holder.detail.setText(model.getEvtdesc());
		// 状态固定显示为未开始
		holder.status
				.setBackgroundResource(R.drawable.gamehall_activitystatus_bg);
		holder.status.setText("未开始");
		holder.status.setTextColor(this.context.getResources().getColor(
				R.color.gamehall_activitynotstart_color));
		// The time field shows only the start value, validfrom, as received.
		holder.time.setText(model.getValidfrom());
		Bitmap logoBitmap = loader.getImageManager().get(model.getLogo());
		holder.logo.setImageBitmap(logoBitmap);
		return convertView;
	}

	public void setDataSource(List<ActivityModel> dataSource) {
		// Keeps the caller's list itself, so later appends and outside edits affect the same list.
		this.dataSource = dataSource;
		this.notifyDataSetChanged();
	}
}
