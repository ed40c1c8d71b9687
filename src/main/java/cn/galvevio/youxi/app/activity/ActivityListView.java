/*
 * Builds the event list screen as one LinearLayout. The screen is a ListView whose header is a
 * three-page auto-flipping banner with a page indicator, and whose footer is a "load more" view. A
 * CacheManager fetches rows using the s and p parameters taken from a Page. Its JSON is parsed
 * into ActivityModel objects and posted to a Handler, which appends them to the adapter. Scroll
 * idles, added child views and image-loader refreshes post to the same Handler to reload visible
 * logos or redraw. Banner touches go to a GestureDetector: flings flip pages, taps open the detail
 * screen.
 */
package cn.galvevio.youxi.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.ListviewCallback;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.cache.CacheManager;
import cn.galvevio.youxi.cache.CacheResponse;
import cn.galvevio.youxi.database.Page;
import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.loader.LazyImageLoader;
import cn.galvevio.youxi.scrollview.PageControlView;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityListView extends LinearLayout implements
        AdapterView.OnItemClickListener, GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Message codes for mHandler; the what field picks the action in handleMessage.
     */
    private static final int UPDATE_LISTVIEW = 0;
    private static final int ADD_DATASOURCE = 1;
    private static final int LOAD_IMAGEICON = 2;

    private BaseActivity context;
    public ListView listView;
    private ActivityListAdapter adapter;
    public LazyImageLoader loader;
    public CacheManager cacheManager;
    public View addMoreView;
    /**
     * Adapter-side index of the last visible row, recomputed on every scroll and checked when
     * scrolling stops.
     */
    private int lastItem;
    private Handler mHandler;
    /**
     * Holds the paging state. doResponse adds each batch's size to its row count, and loadNext
     * receives it.
     */
    private Page page;
    private ListviewCallback listviewCallback;

    public ActivityListView(Context context, CacheConfig cacheConfig) {
        // No attribute set and no callback; every use of listviewCallback checks for null first.
        this(context, null, cacheConfig, null);
    }

    public ActivityListView(Context context, CacheConfig cacheConfig, ListviewCallback listviewCallback) {
        this(context, null, cacheConfig, listviewCallback);
    }

    public ActivityListView(Context context, AttributeSet attrs,
            CacheConfig cacheConfig, ListviewCallback listviewCallback) {
        super(context, attrs);
        // The context must be a BaseActivity, otherwise this cast throws.
        this.context = (BaseActivity) context;
        // Field initializers run before this constructor body. So the null defaults of the
        // animation fields are already applied, and animationListener already exists by the time
        // it is attached below.
        push_left_in = AnimationUtils.loadAnimation(this.context,
                R.anim.gamehall_push_left_in);
        push_left_out = AnimationUtils.loadAnimation(this.context,
                R.anim.gamehall_push_left_out);
        push_right_in = AnimationUtils.loadAnimation(this.context,
                R.anim.gamehall_push_right_in);
        push_right_out = AnimationUtils.loadAnimation(this.context,
                R.anim.gamehall_push_right_out);
        // Only the incoming animations carry the listener, so the page indicator refreshes once
        // per page change.
        push_left_in.setAnimationListener(animationListener);
        push_right_in.setAnimationListener(animationListener);
        page = new Page(50, 1, 100);
        // The request parameters come from the Page object, so the first request asks for
        // page.getNum() with size page.getSize().
        cacheConfig.addParams("s", page.getSize());
        cacheConfig.addParams("p", page.getNum());
        this.listviewCallback = listviewCallback;
        loader = this.context.getBaseApplication().getImageLoader();
        LayoutInflater.from(this.context).inflate(R.layout.gamehall_game_list,
                this, true);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByIsWithOutDelete(true);
        listView = (ListView) findViewById(R.id.gamehall_listView);
        addMoreView = this.context.getLayoutInflater().inflate(
                R.layout.gamehall_listfooter_more, null);
        // The footer is added before setAdapter; older ListView versions only accept footers added
        // before an adapter is set.
        listView.addFooterView(addMoreView);
        detector = new GestureDetector(this);
        FrameLayout bannerLayout = (FrameLayout) this.context
                .getLayoutInflater().inflate(
                        R.layout.gamehall_activitybanner_layout, null);
        Drawable backgroundDrawable = this.context.getResources().getDrawable(
                R.drawable.gamehall_home_bg).mutate();
        backgroundDrawable.setAlpha(102);
        bannerLayout.setBackgroundDrawable(backgroundDrawable);
        flipper = (ViewFlipper) bannerLayout
                .findViewById(R.id.gamehall_flipper);
        // Tags tell onTouch whether an event came from the list ("1") or from the banner flipper
        // ("2").
        flipper.setTag("2");
        flipper.setOnTouchListener(this);
        // A long-clickable view consumes the down event in its own onTouchEvent. It therefore
        // keeps receiving the rest of the gesture, and each event passes through onTouch first.
        flipper.setLongClickable(true);
        // Three identical banner pages are inflated, and each "attend" button opens the detail
        // screen.
        for (int loop = 0; loop < 3; loop++) {
            RelativeLayout item = (RelativeLayout) this.context
                    .getLayoutInflater().inflate(
                            R.layout.gamehall_recommandactivityitem, null);
            Button attend = (Button) item
                    .findViewById(R.id.gamehall_attendactivity);
            attend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	ActivityListView.this.context.nextLoadPage(ActivityDetailActivity.class);
                }
            });
            flipper.addView(item);
        }
        flipper.setAutoStart(true);
        // Auto-flips every 5000 ms using the left-push animations. onFling restores these
        // animations after a backward swipe.
        flipper.setFlipInterval(5000);
        flipper.setInAnimation(push_left_in);
        flipper.setOutAnimation(push_left_out);
        flipper.startFlipping();

        pagecontrolview = (PageControlView) bannerLayout
                .findViewById(R.id.gamehall_pagecontrolview);
        // The indicator gets one dot per flipper child, here 3, and must be given the count before
        // it is generated.
        pagecontrolview.count = flipper.getChildCount();
        pagecontrolview.generatePageControl();

        listView.setOnTouchListener(this);
        listView.setTag("1");
        // The banner becomes list position 0, which onTouch treats as the banner row; it is added
        // before setAdapter for the same reason as the footer.
        listView.addHeaderView(bannerLayout);
        adapter = new ActivityListAdapter(this.context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The Handler runs on the thread that built this view. Parsed batches and redraw requests
        // posted from callbacks are therefore applied to the adapter there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case UPDATE_LISTVIEW:
                    adapter.notifyDataSetChanged();
                    break;
                case ADD_DATASOURCE: {
                    ArrayList<ActivityModel> list = msg
                            .getData().getParcelableArrayList("list");
                    adapter.addDataSource(list);
                    break;
                }
                case LOAD_IMAGEICON:
                    pageImgLoad();
                    break;
                default:
                    break;
                }
            }
        };
        listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                // Every child added to the list posts its own logo reload, so a burst of added
                // rows queues several pageImgLoad calls.
                Message msg = Message.obtain();
                msg.what = LOAD_IMAGEICON;
                mHandler.sendMessage(msg);
            }
        });
        listView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // First plus visible minus one is the last visible list position, and one more is
                // taken off. Example with 10 rows (header at 0, rows at 1 to 10): first = 4 and
                // visible = 7 give 9, which equals getCount() - 1 and so triggers loading more.
                lastItem = firstVisibleItem - 2 + visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Logos are reloaded and more data requested only once the list stops scrolling,
                // not on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    Message msg = Message.obtain();
                    msg.what = LOAD_IMAGEICON;
                    mHandler.sendMessage(msg);
                    if (lastItem >= adapter.getCount() - 1) {
                        addMoreData();
                    }
                }
            }
        });
        cacheManager = new CacheManager(this.context, cacheConfig,
                new CacheResponse() {

                    @Override
                    public void doDataEmpty() {
                        // An empty batch is treated as the end of the data, and the footer is
                        // removed so it is not shown again.
                        addMoreView.setVisibility(View.GONE);
                        listView.removeFooterView(addMoreView);
                        Log.i("cc adapter", "adapter "
                                + adapter.getDataSource().size());
                    }

                    @Override
                    public void doError(TaskResult taskResult) {
                        // On error the footer is only hidden, not removed, and the callback's
                        // error hook runs.
                        addMoreView.setVisibility(View.GONE);
                        if (null != listviewCallback) {
                            listviewCallback.doSthInError();
                        }
                    }

                    @Override
                    public void doResponse(Object response) {
                        // The response is assumed to be a JSONArray; anything else throws, is
                        // caught below and is reported as an error.
                        JSONArray jsonArray = (JSONArray) response;
                        try {
                            int length = jsonArray.length();
                            if (length == 0) {
                                this.doDataEmpty();
                                if (null != listviewCallback) {
                                    listviewCallback.doSthInEmpty();
                                }
                                return;
                            }
                            // Adds this batch's size to the page's running row count before
                            // the rows are handed over.
                            page.setRowCount(page.getRowCount() + length);
                            // Parsing posts the batch to the Handler, so rows appear after this
                            // method returns, not during it.
                            adapterLoadJson(adapter, jsonArray);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            this.doError(new TaskResult());
                            return;
                        }
                        if (null != listviewCallback) {
                            listviewCallback.doSthInResponse();
                        }
                    }

                });
    }

    private void addMoreData() {
        // Asks the cache manager for the next request, using the shared Page whose row count
        // doResponse has been growing.
        cacheManager.loadNext(page);
    }

    private void pageImgLoad() {
        // Visible positions count the header and footer, so end is clamped to the last valid list
        // index.
        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        if (end >= listView.getCount()) {
            end = listView.getCount() - 1;
        }
        int childIndex = 0;
        // Children of the ListView are only the visible views. Their index starts after the header
        // views, and each step moves the visible position and the child index together.
        if (listView.getHeaderViewsCount() > 0) {
            childIndex = listView.getHeaderViewsCount();
        }
        for (; start <= end; start++, childIndex++) {
            try {
                ActivityModel model = (ActivityModel) adapter.getItem(start);
                // Rows with no logo URL are skipped and stay as getView drew them.
                if (null == model || TextUtils.isEmpty(model.getLogo())) {
                    continue;
                }
                ViewGroup child = (ViewGroup) listView
                        .getChildAt(childIndex);
                if (null == child) {
                    continue;
                }
                ImageView imgv = (ImageView) child
                        .findViewById(R.id.gamehall_logo);

                // The loader is given the application's default bitmap and the callback, whose
                // refresh posts UPDATE_LISTVIEW so the list redraws later. A null result sets
                // nothing now.
                Bitmap bitmap = loader.get(context.getBaseApplication().defaultBitmap, model.getLogo(),
                        callback);
                if (null != imgv && null != bitmap) {
                    imgv.setImageBitmap(bitmap);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * optString returns an empty string for a missing key, so absent text fields become "". A
     * non-object entry gives a null jsonObject, which throws and is handled by doResponse's catch.
     */
    public void adapterLoadJson(ActivityListAdapter adapter, JSONArray jsonArray)
            throws JSONException {
        ActivityModel model = null;
        JSONObject jsonObject = null;
        ArrayList<ActivityModel> list = new ArrayList<ActivityModel>();
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = jsonArray.optJSONObject(i);
            model = new ActivityModel();
            // 活动ID
            model.setId(jsonObject.optString("id"));
            // 活动名称
            model.setEvtname(jsonObject.optString("evtname"));
            // 活动描述
            model.setEvtdesc(jsonObject.optString("evtdesc"));
            // 活动类型
            model.setEvttype(jsonObject.optString("evttype"));
            // 活动开始时间
            model.setValidfrom(jsonObject.optString("validfrom"));
            // 活动结束时间
            model.setValidto(jsonObject.optString("validto"));
            // 活动状态
            model.setStatus(jsonObject.optString("status"));
            model.setLogo(jsonObject.optString("logo"));

            // awardsJsonStr is only set when an awards array is present; otherwise it stays null.
            JSONArray tempJsonArray = jsonObject.optJSONArray("awards");
            if (tempJsonArray != null) {
                model.setAwardsJsonStr(tempJsonArray.toString());
            }
            list.add(model);
        }
        // Rows reach the adapter through the Handler rather than directly, so the adapter list
        // only changes on the Handler's thread.
        Message msg = Message.obtain();
        msg.what = ADD_DATASOURCE;
        Bundle data = new Bundle();
        data.putParcelableArrayList("list", list);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    public void cancel() {
        if (cacheManager != null) {
            cacheManager.cancel();
        }
    }

    /**
     * Unlike cancel, this has no null check; both the cache manager and the loader are set in the
     * constructor.
     */
    public void destroy() {
        cacheManager.destroy();
        loader.destroy();
    }

    public ActivityListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.e("测试Listview", "onDown()");
        // Returning false on down lets the view's own touch handling run. The detector still
        // tracks the gesture because onTouch passes it every event.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        Log.e("测试Listview", "onFling()");
        if (e1 == null || e2 == null) {
            return false;
        }
        // A horizontal move of more than 120 pixels counts. Example: a start x of 400 and an end x
        // of 250 give 150, which shows the next page, while a move the other way shows the
        // previous one.
        if (e1.getX() - e2.getX() > 120) {
            flipper.setInAnimation(push_left_in);
            flipper.setOutAnimation(push_left_out);
            flipper.showNext();
        } else if (e2.getX() - e1.getX() > 120) {
            flipper.setInAnimation(push_right_in);
            flipper.setOutAnimation(push_right_out);
            flipper.showPrevious();
            // Back to the left-push animations, which the auto-flip to the next page uses.
            flipper.setInAnimation(push_left_in);
            flipper.setOutAnimation(push_left_out);
        }
        // Always false, so a fling never consumes the event by itself.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    	// The position is ignored, so every row opens the same detail screen, header and footer
    	// included.
    	this.context.nextLoadPage(ActivityDetailActivity.class);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.e("测试Listview", "onLongPress()");
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        Log.e("测试Listview", "onScroll()");
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.e("测试Listview", "onShowPress()");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.e("测试Listview", "onSingleTapUp()");
        // Any single tap the detector sees, which means any tap on the banner, opens the detail
        // screen.
        this.context.nextLoadPage(ActivityDetailActivity.class);
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.e("测试Listview", "onTouch()");
        // Events from the list are only sent to the detector when they land on position 0, the
        // banner header.
        if (v.getTag().equals("1")) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int position = listView.pointToPosition(x, y);
            if (position == 0) {
                Log.e("测试Listview", "onTouch() position == 0");
                // Asks the ancestors not to intercept, so the list does not take a sideways swipe
                // on the banner as a scroll.
                flipper.requestDisallowInterceptTouchEvent(true);
                return detector.onTouchEvent(event);
            } else {
                // Off the banner, interception is allowed again so the list scrolls normally.
                flipper.requestDisallowInterceptTouchEvent(false);
            }
        } else if (v.getTag().equals("2")) {
            flipper.requestDisallowInterceptTouchEvent(true);
            return detector.onTouchEvent(event);
        }
        // Events not routed to the detector fall back to this layout's own onTouchEvent result.
        return super.onTouchEvent(event);
    }

    private GestureDetector detector;

    private Animation push_left_in = null;
    private Animation push_left_out = null;
    private Animation push_right_in = null;
    private Animation push_right_out = null;

    private ViewFlipper flipper;

    private PageControlView pagecontrolview;

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // After each incoming page animation ends, the indicator is set to the page now shown,
            // for auto-flips and flings alike.
            pagecontrolview.refreshPageControl(flipper.getDisplayedChild());
            Log.e("fuck the shit", "onAnimationEnd flipper.getDisplayedChild()->"
                    + flipper.getDisplayedChild());
        }
    };

    private LazyImageLoader.ImageLoaderCallback callback = new LazyImageLoader.ImageLoaderCallback() {

        @Override
        public void refresh(String url, Bitmap bitmap) {
            // Called by the loader when an image arrives; it only requests a redraw, and getView
            // then looks the logo up again.
            Message msg = Message.obtain();
            msg.what = UPDATE_LISTVIEW;
            mHandler.sendMessage(msg);
        }
    };
}
