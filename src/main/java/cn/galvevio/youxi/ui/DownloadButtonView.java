/*
 * Compound view that inflates a download layout into itself and switches between two states: a
 * button container showing status text on a background, and a progress container with a percentage
 * label over two stacked circular images. setButtonBackground shows the button state and hides the
 * progress state. setProgressText does the reverse and shrinks the front image's height as the
 * rate grows, so callers switch states simply by choosing which method to call.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvevio.youxi.R;

public class DownloadButtonView extends LinearLayout{
	public ViewGroup mButtonView;//包含下载显示状态的容器控件
	public ViewGroup mProgressView;//包含下载进度的容器控件
	public TextView mButtonTextView;//下载按钮状态文字
	public TextView mProgressRateView;//下载进度提示
	public CircleImageView mBackImageView;//空的进度框背图片
	public CircleImageView mFrontImageView;//有进度的进度框背图片
	private Context mContext;
	public DownloadButtonView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public DownloadButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}
	/**
	 * Inflates with this LinearLayout as root, so the layout's views become its children and every
	 * findViewById below searches them; both constructors call this, so the fields are set before
	 * any setter runs.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.gamehall_download_view,
			this);
		mButtonView = (ViewGroup)this.findViewById(R.id.button_view);
		mProgressView = (ViewGroup)this.findViewById(R.id.progress_view);
		mButtonTextView = (TextView)this.findViewById(R.id.button_text_view);
		mProgressRateView = (TextView)this.findViewById(R.id.progressRateView);
		mBackImageView = (CircleImageView)this.findViewById(R.id.backImageView);
		mFrontImageView = (CircleImageView)this.findViewById(R.id.frontImageView);
	}
	/**
	 * 显示按钮容器并设置其背图
	 * @param resourceId 背图资源id
	 */
	public void setButtonBackground(int resourceId){
		mButtonView.setVisibility(View.VISIBLE);
		mProgressView.setVisibility(View.GONE);
		//设置背图
		mButtonView.setBackgroundResource(resourceId);
	}
	
	public void setButtonText(String text){
		mButtonTextView.setText(text);
	}
	
	/**
	 * 进度效果通过更改前背图的imageView的高度来实现
	 * 即进度为0时，front图高度与背图相同;
	 * 进度为50%时，front图高度为背图的一半。
	 * @param rate 下载进度百分比
	 */
	public void setProgressText(int rate){
		mButtonView.setVisibility(View.GONE);
		mProgressView.setVisibility(View.VISIBLE);
		//设置进度的百分比文字
		mProgressRateView.setText(rate+"%");
		//设置进度的图片，根据进度显示相应高度的图片
		if(rate < 0){
			rate = 0;
		}else if(rate > 100){
			rate = 100;
		}

		android.view.ViewGroup.LayoutParams backLp = mBackImageView.getLayoutParams();
		android.view.ViewGroup.LayoutParams frontLp = mFrontImageView.getLayoutParams();
		
		//front按比率显示其高度
		frontLp.height = backLp.height - (int)((rate/100.00) * backLp.height);
		// Setting the params again requests a new layout, so the changed height takes effect on
		// screen.
		mFrontImageView.setLayoutParams(frontLp);
	}

}
