/*
 * Turns a horizontal scroll view into a pager of equal-width pages. Every child added through the
 * overridden addView methods goes into one internal horizontal LinearLayout, with its width forced
 * to mPageWidth (the screen width by default). onInterceptTouchEvent sorts each gesture as mostly
 * horizontal or mostly vertical, and only takes horizontal ones. SwipeOnTouchListener tracks drag
 * distance and direction, and on release chooses a page and calls smoothScrollToPage. scrollToPage
 * clamps the index, scrolls, updates mCurrentPage, notifies the page listener and the PageControl,
 * and asks the next onLayout to apply the offset again.
 */
package dorrarix.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.lang.ref.WeakReference;

import uk.co.jasonfry.android.tools.ui.PageControl;

public class HorizontalSwipeView extends HorizontalScrollView {

    /**
     * Minimum drag in pixels that actionUp needs before it moves to the neighbouring page; init
     * replaces this default with 30dp converted to pixels.
     */
    protected int                   mSwipeThreshold = 30;

    protected Context mContext;

    protected LinearLayout mLinearLayout;

    /**
     * Stores touch event start location
     */
    protected int                   mMotionStartX, mMotionStartY;
    /**
     * The listener that is really installed on the view; it forwards to mOnTouchListener first.
     */
    protected SwipeOnTouchListener  mSwipeOnTouchListener;
    /**
     * Set through the overridden setOnTouchListener and never installed directly;
     * SwipeOnTouchListener calls it.
     */
    protected OnTouchListener       mOnTouchListener;
    /**
     * The two axis flags are locked by detectMostlyScrollingDirection until ACTION_DOWN or
     * actionUp resets them. mJustInterceptedAndIgnored is set when a horizontal gesture is
     * intercepted, and makes the next actionMove inject a synthetic ACTION_DOWN.
     * mCallScrollToPageInOnLayout asks onLayout to apply the page offset again.
     */
    protected boolean               mMostlyScrollingInX = false, mMostlyScrollingInY = false, mJustInterceptedAndIgnored = false, mCallScrollToPageInOnLayout = false;
    protected int                   mCurrentPage = 0;
    protected int                   buildVersion;
    /**
     * The width given to every added child, and the unit used to convert between page index and
     * scrollX.
     */
    protected int                   mPageWidth = 0;

    protected OnPageChangedListener mOnPageChangedListener = null;
    protected PageControl           mPageControl = null;

    /**
     * 1 while the drag moves toward the next page, -1 toward the previous one, 0 after addView or
     * scrollToPage. A -1 on page 0 triggers onPullDown.
     */
    protected int                   mDirection = 0;

    protected int                   smoothScrollDurationMs = 500, screenWidth;

    private boolean                 mScrollable = true;

    public HorizontalSwipeView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public HorizontalSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public HorizontalSwipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    protected int getDirection() {
        return mDirection;
    }

    /**
     * The order of steps matters: dp values are converted first, then the container is created.
     * The container must be attached through super.addView, because the overridden addView puts
     * children into mLinearLayout and would try to add the container to itself.
     */
    protected void init() {
        mSwipeThreshold = Util.dpToPx(mContext, 30);
        mJitterDistance = Util.dpToPx(mContext, 5);
        mLinearLayout = new LinearLayout(this.mContext);
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        super.addView(mLinearLayout, -1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                                    FrameLayout.LayoutParams.MATCH_PARENT));

        setSmoothScrollingEnabled(true);
        setHorizontalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // From API 17 this uses the real display size, which includes system decoration areas. API
        // 13 to 16 uses getSize, and older versions use the deprecated getWidth.
        Display display = ((WindowManager) mContext.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        buildVersion = Build.VERSION.SDK_INT;
        if (buildVersion >= 13) {
            Point size = new Point();
            if (buildVersion >= 17) {
                display.getRealSize(size);
            }
            else {
                display.getSize(size);
            }

            screenWidth = size.x;
        }
        else {
            screenWidth = display.getWidth();
        }

        mPageWidth = screenWidth;
        mCurrentPage = 0;

        mSwipeOnTouchListener = new SwipeOnTouchListener();

        // Calls super because this class's setOnTouchListener only stores an external listener.
        super.setOnTouchListener(this.mSwipeOnTouchListener);

    }

    public void setScrollingEnabled(boolean enabled) {
        this.mScrollable = enabled;
    }

    public boolean isScrollable() {
        return this.mScrollable;
    }

    /**
     * With scrolling disabled, ACTION_DOWN returns false, so this view does not receive the rest
     * of that gesture. Any exception is logged and reported as not handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean doTouch = true;
        try {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (this.mScrollable) {
                        doTouch = super.onTouchEvent(ev);
                    }
                    else {
                        doTouch = this.mScrollable;
                    }
                    break;
                }
                default: {
                    doTouch = super.onTouchEvent(ev);
                    break;
                }
            }
        }
        catch (Exception e) {
            ExceptionLogger.log(e);
            doTouch = false;
        }
        return doTouch;
    }

    /**
     * Always consumes trackball events, so the trackball never moves the pages.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Don't let child Views grab focus
        return false;
    }

    /**
     * Puts focus on the pager itself and skips the base class handling, so a focused child cannot
     * pull the scroll position away from the page grid.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        requestFocus();
    }

    /**
     * Every overload ends in the four-argument version, which puts the child into mLinearLayout
     * with width mPageWidth.
     */
    @Override
    public void addView(View child) {
        addView(child, -1);
    }

    @Override
    public void addView(View child, int index) {
        ViewGroup.LayoutParams params = null;
        if (child.getLayoutParams() == null) {
            params = new LayoutParams(mPageWidth, LayoutParams.MATCH_PARENT);
        }
        else {
            params = child.getLayoutParams();
            params.width = mPageWidth;
        }
        addView(child, index, params);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Changes the caller's params object in place.
        params.width = mPageWidth;
        addView(child, -1, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Resets the direction so a stale swipe cannot trigger onPullDown on the next
        // scrollToPage.
        this.mDirection = 0;
        requestLayout();
        invalidate();
        mLinearLayout.addView(child, index, params);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-applies the current page offset once on the layout after a scrollToPage call. The
        // nested call sets the flag again, which is then cleared explicitly.
        if (mCallScrollToPageInOnLayout) {
            L.d();
            this.scrollToPage(mCurrentPage);
            mCallScrollToPageInOnLayout = false;
        }
    }

    /**
     * Only stores the listener; SwipeOnTouchListener stays the real listener and gives this one
     * the first chance at each event.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.mOnTouchListener = onTouchListener;
    }

    public LinearLayout getChildContainer() {
        return mLinearLayout;
    }

    public int getSwipeThreshold() {
        return mSwipeThreshold;
    }

    public void setSwipeThreshold(int swipeThreshold) {
        this.mSwipeThreshold = swipeThreshold;
    }

    public int getCurrentPage() {
        return this.mCurrentPage;
    }

    public int getPageCount() {
        return mLinearLayout.getChildCount();
    }

    /**
     * Jumps with no animation. smoothScrollToPage(int) animates over 100 ms.
     */
    public void scrollToPage(int page) {
        L.d();
        scrollToPage(page, false, 0);
    }

    public void smoothScrollToPage(int page) {
        L.d();
        scrollToPage(page, true, 100);
    }

    public void smoothScrollToPage(int page, int duration) {
        L.d();
        scrollToPage(page, true, duration);
    }

    /**
     * Clamps the index, scrolls there, records it in mCurrentPage, and notifies the listener and
     * the PageControl only when the index changed. With smooth and a positive duration, an
     * ObjectAnimator drives the "scrollX" property. With duration 0 it falls back to
     * smoothScrollTo.
     */
    protected void scrollToPage(int page, boolean smooth, int duration) {
        int oldPage = mCurrentPage;
        // Fires when the pager is already on page 0, is asked for page 0 again, and the last drag
        // was toward the previous page.
        if (this.mOnPageChangedListener != null && oldPage == page && page == 0 && getDirection() == -1) {
            this.mOnPageChangedListener.onPullDown();
        }

        this.mDirection = 0;
        // An index past the end is moved back by one only: with 3 pages, page 3 becomes 2. An
        // empty pager keeps any non-negative index.
        if (page >= getPageCount() && getPageCount() > 0) {
            page--;
        }
        else if (page < 0) {
            page = 0;
        }
        L.d("smooth: %s", smooth);
        L.d("buildVersion: %s", buildVersion);
        if (smooth) {
            // For example, page 2 with a page width of 1080 gives x = 2160.
            int x = page * mPageWidth;
            if (duration > 0) {
                ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollX", x);
                animator.setDuration(duration);
                animator.start();
            }
            else {
                smoothScrollTo(x, 0);
            }
        }
        else {
            scrollTo(mPageWidth * page, 0);
        }

        mCurrentPage = page;

        if (this.mOnPageChangedListener != null && oldPage != page) {
            mOnPageChangedListener.onPageChanged(oldPage, page);
        }
        if (this.mPageControl != null && oldPage != page) {
            mPageControl.setCurrentPage(page);
        }

        // The next layout, for example after a child is added or the size changes, applies this
        // page's offset again.
        this.mCallScrollToPageInOnLayout = true;
        // Cleared so a later actionMove does not inject a synthetic ACTION_DOWN.
        this.mJustInterceptedAndIgnored = false;
    }

    /**
     * Returns the margin that centres one page on the screen: a screen of 1080 and a page of 900
     * give 90. Children already added keep their old width.
     */
    public int setPageWidth(int pageWidth) {
        this.mPageWidth = pageWidth;
        int offset = (screenWidth - this.mPageWidth) / 2;
        return offset;
    }

    /**
     * The margins count toward the page: 20 + 800 + 20 = 840, which gives an offset of (1080 -
     * 840) / 2 = 120 on a 1080 screen.
     */
    public int calculatePageSize(MarginLayoutParams childLayoutParams) {
        int pageSize = childLayoutParams.leftMargin + childLayoutParams.width + childLayoutParams.rightMargin;
        return setPageWidth(pageSize);
    }

    public int getPageWidth() {
        return mPageWidth;
    }

    public void setPageControl(PageControl pageControl) {
        this.mPageControl = pageControl;
        // The page count is pushed only here; addView does not update it.
        this.mPageControl.setPageCount(getPageCount());
        this.mPageControl.setCurrentPage(this.mCurrentPage);
        // The click listener holds only a weak reference, so the PageControl does not keep this
        // view alive.
        this.mPageControl.setOnPageControlClickListener(new PageControlClickListener(this));
    }

    public PageControl getPageControl() {
        return mPageControl;
    }

    public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
        this.mOnPageChangedListener = onPageChangedListener;
    }

    public OnPageChangedListener getOnPageChangedListener() {
        return mOnPageChangedListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is disabled, this never intercepts. Otherwise, once a gesture is locked
        // as vertical, children keep it. Once it is locked as horizontal, the pager takes it and
        // flags the injection of a synthetic down.
        boolean doIntercept = true;

        if (!this.mScrollable) {
            doIntercept = false;
        }
        else {

            doIntercept = super.onInterceptTouchEvent(ev);

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mMotionStartX = (int) ev.getX();
                mMotionStartY = (int) ev.getY();

                // If we just intercepted and ignored the last ACTION_DOWN event, we don't want to
                // reset what we are detecting
                if (!mJustInterceptedAndIgnored) {
                    mMostlyScrollingInX = false;
                    mMostlyScrollingInY = false;
                }
            }
            else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                detectMostlyScrollingDirection(ev);
            }
            else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            }

            // Intercept only if moving mostly in x-direction
            if (mMostlyScrollingInY) {
                doIntercept = false;
            }
            else if (mMostlyScrollingInX) {
                mJustInterceptedAndIgnored = true;
                doIntercept = true;
            }
        }
        return doIntercept;
    }

    /**
     * Decides only once per gesture. One axis must exceed the other by more than mJitterDistance.
     * With a jitter of 5, dx 20 and dy 10 lock X, while dx 12 and dy 10 leave the gesture
     * undecided.
     */
    protected void detectMostlyScrollingDirection(MotionEvent ev) {
        if (!mMostlyScrollingInX && !mMostlyScrollingInY) {
            float xDistance = Math.abs(mMotionStartX - ev.getX());
            float yDistance = Math.abs(mMotionStartY - ev.getY());

            if (yDistance > mJitterDistance + xDistance) {
                mMostlyScrollingInY = true;
            }
            else if (xDistance > mJitterDistance + yDistance) {
                mMostlyScrollingInX = true;
            }
        }
    }

    /**
     * A dead zone, 5dp in pixels after init, used both for the axis decision and for the direction
     * decision in actionMove.
     */
    protected int mJitterDistance = 5;

    protected class SwipeOnTouchListener implements OnTouchListener {

        /**
         * mSendingDummyMotionEvent stays true while the synthetic ACTION_DOWN from actionMove
         * comes back through onTouch. mFirstMotionEvent stays true until actionDown runs and
         * becomes true again in actionUp.
         */
        protected boolean   mSendingDummyMotionEvent = false, mFirstMotionEvent = true;

        /**
         * mDistanceX is the start x minus the current x, so it is positive when the finger moves
         * left, toward the next page. actionUp reads mPreviousDirection.
         */
        protected int    mDistanceX, mPreviousDirection;

        /**
         * Gives the external touch listener the first chance to handle the event; if it does not
         * handle it, the swipe itself is tracked here. A handled ACTION_UP or ACTION_CANCEL still
         * snaps to the nearest page.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean retValue = true;
            // The external listener is consulted when none is pending from an intercept, or during
            // the synthetic down.
            if ((((mOnTouchListener != null) && !mJustInterceptedAndIgnored) || ((mOnTouchListener != null) && mSendingDummyMotionEvent))
                    && mOnTouchListener.onTouch(v, event)) {
                if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    retValue = this.actionUp(event);
                }
            }
            else {
                // The synthetic down returns false here, so View dispatch passes it on to
                // onTouchEvent and the base scroll view starts its drag.
                if (mSendingDummyMotionEvent) {
                    mSendingDummyMotionEvent = false;
                    retValue = false;
                }
                else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            retValue = this.actionDown(event);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            retValue = this.actionUp(event);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            retValue = this.actionMove(event);
                            break;
                        }
                        // An ACTION_CANCEL that the external listener does not handle returns
                        // false, and no snap takes place.
                        default: {
                            retValue = false;
                            break;
                        }
                    }
                }
            }
            return retValue;
        }

        protected boolean actionDown(MotionEvent event) {
            // Record the position where the motion was started
            mMotionStartX = (int) event.getX();
            mMotionStartY = (int) event.getY();
            mFirstMotionEvent = false;
            // Returns false so that onTouchEvent also receives the down.
            boolean retValue = false;
            return retValue;
        }

        /**
         * Example: the start x is 500 and the previous mDistanceX is 40. At x 470 the distance is
         * 30, and 35 <= 30 fails, giving -1. At x 462 the distance is 38, giving 1. A pull-back
         * smaller than the jitter keeps the direction.
         */
        protected boolean actionMove(MotionEvent event) {
            int currentDistanceX = mMotionStartX - (int) event.getX();

            // Get the direction
            if (currentDistanceX < 0) {
                mDirection = ((mDistanceX + mJitterDistance) <= currentDistanceX) ? 1 : -1;
            }
            else {
                mDirection = ((mDistanceX - mJitterDistance) <= currentDistanceX) ? 1 : -1;
            }

            // Reset the distance if the direction changed
            if ((mDirection != mPreviousDirection) && !mFirstMotionEvent) {
                // When the direction reverses, the start point moves to the finger, so mDistanceX
                // restarts at 0 from the reversal point.
                mMotionStartX = (int) event.getX();
                mDistanceX = mMotionStartX - (int) event.getX();
            }
            else {
                mDistanceX = currentDistanceX;
            }
            mPreviousDirection = mDirection;

            boolean retValue = false;
            if (mJustInterceptedAndIgnored) {
                mSendingDummyMotionEvent = true;
                // Send a synthetic ACTION_DOWN at the recorded start position so the
                // scroll view can begin scrolling.
                dispatchTouchEvent(MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_DOWN, mMotionStartX, mMotionStartY, event.getPressure(), event.getSize(),
                                                      event.getMetaState(), event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags()));
                // Cleared so the down is injected only once. Returning true keeps this move away
                // from onTouchEvent.
                mJustInterceptedAndIgnored = false;

                retValue = true;
            }

            return retValue;
        }

        /**
         * Converts the release point into a page. With a width of 1080, scrollX 1400 gives
         * currentScreen 1.296. A forward drag beyond the threshold from page 1 of 3 targets
         * floor(2.296) = 2. A backward drag beyond the threshold at 1.7 targets 1. Otherwise the
         * pager stays on mCurrentPage, except near the last page, which goes one further and is
         * then clamped, or near page 0, which takes the floor.
         */
        protected boolean actionUp(MotionEvent event) {
            boolean retValue = false;
            float oldx = getScrollX();
            int width = mLinearLayout.getMeasuredWidth();
            float numberOfPages = width / mPageWidth;
            float currentScreen = oldx / mPageWidth;
            float scrollToPage;

            if (mPreviousDirection == 1) {
                if (mDistanceX > mSwipeThreshold) {
                    if (mCurrentPage < numberOfPages - 1) {
                        scrollToPage = (int) (currentScreen + 1) * mPageWidth;
                    }
                    else {
                        scrollToPage = mCurrentPage * mPageWidth;
                    }
                }
                else {
                    if (Math.round(currentScreen) == numberOfPages - 1) {
                        scrollToPage = (int) (currentScreen + 1) * mPageWidth;
                    }
                    else {
                        scrollToPage = mCurrentPage * mPageWidth;
                    }
                }
            }
            else {
                if (mDistanceX < -mSwipeThreshold) {
                    scrollToPage = (int) currentScreen * mPageWidth;
                }
                else {
                    if (Math.round(currentScreen) == 0) {
                        scrollToPage = (int) currentScreen * mPageWidth;
                    }
                    else {
                        scrollToPage = mCurrentPage * mPageWidth;
                    }
                }
            }

            L.d();
            // The pixel target is divided back into a page index.
            smoothScrollToPage((int) scrollToPage / mPageWidth);

            // Resets the per-gesture state so the next gesture is measured fresh and
            // onInterceptTouchEvent classifies it again.
            mFirstMotionEvent = true;
            mDistanceX = 0;
            mMostlyScrollingInX = false;
            mMostlyScrollingInY = false;

            // The finger has been released, so the event is consumed
            retValue = true;

            return retValue;
        }
    }

    /**
     * onPageChanged is called only when the index actually changes. onPullDown is described at
     * scrollToPage.
     */
    public static interface OnPageChangedListener {

        public void onPageChanged(int priorPage, int newPage);

        public void onPullDown();

    }

    /**
     * Moves one page forward or back through smoothScrollToPage, which clamps the index. It does
     * nothing once the view has been garbage collected.
     */
    public static class PageControlClickListener implements PageControl.OnPageControlClickListener {

        public WeakReference<HorizontalSwipeView>   mmParent;

        public PageControlClickListener(HorizontalSwipeView parent) {
            mmParent = new WeakReference<HorizontalSwipeView>(parent);
        }

        @Override
        public void goForwards() {
            HorizontalSwipeView ref = mmParent.get();
            if (ref != null) {
                L.d();
                ref.smoothScrollToPage(ref.mCurrentPage + 1);
            }
        }

        @Override
        public void goBackwards() {
            HorizontalSwipeView ref = mmParent.get();
            if (ref != null) {
                L.d();
                ref.smoothScrollToPage(ref.mCurrentPage - 1);
            }
        }

    }
}
