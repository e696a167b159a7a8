/*
 * Runs the sign-up step where the user enters the verification code texted to their number.
 * newInstance stores a RegistrationNumber in the fragment arguments. onViewCreated reads it back
 * and wires up the code field and the call and resend buttons. Every submit, call or resend is
 * forwarded to the hosting SignUpActivity, and is dropped when the host is any other activity. On
 * resume a code may be prefilled from the SMS inbox, and on pause a content observer is
 * unregistered on KitKat and later. The nested SMSObserver picks the newest matching inbox message
 * and posts a debounced message 5 to its handler, and ActivationSmsHandler pulls the digits out of
 * that message into the field.
 */
package unique.packagename.registration.signup.fragment;

import android.annotation.TargetApi;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;
import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class SignUpCodeFragment extends Fragment {
	/**
	 * Bundle key that newInstance writes and onViewCreated reads, so both must use this same
	 * constant.
	 */
	private static final String KEY_REGISTRATION_NUMBER = "KEY_REGISTRATION_NUMBER";

	private RegistrationNumber registrationNumber;

	private SMSObserver smsObserver;
	private PinEntryEditText codeEditText;

	/**
	 * Use this factory to create the fragment: onViewCreated calls getArguments().getParcelable
	 * with no null check, so a fragment built without arguments fails there.
	 */
	public static SignUpCodeFragment newInstance(RegistrationNumber registrationNumber) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_REGISTRATION_NUMBER, registrationNumber);

		SignUpCodeFragment fragment = new SignUpCodeFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sign_up_code_fragment, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Must run before setupListeners and setupDescription, because setupDescription
		// dereferences registrationNumber.preparedNumber right away and the listeners capture the
		// field.
		registrationNumber = getArguments().getParcelable(KEY_REGISTRATION_NUMBER);

		setupListeners(view);
		setupDescription(view);

		// Assigned here and used later by readActivationCodeFromInbox in onResume, which the
		// fragment lifecycle calls after onViewCreated.
		codeEditText = (PinEntryEditText) view.findViewById(R.id.code);
		codeEditText.focus();
		codeEditText.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
			@Override
			public void onPinEntered(CharSequence str) {
				// Auto-submits only when exactly four characters were entered; any other length
				// waits for the keyboard send action.
				if (str.length() == 4) {
					sendCode(registrationNumber);
				}
			}
		});

		codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;

				// The keyboard send action submits whatever text is present, whatever its length.
				// Returning true consumes the action; other actions return false so default
				// handling continues.
				if(actionId == EditorInfo.IME_ACTION_SEND) {
					sendCode(registrationNumber);
					result = true;
				}

				return result;
			}
		});
	}

	private void setupDescription(View view) {
		// The plus sign is added here, so preparedNumber is expected without one; for example,
		// 15551234 is shown as +15551234.
		String e164FormattedPhoneNumber = "+" + registrationNumber.preparedNumber;

		TextView description = (TextView) view.findViewById(R.id.description);
		description.setText(getString(R.string.sign_up_a_text_message_has_sent_to, e164FormattedPhoneNumber));
	}

	private void setupListeners(View view) {
		view.findViewById(R.id.request_a_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registrationCall(registrationNumber);
			}
		});

		view.findViewById(R.id.resend_a_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireSendSms(registrationNumber);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// The inbox is read only when the activity reports an SMS was sent to this number, so
		// a fresh screen does not pick up an older code.
		if (getActivity() instanceof SignUpActivity) {
			if (((SignUpActivity) getActivity()).wasSmsSent(registrationNumber.preparedNumber)) {
				readActivationCodeFromInbox();
			}
		}

		registerActivationCodeReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();

		unRegisterActivationCodeReceiver();
	}

	private void registerActivationCodeReceiver() {
	}

	private void readActivationCodeFromInbox() {
		ActivationCodeFromSms activationCodeFromSms = new ActivationCodeFromSms();
		String activationCode = activationCodeFromSms.readActivationCodeFromInbox(getActivity());

		// A null result means no code was found, and then the field and the toast are both left
		// alone.
		if (activationCode != null) {
			codeEditText.setText(activationCode);

			Toast.makeText(getActivity(), getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT).show();
		}
	}

	private void unRegisterActivationCodeReceiver() {
		try {
			// Telephony.Sms and SMSObserver need KitKat, so older devices skip this call. Any
			// exception is logged so onPause never throws.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getActivity().getContentResolver().unregisterContentObserver(smsObserver);
			}
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
		}
	}

	private void sendCode(RegistrationNumber registrationNumber) {
		// Sends the current field text, not the string passed to the pin listener.
		if (getActivity() instanceof SignUpActivity) {
			((SignUpActivity) getActivity()).sendCode(registrationNumber, codeEditText.getText().toString());
		}
	}

	private void registrationCall(RegistrationNumber registrationNumber) {
		if (getActivity() instanceof SignUpActivity) {
			((SignUpActivity) getActivity()).registrationCall(registrationNumber);
		}
	}

	private void fireSendSms(RegistrationNumber registrationNumber) {
		if (getActivity() instanceof SignUpActivity) {
			((SignUpActivity) getActivity()).fireSendSms(registrationNumber);
		}
	}

	/**
	 * Only for >= Kitkat
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public class SMSObserver extends ContentObserver {

		private final Handler handler;
		/**
		 * Body of the newest matching SMS; it stays an empty string until a match is found, and
		 * ActivationSmsHandler reads it.
		 */
		private String lastMessage = "";
		/**
		 * Lower bound on the SMS date. It is set lazily on the first onChange and cleared by
		 * resetCurrentTime, so the next change takes a fresh bound.
		 */
		private Date currentTime = null;

		public SMSObserver(Handler handler) {
			super(handler);
			this.handler = handler;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// The app's visible label is used as the sender address the query must match.
			String label = getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString();

			if (currentTime == null) {
				currentTime = Calendar.getInstance().getTime();
			}

			// Selects inbox messages whose address equals the label and whose date in milliseconds
			// is later than currentTime, newest first. Both values are bound as selection
			// arguments.
			Cursor cursor = getActivity().getContentResolver().query(Telephony.Sms.CONTENT_URI,
					new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.PERSON, Telephony.Sms.DATE, Telephony.Sms.BODY, Telephony.Sms.TYPE, Telephony.Sms.READ, Telephony.Sms.SEEN, Telephony.Sms.STATUS},
					Telephony.Sms.TYPE + " = " + Telephony.Sms.MESSAGE_TYPE_INBOX + " AND " + Telephony.Sms.ADDRESS + " = ? AND " + Telephony.Sms.DATE + " > ?", new String[]{label, String.valueOf(currentTime.getTime())}, Telephony.Sms.DATE + " DESC");

			android.util.Log.e("TESTY", "wlazlo w observer");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// Because of DATE DESC the first row is the newest message, and index 3 is
					// BODY by its position in the projection.
					cursor.moveToFirst();
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("sms", cursor.getString(3));
					msg.setData(data);
					lastMessage = cursor.getString(3);

					// Debounces a burst of changes: each call drops any pending message 5 and
					// reposts it, so changes less than 500 ms apart produce one message, sent 500
					// ms after the last change.
					handler.removeMessages(5);
					handler.sendEmptyMessageDelayed(5, 500);
				}
				// Closed whether or not any rows matched.
				cursor.close();
			}
		}

		public String getLastMessage() {
			return lastMessage;
		}

		public void resetCurrentTime() {
			currentTime = null;
		}
	}

	public class ActivationSmsHandler extends Handler {

		public ActivationSmsHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Clears the observer's lower bound, so the next change measures against a new time.
			smsObserver.resetCurrentTime();

			// Matches the fixed prefix, one space, then a run of digits. For a body such as "...
			// is: 4821 thanks", group 1 is "4821".
			Pattern p = Pattern.compile(String.format(".*%s ([0-9]+).*", "Your WhizXpress code is:"));
			Matcher m = p.matcher(smsObserver.getLastMessage());

			String c = null;
			if (m.find() && m.groupCount() == 1) {
				c = m.group(1);
				Log.d("Found the pattern in SMS");
			} else {
				Log.d(String.format("Not found the pattern in SMS, groups: %s", m.groupCount()));
			}

			if (c != null && !"".equals(c)) {
				codeEditText.setText(c);

				Toast.makeText(getActivity(), getResources().getText(R.string.account_activation_sms_received), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
