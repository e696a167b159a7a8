/*
 * Runs the whole sign-up and log-in flow in one activity that swaps fragments in a single
 * container and passes user actions to two handlers. One handler works from a phone number in two
 * steps: step one requests a code and step two sends it back. The other registers or logs in by
 * username. The activity is the number handler's listener, and an anonymous listener from
 * createSignUpByUsernameStateProvider serves the username handler. Most callbacks post their work
 * through runOnUiThread before touching dialogs, toasts or fragments. Both flows end in
 * setUserDataAndGo, which saves the account and replaces this task with Main.
 */
package unique.packagename.registration.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.registration.DeviceId;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.ISignUpByUsernameStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.registration.signup.fragment.LogInByUsernameFragment;
import unique.packagename.registration.signup.fragment.SignUpByLoginFragment;
import unique.packagename.registration.signup.fragment.SignUpByNumberFragment;
import unique.packagename.registration.signup.fragment.SignUpCodeFragment;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StringUtils;

public class SignUpActivity extends FragmentActivity implements ISignUpByNumberStateProvider {

	private static final String TAG = "FragmentActivity";
	/**
	 * Intent extra that picks the first screen. Its value is one of the two START_ constants, and
	 * an intent without it falls back to the phone-number screen.
	 */
	private static final String EXTRA_START_FRAGMENT = "EXTRA_START_FRAGMENT";

	private static final int START_PHONE_NUMBER_FRAGMENT = 0;
	private static final int START_EMAIL_OR_USERNAME_FRAGMENT = 1;

	/**
	 * Progress dialog of the number flow. Null means none is tracked, and both showProgressDialog
	 * and cancelProgressDialog rely on that to avoid stacking dialogs.
	 */
	private ProgressDialog mProgress;
	/**
	 * Starts as a plain Fragment so it is never null before the first openFragment call replaces
	 * it.
	 */
	private Fragment currentFragment = new Fragment();

	/**
	 * Both handlers are built in onCreate. The number handler is opened there and closed in
	 * onDestroy.
	 */
	private SignUpByNumberHandler signUpByNumberHandler;
	private SignUpByUsernameHandler signUpByUsernameHandler;

	/**
	 * Callers start the activity with one of these two intents so that onCreate knows which screen
	 * to show first.
	 */
	public static Intent newInstanceSignUpByPhoneNumber(Context context) {
		Intent intent = new Intent(context, SignUpActivity.class);
		intent.putExtra(EXTRA_START_FRAGMENT, START_PHONE_NUMBER_FRAGMENT);
		return intent;
	}

	public static Intent newInstanceSignUpByEmailOrUsername(Context context) {
		Intent intent = new Intent(context, SignUpActivity.class);
		intent.putExtra(EXTRA_START_FRAGMENT, START_EMAIL_OR_USERNAME_FRAGMENT);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sign_up_activity);
		signUpByNumberHandler = new SignUpByNumberHandler(this, this);
		// The number handler is opened with a device identifier before any fragment can reach
		// sendCode, fireSendSms or registrationCall.
		signUpByNumberHandler.open(DeviceId.generateVippieRegistrationLikeUdidNew(this));
		signUpByUsernameHandler = new SignUpByUsernameHandler(this,
				createSignUpByUsernameStateProvider());

		// A value matching neither constant opens no fragment, which leaves the container empty.
		switch (getIntent().getIntExtra(EXTRA_START_FRAGMENT, START_PHONE_NUMBER_FRAGMENT)) {
			case START_PHONE_NUMBER_FRAGMENT:
				openFragment(SignUpByNumberFragment.newInstance(), false);
				break;
			case START_EMAIL_OR_USERNAME_FRAGMENT:
				// The username screen starts with empty parameters and an empty number, since
				// nothing has been entered yet.
				openFragment(LogInByUsernameFragment.newInstance(
						new RegistrationParameters("", "", "", ""),
						new RegistrationNumber("", "")), false);
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Results for any other request code are ignored.
		if (requestCode != 5) {
			return;
		}
		// An empty result array takes the else branch below, which repeats the same set-up as a
		// full grant.
		if (grantResults.length > 0) {
			boolean permitted = true;
			// One denial is enough to clear permitted. For example, results {granted, denied}
			// finish the activity.
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					permitted = false;
				}
			}
			if (permitted) {
				// Opens the number handler again and builds a new username handler that replaces
				// the one from onCreate, then reopens the start screen.
				signUpByNumberHandler.open(DeviceId.generateVippieRegistrationLikeUdidNew(this));
				signUpByUsernameHandler = new SignUpByUsernameHandler(this,
						createSignUpByUsernameStateProvider());

				switch (getIntent().getIntExtra(EXTRA_START_FRAGMENT,
						START_PHONE_NUMBER_FRAGMENT)) {
					case START_PHONE_NUMBER_FRAGMENT:
						openFragment(SignUpByNumberFragment.newInstance(), false);
						break;
					case START_EMAIL_OR_USERNAME_FRAGMENT:
						openFragment(LogInByUsernameFragment.newInstance(
								new RegistrationParameters("", "", "", ""),
								new RegistrationNumber("", "")), false);
						break;
				}
			} else {
				finish();
			}
		} else {
			signUpByNumberHandler.open(DeviceId.generateVippieRegistrationLikeUdidNew(this));
			signUpByUsernameHandler = new SignUpByUsernameHandler(this,
					createSignUpByUsernameStateProvider());

			switch (getIntent().getIntExtra(EXTRA_START_FRAGMENT, START_PHONE_NUMBER_FRAGMENT)) {
				case START_PHONE_NUMBER_FRAGMENT:
					openFragment(SignUpByNumberFragment.newInstance(), false);
					break;
				case START_EMAIL_OR_USERNAME_FRAGMENT:
					openFragment(LogInByUsernameFragment.newInstance(
							new RegistrationParameters("", "", "", ""),
							new RegistrationNumber("", "")), false);
					break;
			}
		}
	}

	/**
	 * Replaces whatever sits in contentFragment. With addToBackStack true, Back restores the
	 * replaced fragment. commitAllowingStateLoss lets the commit go through even after the
	 * activity state was saved, but then the change may not survive a restore.
	 */
	private void openFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.contentFragment, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
		currentFragment = fragment;
	}

	public void openSignUpByNumberFragment() {
		openFragment(SignUpByNumberFragment.newInstance(), false);
	}

	public void openLogInByUsernameFragment(
			RegistrationParameters registrationParameters,
			RegistrationNumber registrationNumber) {
		openFragment(LogInByUsernameFragment.newInstance(
				registrationParameters, registrationNumber), false);
	}

	public void openSignUpByLoginFragment() {
		openFragment(SignUpByLoginFragment.newInstance(), false);
	}

	/**
	 * The code screen is the only one put on the back stack, so Back from it returns to the screen
	 * that asked for the code.
	 */
	public void openSignUpCodeFragment(RegistrationNumber registrationNumber) {
		openFragment(SignUpCodeFragment.newInstance(registrationNumber), true);
	}

	/**
	 * Step two of the number flow. The dialog shown here stays until onRedistrationStepTwoResponse
	 * or an error callback cancels it.
	 */
	public void sendCode(RegistrationNumber registrationNumber, String smsCode) {
		showProgressDialog(R.string.profile_progress_title, R.string.please_wait);
		signUpByNumberHandler.registerStepTwo(registrationNumber, smsCode, false);
	}

	public void registrationCall(RegistrationNumber registrationNumber) {
		// Step one is sent with a different marker than fireSendSms uses, and without a progress
		// dialog. The handler decides what each marker means.
		signUpByNumberHandler.registerStepOne(registrationNumber, "-2", false);
	}

	public void fireSendSms(RegistrationNumber registrationNumber) {
		showProgressDialog(R.string.profile_progress_title, R.string.please_wait);
		signUpByNumberHandler.registerStepOne(registrationNumber, "-1", false);
	}

	public boolean wasSmsSent(String number) {
		return signUpByNumberHandler.wasSmsSent(number);
	}

	/**
	 * Shows a dialog only if none is tracked, so a second call before cancelProgressDialog keeps
	 * the first dialog and ignores the new title and message.
	 */
	public void showProgressDialog(@StringRes int title, @StringRes int message) {
		if (mProgress == null) {
			mProgress = ProgressDialog.show(this,
					getText(title),
					getText(message));
		}
	}

	/**
	 * Dismisses and forgets the tracked dialog. A second call does nothing, so every callback can
	 * call it without checking first.
	 */
	protected void cancelProgressDialog() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	@Override
	public void onDestroy() {
		// Closes the handler opened in onCreate before the activity is torn down.
		signUpByNumberHandler.close();
		super.onDestroy();
	}

	/**
	 * Dialogs, toasts and fragment transactions are touched only inside runOnUiThread, so these
	 * callbacks work whichever thread the handler reports on.
	 */
	@Override
	public void onRegistrationStepOneResponse() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	@Override
	public void onRedistrationStepTwoResponse() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	/**
	 * An existing account is handled like a fresh activation. The empty screen name makes the
	 * prepared number the display name.
	 */
	@Override
	public void onAccountAlreadyExists(final String login,
	                                   final String password,
	                                   final RegistrationNumber registrationNumber) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				setUserDataAndGo(login, password, "", registrationNumber);
			}
		});
	}

	/**
	 * Nothing happens here, so a progress dialog shown before the request stays on screen for this
	 * outcome.
	 */
	@Override
	public void onNoAccountForNumber(final RegistrationNumber number) {
	}

	@Override
	public void onConnectionError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(SignUpActivity.this,
						getText(R.string.registration_problem_with_internet_connection),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Only dismisses the dialog. No message is shown for this outcome, nor for the unknown,
	 * activation and blacklisted errors below.
	 */
	@Override
	public void seServerInternalError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	@Override
	public void onUnknownError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	@Override
	public void onTooManySmsRequests(final RegistrationNumber number) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(SignUpActivity.this,
						getText(R.string.registration_too_many_sms_request_from_the_same_device),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onWrongAuthorizationCode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(
						SignUpActivity.this,
						getText(R.string.registration_wrong_authorisation_code), Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	@Override
	public void onTooManyAuthorizationAttempts() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(
						SignUpActivity.this,
						getText(R.string.registration_too_many_authorisation_attempts),
						Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * The code screen opens whatever the sent flag says, just as it does for a pending SMS below.
	 */
	@Override
	public void onSmsState(final Boolean sent, final RegistrationNumber registrationNumber) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				openSignUpCodeFragment(registrationNumber);
			}
		});
	}

	@Override
	public void onSmsPending(final RegistrationNumber registrationNumber) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				openSignUpCodeFragment(registrationNumber);
			}
		});
	}

	@Override
	public void onAccountActivated(final String login,
	                               final String password,
	                               final RegistrationNumber registrationNumber) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				setUserDataAndGo(login, password, "", registrationNumber);
			}
		});
	}

	@Override
	public void onAccountActivationError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	@Override
	public void onAlreadyExistNumberError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(SignUpActivity.this,
						getText(R.string.registration_already_exist_number),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onCallbackStarted() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(SignUpActivity.this,
						getText(R.string.registration_callback_started),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Leaves the progress dialog alone and only picks one of two toasts by the sent flag.
	 */
	@Override
	public void onFeedbackSent(final boolean sent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = sent ? Toast.makeText(SignUpActivity.this,
						getText(R.string.registration_we_will_get),
						Toast.LENGTH_LONG)
						: Toast.makeText(SignUpActivity.this,
						getText(R.string.registration_we_will_get_error),
						Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	@Override
	public void onCallbackUsed(RegistrationNumber registrationNumber) {
		cancelProgressDialog();
	}

	@Override
	public void onAlreadyAssignedNumberError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(SignUpActivity.this,
						getText(R.string.registration_already_assigned_number),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onBlacklistedNumberSmsSentError(RegistrationNumber registrationNumber) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
			}
		});
	}

	@Override
	public void onWrongNumberSmsSentError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(SignUpActivity.this,
						getText(R.string.registration_wrong_number),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onBadlyDeactivatedAccount() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(SignUpActivity.this,
						"Badly deactivated account error",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onApiErrorSmsSentError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
				Toast.makeText(SignUpActivity.this,
						getText(R.string.registration_try_in_hour),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Saves the account and leaves sign-up. registrationNumber must not be null, because its
	 * fields are read in every case.
	 */
	protected void setUserDataAndGo(String login,
	                                String password,
	                                String screenName,
	                                RegistrationNumber registrationNumber) {
		// An empty screen name falls back to the prepared number, and if that is empty too, the
		// display name becomes the login. For example, screenName "" with preparedNumber "48123"
		// stores "48123", and with both empty the login is stored.
		boolean isEmptyVippieId = StringUtils.isNullOrEmpty(screenName);
		screenName = isEmptyVippieId ? registrationNumber.preparedNumber : screenName;

		// All settings go through one editor and are committed together before the profile and the
		// account are written.
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_user_name").setValue(login);
		editor.get("settings_key_password").setValue(password);
		editor.get("settings_key_country_code").setValue(registrationNumber.countryCode);
		editor.get("settings_key_country_iso").setValue(registrationNumber.countryIso);
		editor.get("settings_key_registration_username").setValue(
				registrationNumber.preparedNumber);
		if (TextUtils.isEmpty(screenName)) {
			editor.get("settings_key_display_name").setValue(login);
		} else {
			editor.get("settings_key_display_name").setValue(screenName);
		}
		editor.commit();

		UserProfileProvider.getMyProfile().edit().
				setLogin(login).
				commit();

		Authenticator.registerAppAccount(SignUpActivity.this, login, password, password);
		Intent intent = new Intent(SignUpActivity.this, Main.class);
		// CLEAR_TOP plus finishAffinity lands the user on Main with this task's sign-up activities
		// finished, so Back cannot return to them.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		ActivityCompat.finishAffinity(SignUpActivity.this);
	}

	/**
	 * Both username-flow actions report through the listener built below, not through this
	 * activity's number callbacks.
	 */
	public void register(
			RegistrationParameters registrationParameters,
			RegistrationNumber registrationNumber) {
		signUpByUsernameHandler.register(registrationParameters, registrationNumber);
	}

	public void logIn(
			String login,
			String password,
			RegistrationNumber registrationNumber) {
		signUpByUsernameHandler.loginWithVippieIdFP(this, login, password, registrationNumber);
	}

	/**
	 * Inside this listener, mProgress is its own field and shadows the activity's. onStart and
	 * onEnd manage it, while cancelProgressDialog still acts on the activity's dialog.
	 */
	private ISignUpByUsernameStateProvider createSignUpByUsernameStateProvider() {
		return new ISignUpByUsernameStateProvider() {

			private ProgressDialog mProgress;

			// Shows a new dialog on every call. onEnd cancels the dialog shown here and clears the
			// reference.
			@Override
			public void onStart() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgress = ProgressDialog.show(
								SignUpActivity.this,
								getText(R.string.profile_progress_title),
								getText(R.string.registration_loging_in));
					}
				});
			}

			@Override
			public void onEnd() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The isShowing check skips a dialog that is already gone, and the
						// reference is cleared either way.
						if (mProgress != null && mProgress.isShowing())
							mProgress.cancel();
						mProgress = null;
					}
				});
			}

			@Override
			public void onAccount(final String login,
			                      final String password,
			                      final String vippieId,
			                      final RegistrationNumber registrationNumber) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								SignUpActivity.this,
								getText(R.string.registration_activated_account),
								Toast.LENGTH_LONG).show();
						// Unlike the number flow, the vippieId is passed as the screen name, so it
						// becomes the display name unless it is empty.
						setUserDataAndGo(login, password, vippieId, registrationNumber);
						// It is the number of the profile downloaded at log-in, which a log-in
						// has in no prepared number; the callback calls it first.
						VippieApplication.getSettings().setRegistrationNumber(vippieId);
					}
				});
			}

			// Shows a dialog whose positive button reopens the log-in screen with the same
			// parameters and number.
			@Override
			public void onWaitingForActivation(
					final RegistrationParameters registrationParameters,
					final RegistrationNumber registrationNumber) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showAccountActivationInProgress(registrationParameters, registrationNumber);
					}
				});
			}

			@Override
			public void onWrongUserPass() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								SignUpActivity.this,
								getText(R.string.registration_wrong_user_pass),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onNotActivated() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast.makeText(
								SignUpActivity.this,
								getText(R.string.registration_not_activated),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onUsedVippieId(final String login) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The message is formatted with the app name from resources.
						String name = getString(R.string.app_name);
						Toast.makeText(
								SignUpActivity.this,
								getString(R.string.registration_used_vippie_id, name),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onUsedEmail(String eMail) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								SignUpActivity.this,
								getText(R.string.registration_used_email),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onWrongEmail(String eMail) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								SignUpActivity.this,
								getText(R.string.registration_incorrect_email),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			// These empty overrides neither dismiss a dialog nor show a message, so onEnd is the
			// only thing that clears the log-in dialog for these outcomes.
			@Override
			public void onBadlyDeactivatedAccount() {

			}

			@Override
			public void onTooManyDevices() {

			}

			@Override
			public void seServerInternalError() {

			}

			@Override
			public void onConnectionError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								SignUpActivity.this,
								getText(R.string.registration_problem_with_internet_connection),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onUnknownError() {

			}
		};
	}

	/**
	 * The positive button reopens log-in with the given data, and the negative button only
	 * dismisses the dialog. The layout is set on the window of the object returned by show(),
	 * stretching it to full width with height fitted to its content.
	 */
	protected void showAccountActivationInProgress(
			final RegistrationParameters registrationParameters,
			final RegistrationNumber registrationNumber) {
		final RegistrationDialogProvider.DialogListener listener =
				new RegistrationDialogProvider.DialogListener() {
					@Override
					public void onPositive(DialogInterface dialog, Object... arguments) {
						openLogInByUsernameFragment(registrationParameters, registrationNumber);
						dialog.dismiss();
					}

					@Override
					public void onNegative(DialogInterface dialog) {
						dialog.dismiss();
					}
				};

		RegistrationDialogProvider.getAccountActivationInProgressDialog(this, listener)
				.show()
				.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
