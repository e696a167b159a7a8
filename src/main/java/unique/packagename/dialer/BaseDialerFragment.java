/*
 * Dialer screen base that inflates the dialer layout, tracks the SIP manager's state and places
 * outgoing calls from the dialpad. In onCreate it takes the application-wide SIP manager and
 * registers a listener, and onDestroy unregisters it. The listener forwards open, close and
 * registration events to protected hooks that do nothing here, so subclasses override only the
 * ones they need. When the view is created, the hosting activity's intent decides whether the
 * fragment is in get-number mode. Both makeDialpadCall overloads send emergency numbers to a
 * native call. Other numbers become an external SipUri for CallActivity, except in get-number
 * mode.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.settings.SettingsManagerImpl;

public abstract class BaseDialerFragment extends VippieFragment {
	public static final String EXTRA_USER = "EXTRA_USER";
	public static final String EXTRA_PASS = "EXTRA_PASS";
	public static final String EXTRA_NUMBER = "NUMBER";
	public static final String ACTION_GET_NUMBER = "ACTION_GET_NUMBER";
	public static final String ACTION_RESTORE = "ACTION_RESTORE";
	public static final String ACTION_NO_SPLASH = "ACTION_NO_SPLASH";

	/**
	 * Only handleIntent sets this. While it is true, neither makeDialpadCall overload starts a SIP
	 * call, though emergency numbers are still dialed natively.
	 */
	private boolean mRequestNumber = false;
	private ISipManager mSipManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialer, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Later calls such as isRegistered and onDestroy use this reference without a null check,
		// so the application must return a manager here.
		mSipManager = VippieApplication.getSipManager();
		mSipManager.registerListener(mSipManagerListener);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The activity's launch intent is read again each time the view is created, so recreating
		// the view re-applies the mode.
		Intent intent = getActivity().getIntent();
		handleIntent(intent);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// This pairs with the registration in onCreate, so the shared manager keeps no reference
		// to this fragment's listener after it is destroyed.
		mSipManager.unregisterListener(mSipManagerListener);
	}

	protected void handleIntent(Intent intent) {
		// An intent with no action leaves the mode unchanged. Any other action resets it to false;
		// for example, ACTION_RESTORE gives false and ACTION_GET_NUMBER gives true.
		if (intent.getAction() != null) {
			mRequestNumber = false;
			String a = intent.getAction();
			if (a.equals(ACTION_GET_NUMBER)) {
				Log.i("Dialer.onNewIntent: GetNumberMode = true");
				mRequestNumber = true;
			}
		}
	}

	protected final ISipManager getSipManager() {
		return mSipManager;
	}

	protected final boolean isRegistered() {
		return mSipManager.isRegistered();
	}

	protected final boolean isTryingToRegister() {
		return mSipManager.isRegistering();
	}

	protected final void makeDialpadCall(String toDial ,String mContactName ) {

		// The emergency check comes before the get-number mode and SIP handling, so these numbers
		// always go to the native dialer and the method returns.
		if (EmergencyNumbers.isEmergencyNumner(toDial)) {
			VippieApplication.nativeCall(getActivity(),toDial);
			return;
		}

		Log.d("Call thru state: " + SettingsManagerImpl.getInstance().isCallThruEnabled());
		if (!mRequestNumber) {
			String s = toDial;

			if (PhoneNumberUtil.isPhoneNumber(s)) {
				s = String.valueOf(s);
			}

			//we always call out!!!
			SipUri su = new SipUri(s, "", mContactName, "");
			su.setExternal(true);

			CallActivity.makeOutgoingSipToGsmCall(getActivity(), su.buildFormattedUri(), null);
		}
	}


	/**
	 * This overload also needs call-thru to be disabled. The prefix picks the URI. For example,
	 * "+4412" or "004412" builds the SipUri from the dial string, while "4412" builds it from
	 * mContactName with the flag true and uses the special formatted form.
	 */
	protected final void makeDialpadCall(String toDial ,String mContactName, boolean paidCall ) {
		if (EmergencyNumbers.isEmergencyNumner(toDial)) {
			VippieApplication.nativeCall(getActivity(),toDial);
			return;
		}

		Log.d("Call thru state: " + SettingsManagerImpl.getInstance().isCallThruEnabled());
		if (!mRequestNumber && !SettingsManagerImpl.getInstance().isCallThruEnabled()) {
			String s = toDial;

			if (PhoneNumberUtil.isPhoneNumber(s)) {
				s = String.valueOf(s);
			}

			SipUri suri = null;

			if (s.startsWith("+") || s.startsWith("00")) {
				//we always call out!!!
				suri = new SipUri(s);
				suri.setExternal(true);
				CallActivity.makeOutgoingSipToGsmCall(getActivity(), suri.buildFormattedUri(), null);

			} else {
				suri = new SipUri(mContactName, true);
				suri.setExternal(true);
				CallActivity.makeOutgoingSipToGsmCall(getActivity(), suri.buildSpecialFormatedUri(), null);

			}		
		} else if (SettingsManagerImpl.getInstance().isCallThruEnabled()) {
		}
	}

	/**
	 * onReady and onAccounts are ignored, and the other four events are passed to the overridable
	 * hooks below.
	 */
	private ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {
		@Override
		public void onReady(ISipManager sipManager) {
		}

		@Override
		public void onOpen(ISipManager sipManager) {
			onSipManagerOpen();
		}

		@Override
		public void onClose(ISipManager sipManager) {
			onSipManagerClose();
		}

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
			BaseDialerFragment.this.onRegistrationStarted();
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int code, int faultCode, String faultString) {
			BaseDialerFragment.this.onRegistrationResult(code, faultCode, faultString);
		}

		@Override
		public void onAccounts(ISipManager sipManager) {
		}
	};

	/**
	 * The default hooks are empty, so a subclass that does not override them does not react to
	 * manager events.
	 */
	protected void onSipManagerOpen() {
	}

	protected void onSipManagerClose() {
	}

	protected void onRegistrationStarted() {
	}

	protected void onRegistrationResult(int code, int faultCode, String faultString) {
	}

	/**
	 * The number is parsed into a SipUri and handed to the application together with the constant
	 * 2.
	 */
	protected final void sendMessage(String number) {
		// TODO Handle properly formatted/unformatted
		SipUri uri = SipUri.parse(number);
		VippieApplication.handleNumber(uri, 2);
	}

	protected final void sendMessage(Contact contact) {
	}

	public void nop(View v) {
	}
}
