/*
 * Dial-pad key that appends characters from its array to the linked text view. A short press
 * appends the first character on release. A long press appends the second character at once and
 * sets the counter, so the release appends nothing. The counter is then reset for the next press.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class DialpadButton extends TextEditButton {

	private String[] mCharacters;
	private int mCharacterNumber;
	private SoundPool mSoundPool;
	private static Typeface mTypeFace;
	
	/**
	 * Each update message swaps the last character for the next one in the array, wrapping to
	 * index 0. It then vibrates and queues the next update 600 ms later, so once started the
	 * updates repeat.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_WHAT_UPDATE_CHARACTER) {
				backspace();

				mCharacterNumber++;

				if (mCharacterNumber >= mCharacters.length) {
					mCharacterNumber = 0;
				}

				appendText(mCharacters[mCharacterNumber]);
				vibrate();

				updateDeleyed();
			}
		};
	};

	private void updateDeleyed() {
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_CHARACTER, CHARACTER_CHANGE_PERIOD);
	}
	
	private static final int CHARACTER_CHANGE_PERIOD = 600;
	private static final int MSG_WHAT_UPDATE_CHARACTER = 1;
	private Context context;

	public DialpadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public DialpadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public DialpadButton(Context context) {
		super(context);
		this.context = context;
	}

	public void setCharacters(String[] characters) {
		mCharacters = characters;
	}

	/**
	 * Press feedback from the superclass is held back and sent by actionUp or actionLongClick,
	 * whichever appends the character.
	 */
	@Override
	public void actionDown() {

	}

	@Override
	public void actionUp() {
		// Example: with characters {"0", "+"}, a tap appends "0". A long press appends "+" and
		// sets the counter to 1, so its release only resets the counter.
		if (mCharacterNumber == 0) {
			super.actionDown();
			appendText(mCharacters[0]);
		} else {
			mCharacterNumber = 0;
		}
		super.actionUp();
	}

	@Override
	public void actionCancel(boolean isPressed) {
		super.actionCancel(isPressed);
	}

	@Override
	public boolean actionLongClick() {
		// Keys with a single character append nothing on a long press.
		if (mCharacters.length > 1) {
			super.actionDown();
			appendText(mCharacters[1]);
			mCharacterNumber = 1;
		}
		return super.actionLongClick();
	}

	@Override
	public SoundPool getSoundPool() {
		return mSoundPool;
	}

	public void setSoundPool(SoundPool pool) {
		mSoundPool = pool;
	}

	/**
	 * The pool is dropped on detach; a later getSoundPool returns null until setSoundPool is
	 * called again.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mSoundPool = null;
	}
	
	/**
	 * The typeface is loaded from assets once and cached in a static field, shared by every text
	 * view passed in.
	 */
	public static void setVippieLikeFont(TextView textView){
		if(mTypeFace == null){
			mTypeFace = Typeface.createFromAsset(VippieApplication.getAssetsManager(), "fonts/Roboto-Medium.ttf");
		}
		textView.setTypeface(mTypeFace);
	}
}
