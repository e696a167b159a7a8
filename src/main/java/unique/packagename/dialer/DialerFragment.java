/*
 * Runs a dialpad screen. Each edit of the number goes from the Dialpad widget through
 * DialpadListener into messages for mHandler, which show or hide the add-contact icon and move the
 * country spinner to match the number's prefix. The spinner also works the other way: choosing a
 * country rewrites the number with that country's calling code, and choosing position 0 switches
 * on local mode. Pressing call either dials at once or checks the dialpad's lookup of a SIP
 * account for the number and lets buddyDialog offer a free call, a video call, a paid call or an
 * SMS invite. The balance button shows the balance passed to a listener registered with the
 * application's balance handler, refreshed when the view is created and on each resume.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.features.balance.Balance;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.registration.CountryAdapter;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.StringUtils;

public class DialerFragment extends BaseDialerFragment {
	private Activity mActivity;
	private IBalanceHandler mBalanceHandler;
	private Dialpad mDialpad;
	private ImageView mAddIcon;
	private Spinner mCountriesSpinner;
	private Button mBalanceButton;
	private CountryAdapterDialpad mCountriesAdapter;
	private PhoneBookActionsHandler mPhoneBookActionHandler;
	/**
	 * Only the balance callback does anything. It posts the formatted text to mHandler instead of
	 * touching the button itself, and errors and bonus lists are ignored.
	 */
	private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {

		@Override
		public void onBalance(final Balance balance) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));
		}

		@Override
		public void onError() {
		}

		@Override
		public void onBonus(CopyOnWriteArrayList<BonusItem> bonuses) {
		}
	};
	/**
	 * Message codes for mHandler. Each one matches a case in handleMessage, so the values only
	 * need to differ from one another.
	 */
	private static final int MSG_SET_BALANCE = 5;
	private static final int MSG_SHOW_NUMBER_ACTIONS = 7;
	private static final int MSG_HIDE_NUMBER_ACTIONS = 9;
	private static final int MSG_GET_BALANCE = 10;
	private static final int MSG_SET_NUMBER = 11;

	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * creates the fragment, which lets the cases below update views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_SET_BALANCE:

				final String balance = (String) msg.obj;
				// A balance can arrive after the fragment is detached. Without this check,
				// getActivity and getString inside prepareBalanceBtnText would have no host to
				// use.
				if (isAdded()) {
					SpannableString s = prepareBalanceBtnText(balance);
					mBalanceButton.setText(s, TextView.BufferType.SPANNABLE);
				}
				break;
			case MSG_SHOW_NUMBER_ACTIONS:
				mAddIcon.setVisibility(View.VISIBLE);
				// Both show and hide also run changeNumber, so every edit of the number re-syncs
				// the country spinner.
				changeNumber();
				break;
			case MSG_HIDE_NUMBER_ACTIONS:
				mAddIcon.setVisibility(View.INVISIBLE);
				changeNumber();
				break;
			case MSG_GET_BALANCE:
				final IBalanceHandler b = VippieApplication.getFeaturesManager().getBalanceHandler();
				if (b != null)
					b.check(getActivity(), IBalanceHandler.OnAction.REFRESH);
				break;
			case MSG_SET_NUMBER:
				String number = (String) msg.obj;
				mDialpad.setNumber(number);
				break;
			default:
				break;
			}
		}

		// On low-density screens only the bare balance is shown. Above that the text is the label,
		// a colon, a newline and the balance, with the violet colour starting at state.length()+1,
		// which is the newline. For example, "Balance" (7 chars) and "5.00" give "Balance:\n5.00",
		// coloured from index 8. At default density the label and colon (0..8) shrink to 0.7; on
		// denser screens the balance grows to 1.2 instead.
		private SpannableString prepareBalanceBtnText(String balance) {
			DisplayMetrics met = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(met);
			String state = getString(R.string.msg_account_state);
			SpannableString s = new SpannableString(balance);
			if (met.densityDpi > DisplayMetrics.DENSITY_LOW) {
				// add line break and colour only above low density
				s = new SpannableString(state + ":\n" + balance);
				s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.vippie_violet)), state.length() + 1,
						s.length(), 0);

				if (met.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
					s.setSpan(new RelativeSizeSpan((float) 0.7), 0, state.length() + 1, 0);
				} else {

					s.setSpan(new RelativeSizeSpan((float) 1.2), state.length() + 1, s.length(), 0);
				}
			}
			return s;
		}
	};

	/**
	 * Index of the selected spinner item in mCountriesAdapter. Position 0 stands for local mode,
	 * which has no country prefix.
	 */
	private int mCurrentPosition = 0;

	private BuddyDialog buddyDialog;
	/**
	 * Time the searching state was shown in buddyDialog. DialpadListener.handleMsg measures its
	 * 2.5 s minimum delay from this time.
	 */
	private long showSearchMessageTime;
	private DialpadListener mDialpadListener = new DialpadListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mActivity = getActivity();
		// buddyDialog must exist before any dialpad callback, because handleVippieCheckAndCall and
		// the listener use it.
		initDialog();

		mDialpad = (Dialpad) v.findViewById(R.id.dialer_dialpad);
		mDialpad.setListener(mDialpadListener);

		mAddIcon = (ImageView) v.findViewById(R.id.add_contact_icon);

		mCountriesSpinner = (Spinner) v.findViewById(R.id.country_spinner);
		mCountriesAdapter = new CountryAdapterDialpad(mActivity);
		mCountriesSpinner.setAdapter(mCountriesAdapter);

		mBalanceButton = (Button) v.findViewById(R.id.dialpad_btn_balance);
		mBalanceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AccountFragmentActivity.class));

			}
		});

		mAddIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = getNumber();
				contactAdd(number);

			}
		});

		mCountriesSpinner.setOnItemSelectedListener(mCountriesSpinnerSelectedListener);

		// A number in the launching intent's data URI is shown without its first four characters,
		// so "tel:123" becomes "123".
		if (getActivity().getIntent().getData() != null) {
			String number = getActivity().getIntent().getData().toString();
			mDialpad.setNumber(number.substring(4));
		} else {
			mDialpad.setNumber("");
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Registration may already be running before this view exists, so its start callback is
		// invoked here by hand.
		if (getSipManager().isRegistering()) {
			onRegistrationStarted();
		}

		// Shows any cached balance at once; the MSG_GET_BALANCE message below then asks for a
		// fresh one.
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
		if (mBalanceHandler != null) {
			mBalanceHandler.registerListener(mBalanceListener);
			Balance b = mBalanceHandler.getCurrentBalance();
			if (b != null)
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, b.getFormatedBalance()));
		}

		mHandler.sendEmptyMessage(MSG_GET_BALANCE);

	}

	private String getNumber() {
		return mDialpad.getNumber();
	}

	@Override
	public void onResume() {
		super.onResume();

		Settings s = VippieApplication.getSettings();

		// These settings are read again on every resume because onPause switches vibration and
		// sounds off.
		mDialpad.setVibration(s.isButtonsVibrationEnabled());
		mDialpad.setSounds(s.isDialpadButtonsToneEnabled());
		mDialpad.cancelAllButtons(false);
		checkBalance();
		// The listener is registered here as well as in onViewCreated, and it is removed only in
		// onDestroy.
		if (mBalanceHandler != null) {
			mBalanceHandler.registerListener(mBalanceListener);
			Balance b = mBalanceHandler.getCurrentBalance();
			if (b != null)
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, b.getFormatedBalance()));
		}

		mHandler.sendEmptyMessage(MSG_GET_BALANCE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Silences the dialpad and releases any pressed keys while the screen is hidden.
		mDialpad.setVibration(false);
		mDialpad.setSounds(false);
		mDialpad.cancelAllButtons(true);
	}

	@Override
	public void onDestroy() {
		if (mBalanceHandler != null) {
			mBalanceHandler.unregisterListener(mBalanceListener);
			mBalanceHandler = null;
		}

		super.onDestroy();
	}

	/**
	 * A non-empty number is stored as the last number dialed and then routed: local mode dials it
	 * directly, emergency numbers are dialed without the lookup, and every other number goes
	 * through handleVippieCheckAndCall. Pressing call on an empty dialpad instead refills it with
	 * the last stored number.
	 */
	private void callFromDialpad() {
		Log.d(
				"DialerActivity: callFromDialpad: getSipForNumber: "
						+ mDialpad.getSipForNumber(getNumber()));
		if (mDialpad != null) {

			String number = getNumber();

			AndroidSettings s = VippieApplication.getSettings();
			if (!TextUtils.isEmpty(number)) {
				s.setLastNumberFromDialpad(number);

				// An emergency number is not looked up: makeDialpadCall hands it to the phone at once.
				if (localNumberMode) {
					makeDialpadCall(getNumber(), number, localNumberMode);
				} else if (EmergencyNumbers.isEmergencyNumner(number)) {
					makeDialpadCall(localNumberMode ? "+" + number : number, mDialpad.getNonFormattedNumber());
				} else {
					handleVippieCheckAndCall(number);
				}
			} else {
				mDialpad.setNumber(s.getLastNumberFromDialpad());
			}
		}
	}

	/**
	 * Tests the prefixes in the order written. A leading "+", "000", "00" or "0" is removed, while
	 * numbers containing "*" or starting with "01" come back unchanged. For example, "0048601"
	 * gives "48601", "+44" gives "44" and "0123" stays "0123".
	 */
	public String vippieParseStandardForLocal(String number, String country_code) {
		final String numbertemp = number;

		if (numbertemp.contains("*")) {
			return number;
		}

		if (numbertemp.startsWith("+")) {
			number = numbertemp.substring(1);
		} else if (numbertemp.startsWith("000")) {
			number = numbertemp.substring(3);
		} else if (numbertemp.startsWith("00")) {
			number = numbertemp.substring(2);
		} else if (numbertemp.startsWith("01")) {
			return number;
		} else if (numbertemp.startsWith("011")) {
			number = numbertemp.substring(3);
		} else if (numbertemp.startsWith("0")) {
			number = numbertemp.substring(1);
		} else if (numbertemp.startsWith("044")) {
			return number;
		}

		return number;
	}

	/**
	 * Numbers become show or hide messages for mHandler, the call key starts callFromDialpad, and
	 * lookup results are forwarded to buddyDialog's handler.
	 */
	class DialpadListener implements Dialpad.DialpadListener {
		@Override
		public void onNumberChanged(String number, int cursorPos) {
			if (number.length() > 0) {
				mHandler.sendEmptyMessage(MSG_SHOW_NUMBER_ACTIONS);
			} else {
				mHandler.sendEmptyMessage(MSG_HIDE_NUMBER_ACTIONS);
			}
		}

		@Override
		public void onVoiceMail() {
			callVoiceMail();

		}

		@Override
		public void onKeyPressed(int keyCode) {
			switch (keyCode) {
			case R.id.dialpad_btn_dialer_call:
				callFromDialpad();
				break;

			default:
				break;
			}
		}

		@Override
		public void isVippieNumber(final boolean isVippieNumber) {
			// A positive lookup while the dialog is open sends what=1, the same code
			// handleVippieCheckAndCall uses for a known account.
			if (isVippieNumber) {
				if (buddyDialog != null && buddyDialog.isShowing()) {
					Message m = new Message();
					m.what = 1;
					handleMsg(m);
				}
			}
		}

		@Override
		public void onHideDialpad() {

		}

		private void handleMsg(Message m) {
			if (buddyDialog != null && buddyDialog.isShowing()) {
				// The delay is 2500 ms minus the time since the searching state appeared, floored
				// at zero. Shown 1000 ms ago gives 1500 ms; shown 3000 ms ago sends at once. So a
				// result never replaces the searching state before 2.5 s.
				long delay = 2500L - (System.currentTimeMillis() - showSearchMessageTime);
				buddyDialog.getHandler().sendMessageDelayed(m, delay <= 0L ? 0L : delay);
			}
		}

		@Override
		public void onRateResult(final ICheckRateHandler.RateInfo ri) {
			if (buddyDialog != null) {
				// Fills the localized template with the app name and the formatted rate, then
				// sends the text as what=2 to label the paid-call option.
				String button_title = String.format(String.format(
						getString(R.string.dialer_msg_number_non_vippie), getString(R.string.app_name),
						Money.getFormatedValueCurrency(ri.mRate)));
				final Message mm = new Message();
				mm.what = 2;
				mm.obj = button_title;
				handleMsg(mm);
			}
		}

	}

	/**
	 * Works from the dialpad's lookup result for the number. If the user is registered, a search
	 * is still running and the lookup says "sip_not_found", the dialog shows its searching state
	 * (what=0) and the time is noted. A number with no account, or one marked as a non-user, is
	 * dialed as a paid call. Any other value is treated as an account, and the dialog opens with
	 * what=1.
	 */
	private void handleVippieCheckAndCall(String number) {// check whether the number
															// belongs to a Vippie user
		if (VippieApplication.getSipManager().isRegistered() && mDialpad.isSearchingInProgress()
				&& mDialpad.getSipForNumber(number).equals("sip_not_found")) {
			showSearchMessageTime = System.currentTimeMillis();
			buddyDialog.getHandler().sendEmptyMessage(0);
		} else if (mDialpad.getSipForNumber(number).equals("sip_not_found")
				|| mDialpad.getSipForNumber(number).equals("non_vippie_user")) {
			makeDialpadCall(number, mDialpad.getNonFormattedNumber());
		} else {
			Log.d("DialerActivity: smake free call to : " + mDialpad.getSipForNumber(number));
			buddyDialog.getHandler().sendEmptyMessage(1);
			buddyDialog.show();
		}
	}

	/**
	 * Each action reads the number from the dialpad when it is chosen, not when the dialog opened.
	 * Free calls build a SIP URI from the account found for that number, then clear the dialpad's
	 * remembered user.
	 */
	private void initDialog() {
		buddyDialog = new BuddyDialog(mActivity, new BuddyDialog.IBuddyDialog() {

			@Override
			public void makePaidCall() {
				makeDialpadCall(getNumber(), mDialpad.getNonFormattedNumber());
			}

			@Override
			public void makeFreeVideoCall() {
				SipUri sipUri = new SipUri(mDialpad.getSipForNumber(getNumber()), "",
						mDialpad.getNonFormattedNumber(), "");
				CallActivity.makeOutgoingCall(mActivity, sipUri.buildFormattedUri(), true);
				mDialpad.clearLastUser();
			}

			@Override
			public void makeFreeCall() {
				SipUri sipUri = new SipUri(mDialpad.getSipForNumber(getNumber()), "",
						mDialpad.getNonFormattedNumber(), "");
				CallActivity.makeOutgoingCall(mActivity, sipUri.buildFormattedUri(), false);
				mDialpad.clearLastUser();
			}

			@Override
			public void inviteBySMS() {
				new TellFriendUtils(mActivity).tellBySms(getNumber());
			}
		});
	}

	@Override
	public String getName(Context c) {
		return c.getString(R.string.more_dialpad);
	}

	/**
	 * Sends the registration action, while MSG_GET_BALANCE sends REFRESH.
	 */
	private void checkBalance() {
		if (mBalanceHandler != null)
			mBalanceHandler.check(getActivity(), IBalanceHandler.OnAction.ON_REGISTRATION, "");
	}

	/**
	 * Empty here; a subclass can override it to handle the voicemail key.
	 */
	protected void callVoiceMail() {

	}

	private void contactAdd(String number) {
		// The handler is kept so that onActivityResult can pass the contact editor's result back
		// to it.
		mPhoneBookActionHandler = new PhoneBookActionsHandler.AddNewContactAction().setData(number, null).perform(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mPhoneBookActionHandler != null) {
			mPhoneBookActionHandler.handleActivityResult(this, requestCode, resultCode, data);
		}
	}

	// disable/enable local mode
	private boolean localNumberMode = false;
	/**
	 * Spinner calls onItemSelected once for its first layout. This flag lets that first call pass
	 * without rewriting the number.
	 */
	private boolean firstTimeSpinnerSelected = false;

	private AdapterView.OnItemSelectedListener mCountriesSpinnerSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Log.e("DialerFragment: on spiner item" + position);
			if (firstTimeSpinnerSelected) {
				mCurrentPosition = position;
				changeCountry(position);
			} else {
				firstTimeSpinnerSelected = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			mCurrentPosition = 0;
		}

	};

	/**
	 * Position 0 turns on local mode with an empty prefix. An empty number, or one that normalizes
	 * to fewer than 5 characters, becomes "+" and the code in international mode (a "(+48)" item
	 * gives "+48"), while local mode keeps it. When a country code is found, the code is swapped:
	 * a prefix "+" with national part "2071" and item "(+48)" gives "+482071". A number without a
	 * code gets "+" and the code added in front.
	 */
	private void changeCountry(int position) {

		String number = mDialpad.getNumber();
		String countryCode;
		String nationalNumber;
		String prefix;
		Log.d("DialerFragment changeCountry number " + number + " position " + position);
		localNumberMode = (position == 0);
		String predestinationNumber = getChosenCountryPrefix();
		String normNumber = PhoneNumberVippie.normalizePrefix(number, "", "");
		if (number.isEmpty() || normNumber.length() < 5) {
			// if there is no number with valid prefix
			if (!localNumberMode) {
				predestinationNumber = "+" + predestinationNumber;
			} else {
				predestinationNumber = number;
			}
			mDialpad.setNumber(predestinationNumber);
			return;
		}
		countryCode = PhoneNumberVippie.getCountryCodeFromNumber(number);
		Log.d("DialerFragment countryCodeDialpad " + countryCode);
		if (countryCode != null) {
			// if there is number with valid prefix
			prefix = PhoneNumberVippie.getPrefix(number);
			nationalNumber = PhoneNumberVippie.getNationalNumber(number);
			if (!localNumberMode) {
				predestinationNumber = prefix + predestinationNumber + nationalNumber;
			} else {// localNumberMode true
				predestinationNumber = predestinationNumber + nationalNumber;
			}
		} else {
			// if there is number without prefix
			if (!localNumberMode) {
				predestinationNumber = "+" + predestinationNumber + number;
			} else {
				predestinationNumber = number;
			}
		}
		mDialpad.setNumber(predestinationNumber);

	}

	/**
	 * Removes the spinner listener while the selection is moved from code and puts it back on each
	 * path. In local mode nothing else changes. In international mode, a number with no prefix
	 * selects the user's own country; otherwise the spinner moves to the country matched from the
	 * number, or is hidden when none matches.
	 */
	private void changeNumber() {
		mCountriesSpinner.setOnItemSelectedListener(null);
		String number = mDialpad.getNumber();
		if (!localNumberMode) {// international mode
			if (number.isEmpty() || PhoneNumberVippie.getPrefix(number).isEmpty()) {
				mCountriesSpinner.setVisibility(View.VISIBLE);
				setDefaultFlag();
				mCountriesSpinner.setOnItemSelectedListener(mCountriesSpinnerSelectedListener);
				return;
			}
			AndroidSettings settings = VippieApplication.getSettings();
			String userCountryCode = settings.getCoutryCode();

			String iso = PhoneNumberVippie.getIsoFromNumber(number, userCountryCode);
			Log.d("DialerFragment changeNumber " + number + " userCountryCode: " + userCountryCode + " iso: " + iso
					+ " CountryCode " + PhoneNumberVippie.getCountryCodeFromNumber(number));
			if (iso != null) {
				mCountriesSpinner.setVisibility(View.VISIBLE);
				setCountryFromIso(iso, true);
			} else {
				mCountriesSpinner.setVisibility(View.INVISIBLE);
			}

		}
		mCountriesSpinner.setOnItemSelectedListener(mCountriesSpinnerSelectedListener);
	}

	private void setDefaultFlag() {
		AndroidSettings settings = VippieApplication.getSettings();
		String iso = settings.getCoutryIso();
		// An empty stored ISO falls back to the stored calling code.
		if (iso.isEmpty()) {// if no Iso is known then
							// set the country by its code
			String userCountryCode = settings.getCoutryCode();
			setCountryFromCc(userCountryCode, true);
		} else {
			setCountryFromIso(iso, true);
		}

	}

	protected void setCountryFromIso(String iso, boolean animate) {
		mCurrentPosition = findCountryPosByIso(iso);
		mCountriesSpinner.setSelection(mCurrentPosition, animate);
	}

	protected void setCountryFromCc(String cc, boolean animate) {
		mCurrentPosition = findCountryPosByCc(cc);
		mCountriesSpinner.setSelection(mCurrentPosition, animate);
	}

	/**
	 * Looks for the upper-cased ISO in brackets, so "pl" finds the first label containing "[PL]".
	 * An empty or unmatched ISO gives 0, the local-mode item.
	 */
	protected int findCountryPosByIso(String iso) {
		if (!iso.equals(""))
			for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
				if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase(Locale.ROOT) + "]")) {
					return i;
				}
			}
		return 0;

	}

	/**
	 * Takes the text between "(+" and the next ")" of the selected label, so "Poland (+48) [PL]"
	 * gives "48". Position 0 gives an empty prefix.
	 */
	private String getChosenCountryPrefix() {
		String countryPrefix = "";
		if (mCurrentPosition != 0) {
			String country = mCountriesAdapter.getItem(mCurrentPosition).toString();
			int start = country.indexOf("(+");
			int end = country.indexOf(")", start + 2);
			countryPrefix = country.substring(start + 2, end);
		}
		return countryPrefix;
	}

	/**
	 * Matches the "(+cc)" part of each label. When cc is empty or nothing matches, it returns -1,
	 * unlike the ISO search.
	 */
	protected int findCountryPosByCc(String cc) {
		if (!cc.equals(""))
			for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
				if (mCountriesAdapter.getItem(i).toString().contains("(+" + cc + ")")) {
					return i;
				}
			}
		return -1;
	}

	/**
	 * After filterCountries has run, getCount, getItem and getIso read from mFiltered instead of
	 * the base entries.
	 */
	public class CountryAdapterDialpad extends CountryAdapter {

		public class CountryItem {
			public CountryItem(String label, String iso) {
				this.label = label;
				this.iso = iso;
			}

			public final String label;
			public final String iso;
		}

		ArrayList<CountryItem> mFiltered;

		public CountryAdapterDialpad(Context context) {
			super(context);
		}

		private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";

		@Override
		public View getSpinnerView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.registration_spinner_item_dialpad, null);
			}
			updateFlag(convertView, (String) getItem(position));
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			// An empty filtered list falls back to the base items here, while getCount reports
			// zero for it.
			if (mFiltered != null && mFiltered.size() > 0) {
				return mFiltered.get(position).label;
			}

			return super.getItem(position);
		}

		/**
		 * ISO codes are known only for filtered items; otherwise the result is an empty string.
		 */
		public String getIso(int position) {
			if (mFiltered != null && mFiltered.size() > 0) {
				return mFiltered.get(position).iso;
			}

			return "";
		}

		@Override
		public int getCount() {
			if (mFiltered != null) {
				return mFiltered.size();
			}

			return super.getCount();
		}

		/**
		 * Captures the bracketed capitals after a word and a "(+code)" group. Because find() can
		 * start mid-label, "United Kingdom (+44) [GB]" still yields "GB".
		 */
		private static final String ISO_REGEXP = "\\w* \\(\\+\\w*\\) \\[([A-Z]*)\\]";

		/**
		 * Keeps only the countries whose ISO code is in the given set.
		 */
		public void filterCountries(Set<String> isos) {

			Pattern p = Pattern.compile(ISO_REGEXP);
			mFiltered = new ArrayList<CountryItem>(isos.size());

			for (int pos = 0; pos < mEntries.length; pos++) {
				String datum = mEntries[pos];

				Matcher m = p.matcher(datum);
				while (m.find()) {
					String iso = m.group(1);
					if (!StringUtils.isNullOrEmpty(iso)) {
						if (isos.contains(iso)) {
							mFiltered.add(new CountryItem(datum, iso));
						}
					}
				}
			}

			mFiltered.trimToSize();
		}
	}

}
