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
	
	public GameRankView(Context paramContext) {
		super(paramContext);
		mContext = paramContext;
		init(paramContext);
	}
	public GameRankView(Context paramContext,int rank) {
		this(paramContext);
		mContext = paramContext;
		setRanks(rank);
	}
	public GameRankView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		mContext = paramContext;
		init(paramContext);
	}
	private void init(Context paramContext){
		for (int i = 0; i < RANK_COUNTER; i++) {
			ImageView localImageView = new ImageView(paramContext);
			localImageView.setImageResource(R.drawable.gamehall_rank_empty);
			addView(localImageView);
		}
	}
	/**
	 * Rebuilds all images. The first paramRank are full and the rest empty. For example, 3 gives
	 * three full and two empty. Zero or less gives all empty, and 5 or more gives all full.
	 */
	public void setRanks(int paramRank) {
        removeAllViews();
        for (int i = 0 ; i < RANK_COUNTER ; i++ )
        {
        	final ImageView localImageView = new ImageView(mContext);
        	if(i<paramRank){
        		localImageView.setImageResource(R.drawable.gamehall_rank_full);
        	}else{
        		localImageView.setImageResource(R.drawable.gamehall_rank_empty);
        	}
            addView(localImageView);
        }
    }

}
