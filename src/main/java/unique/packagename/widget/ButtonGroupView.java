package unique.packagename.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Base for a row of Button views whose layout and ids come from subclasses; touch and long-click
 * events are routed to overridable handlers.
 */
public abstract class ButtonGroupView extends LinearLayout {
	
	/**
	 * Cache of buttons by view id, filled lazily by getButton so findViewById runs once per id.
	 */
	private SparseArray<Button> mButtons = new SparseArray<>();

	public ButtonGroupView(Context context) {
		super(context);
		setupLayout();
	}
	
	public ButtonGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupLayout();
	}
	
	/**
	 * A layout id of 0 means nothing is inflated and no listeners are attached.
	 */
	public void setupLayout() {
		int layoutId = getLayoutId();
		
		if (layoutId != 0){
			// Clears earlier children so calling this again does not stack a second copy of the
			// layout.
			removeAllViewsInLayout();
			LayoutInflater.from(getContext()).inflate(layoutId, this);
			initButtons();
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Only listeners on buttons already cached in mButtons are cleared.
		super.onDetachedFromWindow();
		unregisterFromButtonsEvents();
	}
	
	// Register for buttons events
	private void registerForButtonsEvents(int[] buttonsIds) {
		for (int i = 0; i < buttonsIds.length; i++) {
			Button button = getButton(buttonsIds[i]);
			button.setOnTouchListener(mOnTouchListener);
			button.setOnLongClickListener(mOnLongClickListener);
		}
	}

	// Unregister from buttons events
	private void unregisterFromButtonsEvents() {
		for (int i = 0; i < mButtons.size(); i++) {
			Button button = mButtons.valueAt(i);
			button.setOnTouchListener(null);
			button.setOnLongClickListener(null);
		}
	}
	

	// Cancel the state of all buttons
	public void cancelAllButtons(boolean wasCanceled) {
		// As in initButtons, a null id array means there is nothing to cancel; buttons are
		// looked up afresh instead of through the cache.
		int[] buttonsIds = getButtonsIds();
		if (buttonsIds == null) {
			return;
		}
		for (int i = 0; i < buttonsIds.length; i++) {
			Button button = (Button) findViewById(buttonsIds[i]);
			button.actionCancel(wasCanceled);
		}
	}
	// Initialize buttons
	public void initButtons() {
		// Clears listeners from previously cached buttons before attaching new ones, so a
		// re-inflated layout does not leave old buttons wired.
		unregisterFromButtonsEvents();
		mButtons.clear();
		int[] buttonsIds = getButtonsIds();
		if (buttonsIds != null) {
			registerForButtonsEvents(buttonsIds);
		}
	}
	
	private OnTouchListener mOnTouchListener = new OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility") @Override
		public boolean onTouch(View v, MotionEvent event) {
			Button button = (Button) v;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onButtonDown(button);
				break;
			case MotionEvent.ACTION_UP:
				onButtonUp(button);
				break;
			case MotionEvent.ACTION_CANCEL:
				
			// ACTION_CANCEL falls through, so both a cancel and a touch outside end as
			// onButtonCancel.
			case 4: // MotionEvent.ACTION_OUTSIDE
				onButtonCancel(button);
				break;
			}
			// Not consuming the event lets the view go on to fire its click and long-click
			// callbacks.
			return false; // Return false - to handle OnClick event
		}
	};
	
	private OnLongClickListener mOnLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			return onButtonLongClick((Button) v);
		}
	};
	
	// Handling - Button Down event
	protected void onButtonDown(Button button) {
		button.actionDown();
	}

	// Handling - Button Up event
	protected  void onButtonUp(Button button) {
		// A button cancelled during the gesture does not receive actionUp when the finger lifts.
		if (!button.isCanceled()) {
			button.actionUp();
		}
	}

	// Handling - Button Canceled event
	protected void onButtonCancel(Button button) {
		button.actionCancel(true);
	}

	// Handling - Button LongClick event
	protected boolean onButtonLongClick(Button button) {
		return button.actionLongClick();
	}
	
	// Get buttons layout ID
	protected abstract int getLayoutId();
	
	// Get buttons IDs
	protected abstract int[] getButtonsIds();

	// Get a button by its id
	protected Button getButton(int button_id) {
		Button button = (Button) mButtons.get(button_id);
		if (button == null) {
			// A missing id is cached as null, so the lookup is repeated on the next call.
			button = (Button) findViewById(button_id);
			mButtons.put(button_id, button);
		}
		return button;
	}

}
