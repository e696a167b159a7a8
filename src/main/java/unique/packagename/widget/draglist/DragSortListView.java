/*
 * Holds the state of one drag at a time and draws it over the list's rows. startDrag hides the
 * source row, records where the finger grips the float view and sets mFloatView; isDragging
 * reports whether mFloatView is non-null. moveDrag only changes where the float view is drawn.
 * stopDrag works out the drop position, clears the drag state, then tells the drop or remove
 * listener. dispatchDraw paints the float view after the rows, so it lies on top; moveDrag and
 * stopDrag do nothing unless a drag was started.
 */
package unique.packagename.widget.draglist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose items can be dragged to a new place. A drag lifts an item: its row is hidden
 * and a float view of it, made by the FloatViewManager, follows the finger. Putting it down tells
 * the DropListener the old and the new position, or tells the RemoveListener when the item was
 * thrown off the list. An adapter that is a DropListener or RemoveListener is taken as such.
 * The drag itself is driven by a touch listener such as DragSortController.
 */
public class DragSortListView extends ListView {

	/**
	 * An item moved from one position to another; the adapter then shows it at "to".
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	/**
	 * An item was thrown off the list.
	 */
	public interface RemoveListener {
		void remove(int which);
	}

	/**
	 * Makes the view drawn under the finger while an item is dragged.
	 */
	public interface FloatViewManager {
		View onCreateFloatView(int position);

		void onDestroyFloatView(View floatView);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private FloatViewManager mFloatViewManager;

	private View mFloatView;
	/**
	 * Adapter position of the dragged item; INVALID_POSITION when no drag runs.
	 */
	private int mSrcPos = INVALID_POSITION;
	/**
	 * Top left corner of the float view in list coordinates; dispatchDraw translates the canvas to
	 * it.
	 */
	private int mFloatLeft;
	private int mFloatTop;
	/**
	 * Where the finger holds the float view, from its top left corner.
	 */
	private int mTouchOffsetX;
	private int mTouchOffsetY;

	public DragSortListView(Context context) {
		super(context);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	public void setFloatViewManager(FloatViewManager manager) {
		mFloatViewManager = manager;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof DropListener) {
			mDropListener = (DropListener) adapter;
		}
		if (adapter instanceof RemoveListener) {
			mRemoveListener = (RemoveListener) adapter;
		}
	}

	public boolean isDragging() {
		return mFloatView != null;
	}

	/**
	 * Lifts the item at the position, held by the finger at (x, y) in list coordinates. Fails
	 * while another item is dragged, when the item's row is not on screen or no float view is
	 * made for it.
	 */
	public boolean startDrag(int position, int x, int y) {
		// Without a FloatViewManager every drag is refused, since no float view could be made or
		// destroyed.
		if (mFloatView != null || mFloatViewManager == null) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null) {
			return false;
		}
		View floatView = mFloatViewManager.onCreateFloatView(position);
		if (floatView == null) {
			return false;
		}
		// The float view is measured and laid out at the row's exact size, because it is never
		// added to the view tree and would otherwise have no size to draw with or for moveDrag to
		// clamp by.
		floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
		floatView.layout(0, 0, row.getWidth(), row.getHeight());

		mFloatView = floatView;
		mSrcPos = position;
		mFloatLeft = row.getLeft();
		mFloatTop = row.getTop();
		// Grip offset: a touch at (50, 230) on a row whose top left is (0, 200) gives (50, 30), so
		// the float view's corner stays 30 pixels above the finger.
		mTouchOffsetX = x - row.getLeft();
		mTouchOffsetY = y - row.getTop();
		// INVISIBLE rather than GONE keeps the row's space, so the other rows do not shift and the
		// drop position still counts it.
		row.setVisibility(INVISIBLE);
		// Parents such as a scroll view must not take the gesture over while an item is held.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
		return true;
	}

	/**
	 * Moves the float view with the finger. It stays within the list's height; it moves sideways
	 * only when followX is set, otherwise it stays in the column of the rows.
	 */
	public void moveDrag(int x, int y, boolean followX) {
		if (mFloatView == null) {
			return;
		}
		if (followX) {
			mFloatLeft = x - mTouchOffsetX;
		}
		int maxTop = getHeight() - mFloatView.getHeight();
		// Clamped to the list: with a 500-pixel list and a 100-pixel float view, maxTop is 400, so
		// a finger at 460 with offset 30 gives 400 and a finger at 10 gives 0.
		mFloatTop = Math.max(0, Math.min(y - mTouchOffsetY, maxTop));
		invalidate();
	}

	/**
	 * Puts the lifted item down: it is removed when asked, otherwise it goes to the position of
	 * the row under the middle of the float view.
	 */
	public void stopDrag(boolean remove) {
		if (mFloatView == null) {
			return;
		}
		int from = mSrcPos;
		// Read before the float view is cleared, since getDropPosition needs its top and height.
		int to = getDropPosition();

		View row = getChildAt(mSrcPos - getFirstVisiblePosition());
		if (row != null) {
			row.setVisibility(VISIBLE);
		}
		// The drag state is cleared before any listener runs, so a listener that changes the
		// adapter or starts a new drag sees no drag in progress.
		mFloatViewManager.onDestroyFloatView(mFloatView);
		mFloatView = null;
		mSrcPos = INVALID_POSITION;
		invalidate();

		if (remove) {
			if (mRemoveListener != null) {
				mRemoveListener.remove(from);
			}
		} else if (mDropListener != null) {
			mDropListener.drop(from, to);
		}
	}

	/**
	 * The first row whose bottom lies below the middle of the float view; the last row when the
	 * float view is below all of them. The hidden source row counts, so a drop over it is no move.
	 */
	private int getDropPosition() {
		// For example, rows with bottoms 100, 200 and 300 and a 100-pixel float view at top 130
		// give a middle of 180, which falls in the second row, so the result is the first visible
		// position plus 1.
		int middle = mFloatTop + mFloatView.getHeight() / 2;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (middle < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		// With no children, this gives the first visible position minus 1.
		return getFirstVisiblePosition() + count - 1;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mFloatView != null) {
			canvas.save();
			canvas.translate(mFloatLeft, mFloatTop);
			mFloatView.draw(canvas);
			canvas.restore();
		}
	}
}
