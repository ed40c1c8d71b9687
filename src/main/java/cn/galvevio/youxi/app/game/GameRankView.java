package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.galvevio.youxi.R;

/**
 * A row of RANK_COUNTER rating images.
 */
public class GameRankView extends LinearLayout{

	private static final int RANK_COUNTER = 5;
	private Context mContext;
	
	public GameRankView(Context context) {
		super(context);
		mContext = context;
		init(context);
	}
	public GameRankView(Context context,int rank) {
		this(context);
		mContext = context;
		setRanks(rank);
	}
	public GameRankView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(context);
	}
	private void init(Context context){
		for (int i = 0; i < RANK_COUNTER; i++) {
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(R.drawable.gamehall_rank_empty);
			addView(imageView);
		}
	}
	/**
	 * Rebuilds all images. The first rank are full and the rest empty. For example, 3 gives
	 * three full and two empty. Zero or less gives all empty, and 5 or more gives all full.
	 */
	public void setRanks(int rank) {
        removeAllViews();
        for (int i = 0 ; i < RANK_COUNTER ; i++ )
        {
        	final ImageView imageView = new ImageView(mContext);
        	if(i<rank){
        		imageView.setImageResource(R.drawable.gamehall_rank_full);
        	}else{
        		imageView.setImageResource(R.drawable.gamehall_rank_empty);
        	}
            addView(imageView);
        }
    }

}
