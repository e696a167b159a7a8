/*
 * Shows and edits the signed-in user's profile: phone number, username, email, presence status,
 * password and avatar. onCreate shows a progress dialog and fetches the profile through
 * UserProfileProvider, then fills the fields. MyProfileDownloadedListener refreshes them when the
 * download reports back and then asks UserPasswordManager whether a password exists. Email and
 * username edits are collected in one lazily created mUserProfileEditor, which onDestroy commits
 * and uploads before starting a SIP re-registration on a background thread. Callbacks from the
 * password manager and from the username request run their view updates through runOnUiThread, and
 * onPause undoes the listener registrations made in onResume.
 */
package unique.packagename.features.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.StateIconHandler;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.avatar.IAvatarListener;
import unique.packagename.features.profile.dialog.SetEmailDialog;
import unique.packagename.features.profile.dialog.SetPasswordDialog;
import unique.packagename.features.profile.dialog.SetVippieIdDialog;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.number.ChangeNumberFragment;
import unique.packagename.service.pjsip.PJSIPException;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.settings.SettingsStorage;
import unique.packagename.ui.StatusInputAlert;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Acts as the callback target for the photo-change dialog, the registration button listener and
 * the change-number fragment's result.
 */
public class MyProfileActivity extends VippieActionBarActivity implements PhotoChangeDialogFragment.OnMyProfilePhotoChanged, IOnRegistrationBtnListener, ChangeNumberFragment.OnChangeNumberResult{
	
	/**
	 * The single progress dialog. setupProgresDialog replaces it, and onStop dismisses it and sets
	 * it to null, so every later use first checks for null.
	 */
	private ProgressDialog mProgress;

    /**
     * Holds the profile returned at creation, replaced by the downloaded profile in
     * MyProfileDownloadedListener.
     */
    private IUserProfile mUserProfile = null;
    /**
     * Created on the first email or username edit through mUserProfile.edit() and shared by both.
     * If it is still null, onDestroy has nothing to upload.
     */
    private IUserProfileEditor mUserProfileEditor = null;
    private TextView mPhone;
    private TextView mVippieID;
    private TextView mEmail;
    private TextView mStatus;
    private TextView mPasswordTv;
    protected ImageView mAvatar;
    private ImageView mPresenceIcon;
    /**
     * Set to true when the downloaded profile already has a username; wasVippieIDChanged reads it.
     */
    private boolean isLoginStored = false;
    private StateIconHandler mStateIconHandler;
    
    
    public final static String ACTION_SET_AVATAR = "action_set_avatar";
    public final static String EXTRA_AVATAR_URI = "extra_avatar_uri";

    
	public static final String VIPPIE_AVATAR_TEMP = "VippieAvatarTemp.jpg";
	public static final String VIPPIE_CROP_TEMP = "VippieCropTemp.jpg";
	
    private static final int SENT_OK = 200;
    /**
     * handleResponseForVippieId compares the username request's response string with these codes.
     * Any other string, null included, fails every equals check and gets the unexpected-error
     * toast.
     */
    private static final String USERNAME_SERVER_ERROR = "405";
	
    /**
     * Request code used for both DetailsActivity and UserDidNumberActivity; onActivityResult takes
     * this case and does nothing with it.
     */
    public static final int SHOW_DETAILS = 6;
    
    private static final int GET_PROFILE = 4;
    
    
    
    private static final String RESPONSE_OK = "200";

    private static final String USERNAME_ALREADY_EXISTS = "408";

    public static final String DELETE_VALUE_JSON = "NULL";
    

    

    /**
     * Values of Message.what that mHandler turns into toasts.
     */
    private static final int ERROR_USED_EMAIL = 409;
    private static final int ERROR_WRONG_EMAIL = 410;
    private static final int ERROR_SETTING_ID = -1;


    public static final String PLUS_SIGN = "+";
	
	
	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the activity,
	 * the main thread. The avatar listener also posts to it to get back onto that thread.
	 */
	private Handler mHandler = new Handler() 
	{
        @Override
		public void handleMessage(Message msg) {
        				
			switch (msg.what) {

				case ERROR_SETTING_ID:
					// The app name is substituted into the error format string.
					showMessageInToast(String.format(getString(R.string.profile_error_id_error), getString(R.string.app_name)));
					break;

				case ERROR_USED_EMAIL:
					showMessageInToast(R.string.profile_error_email_used);
					break;
					
				case ERROR_WRONG_EMAIL:
					showMessageInToast(R.string.profile_error_email_wrong);
					break;

				case GET_PROFILE:
					break;
					
			}
		}
		
	};
    private UserPasswordManager passManager;
    private IAvatarListener mAvatarListener;
    private SetPasswordDialog setPasswordDialog;
    private SetEmailDialog setEmailDialog;
    private SetEmailDialog showSetEmailDialog;
    private SetVippieIdDialog setVippieIdDialog;
	
	/**
	 * Builds an intent that opens this screen, with the image URI carried under EXTRA_AVATAR_URI.
	 */
	public static Intent getSetAvatarIntent(Context context, String imgUri) {
    	Intent intent = new Intent(context, MyProfileActivity.class);
    	intent.setAction(ACTION_SET_AVATAR);
    	intent.putExtra(EXTRA_AVATAR_URI, imgUri);
    	return intent;
    }
    
    /**
     * Resolves the string resource and delegates to the String overload. That overload uses a long
     * toast, while showToast uses a short one.
     */
    private void showMessageInToast(int messageId) {
        String message = getString(messageId);
        showMessageInToast(message);
    }

    private void showMessageInToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_profile_activity);
        // The password manager must exist before MyProfileDownloadedListener can call
        // passManager.checkForPasswordSet.
        setupPasswordManager();
        
        // The dialog is shown before the fetch starts, so onProfileError and onRequestEnd have
        // something to dismiss.
        setupProgresDialog();
        // The returned profile is read at once below to prefill email and username. The listener
        // later overwrites both fields with the downloaded values.
        mUserProfile = UserProfileProvider.fetchMyProfileIfNeeded(MyProfileActivity.this, new MyProfileDownloadedListener(), true);
        
        mAvatar = (ImageView) findViewById(R.id.avatar_image);
        mPresenceIcon = (ImageView) findViewById(R.id.avatar_status_icon);
       
        mPhone = (TextView) findViewById(R.id.profile_your_number_val);
        // Needs mPhone, which is assigned on the line above.
        setupPhoneSection();
        
        mEmail = (TextView) findViewById(R.id.profile_email_val);
        // This setText runs before the TextWatcher below is attached, so prefilling the field does
        // not set the upload flag.
        mEmail.setText(mUserProfile.getEmail());
        mEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSetEmailDialog();
			}
		});
		// Fires on every text change after this point, including setText from the email dialog and
		// from the downloaded profile.
		mEmail.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Stores DISABLE_EMAIL_UPLOAD as true in settings storage named "profile" plus the
				// current username. For username "anna" the storage name is "profileanna".
				new SettingsStorage(VippieApplication.getContext(), 
        				"profile" + VippieApplication.getSettings().getUserName()
        				).getEditor()
        				.putBoolean(MyProfileEntry.DISABLE_EMAIL_UPLOAD.getKey(), true)
        				.commit();
				
			}
		});       
        
        
    	mVippieID = (TextView) findViewById(R.id.profile_vippie_id_val);
    	mVippieID.setText(mUserProfile.getUserName());
        mVippieID.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSetVippieIdDialog();
			}
		});
        // The hint is a format string with the app name inserted.
        mVippieID.setHint(String.format(getString(R.string.profile_vippie_id), getString(R.string.app_name)));
        
        mStatus = (TextView) findViewById(R.id.profile_status);
        mStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				provideStatusOnClickAction(mStatus, mPresenceIcon);
			}
		});

        LinearLayout profileDetailsSection = (LinearLayout) findViewById(R.id.profile_details_section);
        LinearLayout didsDetailsSection = (LinearLayout) findViewById(R.id.dids_details_section);
        LinearLayout accountDetailsSection = (LinearLayout) findViewById(R.id.account_details_section);
        
        mPasswordTv = (TextView) findViewById(R.id.profile_password_val);
        
        mStatus.setHint(getString(R.string.profile_my_status));
        mAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhotoChangeDialogFragment dialog = PhotoChangeDialogFragment.newInstance( true );
				dialog.show(getSupportFragmentManager() , "photoChange");
			}
		});
        
        // additional listeners
        
        profileDetailsSection.setOnClickListener(prepareProfileDetailsOnClickListener());
        // The number and account sections open other activities; only the number screen is started
        // for a result.
        didsDetailsSection.setOnClickListener(prepareNumberDetailsOnClickListener());
        accountDetailsSection.setOnClickListener(prepareAccountOnClickListener());
        
        // Must run before onResume, which calls registerSipListener on mStateIconHandler.
        setupStateIconHandler();
        
        setupAvatarListener();
        // Shows the locally known avatar at once; onResume may load it again or request a
        // download.
        setMyOwnAvatarImage();
    }

    

	/**
	 * A new dialog is built on each click and kept in a field so the OK listener can read its
	 * input. Cancelling leaves the profile unchanged.
	 */
	protected void showSetEmailDialog() {
		showSetEmailDialog = new SetEmailDialog(this, mEmail);
		showSetEmailDialog.setOkBtnListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String userInputEmail = showSetEmailDialog.getUserInputEmail();
				if(mUserProfileEditor == null){
					// Same lazy creation as in the username path, so both edits go into one
					// editor.
					mUserProfileEditor = mUserProfile.edit();
				}
				mUserProfileEditor.setEmail(userInputEmail);
				// Setting the text triggers the TextWatcher from onCreate, which stores the upload
				// flag.
				mEmail.setText(userInputEmail);
				showSetEmailDialog.dismiss();
			}
		});
		showSetEmailDialog.show();
	}

	@Override
	public void onBackPressed() {
		
		// The tag is the class's simple name, the same tag setupPhoneSection uses when it adds the
		// fragment.
		ChangeNumberFragment changeNumberFragment = (ChangeNumberFragment) 
				getSupportFragmentManager().findFragmentByTag(ChangeNumberFragment.class.getSimpleName());
		// When no change-number fragment is attached, back behaves as usual. A visible fragment
		// handles the press itself.
		if(changeNumberFragment != null){
			if(changeNumberFragment.isAdded() && changeNumberFragment.isVisible()){
				changeNumberFragment.onBackPressed();
				return;
			}
		}else{
			super.onBackPressed();
		}
	}



	private void setupPasswordManager() {
		// Every callback switches to the UI thread before touching views or dialogs.
		passManager = new UserPasswordManager(this, new IUserPasswordManager() {
    		
			@Override
			public void onRequestStart() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Brings the progress dialog back only while one exists and is hidden.
						// After onStop has set mProgress to null, nothing is shown.
						if ((mProgress != null) && (!mProgress.isShowing())) {
			                    setupProgresDialog();
			            }
						
					}
				});
			}
			
			@Override
			public void onRequestEnd() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if ((mProgress != null) && (mProgress.isShowing()) && (!isFinishing())) {
		                    mProgress.dismiss();
		                }
						
					}
				});
				
			}
			
			@Override
			public void onPasswordSetResult() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showToast(getString( R.string.password_set_success ));
						// After a successful set, the field is masked, and the click listener is
						// replaced so the next click opens the dialog in change mode.
						mPasswordTv.setText("******");
						mPasswordTv.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						mPasswordTv.setOnClickListener(onPasswordClicked( true ));
						
					}
				});
				
			}
			
			@Override
			public void onPasswordExistResult(final boolean passwordExist) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The listener captures passwordExist: true opens the dialog in change
						// mode, false in set mode, which matches the masked text or the "set
						// password" hint below.
						mPasswordTv.setOnClickListener(onPasswordClicked( passwordExist ));
						if(passwordExist){
							mPasswordTv.setText("******");
				    		mPasswordTv.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				    	}else{
				        	mPasswordTv.setHint(R.string.set_password);
				    	}
						
					}
				});
				
			}
			
			@Override
			public void onPasswordErrorUnknown() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showToast(getString(R.string.password_unknown_error));
						
					}
				});
				
			}
			
			@Override
			public void onPasswordErrorWrongOldPassword() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showToast(getString(R.string.password_wrong_old_pass));
						
					}
				});
			}
			
			@Override
			public void onPasswordChangedResult() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showToast(getString( R.string.password_changed ));
						
					}
				});
			}
			
			@Override
			public void onCommunicationError() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showToast(getString( R.string.password_communication_error ));
						
					}
				});
			}
			
			@Override
			public void onPasswordErrorNewPassEqualsOld() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showToast(getString(R.string.new_password_equals_old_error));
						
					}
				});
				
			}
		});
		
	}



	private void showToast(String toastText) {
		Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
	}



	/**
	 * Dismisses any existing dialog before creating the next, so at most one is on screen.
	 */
	private void setupProgresDialog() {
		if (mProgress != null) {
            mProgress.dismiss();
        }
        
		mProgress = ProgressDialog.show(this, getText(R.string.profile_progress_title), getText(R.string.profile_progress_message));
        mProgress.setCancelable(true);
        mProgress.setCanceledOnTouchOutside(false);
        // Touching outside is disabled, so only a cancel, such as the back key, reaches this
        // listener. It shows a toast and finishes the whole activity.
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d("MyProfile: profile data obtaining canceled");
                
                Toast.makeText(MyProfileActivity.this, getString(R.string.profile_data_canceled), Toast.LENGTH_LONG).show();
        		
                finish();
            }
        });
        mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
			}
		});
	}

    private void updateUserProfileData() {
    	
    }

    
    /**
     * Opens DetailsActivity for a result under SHOW_DETAILS.
     */
    private View.OnClickListener prepareProfileDetailsOnClickListener() {

        View.OnClickListener clickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
            	Intent intent = new Intent(MyProfileActivity.this, DetailsActivity.class);
            	MyProfileActivity.this.startActivityForResult(intent, SHOW_DETAILS);
            }
        };
 
        return clickListener;
    }
    
    private View.OnClickListener prepareNumberDetailsOnClickListener() {

        View.OnClickListener clickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
            	startNumberDetailsActivity();
            }
        };
 
        return clickListener;
    }
    
    private View.OnClickListener prepareAccountOnClickListener() {

        View.OnClickListener clickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
            	startAccountDetailsActivity();
            }
        };
 
        return clickListener;
    }
    /**
     * The flag is fixed when the listener is built, so the listener must be rebuilt whenever the
     * password state changes, as in onPasswordSetResult.
     */
    private View.OnClickListener onPasswordClicked(final boolean isPasswordSet) {

        View.OnClickListener clickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	showPasswordDialog(isPasswordSet);
            }
        };
 
        return clickListener;
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	// Paired with unregisterSipListener in onPause.
    	mStateIconHandler.registerSipListener();
    	
    	Settings settings = VippieApplication.getSettings();
    	// The status and phone are read again on each resume, so changes made in other screens
    	// show up here.
    	String status = UserProfileProvider.getMyProfile().getPresenceText();
    	mStatus.setText(status);
    	String phone = settings.getRegistrationNumber();
        // An empty stored number leaves the phone field as it is.
        if (!TextUtils.isEmpty(phone)) {
        	 setPhoneNumber(phone);
        }
        
    	// With a zero timestamp, the listener is registered before getMyAvatar is called, so a
    	// download that finishes quickly still reaches onMyProfileAvatarDownloaded.
    	if (UserProfileProvider.getMyProfile().getAvatarTimestamp() != 0) {
            setMyOwnAvatarImage();
        } else {
            VippieApplication.getSipManager().getAvatarsManager().addAvatarListener(mAvatarListener);
            VippieApplication.getSipManager().getAvatarsManager().getMyAvatar(this); // this avatar will be set to the view in listener
        }
    }
    
    
    /**
     * Adds a "+" prefix to a non-empty number, so "48123" is shown as "+48123". An empty string
     * clears the field and attaches the click listener again.
     */
    private void setPhoneNumber(String phone) {
    	if(phone.length() == 0){
    		mPhone.setText("");
    		setupPhoneSection();
    	}else{
    		mPhone.setText(PLUS_SIGN.concat(String.valueOf(phone)));
    	}
		
	}

	/**
	 * Takes the avatar URI from AvatarManager and lets AppImageLoader draw it into mAvatar,
	 * passing the message_me string as the third argument.
	 */
	private void setMyOwnAvatarImage() {
    	String avatarPath = AvatarManager.getInstance().getMyAvatarUri();
    	AppImageLoader loader = AppImageLoader.getInstance();
    	loader.displayPhoto(avatarPath, mAvatar, getString(R.string.message_me));
    }
    
    private void setupAvatarListener() {
    	mAvatarListener = new IAvatarListener() {
					
	    	@Override
			public void onMyProfileAvatarDownloaded() {
	    		// Posts to mHandler so that setMyOwnAvatarImage runs on the main thread. Avatar
	    		// events for other SIP addresses are ignored.
	    		mHandler.post(new Runnable() {
					public void run() {
						setMyOwnAvatarImage();
					}
	    		});
			}
	    	
			@Override
			public void onNewAvatarDownloaded(String sipAddress) {
	    		return;
			}
	
			@Override
			public void onNewAvatarThumbnailDownloaded(String sipAddress) {
	    		return;
			}
		};
    }

    private void setupStateIconHandler() {
    	mStateIconHandler = new StateIconHandler(mPresenceIcon);
    	mStateIconHandler.updateRegistrationStatus();
    }
    
    /**
     * Used when the profile fails to load. Email and username lose their click listeners and
     * focus, so neither edit dialog can be opened.
     */
    private void disableEditTexts() {
    	disableEmailEditText();
    	disableVippieIdEditText();
    }



	private void disableVippieIdEditText() {
		mVippieID.setOnClickListener(null);
    	mVippieID.setFocusable(false);
	}



	private void disableEmailEditText() {
		mEmail.setOnClickListener(null);
    	mEmail.setFocusable(false);
	}



	@Override
	public void onPause() {
    	super.onPause();
    	Log.d("MyProfileActivity: onPause");
		// Undoes the registrations made in onResume.
		VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(mAvatarListener);
		mStateIconHandler.unregisterSipListener();
	}
    
    @Override
	public void onStop() {
    	// mProgress is set to null so later password callbacks neither show nor dismiss a dialog
    	// that belongs to a stopped activity.
    	if (mProgress != null) {
            mProgress.dismiss();
        }
		mProgress = null;
		super.onStop();
	}

    @Override
    public void onDestroy() {
    	Log.d("MyProfileActivity: onDestroy");
		// Pending email and username edits are uploaded only here, when the activity is destroyed,
		// not on pause.
		if (mUserProfile != null) {
            updateUserProfileData();
            if (mUserProfileEditor != null) {
                mUserProfileEditor.commitAndUpload(this);
            }
        }
		// Re-registration runs on its own thread; a PJSIPException is only printed.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					PJSIPManager.register();
				} catch (PJSIPException e) {
					e.printStackTrace();
				}
				
			}
		}).start();
		super.onDestroy();
	}
    
    /**
     * The instance overload passes this activity to the static version, which other activities can
     * call with their own views.
     */
    public void provideStatusOnClickAction(final TextView viewStatus, final ImageView presenceIcon) {
    	provideStatusOnClickAction(viewStatus, presenceIcon, this);
    }
    
    public static void provideStatusOnClickAction(final TextView viewStatus, final ImageView presenceIcon, Activity activity) {
    	StatusInputAlert statusInputDialog = new StatusInputAlert(activity);
    	statusInputDialog.showInputAlert(viewStatus, presenceIcon);
    }
    
    /**
     * True only when the downloaded profile had no username and the field now has text. For
     * example, with no stored login and "abc" typed, the result is true.
     */
    private boolean wasVippieIDChanged() {
    	return (!isLoginStored && mVippieID.getText().length() > 0);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// Results other than RESULT_OK are dropped without calling super. A SHOW_DETAILS result is
    	// consumed, and any other request code goes to super.
    	if (resultCode == RESULT_OK) {
    		
            switch (requestCode) {

                case SHOW_DETAILS:
                	
                	break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    private void startAccountDetailsActivity() {
    	Intent intent = new Intent(this, AccountFragmentActivity.class);
    	startActivity(intent);
	}



	private void startNumberDetailsActivity() {
    	Intent intent = new Intent(this, UserDidNumberActivity.class);
    	startActivityForResult(intent, SHOW_DETAILS);
    }
    
    /**
     * Asks for confirmation before opening the number details screen. Yes opens it, and cancel
     * only closes the dialog.
     */
    public void showSureNumberDetailsDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.profile_username_title);
        alert.setMessage(getString(R.string.profile_username_alert));

        alert.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
            	startNumberDetailsActivity();
            }
        });

        alert.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    /**
     * Called on the worker thread from fireSetVippieID. It returns the manager's raw response
     * string, which is logged with the username.
     */
    private String setVippieId( String username ) {
    	
    	Log.d("MyProfileActivity: setVippieId");
		MyProfileManager manager = new MyProfileManager();
		String response = manager.setUsername(username);
		Log.d("response for login: " + username + ": " + response);
		return response;
		
	}
    
    
	/**
	 * Maps the response on the UI thread. "408" shows an "already in use" hint and toggles the
	 * dialog back from progress so the user can try another name. "200" shows the name, locks the
	 * field, stages it in the editor and closes the dialog.
	 */
	private void handleResponseForVippieId(final String response,
			final String vippieId) {
		runOnUiThread(new Runnable() {
			
			
			
			@Override
			public void run() {
				if(USERNAME_ALREADY_EXISTS.equals(response)){
					setVippieIdDialog.setHintMsg(R.string.set_username_already_in_use_please_choose_another);
					setVippieIdDialog.switchVisibilityOfBtnAndProgress();
				}else if(USERNAME_SERVER_ERROR.equals(response)){
					showMessageInToast(R.string.set_username_server_error_try_again_later);
				}else if(RESPONSE_OK.equals(response)){
					mVippieID.setText(vippieId);
					disableVippieIdEditText();
					
					// The new username is staged the same way as the email; it is uploaded by
					// commitAndUpload in onDestroy.
					if (mUserProfileEditor == null) {
		                mUserProfileEditor = mUserProfile.edit();
		            }
		            mUserProfileEditor.setUserName(vippieId);
		            
					setVippieIdDialog.dismiss();
				}else{
					showMessageInToast(R.string.set_username_unexpected_error_try_again_later);
				}
				
			
			}
				
        });
		
	}

	/**
	 * Receives the result of the profile fetch started in onCreate and copies the downloaded
	 * values into the views.
	 */
	class MyProfileDownloadedListener implements UserProfileProvider.OnProfileListener {

		private MyProfileDownloadedListener() {
		}

		@Override
		public void onProfileDownloaded(final IUserProfile profile) {

			mUserProfile = profile;
			
			String vippieId = mUserProfile.getUserName();
			mVippieID.setText(vippieId); 
	       
	        String email = mUserProfile.getEmail();
			mEmail.setText(email);
	        
	        // A non-empty username sets isLoginStored and locks the field, so a username can be
	        // chosen only while none is stored.
	        if (!TextUtils.isEmpty(vippieId)) {
	        	isLoginStored = true;
	            disableVippieIdEditText();
	        }
	        String phone = mUserProfile.getPhone();
	        if(!TextUtils.isEmpty(phone)){
	        	setPhoneNumber(phone);
	        	// The phone is also saved to settings, which onResume reads on every later resume.
	        	VippieApplication.getSettings().setRegistrationNumber(phone);
	        }
	        // Skips the password check when the activity is already finishing, for example after
	        // the progress dialog's cancel called finish.
	        if (isFinishing()) {
                return;
            }
	        // The answer comes back through onPasswordExistResult, which sets up the password
	        // field.
	        passManager.checkForPasswordSet();
		}

		@Override
		public void onProfileError() {
			// On error the progress dialog is dismissed and the email and username fields are made
			// read-only. The dialog is dismissed only while mProgress is still set.
			if (mProgress != null) {
				mProgress.dismiss();
			}
			disableEditTexts();
		}
			
	}



	
	
	@Override
	public void photoChanged() {
		// The avatar is reloaded on the UI thread after the photo dialog reports a change.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setMyOwnAvatarImage();
			}
		});
		
	}
	/**
	 * Each call builds a new dialog with the shared passManager, so its results arrive through the
	 * callbacks set up in setupPasswordManager.
	 */
	private void showPasswordDialog(final boolean isChange) {
		setPasswordDialog = new SetPasswordDialog(this, isChange, passManager);
		setPasswordDialog.show();
		
	}
	
    /**
     * On OK, the dialog switches to its progress state and the request starts. The dialog stays
     * open until handleResponseForVippieId decides the outcome.
     */
    private void showSetVippieIdDialog() {
    	Log.d("MyProfileActivity: showSetVippieIdDialog");
		setVippieIdDialog = new SetVippieIdDialog(this);
		setVippieIdDialog.setOkBtnListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String userInputName = setVippieIdDialog.getUserInputName();
				setVippieIdDialog.switchVisibilityOfBtnAndProgress();
				fireSetVippieID(userInputName);
			}
		});
		setVippieIdDialog.show();
		
	}
    
	/**
	 * True only while the username dialog exists, is showing and the activity is not finishing.
	 */
	private boolean isDialogAvaiable() {
		return setVippieIdDialog != null && setVippieIdDialog.isShowing() && !isFinishing();
	}

    /**
     * Runs the username request on a new thread to keep the network call off the UI thread. The
     * response is passed to handleResponseForVippieId, which switches back to the UI thread.
     */
    protected void fireSetVippieID(final String userName) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String response = setVippieId(userName);
				handleResponseForVippieId(response, userName);
				
			}
		}).start();
	}

	private void setupPhoneSection() {
    	Log.d("xxx mPhone.getText()" + mPhone.getText());
    	// The click replaces the whole content view with a ChangeNumberFragment, tagged with its
    	// simple name so onBackPressed can find it.
    	mPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				final ChangeNumberFragment changeNumberFragment = new ChangeNumberFragment();
				FragmentManager fragmentManager = getSupportFragmentManager();
		    	FragmentTransaction transaction = fragmentManager.beginTransaction();
		    	transaction.replace(android.R.id.content, changeNumberFragment, ChangeNumberFragment.class.getSimpleName());
		    	transaction.commit();
				
			}
		});
	}





	/**
	 * The fragment reports the new number here, and it is shown with the "+" prefix.
	 */
	@Override
	public void onChangeNumberSuccess(String newNumber) {
		setPhoneNumber(newNumber);
	}



	/**
	 * Returns the screen's display name from the more_my_profile string.
	 */
	@Override
	public String getName() {
		return getString(R.string.more_my_profile);
	}



	@Override
	public void onRegistrationTypeChangeClicked() {
		
	}



	@Override
	public void onRegistrationZeroStep(int actualStep) {
		
	}



	private void checkMyOwnAvatartOnFirstStart() {
		
	}
	
}
