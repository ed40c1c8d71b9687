/*
 * Binds game models to list rows showing a name, description, size text, logo and a start button.
 * The constructor registers the adapter with the shared DownloadQueue. The list can be replaced or
 * appended to, and each change notifies the view. Every row's button starts its game: local games
 * open directly, while others open the web game page, waiting for a login if needed. Both paths
 * then record a play log.
 */
package cn.galvevio.youxi.app.mine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.GameViewHolder;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.DownloadButtonView;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.GamePlayUtils;
import cn.galvevio.youxi.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏列表适配器
 *
 */
public class GameListAdapter extends BaseAdapter {
	
	private LayoutInflater layoutInflater; 
	private List<GameModel> dataSource;
	private ImageLoader mImageLoader = null;
	
	private BaseActivity mContext;
	
	private DownloadQueue downloadQueue;
	
	public GameListAdapter(BaseActivity context){
		this.mContext = context;
		this.downloadQueue = DownloadQueue.getInstance(context);
		this.downloadQueue.addAdapter(this);
		layoutInflater = LayoutInflater.from(context); 
		
		// Starts empty so that getCount and getView work before any data is set.
		dataSource = new ArrayList<GameModel>();
		mImageLoader = new ImageLoader(context.getApplicationContext());
	}

	public void setDataSource(List<GameModel> dataSource){
		// The caller's list is kept rather than copied, so later addDataSource calls append to
		// that same list.
		this.dataSource = dataSource;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return dataSource.size();
	}
	
	public List<GameModel> getDataSource(){
		return dataSource;
	}
	
	@Override
	public Object getItem(int position) {
		// Positions at or past the end return null instead of throwing, and for an empty list
		// every such position does.
		if(dataSource.size()>0 && position<dataSource.size()){
			return dataSource.get(position);
		}else{
			return null;
		}
	}	

	@Override
	public long getItemId(int position) {
		return position;
	}	
	
	@Override
	public View getView(int pos, View view, ViewGroup parent){ 
		final GameViewHolder holder;
        final GameModel model = dataSource.get(pos);                
        // A recycled row carries its GameViewHolder as its tag, so the child view lookups happen
        // only once per inflated row.
        if(view==null){
        	holder=new GameViewHolder();
			view=layoutInflater.inflate(R.layout.gamehall_gamepage_item, null);	
			holder.logo = (ImageView) view.findViewById(R.id.gamehall_logo);
			holder.name = (TextView) view.findViewById(R.id.gamehall_name);
			holder.description = (TextView) view.findViewById(R.id.gamehall_description);
			holder.size = (TextView) view.findViewById(R.id.gamehall_size);
			holder.downloadButtonView = (DownloadButtonView) view.findViewById(R.id.gamehall_download_btn_view);
			view.setTag(holder);
        }else{       
        	holder=(GameViewHolder) view.getTag();           
        }
        
        holder.name.setText(model.getName());
        holder.description.setText(model.getDescription());
        holder.size.setText(CommonUtils.getGameSizeText(model.getKind(),model.getSize()));
        // Every bound field and the click listener are reset on each call, because a recycled row
        // may have shown another game.
        holder.msgSent = model.isMsgSent();
        
        mImageLoader.displayImage(model.getAid(), model.getLogo(), holder.logo);         
        
        // Kind "0" marks a local game. Both branches show the same start state (progress 100,
        // start background and text) and differ only in what the click does, and the model itself
        // is updated with that state.
        if(model.getKind().equals("0")){
        	//本地游戏
        	model.setProgressbartext(mContext.getString(R.string.gamehall_startgame_text));
   			model.setProgress(100);
   			holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_start);
   			holder.downloadButtonView.setButtonText("开始");   			
        	holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							CommonUtils.openGame(mContext, model.getAid(), model.getAppidentity());
							GamePlayUtils.addPlayLog(mContext, model);								
						}
			});
        }else{
        	//网游
        	model.setProgressbartext(mContext.getString(R.string.gamehall_startgame_text));
   			model.setProgress(100);
   			holder.downloadButtonView.setButtonBackground(R.drawable.gamehall_download_btn_start);
   			holder.downloadButtonView.setButtonText("开始");   			
        	holder.downloadButtonView.mButtonView.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {							
							// Non-local games need a login; without one, authorize runs first, and
							// the game opens and the play log is written only in its success
							// callback.
							if(Wyx.getInstance().isLogin(mContext)){
								openWebGame(model);
								GamePlayUtils.addPlayLog(mContext, model);	
							}else{								
								mContext.authorize(new BaseActivity.AuthCallBack(){
									@Override
									public void authSuccess() {
										openWebGame(model);
										GamePlayUtils.addPlayLog(mContext, model);	
									}});
							}
						}
			});
        }
        
        return view; 
	}	
	
	
	/**
	 * Passes the model to WebGameActivity under the key webgamemodel through the activity's
	 * nextPage.
	 */
	private void openWebGame(GameModel model){
		//网页游戏
		 mContext.nextPage(WebGameActivity.class, model, "webgamemodel");		 		
	}

	
	/**
	 * Appends to whichever list is current, including one handed in through setDataSource.
	 */
	public void addDataSource(List<GameModel> list){
		dataSource.addAll(list);
		this.notifyDataSetChanged();
	}
}
