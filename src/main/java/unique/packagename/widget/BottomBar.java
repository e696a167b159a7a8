/*
 * Bottom button bar that takes its layout and button ids from an attached BottomBarEventHandler.
 * With no handler it falls back to the bottom_bar layout and no id list. A button release goes
 * first to that button's actionUp() and then to the handler.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.R;

public class BottomBar extends ButtonGroupView {

	public interface BottomBarEventHandler
	{
		public int getBottomBarLayoutId();
		public int[] getBottomBarButtonsId();
		public void onSetupBottomBar(BottomBar bottomBar);
		public void bottomBarButtonPressed(Button button);
	}

	private BottomBarEventHandler mEventHandler;

	public BottomBar(Context context) 
	{
		super(context);
		init(context);
	}

	public BottomBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	@Override
	protected void onButtonUp(Button button)
	{
		button.actionUp();
		if(mEventHandler != null)
		{
			mEventHandler.bottomBarButtonPressed(button);
		}
	}

	@Override
	public void setupLayout()
	{
		super.setupLayout();
		if(mEventHandler != null)
		{
			mEventHandler.onSetupBottomBar(this);
		}
	}

	@Override
	protected int getLayoutId() {
		if(mEventHandler != null)
		{
			return mEventHandler.getBottomBarLayoutId();
		}
		return R.layout.bottom_bar;
	}

	@Override
	protected int[] getButtonsIds() {
		if(mEventHandler != null)
		{
			return mEventHandler.getBottomBarButtonsId();
		}
		return null;
	}
	
	private void init(Context context){
	}

	public void setEventHandler(BottomBarEventHandler eventHandler)
	{
		// Stored before setupLayout() so the overrides below and onSetupBottomBar see the new
		// handler.
		mEventHandler = eventHandler;
		setupLayout();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cleared on detach, so later button releases are not forwarded and the layout falls back
		// to bottom_bar.
		mEventHandler = null;
	}
}
