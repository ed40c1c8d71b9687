package cn.galvevio.youxi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.loader.LazyImageLoader;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Draws game logos into ImageViews. The app's LazyImageLoader fetches and caches them; a logo
 * not yet cached shows the placeholder until its load is delivered. A view recycled for another
 * URL meanwhile is left alone.
 */
public class ImageLoader {

	private Context mContext;
	private int mDefaultResId;
	private int mSize;
	private Map<ImageView, String> mViews = new WeakHashMap<ImageView, String>();

	public ImageLoader(Context context) {
		this(context, 0);
	}

	public ImageLoader(Context context, int defaultResId) {
		this(context, defaultResId, 0);
	}

	/** size: the longest side in px the bitmaps are scaled down to, 0 to keep them as decoded. */
	public ImageLoader(Context context, int defaultResId, int size) {
		mContext = context.getApplicationContext();
		mDefaultResId = defaultResId;
		mSize = size;
	}

	public void displayImage(String aid, String url, ImageView imageView) {
		displayImage(aid, url, imageView, true);
	}

	/** showDefault: show the placeholder while loading; false keeps the view's current image. */
	public void displayImage(String aid, String url, final ImageView imageView,
			boolean showDefault) {
		if (imageView == null) {
			return;
		}
		final String encoded = StringUtils.encodeUrl(url);
		mViews.put(imageView, encoded);
		if (StringUtils.isBlank(url)) {
			if (mDefaultResId != 0) {
				imageView.setImageResource(mDefaultResId);
			}
			return;
		}
		LazyImageLoader loader = ((BaseApplication) mContext).getImageLoader();
		Bitmap bitmap = loader.getImageManager().get(encoded);
		if (bitmap != null) {
			imageView.setImageBitmap(scale(bitmap));
			return;
		}
		if (showDefault && mDefaultResId != 0) {
			imageView.setImageResource(mDefaultResId);
		}
		loader.load(encoded, new LazyImageLoader.ImageLoaderCallback() {
			@Override
			public void refresh(String url, Bitmap loaded) {
				if (loaded != null && url.equals(mViews.get(imageView))) {
					imageView.setImageBitmap(scale(loaded));
				}
			}
		});
	}

	private Bitmap scale(Bitmap bitmap) {
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (mSize <= 0 || longest <= mSize) {
			return bitmap;
		}
		float ratio = mSize / (float) longest;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
				Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
	}
}
