/*
 * Shows a paged list of games fetched through a CacheManager, appending each page as the user
 * scrolls to the end and filling the logos of visible rows from the application's image loader.
 * The constructor adds the size and page parameters to the request config once. After that, the
 * scroll listener asks the manager for the next page, and the response callback parses the JSON
 * array into GameModel rows. Adapter changes and icon passes are all posted as messages to one
 * Handler, so they run on the thread that built the view. An empty page or a short one hides the
 * footer and detaches it.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.database.Page;
import cn.galvevio.youxi.loader.LazyImageLoader;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.GameInfoUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own list for item clicks and touches; the constructor registers both listeners.
 */
public class GameListView extends LinearLayout implements AdapterView.OnItemClickListener,View.OnTouchListener
{
	/**
	 * Message codes for mHandler: redraw the rows, append a parsed page carried in the message
	 * Bundle under "list", and run an icon pass over the visible rows.
	 */
	private static final int UPDATE_LISTVIEW = 0;
	private static final int ADD_DATASOURCE  = 1;
	private static final int LOAD_IMAGEICON  = 2;
	/**
	 * The constructor casts the passed Context to BaseActivity, so this view can only be built
	 * with such an activity.
	 */
	private BaseActivity context;
	public ListView listView;
	private GameListAdapter adapter;
	public CacheManager cacheManager;
	public View addMoreView;

	public LazyImageLoader loader;
	private Handler mHandler;
	/**
	 * Paging state: its size and num become the "s" and "p" request params at construction, and
	 * each non-empty response adds its item count to the row count.
	 */
	private Page page = new Page(50, 1, 100);

	private ListviewCallback gameListviewCallback;

	private LinearLayout progressBar;

	/**
	 * Set on every scroll to the first visible position minus two plus the visible count; read
	 * when scrolling stops to decide whether to load more.
	 */
	private int lastItem;

	/**
	 * Builds a config from the URL alone and passes no callback.
	 */
	public GameListView(Context contextParam, AttributeSet attrs,
			String urlParam)
	{
		this(contextParam, attrs, new CacheConfig(urlParam),null);
		
	}

	public GameListView(final Context contextParam,final AttributeSet attrs,
			final CacheConfig configParam,final ListviewCallback gameListviewCallback)
	{
		super(contextParam, attrs);
		// The params go in before the CacheManager is built from this config, so the first request
		// already carries them.
		configParam.addParams("s", page.getSize());
		configParam.addParams("p", page.getNum());
		this.gameListviewCallback = gameListviewCallback;

		this.context = (BaseActivity)contextParam;
		this.loader = this.context.getBaseApplication().getImageLoader();

		LayoutInflater.from(context)
				.inflate(R.layout.gamehall_game_list1, this, true);

		listView = (ListView) this.findViewById(R.id.gamehall_listView);
		addMoreView = context.getLayoutInflater().inflate(
				R.layout.gamehall_listfooter_more, null);
		progressBar = (LinearLayout) this
				.findViewById(R.id.gamehall_gamelist1_loadingview);


		// The footer is added before setAdapter, which older Android releases require for list
		// footers.
		listView.addFooterView(addMoreView);
		adapter = new GameListAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnTouchListener(this); 
		// Bound to the Looper of the constructing thread; whatever thread posts here, the adapter
		// is only touched on that thread.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case UPDATE_LISTVIEW:
					{
						adapter.notifyDataSetChanged();
						break;
					}
					// The "more" footer stays until doDataEmpty: the scroll to it asks for the next page.
					case ADD_DATASOURCE:
					{
						ArrayList<GameModel> arraylist = msg.getData()
								.getParcelableArrayList("list");
						adapter.addDataSource(arraylist);
						break;
					}
					case LOAD_IMAGEICON:
					{
						pageImgLoad();
						break;
					}
				}
			}

		};
		// Until the user first drags the list, each added row view posts an icon pass, so rows on
		// the first screen get their logos as they appear.
		listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
		{

			@Override
			public void onChildViewRemoved(View parent, View child)
			{

			}

			@Override
			public void onChildViewAdded(View parent, View child)
			{
				Message message = Message.obtain();
				message.what = LOAD_IMAGEICON;
				mHandler.sendMessage(message);

			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				switch (scrollState)
				{
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					{
						Message message = Message.obtain();
						message.what = LOAD_IMAGEICON;
						mHandler.sendMessage(message);

						// For example, with first visible position 45 and 7 visible rows, lastItem
						// is 50; with 50 games in the adapter, 50 >= 49, so the next page is
						// requested.
						if (lastItem >= adapter.getCount() - 1)
						{
							addMoreData();
						}
						break;
					}
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					{
						break;
					}
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					{
						// The first drag removes the hierarchy listener for good; after that, icon
						// passes run only when scrolling comes to rest.
						listView.setOnHierarchyChangeListener(null);
						break;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				lastItem = (firstVisibleItem - 2) + visibleItemCount;
			}
		});

		cacheManager = new CacheManager(context, configParam,
				new CacheResponse()
				{
					@Override
					public void doResponse(Object result)
					{
						// The cast sits outside the try, so a result that is not a JSONArray
						// throws out of doResponse instead of reaching doError.
						JSONArray jsonArray = (JSONArray) result;
						try
						{
							int num = jsonArray.length();
							// An empty page detaches the footer and returns early, so only
							// doSthInEmpty fires and doSthInResponse does not.
							if (num == 0)
							{
								doDataEmpty();
								if (gameListviewCallback != null)
								{
									gameListviewCallback.doSthInEmpty();
								}
								return;
							}
							else
							{
								// The row count is a running total, so loadNext never runs past
								// a page that came back full.
								page.setRowCount(page.getRowCount() + num);
							}

							adapterLoadJson(adapter, jsonArray);
							// A page with fewer rows than the page size is treated as the last
							// one, and the footer is detached after its rows are queued.
							if (num < page.getSize())
							{
								doDataEmpty();
							}

						}
						catch (Exception e)
						{
							e.printStackTrace();
							// A parse failure goes through doError and then falls through to
							// doSthInResponse below, so the callback sees both.
							doError(new TaskResult());
						}

						if (gameListviewCallback != null)
						{
							gameListviewCallback.doSthInResponse();
						}

					}

					@Override
					public void doError(TaskResult ret)
					{
						// An error only hides the footer; unlike doDataEmpty, it leaves the footer
						// attached to the list.
						addMoreView.setVisibility(View.GONE);

						if (gameListviewCallback != null)
						{
							gameListviewCallback.doSthInError();
						}
					}

					@Override
					public void doDataEmpty()
					{
						addMoreView.setVisibility(View.GONE);
						listView.removeFooterView(addMoreView);
					}
				});
	}

	public GameListView(Context contextParam,final CacheConfig configParam)
	{
		this(contextParam,  null,  configParam,  null);
	}
	public GameListView(Context contextParam,final CacheConfig configParam,ListviewCallback callback)
	{
		this(contextParam,  null,  configParam,  callback);
	}
	/**
	 * Asks the manager for the page after the one recorded in page; the result comes back through
	 * the CacheResponse set in the constructor.
	 */
	private void addMoreData()
	{
		cacheManager.loadNext(page);
	}

	/**
	 * Walks the visible positions and pairs each one with a child view, starting the child index
	 * at the header count. A bitmap the loader already holds is set at once; otherwise the
	 * callback field later posts a full redraw. Each row has its own try, so one failing row does
	 * not stop the rest.
	 */
	private void pageImgLoad()
	{
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		// Clamps last so the walk never goes past the list's final position.
		if (last >= listView.getCount())
		{

			last = listView.getCount() - 1;

		}

		int count = 0;
		if (listView.getHeaderViewsCount() > 0)
		{
			count = listView.getHeaderViewsCount();

		}
		while (first <= last)
		{
			try
			{
				GameModel entity = (GameModel) adapter
						.getItem(first);

				if (entity != null
						&& !TextUtils.isEmpty(entity.getLogo()))
				{
					ViewGroup listChildView = (ViewGroup) listView
							.getChildAt(count);

					if (listChildView != null)
					{

						ImageView iconImageView = (ImageView) listChildView
								.findViewById(R.id.gamehall_logo);
						Bitmap bitmap = loader.get(
								context.getBaseApplication().defaultBitmap,
								entity.getLogo(),
								callback);
						if (iconImageView != null && bitmap != null)
						{
							iconImageView.setImageBitmap(bitmap);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			++count;
			++first;
		}
	}

	/**
	 * Turns every element into a GameModel with GameInfoUtils and hands the whole page to the
	 * Handler in one message, so the adapter changes on the Handler's thread. optJSONObject yields
	 * null for an element that is not an object, and that null is passed on unchanged.
	 */
	public void adapterLoadJson(GameListAdapter adapter, JSONArray jsonArray)
			throws JSONException
	{
		ArrayList<GameModel> arraylist = new ArrayList<GameModel>();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject jsonobj = jsonArray.optJSONObject(i);
			GameModel gameModel = GameInfoUtils.getGameModelFromApp(context, jsonobj);
			arraylist.add(gameModel);
		}

		Message message = Message.obtain();
		message.what = ADD_DATASOURCE;
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("list", arraylist);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}

	/**
	 * Stops any running load; does nothing when there is no manager.
	 */
	public void cancel()
	{
		if (cacheManager != null)
		{
			cacheManager.cancel();
		}
	}
	/**
	 * Releases the manager and the image loader; GameMainActivity calls this from onDestroy for
	 * each list.
	 */
	public void destroy()
	{
		cacheManager.destroy();
		loader.destroy();
	}

	/**
	 * Returns the same adapter as getGameListAdapter.
	 */
	public GameListAdapter getAdapter()
	{
		return adapter;
	}

	public GameListAdapter getGameListAdapter()
	{
		return adapter;
	}

	/**
	 * Looks up the tapped position in the adapter's data and opens GameDetailsActivity with the
	 * model under the key "gameModel". Any exception is swallowed, so a failed lookup leaves the
	 * tap with no effect.
	 */
	@Override
	public void onItemClick(AdapterView<?> itemlistView, View view,
			int position, long id)
	{
		try
		{
			Parcelable gameModel = adapter.getDataSource().get(position);
			context.nextPage(GameDetailsActivity.class, gameModel, "gameModel");
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * The first finger-down hides the loading panel. Returning false leaves the event to the list,
	 * so scrolling and item clicks still work.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			if(progressBar.getVisibility()==VISIBLE){
				progressBar.setVisibility(GONE);
			}
		}
		
		return false;
	}
	
	/**
	 * The loader calls this when a requested bitmap arrives. It posts a redraw of all rows rather
	 * than setting the one image, and it ignores the url and bitmap.
	 */
	private LazyImageLoader.ImageLoaderCallback callback = new LazyImageLoader.ImageLoaderCallback()
	{

		@Override
		public void refresh(String url, Bitmap bitmap)
		{
			Message message = Message.obtain();
			message.what = UPDATE_LISTVIEW;
			mHandler.sendMessage(message);
		}
	};
}
