package dorrarix.appstats.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag to reorder for a vertical RecyclerView. Added as an item decoration, an item touch listener
 * and (getScrollListener) a scroll listener. A drag starts only on a visible view with the handle
 * id; a copy of the row follows the finger, the list scrolls while the finger rests near its top or
 * bottom edge, and on release the listener hears the row's position and the position of the row
 * it was dropped on.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

	public interface OnItemMovedListener {
		void onItemMoved(int from, int to);
	}

	protected int mViewHandleId = -1;
	protected OnItemMovedListener mMovedListener;

	// Adapter position of the dragged row, -1 when no drag is on.
	protected int mDraggedPosition = -1;
	protected Bitmap mDraggedItem;
	protected int mDraggedLeft;
	// Finger y in the list, and its distance from the top of the dragged row.
	protected int mFingerY;
	protected int mFingerOffsetY;

	protected RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// Keeps scrolling for as long as the dragging finger rests at an edge.
			if (newState == RecyclerView.SCROLL_STATE_IDLE && mDraggedPosition != -1) {
				scrollIfAtEdge(recyclerView);
			}
		}
	};

	public void setViewHandleId(int viewHandleId) {
		mViewHandleId = viewHandleId;
	}

	public void setOnItemMovedListener(OnItemMovedListener listener) {
		mMovedListener = listener;
	}

	public RecyclerView.OnScrollListener getScrollListener() {
		return mScrollListener;
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
			// The list asks again on the first event after the DOWN it was given, and that event
			// then reaches only this method, so a drag in progress handles it here.
			if (mDraggedPosition != -1) {
				onTouchEvent(rv, e);
				return true;
			}
			return false;
		}
		View item = rv.findChildViewUnder(e.getX(), e.getY());
		if (item == null) {
			return false;
		}
		View handle = mViewHandleId != -1 ? item.findViewById(mViewHandleId) : item;
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect handleRect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		rv.offsetDescendantRectToMyCoords(handle, handleRect);
		int position = rv.getChildAdapterPosition(item);
		if (!handleRect.contains((int) e.getX(), (int) e.getY()) || position == RecyclerView.NO_POSITION) {
			return false;
		}

		mDraggedPosition = position;
		mDraggedItem = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(mDraggedItem));
		mDraggedLeft = item.getLeft();
		mFingerY = (int) e.getY();
		mFingerOffsetY = mFingerY - item.getTop();
		rv.invalidate();
		return true;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				mFingerY = (int) e.getY();
				rv.invalidate();
				if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
					scrollIfAtEdge(rv);
				}
				break;
			case MotionEvent.ACTION_UP:
				mFingerY = (int) e.getY();
				int from = mDraggedPosition;
				int to = getDropPosition(rv);
				endDrag(rv);
				if (to != RecyclerView.NO_POSITION && to != from && mMovedListener != null) {
					mMovedListener.onItemMoved(from, to);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag(rv);
				break;
		}
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (mDraggedItem != null) {
			c.drawBitmap(mDraggedItem, mDraggedLeft, mFingerY - mFingerOffsetY, null);
		}
	}

	/**
	 * The row under the middle of the dragged copy; above the first or below the last row shown,
	 * that row.
	 */
	protected int getDropPosition(RecyclerView rv) {
		if (rv.getChildCount() == 0) {
			return RecyclerView.NO_POSITION;
		}
		float centerX = mDraggedLeft + mDraggedItem.getWidth() / 2f;
		float centerY = mFingerY - mFingerOffsetY + mDraggedItem.getHeight() / 2f;
		View target = rv.findChildViewUnder(centerX, centerY);
		if (target == null) {
			View first = rv.getChildAt(0);
			target = centerY < first.getTop() ? first : rv.getChildAt(rv.getChildCount() - 1);
		}
		return rv.getChildAdapterPosition(target);
	}

	protected void scrollIfAtEdge(RecyclerView rv) {
		int edge = mDraggedItem.getHeight();
		if (mFingerY < edge && rv.canScrollVertically(-1)) {
			rv.smoothScrollBy(0, -edge);
		} else if (mFingerY > rv.getHeight() - edge && rv.canScrollVertically(1)) {
			rv.smoothScrollBy(0, edge);
		}
	}

	protected void endDrag(RecyclerView rv) {
		mDraggedPosition = -1;
		mDraggedItem = null;
		rv.invalidate();
	}
}
