package dorrarix.ui.staggeredview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class arranges the staggered grid views in columns.<br>
 * 
 * @ Memory management takes care by discarding the views of scrolled items from
 *   the memory and it is achieved by recycle and release of those view<br><br>
 *   
 * @ Handle two different scenarios in displaying staggered grid view.<br><br> 
 *   
 *     1. Till the visible view port viewable staggered grid views.<br> 
 *     At this, just load the view elements of staggered grid views<br><br>  
 *       
 *     2. After crossing the visible view port, release the non viewable staggered grid views.<br> 
 *     At this, need to check from bottom and release the items which are no longer needed by the view.<br><br> 
 */

public class StaggeredGridView extends ScrollView {

    protected static int DEFAULT_COL_COUNT = 2; // default number of columns
    public static int DEFAULT_ADAPTER_DELAY = 100; // default delay(in milliseconds) for StaggeredAdapter to load its values into StaggeredGridView
    protected static int DEFAULT_SCROLL_OFFSET = 200;
    protected static int DEFAULT_WIDTH = -999;

    protected List<Container> mContainers; // list of containers
    protected List<LinearLayout> mColumns; // list of columns
    /**
     * Containers from the previous adapter pass, keyed by getId().
     */
    protected Map<String, Container> mContainersBackup;
    /**
     * Containers loaded by recycling. Reaching 199 entries triggers a release.
     */
    protected List<Container> mLoadedContainers;

    protected int mColumnCount = DEFAULT_COL_COUNT;
    protected int[] mColsHeight; // array to maintain all the columns height
    /**
     * The next child slot to hand out in each column.
     */
    protected int[] mColsContainerNextPosition;
    protected int mWidth = DEFAULT_WIDTH;                  // default layout width set to screen display width

    protected LinearLayout mContainerView, mNextPageLoaderView, mColContainerView;
    protected ScrollEndListener mScrollEndListener;
    protected ItemIndexChangedListener mItemIndexChangedListener;
    protected View mBottomView;
    protected StaggeredAdapter<?> mAdapter;
    protected AdapterDatasetObserver mObserver;
    /**
     * The bottom of the content, used for scroll-end detection.
     */
    protected int mColMaxHeight;
    protected int mItemBottomMargin;
    protected int mItemColumnMargin;

    protected int mIndex;
    protected int mScrollFrameOffset = DEFAULT_SCROLL_OFFSET; // scroll frame size offset used around the visible area

    protected boolean isScrollEndedCalled = false;
    protected Rect mRect = null;

    /**
     * The scroll top at which the last recycle ran.
     */
    protected int mTop = 0;

    public interface ItemIndexChangedListener {
        public void onItemIndexChanged(int index);
    }

    public interface ScrollEndListener {
        public void onScrollEnded();
    }

    public StaggeredGridView(Context context) {
        this (context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);

        if (attrs != null) {
            // The attributes are read without a namespace, so they are matched by bare name. An
            // absent margin attribute yields null, and getPxValue then logs and returns 0.
            mColumnCount = attrs.getAttributeIntValue(null, "column_count", DEFAULT_COL_COUNT);
            mItemBottomMargin = getPxValue(attrs.getAttributeValue(null, "item_bottom_margin"));
            mItemColumnMargin = getPxValue(attrs.getAttributeValue(null, "item_column_margin"));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        L.d();

        // Create Container & Columns Views 
        addContainerChildView(getContext().getApplicationContext());
        // mColContainerView must exist before setColoumns, which clears and fills it.
        setColoumns(mColumnCount);

        // Calculate Optimal rectangle to load views
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // DEFAULT_WIDTH marks a width not yet set, so the display width is filled in only on the
        // first attach.
        if (mWidth == DEFAULT_WIDTH) { mWidth = wm.getDefaultDisplay().getWidth(); }
        mRect = new Rect(0, 0, mWidth, wm.getDefaultDisplay().getHeight());         

        // Calculate Scroll frame size offset for optimization
        if (mColumnCount == 5) {
            mScrollFrameOffset = wm.getDefaultDisplay().getHeight()/5;
        }
        else if (mColumnCount == 4) {
            mScrollFrameOffset = wm.getDefaultDisplay().getHeight()/4;
        }
        else if (mColumnCount == 3) {
            mScrollFrameOffset = wm.getDefaultDisplay().getHeight()/3;
        }
        else if (mColumnCount == 2) {
            mScrollFrameOffset = wm.getDefaultDisplay().getHeight()/2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * gets value in pixel. 
     * @param dpOrPX
     *  contains dp or px string value
     * @return
     *  returns px value
     */
    public int getPxValue(String dpOrPX) {
        try {
            // Only values ending in "dp" or "px" are parsed. Anything else, or a value that fails
            // to parse, gives 0.
            if (dpOrPX.endsWith("dp")) {
                int dp = Integer.parseInt(dpOrPX.replaceAll("dp", ""));
                float scale = getResources().getDisplayMetrics().density;
                // Adding 0.5 before truncating rounds to the nearest pixel. For example, 7dp at
                // density 1.5 gives 10.5 + 0.5, which truncates to 11.
                return (int) (dp * scale + 0.5f);
            }
            else if (dpOrPX.endsWith("px")) {
                return Integer.parseInt(dpOrPX.replaceAll("px", ""));
            }
        }
        catch (Exception e) {
            ExceptionLogger.log(e);
        }
        return 0;
    }

    /**
     * Return the number of column value.
     * @return
     *  returns number of column value.    
     */
    public int getNoOfColumns() {
        return mColumnCount;
    }

    /**
     * Initializes the data members.
     * @param ctx
     *  the current context of the grid view.
     */
    protected void init(Context ctx) {
        mContainers = new ArrayList<Container>();
        mLoadedContainers = new ArrayList<Container>(200);

        // Set count data members to set container index position
        mColsHeight = new int[mColumnCount];
        mColsContainerNextPosition = new int[mColumnCount];
    }

    /**
     * Create specified number of {@link LinearLayout} column views.
     * @param columns
     *  number of columns to be added.
     */
    protected void setColoumns(int columns) {
        mColumns = new ArrayList<LinearLayout>();
        mColContainerView.removeAllViews();
        for (int i = 0; i < columns; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            LinearLayout ll = new LinearLayout(getContext().getApplicationContext());
            ll.setLayoutParams(params);
            ll.setOrientation(LinearLayout.VERTICAL);
            mColContainerView.addView(ll);
            mColumns.add(ll);
            // A spacer of mItemColumnMargin width goes between columns only, so n columns get n -
            // 1 spacers.
            if (i < columns - 1) {
                mColContainerView.addView(getView(mItemColumnMargin, LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Creates the container, column container and next page loader views.
     * @param ctx
     *  the current context 
     */
    protected void addContainerChildView(Context ctx) {
        L.d();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mContainerView = new LinearLayout(ctx);
        mContainerView.setLayoutParams(params);
        mContainerView.setOrientation(LinearLayout.VERTICAL);

        // ScrollView holds a single child, and mContainerView is that child; the one of an earlier
        // attach goes first. addViewInLayout adds it without requesting a new layout pass.
        removeAllViewsInLayout();
        addViewInLayout(mContainerView, 0, params);

        mColContainerView = new LinearLayout(getContext().getApplicationContext());
        mColContainerView.setLayoutParams(params);
        mColContainerView.setOrientation(LinearLayout.HORIZONTAL);
        mContainerView.addView(mColContainerView);

        mNextPageLoaderView = new LinearLayout(getContext().getApplicationContext());
        mNextPageLoaderView.setLayoutParams(params);
        mContainerView.addView(mNextPageLoaderView);
    }

    /**
     * Releases the memory of all resources.
     */  
    public void releaseMemory() {
        releaseContainers();
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        mColContainerView = null;
        mContainersBackup = null;
        mContainerView = null;
        mNextPageLoaderView = null;
        mColumns = null;
        mContainers = null;
        mLoadedContainers = null;
        mBottomView = null;
        mAdapter = null;
    }

    /**
     * Releases all the containers.
     */  
    public void releaseContainers() {
        releaseContainers(true);
    }

    /**
     * Release the containers based on the parameter.
     * @param forceRelease
     *  If forceRelease is true then it perform force release that doesn't depends on Location of containers otherwise Location of containers plays role in releasing.
     */
    public void releaseContainers(boolean forceRelease) {
        // Release loaded containers
        if (mLoadedContainers != null) {
            L.d("MemoryLeakMonitor - mLoadedContainers.size(): %s", mLoadedContainers.size());
            releaseContainers(mLoadedContainers, forceRelease);
        }

        // Release the old copy of containers
        if (mContainersBackup != null) {
            L.d("MemoryLeakMonitor - mContainersBackup.size(): %s", mContainersBackup.size());
            Iterator<?> it = mContainersBackup.entrySet().iterator();
            while (it.hasNext()) {  
                @SuppressWarnings("unchecked") 
                Map.Entry<String,Container> pairs = (Map.Entry<String,Container>) it.next();

                Container container = mContainersBackup.get(pairs.getKey());
                if (container != null) { container.release(); }
                it.remove();
            }
        }

        // Release the container
        if (mContainers != null) {
            L.d("MemoryLeakMonitor - mContainers.size(): %s", mContainers.size());

            // delete loaded containers
            releaseContainers(mContainers, forceRelease);
        }
    }

    /**
     * Release the containers based on the parameter.
     * @param containers
     *  Contains containers which were already added.
     * @param forceRelease
     *  If forceRelease is true then it perform force release that doesn't depends on Location of containers otherwise Location of containers plays role in releasing. 
     */
    protected void releaseContainers(List<Container> containers, boolean forceRelease) {
        // delete loaded containers
        Iterator<Container> iterator = containers.iterator();
        while(iterator.hasNext()) {
            Container container = iterator.next();
            // Without a frame (mRect null) or with forceRelease, every container is released. Null
            // entries are always removed.
            if (container == null || forceRelease == true || mRect == null) {
                if (container != null) { container.release(); }
                iterator.remove();
            }
            else {
                boolean visible = container.isVisibleToRect(mRect);
                if (visible == false) {
                    container.release();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Released memory that is associated with the column LinearLayout.
     */
    public void clearColumns() {
        if (mColumns != null) {
            for (LinearLayout ll : mColumns) {
                ll.removeAllViews();
            }
        }
    }

    /**
     * scrolls the view slowly till the passed view index. 
     * @param viewIndex
     *  view index where it need to be scrolled to.
     */
    public void smoothScrollTo(int viewIndex) {
        L.d("position: %s", viewIndex);

        if (mColumns == null || mColumns.size() <= 0 || mContainers == null) return;

        Container container = null;
        for(Container c : mContainers) {
            // The loop does not stop at the first match, so the last container with that position
            // wins.
            if (c.mPosition == viewIndex) { 
                container = c; 
            }
        }

        if (container != null) {
            int top = container.getTop();
            smoothScrollTo(0, top);

            int width = computeHorizontalScrollExtent();
            int height = top + computeVerticalScrollExtent();

            Rect rect = new Rect(0, top, width, height);
            // The frame from the target top down one viewport is force-loaded, including
            // containers already loaded.
            recycleContainer(rect, true);
        }
    }

    /**
     * assigns the adapter with the default delay.
     * @param adapter
     *  The adapter which needs to be set.
     * @param footerView
     *  footerview needs to be added to the bottom of the scroll view.  
     * @param viewIndex
     *  view index.  
     * @param scrollEndListener
     *  To listen to the end of scroll.  
     */
    public void setPostAdapter(StaggeredAdapter<?> adapter, View footerView, int viewIndex, ScrollEndListener scrollEndListener) {
        setPostAdapter(adapter, footerView, viewIndex, scrollEndListener, DEFAULT_ADAPTER_DELAY);
    }

    /**
     * assigns the adapter at the passed time.
     * @param adapter
     * the adapter which needs to be set.
     * @param footerView
     *  footerview needs to be added to the bottom of the scroll view.  
     * @param viewIndex
     *  view index.  
     * @param scrollEndListener
     *  To listen to the end of scroll.  
     * @param delayInMils
     *  milliseconds after which the adapter needs be set.
     */
    public void setPostAdapter(StaggeredAdapter<?> adapter, View footerView, int viewIndex, ScrollEndListener scrollEndListener, int delayInMils) {
        // A zero or negative delay falls back to DEFAULT_ADAPTER_DELAY.
        if (delayInMils <= 0) { delayInMils = DEFAULT_ADAPTER_DELAY; }
        mBottomView = footerView;
        mScrollEndListener = scrollEndListener;
        setPostAdapter(adapter, delayInMils, viewIndex);
    }

    /**
     * assigns the scroll end listener and the footer view.
     * @param footerView
     *  footerview needs to be added to the bottom of the scroll view.
     * @param scrollEndListener
     * To listen to the end of scroll.
     */
    public void setOnScrollEndListener(View footerView, ScrollEndListener scrollEndListener) {
        Rect rect = getDisplayRect();
        // The whole call is ignored while the content is shorter than the display.
        if (rect != null && mColMaxHeight < rect.bottom) { return; }

        mScrollEndListener = scrollEndListener;
        mBottomView = footerView; 
        if (mNextPageLoaderView != null && mBottomView != null) {
            mNextPageLoaderView.removeAllViews();
            mNextPageLoaderView.addView(mBottomView);
            mNextPageLoaderView.setVisibility(View.VISIBLE);
        } 
        else if (mNextPageLoaderView != null) {
            mNextPageLoaderView.setVisibility(View.GONE);
        }
    }

    /**
     * Return the Rect for the display in phone.
     * @return 
     *  Rect for the given display.
     */
    public Rect getDisplayRect() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE); 
        return new Rect(0, 0, wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight());
    }

    /**
     * Adds the ItemIndexChangedListener.
     * @param itemIndexChangedListener
     *      the object of ItemIndexChangedListener. 
     */
    public void setItemIndexChangedListener(ItemIndexChangedListener itemIndexChangedListener) {
        mItemIndexChangedListener = itemIndexChangedListener;
    }

    /**
     * Assigns the adapter at the passed time.
     * @param adapter
     * The adapter that needs to be set.
     * @param delayInMils
     * time in milliseconds after which the adapter needs to be set.
     * @param viewIndex
     * the index of the view.
     */
    protected void setPostAdapter(final StaggeredAdapter<?> adapter, int delayInMils, final int viewIndex) {
        L.d("delay - delayInMils: %s", delayInMils);
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setAdapter(adapter, viewIndex);
            }
        }, delayInMils);
    }

    /**
     * Scroll the view and initialize the memory elements.
     * 
     * @ Call this method whenever you change back the adapter.
     */
    public void clear() {
        // Scrolling to the top first puts the next recycle frame at the top of the new content.
        scrollTo(0, 0);
        takeBackup();
        clearColumns();
        init(getContext());
    }

    /**
     * Sets the appropriate give adapter.
     * @param adapter
     *  the adapter to be set.
     * @param viewIndex
     *  the index of the view.
     */
    protected void setAdapter(StaggeredAdapter<?> adapter, int viewIndex) {
        // Take old container objects for reference reuse for adapter reuse
        takeBackup();

        // init replaces the lists after takeBackup, so the previous containers stay reachable only
        // through mContainersBackup.
        init(getContext().getApplicationContext());

        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        // Before onAttachedToWindow has built the columns, the call ends here with empty lists.
        // The old observer is already unregistered at this point.
        if (mColumns == null || mColumns.size() == 0){
            return; 
        }

        mAdapter = adapter;
        mObserver = new AdapterDatasetObserver();
        mAdapter.registerDataSetObserver(mObserver);

        Container container = null;

        for (int i = 0; i < adapter.getCount(); i++) {
            container = adapter.getContainer(i);
            if (container != null) {
                // A container whose id is in the backup is swapped for the backed-up instance, so
                // its existing views are reused. Entries still left in the backup afterwards are
                // ids missing from the new data.
                container = getContainerFromBackup(container);
                setContainerIndex(mColumns, container); // set child layout with parent layout
            }
        }

        clearExtraContainers();

        // The scroll-end height is taken from the last non-null container the adapter returned.
        if (container != null) {
            mColMaxHeight = container.getBottom();
        }

        // set the width and height of column views
        for (int i = 0; i < mColsHeight.length; i++) {
            LinearLayout ll = mColumns.get(i);
            // Each column is sized to its accumulated height, and the column row to the tallest of
            // them.
            ll.setLayoutParams(new LinearLayout.LayoutParams(getColumnWidth(), mColsHeight[i]));                    
        }

        mColContainerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getMax(mColsHeight)));

        // add container to its position in columns
        for (Container contain : mContainers) {
            addContainerToColsLayout(mColumns, contain);
        }

        // Set the container for scroll calculation
        Container.sortByX(mContainers);

        // Scroll to the selected position
        if (viewIndex > 0) {
            // Both follow-ups are posted to the handler, so they run after setAdapter returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(viewIndex);
                }
            }, 20);
        }
        // Load the containers visible in the current rectangle
        else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mRect != null) {
                        L.d("mRect.toString(): %s", mRect.toString());
                        recycleContainer(mRect, false);
                    }
                }
            }, 50);
        }

        // Add next page loader at the end of scroll view
        if (mNextPageLoaderView != null && mBottomView != null) {
            mNextPageLoaderView.removeAllViews();
            Rect rect = getDisplayRect();
            // When the content ends above the display bottom, the listener is dropped, so the
            // footer stays hidden and no scroll-end callback fires until a listener is set again.
            if (rect != null && mColMaxHeight < rect.bottom) {
                mScrollEndListener = null;
            }

            if (mContainers.size() > 0 && mScrollEndListener != null) {            
                mNextPageLoaderView.addView(mBottomView);
                mNextPageLoaderView.setVisibility(View.VISIBLE);
            } 
            else {
                mNextPageLoaderView.setVisibility(View.GONE);
            }
        }

        L.d("end - mContainers.size(): %s, System.currentTimeMillis(): %s", mContainers.size(), System.currentTimeMillis());
    }

    /**
     * clear the extra containers 
     */
    public void clearExtraContainers() {
        if (mContainersBackup != null && mContainersBackup.size() > 0) {
            L.d("mContainersBackup.size(): %s", mContainersBackup.size());
            // Clear the remaining index after set adapter extra containers
            for (Map.Entry<String,Container> map : mContainersBackup.entrySet()) {
                Container backupContainer = (Container) map.getValue();
                if (mColumns != null) {
                    // Stale containers are only detached from their old column here. release() is
                    // not called on them.
                    LinearLayout ll = mColumns.get(backupContainer.getColIndex());
                    ll.removeView(backupContainer.getParentView());
                }
            }

            // Dropping the map makes later releaseContainers calls skip the backup step.
            mContainersBackup = null;
        }
    }

    /**
     * Keeps the current containers in a backup map, keyed by their id,
     * so that they can be reused when the adapter is set again.
     */
    public void takeBackup() {
        if (mContainers != null) {
            mContainersBackup = new HashMap<String, Container>();
            for (Container container : mContainers) {
                // If two containers share an id, the later one replaces the earlier in the map.
                mContainersBackup.put(container.getId(), container);
            }
            L.d("size - mContainersBackup.size(): %s", mContainersBackup.size());
        }
    }

    /**
     * Prevents from creating unnecessary objects.
     * @param container
     *  the object which can be used by other classes.
     * @return
     *  contains the container.
     */
    public Container getContainerFromBackup(Container container) {
        // prevent creating unnecessary objects (Memory Saving)
        if (mContainersBackup != null && mContainersBackup.containsKey(container.getId())) {
            int newPosition = container.mPosition;
            container = mContainersBackup.get(container.getId());
            // Removing the entry is what makes the leftover backup hold only stale containers for
            // clearExtraContainers.
            mContainersBackup.remove(container.getId());

            // Only a change of position clears mIsLoaded, so an unmoved container keeps its loaded
            // state.
            if (container.mPosition != newPosition) {
                container.mIsLoaded = false; // Reset all parameters
            }
            container.mPosition = newPosition; 
            // Load the container 
            container.loadView(false);
        }
        return container; 
    }

    /**
     * Return the column count.
     * @return
     *  the column count.
     */
    public int getColumnCount() {
        return mColumnCount;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Call ItemIndexChangedListener and set current index
        if (mItemIndexChangedListener != null) {
            int index = quickSearchIndex(t, mContainers);
            if (index != mIndex) {
                mIndex = index;
                mItemIndexChangedListener.onItemIndexChanged(index);
            }
        }

        int mOffset = 50;
        // Recycling is throttled. Scrolling down passes only once t is more than 50 px below mTop,
        // the top at the last recycle. Scrolling up passes only once t is more than 50 px above
        // it. When t equals oldt, both direction checks pass. For example, with mTop at 1000 and
        // scrolling down, t = 1040 is skipped and t = 1051 recycles and sets mTop to 1051. A
        // scroll that stays at (0, 0) never recycles.
        if  ((l > 0 || oldl > 0 || t > 0 || oldt > 0) && (t <= oldt || t > mTop+mOffset) && (t >= oldt || t < mTop-mOffset)) {
            mTop = t;
            mRect = getOptimalRectangle(l, t, oldl, oldt);
            recycleContainer(mRect, false);
        }
    }

    /**
     * Gets an optimal rectangle...
     * 
     * @param l
     *  contains left coordinate
     * @param t
     *  contains top coordinate
     * @param oldl
     *  contains old left coordinate
     * @param oldt
     *  contains old top coordinate
     * @return
     *  returns the optimal rectangle
     *  
     */
    public Rect getOptimalRectangle(int l, int t, int oldl, int oldt) {
        int left = 0;
        // Rect takes (left, top, right, bottom), so width and height here are absolute right and
        // bottom edges. Take extent 800, t = 1000 and offset 400. With no movement the frame is
        // 600..2200. Scrolling down gives 1000..2600, and scrolling up gives 200..1800. The frame
        // extends further in the scroll direction.
        int top = (t-mScrollFrameOffset < 0) ? t : t-mScrollFrameOffset;
        int width = computeHorizontalScrollExtent();
        int height = computeVerticalScrollExtent() + t + mScrollFrameOffset;

        if(t > oldt) { // Down-scrolling
            top = t;
            height = computeVerticalScrollExtent() + t + (2*mScrollFrameOffset);
        } 
        else if (t < oldt) { // up-scrolling
            height = computeVerticalScrollExtent() + t;
            top = (t-(2*mScrollFrameOffset) < 0) ? 0 : t-(2*mScrollFrameOffset);
        }

        Rect rect = new Rect(left, top, width, height);        

        return rect;
    }

    /**
     * Recycle method manages the Container, Loads it and releases for memory management 
     * @param rect
     *  contains the coordinate and dimension of display screen(Window).
     * @param forceLoad
     *  Determines whether to load forcefully or not.  
     */
    public void recycleContainer(Rect rect, boolean forceLoad) {
        if (mContainers == null || mContainers.size() <= 0) return;

        // Perform binary search                 
        int index = quickSearchIndex(rect.top, mContainers);
        int startIndex = index;
        Container c = mContainers.get(startIndex);
        int x = c.getTop();

        // Linear search for optimal index
        while (startIndex > 0) {
            if (rect.top < c.getBottom() && x == c.getTop()) {
                startIndex--;
                c = mContainers.get(startIndex);
                if (!(rect.top > c.getBottom() && x == c.getTop())) {continue;}
                else {
                    // reset startindex to original
                    startIndex++;
                    c = mContainers.get(startIndex);
                    break;
                }
            } else {
                break;
            }
        }

        // Release containers when the used memory exceeds 60% of the max heap size
        int memTotal = (int) (Runtime.getRuntime().totalMemory() / 1024);
        int memMax = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int memFree = (int) (Runtime.getRuntime().freeMemory() / 1024);
        // The threshold is 60% of the maximum heap, in KB. For example, a 64 MB heap gives 65536 *
        // 0.6 = 39321 KB.
        int memAbstraction = (int) (memMax*0.6);
        int memAlloc = memTotal - memFree;

        int endIndex = quickSearchIndex(rect.bottom, mContainers);

        // Load and Recycle 
        for (; startIndex <= endIndex; startIndex++) {
            Container container = mContainers.get(startIndex);
            boolean isVisible = container.isVisibleToRect(rect);
            // A container is loaded when it is inside rect and either not yet loaded or forceLoad
            // is set.
            if (isVisible && (!container.mIsLoaded || forceLoad)) {
                container.load(); 
                mLoadedContainers.add(container);

                // Heap figures are sampled once before the loop and read again only after a
                // release, so loads made in between do not change memAlloc. Reaching 199 loaded
                // containers also forces a release. releaseContainer drops only containers outside
                // rect.
                if (memAlloc > memAbstraction || mLoadedContainers.size() == 199) {
                    releaseContainer(rect);

                    // update values dynamically
                    memTotal = (int) (Runtime.getRuntime().totalMemory() / 1024);
                    memMax = (int) (Runtime.getRuntime().maxMemory() / 1024);
                    memFree = (int) (Runtime.getRuntime().freeMemory() / 1024);
                    memAbstraction = (int) (memMax*0.6);
                    memAlloc = memTotal - memFree;
                }
            }
        }

        // Release the container if memory exceeds
        if ((memTotal - memFree) > memAbstraction || mLoadedContainers.size() == 199) {
            releaseContainer(rect);            
        }

        // Cancel Image Request
        cancelImageRequest(rect);

        // Handle onScrollEnd Event
        handleScrollEnd(rect);
    }

    /**
     * Handles the method when scroll ends.
     * @param rect
     *  contains the coordinate and dimensions of display screen(Window). 
     */
    protected void handleScrollEnd(Rect rect) {
        // Notify the scroll end listener once per reaching the end
        if (rect.top + computeVerticalScrollExtent() >= mColMaxHeight && mScrollEndListener != null && !isScrollEndedCalled) {
            // isScrollEndedCalled lets onScrollEnded fire only once per arrival at the bottom.
            L.d();
            isScrollEndedCalled = true;
            mScrollEndListener.onScrollEnded();
        }

        // Moving back above the end re-arms the scroll-end callback.
        if (rect.top + computeVerticalScrollExtent() < mColMaxHeight) {
            isScrollEndedCalled = false;   
        }
    }

    /**
     * cancels the Image requests of loaded containers that are not visible.
     * @param rect
     *  contains the coordinate and dimension of display screen(Window).
     */
    public void cancelImageRequest(Rect rect) {
        // Cancel Image Request
        Iterator<Container> iterator = mLoadedContainers.iterator();
        while(iterator.hasNext()) {
            Container container = iterator.next();
            boolean isVisible = container.isVisibleToRect(rect);
            // Requests are cancelled only for loaded containers outside rect. They stay in
            // mLoadedContainers.
            if (isVisible == false && container.mIsLoaded == true) {
                container.cancleImageRequest();
            }
        }
    }

    /**
     * Releases the loaded containers that are not visible in the given rectangle.
     * @param rect
     *  contains the coordinate and dimensions of display screen(Window).
     */
    protected void releaseContainer(Rect rect) { 
        Iterator<Container> iterator = mLoadedContainers.iterator();
        while(iterator.hasNext()) {
            Container container = iterator.next();
            boolean isVisible = container.isVisibleToRect(rect);
            if (isVisible == false) {
                container.release();
                iterator.remove();
            }
        }
    }

    /**
     * Finds the index of the container at the given top coordinate by binary search.
     * @param keyX
     *  contains the top coordinate.
     * @param containers
     *  contains a list of all the containers. 
     * @return
     *  contains the index of the found container.
     */
    public int quickSearchIndex(int keyX, List<Container> containers) {

        // Returns the index just before the run of containers whose top equals keyX, or else the
        // last container whose top is below keyX. It returns 0 for a negative key, a null list,
        // lists with fewer than two entries, and searches that run out. The list must be in
        // ascending top order.
        if (keyX < 0) return 0;
        if (containers == null) return 0;

        int first = 0;
        int last = containers.size() - 1;

        if (last < 1) { return 0; }

        int middle = (first + last) / 2;

        while (true) {
            if (first > last) { return 0; }

            if (containers.get(middle).getTop() < keyX) {
                if (containers.get(middle + 1).getTop() > keyX) {
                    break;
                } else {
                    first = middle + 1;
                }

            } else if (containers.get(middle).getTop() > keyX) {
                last = middle - 1;
            } else {
                break;
            }

            middle = (first + last) / 2;            
            if (last < 0) {last = 0;}            
            // When the key lies below the top of the last remaining candidate, that candidate is
            // the answer.
            if (keyX > containers.get(last).getTop()) {
                middle = last;
                break;
            }
        }

        // Walks back past every equal top and stops on the entry before them. For example, with
        // tops [0, 0, 300, 300, 600], key 300 returns 1, key 400 returns 3 and key 700 returns 4.
        if (containers.get(middle).getTop() == keyX) {
            while (true) {
                if (containers.get(middle).getTop() == keyX) {
                    if (middle == 0) { break; }
                    else middle--;
                } else {
                    break;
                }
            } 
        }

        return middle;

    }

    /**
     * Calculates the width for the column
     * @return
     *  contains the calculated width
     */
    public int getColumnWidth() {
        // For example, width 720, margin 10 and 2 columns give (720 - 30) / 2 = 345.
        return (mWidth - (mItemColumnMargin * (getNoOfColumns() + 1))) / getNoOfColumns();
    }

    /**
     * Calculates the height for the column
     * @return
     *  returns the calculated height
     */
    public int getColumnHeight() {
        return mColumns != null ? mColumns.get(0).getHeight() : 0;
    }

    /**
     * Sets containers in column
     * @param colsItems
     *  the list of columns.
     * @param container
     *  Represents a container that is to be added for a column.
     */
    protected void setContainerIndex(List<LinearLayout> colsItems, Container container) {
        // The container goes into the shortest column, and ties go to the lowest index. For
        // example, heights [500, 300, 300] pick column 1. The container's top is that column's
        // height before the item is added.
        int colPosition = getMinHeightColIndex(mColsHeight);
        int position = mColsContainerNextPosition[colPosition];

        container.setTop(mColsHeight[colPosition]); // set absolute parent top position
        // The next item in this column starts after the height plus the bottom margin. For
        // example, 300 + 200 + 10 puts the next top at 510.
        mColsHeight[colPosition] += container.getHeight(); // by adding current cont height into col height.        
        mColsHeight[colPosition] += mItemBottomMargin; // set marginBottom height

        // remove child from last col
        if (container.mIsAddedToCol && (container.getColIndex() != colPosition || container.getColItemIndex() != position) && colsItems != null) {                
            LinearLayout ll = colsItems.get(container.getColIndex());
            ll.removeView(container.getParentView());
            container.mIsAddedToCol = false;
        }

        container.setColIndex(colPosition);
        container.setColItemIndex(position);

        // Slots within a column are handed out in adapter order, starting from 0 after init.
        mColsContainerNextPosition[colPosition] = position + 1;

        mContainers.add(container);
    }

    /**
     * Adds the container to the layout of the columns.
     * @param colsItems
     *  Represents a list of columns.
     * @param container
     *  Represents a container.
     */
    protected void addContainerToColsLayout(List<LinearLayout> colsItems, Container container) {
        if (colsItems != null && !container.mIsAddedToCol) {
            LinearLayout ll = colsItems.get(container.getColIndex());
            if (ll != null) {
                int count = ll.getChildCount();                    
                // addView with an index past the child count throws, so a slot beyond the current
                // children is appended instead.
                if(count < container.getColItemIndex()) {
                    ll.addView(container.getParentView());
                } else {
                    ll.addView(container.getParentView(), container.getColItemIndex());
                }
                container.mIsAddedToCol = true;
                // Every inserted container is followed by a spacer view of mItemBottomMargin
                // height in the same column.
                ll.addView(getView(LayoutParams.MATCH_PARENT, mItemBottomMargin));
            }
        }
    }

    /**
     * Creates an empty view with the given size, used as spacing.
     * @param width
     *  contains the width of the view.
     * @param height
     * contains the height of the view.
     * @return
     *  returns a view.
     */
    protected View getView(int width, int height) {
        View view = new View(getContext().getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Calculates the column positions which has minimum container height 
     * @param colsHeight
     *  a list of heights of all the columns.
     * @return
     *  returns the column position.
     */
    protected int getMinHeightColIndex(int[] colsHeight) {
        int colPosition = 0;
        for (int i = 0; i < colsHeight.length; i++) {
            // The strict comparison keeps the first of equally short columns.
            if (colsHeight[i] < colsHeight[colPosition]) {
                colPosition = i;
            }
        }
        return colPosition;
    }

    /**
     * Calculates the maximum height of the columns
     * @param colsHeight
     *  contains the height of the columns.
     * @return
     *  returns the maximum height for the column.
     */
    protected int getMax(int[] colsHeight) {
        // Starts at 0, so an empty or all-negative array gives 0.
        int max = 0;
        for (int i = 0; i < colsHeight.length; i++) {
            if (colsHeight[i] > max) {
                max = colsHeight[i];
            }
        }
        return max;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        L.d();
        // After detaching, the lists, views and adapter are null. A later setAdapter call returns
        // early until onAttachedToWindow rebuilds the columns.
        releaseMemory();
    }

    /**
     * Observes the adapter and reloads the grid when its data set changes.
     *
     */
    class AdapterDatasetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            handleDatasetChanged();
        }

        @Override
        public void onInvalidated() {}
    }

    /**
     *  The functionality to be carried when data set changed.
     */
    protected void handleDatasetChanged() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                L.d();
                // -1 reloads the same adapter without scrolling. setAdapter also replaces the
                // observer with a fresh one.
                setAdapter(mAdapter, -1);
            }
        }, DEFAULT_ADAPTER_DELAY);
    }    
}
