/*
 * Wraps one item of a staggered grid in a LinearLayout sized to the item's width and height, and
 * records the item's column, its index within that column and its vertical top. load builds the
 * child view once through the listener's getView and afterwards only rebinds it, while loadView,
 * release and cancleImageRequest hand the view to the listener. Static helpers sort container
 * lists by column or by vertical extent, and equality compares width, height and url.
 */
package dorrarix.ui.staggeredview;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Container {
    protected LinearLayout mParentView;
    protected String mUrl;
    public StaggeredAdapter.IContainerListener mListener;
    public View mView;
    public int mPosition;
    protected int mColIndex;
    protected int mColItemIndex;
    protected Recycler mRecycler;
    /**
     * Vertical offset set through setTop, separate from the parent view's layout top; getBottom
     * and sortByX rely on it.
     */
    protected int mTop;
    public int mViewHeight;
    public int mViewWidth;
    protected boolean mIsLoaded = false;
    public boolean mIsAddedToCol;

    public Container(Context context, int position, int viewHeight, int viewWidth, String url,
            StaggeredAdapter.IContainerListener listener) {
        mPosition = position;
        mListener = listener;
        mViewHeight = viewHeight;
        mViewWidth = viewWidth;
        mUrl = url;
        mParentView = new LinearLayout(context);
        // The parent gets the item's exact size up front, so it keeps that size even while it has
        // no child.
        LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
        mParentView.setLayoutParams(layParams);
    }

    public void setColIndex(int postion) {
        mColIndex = postion;
    }

    public int getColIndex() {
        return mColIndex;
    }

    public void setColItemIndex(int position) {
        mColItemIndex = position;
    }

    public int getColItemIndex() {
        return mColItemIndex;
    }

    public void setRecycler(Recycler recycler) {
        mRecycler = recycler;
    }

    public void setTop(int x) {
        mTop = x;
    }

    public int getTop() {
        return mTop;
    }

    /**
     * Derived from the stored top, not the laid-out view: top 300 and height 200 give 500.
     */
    public int getBottom() {
        return mTop + mViewHeight;
    }

    public int getHeight() {
        return mViewHeight;
    }

    public boolean isVisibleToRect(Rect rect) {
        return isRectUnion(rect, mParentView.getLeft(), mParentView.getTop(), mParentView.getRight(),
                mParentView.getBottom());
    }

    protected boolean isRectUnion(Rect rect1, int left2, int top2, int right2, int bottom2) {
        return isRectUnion(rect1, new Rect(mParentView.getLeft(), mParentView.getTop(), mParentView.getRight(),
                mParentView.getBottom()));
    }

    /**
     * Only vertical extents are compared. The result is true when rect2's top or bottom edge lies
     * in rect1's half-open span [top, bottom), or when rect2 spans that whole range.
     */
    protected boolean isRectUnion(Rect rect1, Rect rect2) {
        // With rect1 spanning 0 to 100, rect2 from 50 to 300 matches the first clause and -50 to
        // 150 the third, but 100 to 200 matches none, because the bottom edge is exclusive.
        return (rect1.top <= rect2.top && rect2.top < rect1.bottom)
                || (rect1.top <= rect2.bottom && rect2.bottom < rect1.bottom)
                || (rect2.top < rect1.top && rect1.bottom <= rect2.bottom);
    }

    public void load() {
        if (mListener != null) {
            try {
                // The first load passes a null view to getView and attaches the result; later
                // loads pass the existing view for rebinding without adding it again.
                if (mView == null) {
                    mParentView.removeAllViews();
                    if (mView == null)
                        mView = mListener.getView(mPosition, mView);

                    mParentView.addView(mView);
                }
                else {
                    mListener.getView(mPosition, mView);
                }
                // Set only after getView and addView succeed; an exception is logged and the flag
                // keeps its earlier value.
                mIsLoaded = true;
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }
    }

    public void loadView(boolean load) {
        if (mListener != null) {
            // With no view yet there is nothing to hand over, so the container is only marked
            // unloaded and a later load must build the view.
            if (mView == null)
                mIsLoaded = false;
            else mListener.onLoad(mPosition, mView, load);
        }
    }

    public void release() {
        // The flag is cleared even without a listener; the listener receives mView, which is still
        // null if load never ran.
        mIsLoaded = false;
        if (mListener != null) {
            mListener.onRelease(mView);
        }
    }

    public void cancleImageRequest() {
        mIsLoaded = false;
        if (mListener != null) {
            mListener.onCancleImageRequest(mView);
        }
    }

    /**
     * 将容器按照所在列的索引进行排序（升序排列）
     * 
     * @param containers 容器集合
     */
    public static void sortByColPosition(List<Container> containers) {
        L.d("start - System.currentTimeMillis(): %s, size - containers.size(): %s",
                System.currentTimeMillis(), containers.size());
        // Ascending column index; Collections.sort is stable, so containers in one column keep
        // their current relative order.
        Comparator<Container> comparator = new Comparator<Container>() {
            @Override
            public int compare(Container lhs, Container rhs) {
                int lhsColIndex = lhs.getColIndex();
                int rhsColIndex = rhs.getColIndex();
                return rhsColIndex < lhsColIndex ? 1 : (lhsColIndex < rhsColIndex ? -1 : 0);
            }
        };
        Collections.sort(containers, comparator);
        L.d("end - System.currentTimeMillis(): %s, size - containers.size(): %s", System.currentTimeMillis(),
                containers.size());
    }

    /**
     * 将容器按照顶部位置、再按底部位置进行排序（升序排列）
     * 
     * @param containers 容器集合
     */
    public static void sortByX(List<Container> containers) {
        L.d("start - System.currentTimeMillis(): %s, size - containers.size(): %s", System.currentTimeMillis(),
                containers.size());
        Comparator<Container> comparator = new Comparator<Container>() {
            @Override
            public int compare(Container lhs, Container rhs) {
                int lhsX = lhs.mTop;
                int rhsX = rhs.mTop;
                int lhsBottom = lhs.mTop + lhs.getHeight();
                int rhsBottom = rhs.mTop + rhs.getHeight();
                // Top first, then bottom: two tops of 100 with heights 50 and 80 give bottoms 150
                // and 180, so the shorter sorts first.
                return rhsX < lhsX ? 1 : (lhsX < rhsX ? -1 : (rhsBottom < lhsBottom ? 1 : (lhsBottom < rhsBottom ? -1
                        : 0)));
            }
        };
        Collections.sort(containers, comparator);
        L.d("end - System.currentTimeMillis(): %s, size - containers.size(): %s", System.currentTimeMillis(),
                containers.size());
    }

    public View getParentView() {
        return mParentView;
    }

    public String getId() {
        // Equal width, height and url give equal ids, so such containers compare equal whatever
        // their position.
        return mViewWidth + "#" + mViewHeight + "#" + mUrl;
    }

    @Override
    public boolean equals(Object o) {
        Container c = (Container) o;
        return c.getId().equals(getId());
    }
}
