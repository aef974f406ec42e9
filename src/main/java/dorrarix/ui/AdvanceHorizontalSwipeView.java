/*
 * Keeps a sliding window of child pages around the current item, so only items from the current
 * index minus the offset to the current index plus the offset are held as views, each built on
 * demand by a SwipeViewPageHandler. resetLayouts builds the window and scrolls to the current
 * item. After init, PageChageListener is attached to the base view and, on every swipe, moves the
 * current index, adds the item entering the window and removes the one leaving it. Programmatic
 * scrolls detach that listener from the base view and reattach it afterwards. An optional outside
 * listener is told of changes as item indexes.
 */
package dorrarix.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import dorrarix.util.L;

public class AdvanceHorizontalSwipeView extends HorizontalSwipeView {

    /**
     * Number of pages kept loaded on each side of the current item; the same value as
     * DEFAULT_OFFSET.
     */
    protected int mOffset = 2;
    /**
     * Index of the current item in the whole data set, not its position among the child pages.
     */
    protected int mCurrentItemIndex;
    protected int mTotalItems;

    /**
     * Supplies the view for an item index; required before resetLayouts runs, since it is called
     * there without a null check.
     */
    protected AdvanceHorizontalSwipeView.SwipeViewPageHandler mPageListener;
    /**
     * Outside listener that receives item indexes, not page positions.
     */
    protected OnPageChangedListener mSwipePageChangeListener;
    protected PageChageListener mPageChangeListener;

    public final static int DEFAULT_OFFSET = 2;

    public AdvanceHorizontalSwipeView(Context context) {
        super(context);
    }

    public AdvanceHorizontalSwipeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvanceHorizontalSwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPagesOffset(int offset) {
        mOffset = offset;
    }

    public void init(int totalItems, int currentItemIndex, AdvanceHorizontalSwipeView.SwipeViewPageHandler listener) {
        init(totalItems, currentItemIndex, listener, null);
    }

    /**
     * Order matters: resetLayouts runs before mPageChangeListener exists, so its immediate scroll
     * reattaches null to the base view. The 100 ms delayed scroll is posted and runs after this
     * method has set the listener.
     */
    public void init(int totalItems, int currentItemIndex, AdvanceHorizontalSwipeView.SwipeViewPageHandler listener, OnPageChangedListener onPageChangedListener) {
        mPageListener = listener;
        mTotalItems = totalItems;
        mSwipePageChangeListener = onPageChangedListener;

        resetLayouts(currentItemIndex,100);

        mPageChangeListener = new PageChageListener();
        super.setOnPageChangedListener(mPageChangeListener);
    }

    public void resetLayouts() {
        resetLayouts(mCurrentItemIndex,0);
    }

    public void resetLayouts(int currentItemIndex) {
        resetLayouts(currentItemIndex,0);
    }

    /**
     * With offset 2 and 10 items, index 5 loads items 3 to 7 and after the delay scrolls to page
     * 2, which is item 5. Index 1 loads items 0 to 3 and scrolls straight to page 1. Index 9 loads
     * items 7 to 9 and scrolls to page 2.
     */
    public void resetLayouts(int currentItemIndex, int scrollPageDelay) {

        getChildContainer().removeAllViews();

        int oldPage = mCurrentItemIndex;
        mCurrentItemIndex = currentItemIndex;

        // Clamped at 0; the end index is clamped by the loop test against mTotalItems instead.
        int startIndex = ((mCurrentItemIndex - mOffset >= 0) ? (mCurrentItemIndex - mOffset) : 0);
        int endIndex = mCurrentItemIndex + mOffset;

        for(int index = startIndex; index <= endIndex && index < mTotalItems; index++) {
            View view = mPageListener.getView(index);
            addView(view);
        }

        //if there are enough items around the selected one, scroll to the offset page after a delay
        //else scroll directly to the selected page
        if(currentItemIndex > mOffset && currentItemIndex <= (mTotalItems - mOffset)) {
            L.i("smoothScrollPageTo offset");

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollPageTo(mOffset);
                }
            }, scrollPageDelay);
        } else {
            L.i("smoothScrollPageTo selectedItem");
            scrollPageTo(currentItemIndex - startIndex);
        }

        if(mSwipePageChangeListener != null) {
            mSwipePageChangeListener.onPageChanged(oldPage, mCurrentItemIndex);
        }
    }

    @Override
    public void addView(View child) {
        if(child != null) {
            super.addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if(child != null) {
            super.addView(child, index);
        }
    }

    /**
     * Stores the listener as the outside listener rather than on the base view, so the internal
     * listener stays attached.
     */
    @Override
    public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
        mSwipePageChangeListener = onPageChangedListener;
    }

    /**
     * Past the last item the index wraps to 0, while decreaseIndex stops at 0.
     */
    public void increaseIndex() {
        mCurrentItemIndex++;
        if(mCurrentItemIndex >= mTotalItems) {
            mCurrentItemIndex = 0;
        }
    }

    public void decreaseIndex() {
        mCurrentItemIndex--;
        if(mCurrentItemIndex < 0) {
            mCurrentItemIndex = 0;
        }
    }

    /**
     * ViewGroup.getChildAt returns null when the position is out of range, so the neighbour
     * getters give null at either end of the window.
     */
    public View getCurrentView() {
        return getChildContainer().getChildAt(getCurrentPage());
    }

    public View getPreviousView() {
        return getChildContainer().getChildAt(getCurrentPage() - 1);
    }

    public View getNextView() {
        return getChildContainer().getChildAt(getCurrentPage() + 1);
    }

    /**
     * Removes the child at a page position and smooth-scrolls to scrollPage while no listener is
     * attached to the base view.
     */
    public void removePage (int index, int scrollPage) {
        super.setOnPageChangedListener(null);
        getChildContainer().removeViewAt(index);

        L.d("(Advance)");
        smoothScrollToPage(scrollPage);
        super.setOnPageChangedListener(mPageChangeListener);
    }

    public void scrollPageTo(int page) {
        L.d();
        super.setOnPageChangedListener(null);
        scrollToPage(page);
        super.setOnPageChangedListener(mPageChangeListener);
    }

    public void smoothScrollPageTo(int page) {
        L.d();
        super.setOnPageChangedListener(null);
        super.smoothScrollToPage(page);
        super.setOnPageChangedListener(mPageChangeListener);
    }

    public static interface SwipeViewPageHandler {
        public View getView(int position);
    }

    public class PageChageListener implements OnPageChangedListener {

        public PageChageListener() {
        }

        @Override
        public void onPageChanged(int oldPage, int newPage) {

            if(mPageListener != null) {

                //next page
                if(newPage > oldPage) {

                    //abstraction mCurrentIndex
                    increaseIndex();

                    // Reported as item indexes: the item just left and the new current one.
                    oldPage = mCurrentItemIndex - 1;
                    newPage = mCurrentItemIndex;

                    //adding page
                    final int addNext = mCurrentItemIndex + mOffset;
                    if(addNext < mTotalItems) {
                        View addView = mPageListener.getView(addNext);
                        addView(addView);
                    }

                    //removing page
                    if(mCurrentItemIndex - mOffset > 0) {
                        removePage(0, getCurrentPage() - 1);
                    }

                } else {

                    //abstraction mCurrentIndex
                    decreaseIndex();

                    //adding page
                    final int addPrev = mCurrentItemIndex - mOffset;
                    if(addPrev >= 0) {
                        View addView = mPageListener.getView(addPrev);
                        addView(addView, 0);
                    }

                    //removing page
                    int scrollPage = (getCurrentPage() + 1);
                    // The last child is dropped only when items remain beyond the window's end;
                    // otherwise the view scrolls back to the oldPage position it was given.
                    if ((mTotalItems - mCurrentItemIndex) > (mOffset + 1)) {

                        //if previous is less than mOffset then scroll to current page
                        if (mCurrentItemIndex - mOffset < 0) {
                            scrollPage = getCurrentPage();
                        }

                        removePage(getChildContainer().getChildCount() - 1, scrollPage);

                    } else {
                        scrollPageTo(oldPage);
                    }

                    oldPage = mCurrentItemIndex + 1;
                    newPage = mCurrentItemIndex;
                }
            }

            if(mSwipePageChangeListener != null)
            {
                mSwipePageChangeListener.onPageChanged(oldPage, newPage);
            }
        }

        @Override
        public void onPullDown() {

            if (mSwipePageChangeListener != null) {
                mSwipePageChangeListener.onPullDown();
            }
        }
    }
}
