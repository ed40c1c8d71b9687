package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.loader.LazyImageLoader;

import org.json.JSONArray;

/**
 * The screenshots of a game detail page: the "resources" array of the cmd=appinfo reply, each
 * element an image URL. Images come from the app-wide loader; the list redraws as each arrives.
 */
public class GameDetailGalleryAdapter extends BaseAdapter {

	private final Context mContext;
	private final LazyImageLoader mLoader;
	private JSONArray mData = new JSONArray();

	public GameDetailGalleryAdapter(Context context) {
		mContext = context;
		mLoader = ((BaseApplication) context.getApplicationContext()).getImageLoader();
	}

	public void setData(JSONArray resources) {
		mData = (resources == null) ? new JSONArray() : resources;
	}

	@Override
	public int getCount() {
		return mData.length();
	}

	@Override
	public Object getItem(int position) {
		return mData.optString(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			float density = mContext.getResources().getDisplayMetrics().density;
			int padding = (int) (4 * density + 0.5f);
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					(int) (160 * density + 0.5f), ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(padding, padding, padding, padding);
		}
		// null while the screenshot loads; the callback redraws the gallery.
		Bitmap bitmap = mLoader.get(null, mData.optString(position), callback);
		imageView.setImageBitmap(bitmap);
		return imageView;
	}

	private LazyImageLoader.ImageLoaderCallback callback = new LazyImageLoader.ImageLoaderCallback() {
		@Override
		public void refresh(String url, Bitmap bitmap) {
			if (bitmap != null) {
				notifyDataSetChanged();
			}
		}
	};
}
