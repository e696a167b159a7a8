/*
 * A dialpad view whose buttons write into a number text view; it reformats the number after each
 * key and looks up whether that number belongs to a user and what a call to it costs. Each key
 * release clears the shown result, and startCheckRate then posts a MSG_SCHEDULE_CHECK message to
 * mHandler, delayed 2000 ms unless the call key was pressed. checkRate passes the number to
 * CheckNumberForVippie, whose callbacks either show the free label or start a rate check;
 * onCheckRate shows the rate. Every reply is compared with the digits now in the dialpad and
 * dropped if they differ. mLastUser holds the last lookup result and the search-in-progress flag
 * that all these paths share.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.buttons.BackspaceButton;
import unique.packagename.dialer.widget.buttons.DialpadButton;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.search.CheckNumberForVippie;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.INumberSearch;
import unique.packagename.features.search.LastSearchUser;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.Button;
import unique.packagename.widget.ButtonGroupView;

public class Dialpad extends ButtonGroupView implements ICheckRateHandler.ICheckRateListener
{
	/**
	 * Built without a looper argument, so it is bound to the thread that creates the view;
	 * scheduled checks and posted lookup results run there. Its only message is
	 * MSG_SCHEDULE_CHECK, whose obj is the "int"-prefixed number.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(msg.what == MSG_SCHEDULE_CHECK)
			{
				checkRate((String)msg.obj);
			}
		};
	};

	public static final int MIN_CHECKRATE_NUMBERS_COUNT = 5;
	/**
	 * Delay in ms before a scheduled check; each key removes the pending message first, so only
	 * the number left after a 2000 ms pause is checked.
	 */
	public static final int CHECK_RATE_SCHEDULE_TIME = 2000;

	private static final int SOUND_STREAM = AudioManager.STREAM_RING;

	private CheckNumberForVippie checkNumberForVippie;
	private LastSearchUser mLastUser;

	public static final int MSG_SCHEDULE_CHECK = 4;

	public static final String DIALPAD_RATE_FORMAT = "%s %s";

	/**Ids of all buttons*/
	private static final int[] mBbuttonId = {R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2,
		R.id.dialpad_btn_3, R.id.dialpad_btn_4, R.id.dialpad_btn_5, R.id.dialpad_btn_6, R.id.dialpad_btn_7,
		R.id.dialpad_btn_8, R.id.dialpad_btn_9, R.id.dialpad_btn_ast, R.id.dialpad_btn_hash, R.id.dialpad_btn_balance,
		R.id.dialpad_btn_dialer_call, R.id.dialpad_btn_bckspace};

	/**Characters on all buttons (except command buttons), must match mBbuttonId by position*/
	private static final String[][] CHARACTERS = {{"0", "+", "-"}, {"1"},
		{"2", "a", "b", "c"}, {"3", "d", "e", "f"}, {"4", "g", "h", "i"}, {"5", "j", "k", "l"}, {"6", "m", "n", "o"},
		{"7", "p", "q", "r", "s"}, {"8", "t", "u", "v"}, {"9", "w", "x", "y", "z"}, {"*", "@"}, {"#", "_", ".", ","},
		{""}, {""}, // here belong to balance and dialer_call buttons
		{""}}; // here belong to backspace button

	/**
	 * Used instead of CHARACTERS after setOnlyDigits(true): key 0 keeps "+", the other keys keep
	 * only their own symbol, and entries match mBbuttonId by position.
	 */
	private static final String[][] DIGITS = {{"0", "+"}, {"1"},
		{"2"}, {"3"}, {"4"}, {"5"}, {"6"}, {"7"}, {"8"}, {"9"}, {"*"}, {"#"}, {""}, // here belong to balance and
																						// dialer_call buttons
		{""}}; // here belong to backspace button

	/**Sound pool for button clicks*/
	private SoundPool mSoundPool;

	/**View where number is shown*/
	private TextView mNumberView;

	private IBalanceHandler mBalanceHandler;

	private ICheckRateHandler mCheckRateHandler;

	/**
	 * When true, keys carry digits only and a long press on 1 does not ask for voicemail.
	 */
	private boolean mOnlyDigits;

	private DialpadListener mListener;

	private TextView mDialpadCheckrate;

	protected LinearLayout mBottomButtonLine;

	protected Button mHideDialpadButton;

	private LinearLayout mNumberLineView;

	/**
	 * Cleared by subclasses; when false, handleCheckRateAvailable is false and no lookup or rate
	 * check runs.
	 */
	protected boolean mCheckRateEnabled = true;

	/**
	 * When false, checkRate skips the user lookup and goes straight to the rate check.
	 */
	protected boolean mcheckForVippieEnabled = true;

	public Dialpad(Context context)
	{
		super(context);
		// init needs the application's feature handlers and the child views, so it is skipped in
		// the layout editor.
		if(!isInEditMode())
			init();
	}

	public Dialpad(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if(!isInEditMode())
			init();
	}

	public String getSipForNumber(String number)
	{
		return mLastUser.getSipOnVippieNumber(number);
	}

	public boolean isSearchingInProgress()
	{
		return mLastUser.isSearchInProgress();
	}

	public void clearLastUser()
	{
		// A fresh object drops the cached result and the in-progress flag.
		mLastUser = new LastSearchUser();
	}

	public String getCallMode()
	{
		// Returns whatever the rate line shows: the free label, a rate text, or nothing.
		return mDialpadCheckrate.getText().toString();
	}

	private void init()
	{
		mLastUser = new LastSearchUser();
		mOnlyDigits = false;

		mNumberView = (TextView)findViewById(R.id.dialpad_number);
		mDialpadCheckrate = (TextView)findViewById(R.id.dialpad_checkrate);
		mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();

		// Without a handler the pad still works; handleCheckRateAvailable stays false, so no
		// lookups run.
		if(mCheckRateHandler != null)
		{
			mCheckRateHandler.registerListener(this);
		}
		else
		{
			Log.e("Dialpad: problem obtaining checkrateHandler");
		}

		mNumberLineView = (LinearLayout)findViewById(R.id.dialpad_number_line_view);
		mBottomButtonLine = (LinearLayout)findViewById(R.id.dialpad_bottom_line_view);
		mHideDialpadButton = (Button)findViewById(R.id.hide_dialpad_button);
		mHideDialpadButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if(mListener != null)
				{
					mListener.onHideDialpad();
				}
			}
		});

		// Link the number view with the character buttons and with the backspace button (last id)
		setCharacters(CHARACTERS);
		((BackspaceButton)getButton(mBbuttonId[mBbuttonId.length - 1])).setTextView(mNumberView);

		// The lookup callbacks that change views post that work to mHandler, so it runs on the
		// handler's thread whatever thread calls back.
		checkNumberForVippie = new CheckNumberForVippie(new INumberSearch()
		{

			@Override
			public void onSearchStart()
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						setTextToDialpad("");
					}
				});
			}

			@Override
			public void onSearchEnd()
			{
				// Only the flag is cleared here, directly and without posting.
				mLastUser.setSearchInProgress(false);
			}

			@Override
			public void onNotFoundVippieByNb(final String number)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// ignore results for a number that is no longer in the dialpad
						if(getPreparedDialpadNumber().equals(number.replaceAll("[^\\d.]", "")))
						{
							// Not a user: the label is cleared, the number is stored as a
							// non-user, and the rate check starts. E.g. "int48123456" is reduced
							// to its digits and dots, "48123456", for the comparison above, but is
							// passed to the rate check unchanged.
							setTextToDialpad("");
							mLastUser.setNonVippieUser(number);
							fireCheckRate(number);
						}
						else
						{
							Log.d("Dialpad: Old check vippie user, blocked");
						}
					}
				});
			}

			@Override
			public void onFoundVippieByNb(final FoundUser user)
			{
				// The found user is stored before the post, so the cache is updated even when the
				// shown number has since changed.
				mLastUser.setUser(user);
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// ignore results for a number that is no longer in the dialpad
						if(getPreparedDialpadNumber().equals(user.getPhoneNumber().replaceAll("[^\\d.]", "")))
						{
							if(mListener != null)
								mListener.isVippieNumber(true);
							String text = getResources().getString(R.string.phone_type_free);
							setTextToDialpad(text);
						}
						else
						{
							Log.d("Dialpad: Old chec vippie user, blocked");
						}
					}
				});
			}
		});
	}

	private void setTextToDialpad(String text)
	{
		// The line is made visible even for empty text.
		mDialpadCheckrate.setVisibility(View.VISIBLE);
		mDialpadCheckrate.setText(text);
	}

	public void setUpCallingDialpad()
	{
		// The in-call variant shows only the keys, hiding the hide button, the number line and the
		// bottom line.
		mHideDialpadButton.setVisibility(View.GONE);
		mNumberLineView.setVisibility(View.GONE);
		mBottomButtonLine.setVisibility(View.GONE);
	}

	private void setCharacters(String[][] CHARACTERS)
	{
		// The loop stops before the last id, backspace, which init links to the text view
		// separately; balance and call still get their empty character sets.
		for(int i = 0; i < mBbuttonId.length - 1; i++)
		{
			((DialpadButton)getButton(mBbuttonId[i])).setTextView(mNumberView);
			((DialpadButton)getButton(mBbuttonId[i])).setCharacters(CHARACTERS[i]);
		}
	}

	@Override
	public int[] getButtonsIds()
	{
		return mBbuttonId;
	}

	@Override
	public void onButtonUp(Button button)
	{
		super.onButtonUp(button);
		// Call and balance keys do not change the number, so they keep the shown result; every
		// other key clears it and marks a search as in progress.
		if((button.getId() != R.id.dialpad_btn_dialer_call) && (button.getId() != R.id.dialpad_btn_balance))
		{
			mDialpadCheckrate.setText("");
			mLastUser.setSearchInProgress(true);
		}

		// Backspace reports ACTION_REMOVE (1) and every other key ACTION_INSERT (0).
		int code = 0;
		if(button.getId() == R.id.dialpad_btn_bckspace)
			code = 1;

		if(mListener != null)
			mListener.onNumberChanged(getNumber(), code);

		startCheckRate(button);

		// The text is rewritten in its country-specific format after every key, so the view never
		// keeps a raw typed form.
		String countryCode = VippieApplication.getSettings().getCoutryCode();
		String number = PhoneNumberVippie.formatNumber(getNumber(), countryCode);
		mNumberView.setText(number);

		if(mListener != null)
			mListener.onKeyPressed(button.getId());

	}

	private void startCheckRate(Button button)
	{
		if(handleCheckRateAvailable())
		{
			// first remove old messages
			mHandler.removeMessages(MSG_SCHEDULE_CHECK);
			// a known vippie number is free, no rate check needed
			if(isVippieNumber(getNumber()))
			{
				setTextToDialpad(getResources().getString(R.string.phone_type_free));
			}
			else
			{
				String prepare = "";
				// The normalized digits D become "intD"; with the prefix the string is never
				// empty, so the check below always passes.
				String dialpadNumber = PhoneNumberVippie.normalizeNumber(getNumber());
				prepare = "int".concat(String.valueOf(dialpadNumber));
				if(prepare != null && prepare.length() != 0)
				{
					// the call button checks at once, other buttons after a delay
					Message msg = mHandler.obtainMessage(MSG_SCHEDULE_CHECK, prepare);
					// A null button comes from setNumber, which waits like an ordinary key.
					if(button == null)
						mHandler.sendMessageDelayed(msg, CHECK_RATE_SCHEDULE_TIME);
					else
					{
						if(button.getId() != R.id.dialpad_btn_dialer_call)
							mHandler.sendMessageDelayed(msg, CHECK_RATE_SCHEDULE_TIME);
						else
							mHandler.sendMessage(msg);
					}
					Log.d("Checkrate message sent to handler");
				}

			}
		}
		else
		{
			// Below the digit minimum or with checks turned off, the rate line is hidden and no
			// lookup runs for the number.
			mDialpadCheckrate.setVisibility(View.INVISIBLE);
			// Clearing the flag here means isSearchingInProgress never stays true for a number too
			// short to check.
			mLastUser.setSearchInProgress(false);
		}

	}

	private boolean isVippieNumber(String dialpadNumber)
	{
		// Both marker strings mean no known user; any other value is taken as a user's SIP
		// address.
		return !mLastUser.getSipOnVippieNumber(dialpadNumber).equals("sip_not_found")
			&& !mLastUser.getSipOnVippieNumber(dialpadNumber).equals("non_vippie_user");
	}

	private boolean handleCheckRateAvailable()
	{
		// E.g. a normalized number of 4 digits fails this test, so the rate line is hidden; 5
		// digits pass.
		return mCheckRateEnabled
			&& (mCheckRateHandler != null && PhoneNumberVippie.normalizeNumber(getNumber()).length() >= MIN_CHECKRATE_NUMBERS_COUNT);
	}

	@Override
	public boolean onButtonLongClick(Button button)
	{
		// The base class's result stands unless key 1 triggers voicemail.
		boolean result = super.onButtonLongClick(button);
		switch(button.getId())
		{
			case R.id.dialpad_btn_1:

				if(!mOnlyDigits && mListener != null)
				{
					mListener.onVoiceMail();
					result = true;
				}
				break;

			default:
				break;
		}
		return result;
	}

	private void initSounds()
	{
		// check if sounds inited before
		if(mSoundPool == null)
		{
			Context context = getContext();
			// At most 12 simultaneous streams on the ring stream; each of the 12 character keys
			// loads its own sound.
			mSoundPool = new SoundPool(12, SOUND_STREAM, 0);
			((DialpadButton)getButton(R.id.dialpad_btn_0)).setSoundIndex(mSoundPool.load(context, R.raw.btn_0, 1));
			((DialpadButton)getButton(R.id.dialpad_btn_1)).setSoundIndex(mSoundPool.load(context, R.raw.btn_1, 1));
			((DialpadButton)getButton(R.id.dialpad_btn_2)).setSoundIndex(mSoundPool.load(context, R.raw.btn_2, 1));
			((DialpadButton)getButton(R.id.dialpad_btn_3)).setSoundIndex(mSoundPool.load(context, R.raw.btn_3, 1));
			((DialpadButton)getButton(R.id.dialpad_btn_4)).setSoundIndex(mSoundPool.load(context, R.raw.btn_4, 1));
			((DialpadButton)getButton(R.id.dialpad_btn_5)).setSoundIndex(mSoundPool.load(context, R.raw.btn_5, 1));
			((DialpadButton)getButton(R.id.dialpad_btn_6)).setSoundIndex(mSoundPool.load(context, R.raw.btn_6, 1));
			((DialpadButton)getButton(R.id.dialpad_btn_7)).setSoundIndex(mSoundPool.load(context, R.raw.btn_7, 1));
			((DialpadButton)getButton(R.id.dialpad_btn_8)).setSoundIndex(mSoundPool.load(context, R.raw.btn_8, 1));
			((DialpadButton)getButton(R.id.dialpad_btn_9)).setSoundIndex(mSoundPool.load(context, R.raw.btn_9, 1));
			((DialpadButton)getButton(R.id.dialpad_btn_ast)).setSoundIndex(mSoundPool.load(context, R.raw.btn_ast, 1));
			((DialpadButton)getButton(R.id.dialpad_btn_hash)).setSoundIndex(mSoundPool.load(context, R.raw.btn_hash, 1));
			// set new sound pool for the buttons
			setSoundPool();
		}
	}

	/**
	 * Sets new SoundPool for the buttons
	 */
	protected void setSoundPool()
	{
		// Only backspace is skipped, so balance and call are cast to DialpadButton and get the
		// pool too.
		for(int id:mBbuttonId)
			if(id != R.id.dialpad_btn_bckspace)
				((DialpadButton)getButton(id)).setSoundPool(mSoundPool);
	}

	/**
	 * Sets null SoundPool to the buttons. You cannot play sounds while SoundPool is null.
	 */
	protected void releaseSoundPool()
	{
		for(int id:mBbuttonId)
			if(id != R.id.dialpad_btn_bckspace)
				((DialpadButton)getButton(id)).setSoundPool(null);
	}

	private void releaseSounds()
	{
		if(mSoundPool != null)
		{
			// Buttons are detached from the pool before it is released, then the field is nulled
			// so initSounds can build a new one.
			releaseSoundPool();
			mSoundPool.release();
			mSoundPool = null;
		}
	}

	public void setOnlyDigits(boolean onlyDigits)
	{
		this.mOnlyDigits = onlyDigits;
		// Swapping the character sets relinks every key except backspace through setCharacters.
		setCharacters(onlyDigits ? DIGITS : CHARACTERS);
	}

	public void setVibration(boolean vibrate)
	{
		if(vibrate)
			DialpadButton.setVibrator((Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE));
		else
			DialpadButton.setVibrator(null);
	}

	public void setSounds(boolean sound)
	{
		if(sound)
		{
			initSounds();
		}
		else
		{
			releaseSounds();
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// After detach no listener events go out, and with the handler nulled
		// handleCheckRateAvailable stays false.
		mListener = null;
		unRegisterRate();
	}

	public void unRegisterRate()
	{
		if(mCheckRateHandler != null)
		{
			mCheckRateHandler.unregisterListener(this);
			mCheckRateHandler = null;
		}
	}

	public void setListener(DialpadListener listener)
	{
		this.mListener = listener;

	}

	public void setNumber(final String number)
	{
		String countryCode = VippieApplication.getSettings().getCoutryCode();
		String formated = PhoneNumberVippie.formatNumber(number, countryCode);
		// Like a key press, the shown result is cleared and a check scheduled, but the listener
		// gets ACTION_NEW (2).
		mNumberView.setText(formated);
		// The set number is looked up like a typed one, after the typing pause.
		mDialpadCheckrate.setText("");
		mLastUser.setSearchInProgress(true);
		startCheckRate(null);
		if(mListener != null)
			mListener.onNumberChanged(formated, 2);
	}

	public String getNumber()
	{
		// The number is always derived from the displayed, formatted text.
		return PhoneNumberVippie.normalize(mNumberView.getText().toString());
	}

	public String getNonFormattedNumber()
	{
		return mNumberView.getText().toString();
	}

	public String getPreparedDialpadNumber()
	{
		String dialpadNumber = PhoneNumberVippie.normalizeNumber(getNumber());
		return dialpadNumber;
	}

	public void clearNumber()
	{
		// The pending check is removed first; setNumber("") then notifies ACTION_NEW and this
		// method adds ACTION_REMOVE, so the listener hears twice.
		mHandler.removeMessages(MSG_SCHEDULE_CHECK);
		setNumber("");
		mDialpadCheckrate.setVisibility(View.INVISIBLE);
		if(mListener != null)
		{
			mListener.onNumberChanged("", 1);
		}
	}

	protected final void checkRate(final String prepare)
	{
		// Guard for empty input; startCheckRate always sends a non-empty "int" string.
		if(prepare == null || prepare.length() == 0)
			return;

		// check only if there is no result for this number yet or nothing is shown; a number that
		// is not a user's gets its rate checked from onNotFoundVippieByNb
		if(!mLastUser.alreadyHaveResultForNumber(prepare)
			|| StringUtils.isNullOrEmpty(mDialpadCheckrate.getText().toString()))
		{
			if(mcheckForVippieEnabled)
				checkNumberForVippie.checkForVippie(prepare);
			else
				fireCheckRate(prepare);
		}
	}

	private void fireCheckRate(final String prepare)
	{
		try
		{
			// Any failure reading settings or sending the check is only logged.
			AndroidSettings settings = VippieApplication.getSettings();

			if(mCheckRateHandler != null)
				mCheckRateHandler.check(getContext(), settings.getUserName(), settings.getPassword(), prepare);
			Log.d("Dialpad Checkrate message sent");
		}
		catch(Exception e)
		{
			Log.e(e);
		}
	}

	@Override
	public void onCheckRate(final ICheckRateHandler.RateInfo rateInfo, String methodType)
	{
		String dialpadNumber = getPreparedDialpadNumber();

		// The reply's prefix is the checked "int" number; its digits must be the number now in the
		// dialpad, so a reply for an older number is dropped.
		if(dialpadNumber.equals(rateInfo.mPrefix.replaceAll("[^\\d.]", "")))
		{
			// An empty rate leaves the line untouched, but the listener still gets the result
			// below.
			if(!"".equals(rateInfo.mRate))
			{
				if(PhoneNumberVippie.normalizeNumber(getNumber()).length() >= MIN_CHECKRATE_NUMBERS_COUNT)
				{
					String textRate = Money.getFormatedValueCurrency(rateInfo.mRate);
					String n_per_min = getResources().getString(R.string.dialpad_rate_suffix);
					// Gives "<formatted rate> <suffix>", followed by " - <destination>" when a
					// destination is given.
					String toDialPad = String.format(DIALPAD_RATE_FORMAT, textRate, n_per_min);
					if(TextUtils.isEmpty(rateInfo.mDestination))
					{
						mDialpadCheckrate.setText(toDialPad);
					}
					else
					{
						mDialpadCheckrate.setText(toDialPad + " - " + rateInfo.mDestination);
					}
					mDialpadCheckrate.setVisibility(View.VISIBLE);
				}
			}

			if(mListener != null)
			{
				mListener.onRateResult(rateInfo);
			}
		}
		else
		{
			Log.d("Dialpad: Old checkrate, blocked");
		}
	}

	@Override
	public void onError()
	{
	}

	public static interface DialpadListener
	{
		/**
		 * This class passes 0, 1 and 2 to onNumberChanged.
		 */
		public static final int ACTION_INSERT = 0;
		public static final int ACTION_REMOVE = 1;
		public static final int ACTION_NEW = 2;
		public static final int ACTION_CALL = 3;

		/**called if some button was pressed*/
		void onKeyPressed(int keyCode);

		void onNumberChanged(String number, int action);

		void onVoiceMail();

		void onHideDialpad();

		void onRateResult(ICheckRateHandler.RateInfo rateInfo);

		void isVippieNumber(boolean isVippieNumber);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.dialer_dialpad;
	}
}
