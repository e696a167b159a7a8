/*
 * Button that gives haptic and sound feedback on press and centres an icon-only drawable.
 * actionDown() clears the cancel flag, vibrates through the Vibrator shared by all instances and
 * plays the sound set by setSoundIndex(). The other action hooks are no-ops here, and
 * getSoundPool() returns null, so sound plays only where that method is overridden.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;

import com.jalvatra.util.Log;

public class Button extends android.widget.Button
{
	/**
	 * Static, so one Vibrator serves every Button, and detaching any of them clears it for all
	 * until setVibrator() is called again.
	 */
	private static Vibrator sVibrator;
	private int mSoundIdx = -1;
	private boolean mCancel;

	public static final int DEFAULT_VIBRATION_TIME = 30;

	public Button(Context context) 
	{
		super(context); 
	}

	public Button(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable[] drawables = getCompoundDrawables();
		// Centres an icon when there is no text: for width 120 and a 48 px left drawable, the left
		// padding becomes 36; a right drawable gets the same treatment through the right padding.
		if(drawables[0] != null && length() <= 0)//image button
		{
			setPadding((w - drawables[0].getIntrinsicWidth())/2,
					getPaddingTop(), getPaddingRight(), getPaddingBottom());			
		} 
		else if(drawables[2] != null && length() <= 0)
		{
			setPadding(getPaddingLeft(), getPaddingTop(),
					(w - drawables[2].getIntrinsicWidth())/2, getPaddingBottom());
		}
	}
	
	/**
	 * 
	 * @param index - sound index in soundPool
	 */
	public void setSoundIndex(int index)
	{
		mSoundIdx = index;
	}
	
	public void vibrate()
	{
		Vibrator vibrator = getVibrator();
		if(vibrator != null)
		{
			vibrator.vibrate(getVibrationTime());
		}
	}

	protected void sound()
	{
		SoundPool soundPool = getSoundPool();
		if(soundPool != null && mSoundIdx >= 0)
		{
			// Plays at full volume on both channels, priority 1, no loop and normal rate; play
			// returns a stream ID, or 0 on failure.
			int id = soundPool.play(mSoundIdx, 1.0f, 1.0f, 1, 0, 1.0f);
			com.jalvatra.util.Log.e("Button: sound played 0->failed, was: " + id);
		}
		else
		{
			com.jalvatra.util.Log.e("Button error playing button sound " + soundPool + "" + mSoundIdx);
		}
	}

	public void actionDown()
	{
		mCancel = false;
		vibrate();
		sound();
	}

	public void actionUp() 
	{
	}

	public void actionCancel(boolean cancel)
	{
		mCancel = cancel;
	}

	public boolean actionLongClick(){
		return false;
	}

	public SoundPool getSoundPool()
	{
		return null;
	}

	public int getVibrationTime()
	{
		return DEFAULT_VIBRATION_TIME;
	}

	public boolean isCanceled()
	{
		return mCancel;
	}

	public static void setVibrator(Vibrator vibrator)
	{
		sVibrator = vibrator;
	}

	public Vibrator getVibrator()
	{
		return sVibrator;
	}

	@Override
	public void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		// Clears the shared vibrator and drops the listeners so the detached view no longer holds
		// them.
		sVibrator = null;
		this.setOnTouchListener(null);
		this.setOnClickListener(null);
		this.setOnLongClickListener(null);
	}
}
