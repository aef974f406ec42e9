/*
 * Stand-in for the swipe view library's page indicator (uk.co.jasonfry.android.tools.ui, not
 * served here): a row of dots, one per page, with the current page's dot filled. A tap on the
 * right half asks for the next page, a tap on the left half for the previous one.
 */
package uk.co.jasonfry.android.tools.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PageControl extends View {

    protected int mPageCount;
    protected int mCurrentPage;
    protected OnPageControlClickListener mOnPageControlClickListener;
    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageControl(Context context) {
        super(context);
    }

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    public void setOnPageControlClickListener(OnPageControlClickListener listener) {
        mOnPageControlClickListener = listener;
    }

    /**
     * Each dot is half as wide as the view is high, one dot apart, the row centred in the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float x = (getWidth() - step * (mPageCount - 1)) / 2f;
        for (int page = 0; page < mPageCount; page++) {
            mPaint.setColor(page == mCurrentPage ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x + step * page, getHeight() / 2f, radius, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mOnPageControlClickListener != null) {
            if (event.getX() >= getWidth() / 2f) {
                mOnPageControlClickListener.goForwards();
            } else {
                mOnPageControlClickListener.goBackwards();
            }
        }
        return true;
    }

    public interface OnPageControlClickListener {

        void goForwards();

        void goBackwards();
    }
}
