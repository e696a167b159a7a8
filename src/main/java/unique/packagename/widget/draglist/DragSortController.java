/*
 * Turns raw touches on a DragSortListView into its startDrag, moveDrag and stopDrag calls, and
 * makes the float view that the list draws during a drag. On ACTION_DOWN it finds the row under
 * the drag handle and starts the drag there. Move events are passed on while the list reports
 * isDragging. The up event ends the drag and asks for removal when the finger has travelled far
 * enough sideways. Float views are bitmaps of the row, made in onCreateFloatView and recycled in
 * onDestroyFloatView.
 */
package unique.packagename.widget.draglist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Drives the drags of a DragSortListView: set it as the list's touch listener and float view
 * manager. A touch on the drag handle of a row lifts the row at once; the row follows the finger
 * and is put down where the finger leaves. With removal on, a row thrown sideways by more than
 * half the list's width is removed instead. The float view is a picture of the row.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

	/**
	 * A drag starts when the handle is touched.
	 */
	public static final int ON_DOWN = 0;

	/**
	 * A row is removed by throwing it sideways off the list.
	 */
	public static final int FLING_REMOVE = 0;

	private static final float FLOAT_VIEW_ALPHA = 0.8f;

	private final DragSortListView mDslv;
	private int mDragHandleId;
	private boolean mRemoveEnabled = true;
	/**
	 * x of the last ACTION_DOWN in list coordinates; only the fling check on ACTION_UP reads it.
	 */
	private int mDownX;

	/**
	 * @param dragHandleId id of the view in a row that starts a drag; 0 makes the whole row the
	 *                     handle
	 * @param dragInitMode when a drag starts; only ON_DOWN is known
	 * @param removeMode   how a row is removed; only FLING_REMOVE is known
	 */
	public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode) {
		if (dragInitMode != ON_DOWN) {
			throw new IllegalArgumentException("Unknown drag init mode " + dragInitMode);
		}
		if (removeMode != FLING_REMOVE) {
			throw new IllegalArgumentException("Unknown remove mode " + removeMode);
		}
		mDslv = dslv;
		mDragHandleId = dragHandleId;
	}

	public void setDragHandleId(int id) {
		mDragHandleId = id;
	}

	public void setRemoveEnabled(boolean enabled) {
		mRemoveEnabled = enabled;
	}

	/**
	 * The position of the row whose drag should start with this touch, or -1 for none. By default
	 * the row whose drag handle is touched.
	 */
	public int startDragPosition(MotionEvent ev) {
		return dragHandleHitPosition(ev);
	}

	/**
	 * The position of the row whose drag handle lies under the touch, or -1.
	 */
	public int dragHandleHitPosition(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = mDslv.pointToPosition(x, y);
		if (position == AdapterView.INVALID_POSITION) {
			return AdapterView.INVALID_POSITION;
		}
		if (mDragHandleId == 0) {
			return position;
		}
		// Adapter positions become child indexes by subtracting the first visible position; for
		// example, position 12 with position 10 at the top is child 2.
		View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(mDragHandleId);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return AdapterView.INVALID_POSITION;
		}
		Rect handleRect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		// The handle's bounds start in its own coordinates; offsetting them into the list's
		// coordinates makes them comparable with the touch point.
		mDslv.offsetDescendantRectToMyCoords(handle, handleRect);
		return handleRect.contains(x, y) ? position : AdapterView.INVALID_POSITION;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = x;
				int position = startDragPosition(ev);
				// Returning true only when a drag started lets the list keep its normal touch
				// handling, such as scrolling and clicks, for any other down.
				return position != AdapterView.INVALID_POSITION && mDslv.startDrag(position, x, y);
			case MotionEvent.ACTION_MOVE:
				if (mDslv.isDragging()) {
					// With removal on, the float view also follows the finger sideways, so the row
					// can be seen being thrown.
					mDslv.moveDrag(x, y, mRemoveEnabled);
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
				if (mDslv.isDragging()) {
					// Removal needs more than half the list's width of sideways travel from the
					// down point. On a 480-pixel list the finger must move over 240 pixels, so
					// moving from 100 to 400 removes the row, while moving from 100 to 300 puts it
					// down.
					mDslv.stopDrag(mRemoveEnabled && Math.abs(x - mDownX) > mDslv.getWidth() / 2);
					return true;
				}
				return false;
			case MotionEvent.ACTION_CANCEL:
				if (mDslv.isDragging()) {
					// A cancelled gesture puts the row down where it is.
					mDslv.stopDrag(false);
					return true;
				}
				return false;
			default:
				return mDslv.isDragging();
		}
	}

	@Override
	public View onCreateFloatView(int position) {
		View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
		// A row that is off screen or not yet laid out gives no float view, and startDrag then
		// fails; a zero size would also make createBitmap throw.
		if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
			return null;
		}
		Bitmap picture = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(picture));
		ImageView floatView = new ImageView(mDslv.getContext());
		floatView.setImageBitmap(picture);
		floatView.setAlpha(FLOAT_VIEW_ALPHA);
		return floatView;
	}

	@Override
	public void onDestroyFloatView(View floatView) {
		// The image is detached before its bitmap is recycled, so the view no longer refers to it;
		// the cast assumes the view came from onCreateFloatView.
		Drawable picture = ((ImageView) floatView).getDrawable();
		((ImageView) floatView).setImageDrawable(null);
		if (picture instanceof BitmapDrawable) {
			((BitmapDrawable) picture).getBitmap().recycle();
		}
	}
}
