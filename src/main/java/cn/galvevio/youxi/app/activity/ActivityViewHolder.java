/*
 * Fields for one activity list row's views and the ActivityModel it shows, with no behaviour.
 */
package cn.galvevio.youxi.app.activity;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ActivityViewHolder {
	public ImageView logo;
	public TextView name;
	public TextView time;
	public TextView detail;
	public Button status;
	public ActivityModel model;
}
