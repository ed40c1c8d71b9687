/*
 * Fields for one game list row: its views, its download button and a msgSent flag.
 */
package cn.galvevio.youxi.app.game;

import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.ui.DownloadButtonView;

public class GameViewHolder {
	public ImageView logo;
	public TextView name;
	public TextView description;
	public TextView size;
	public DownloadButtonView downloadButtonView;
	public boolean msgSent;
}
