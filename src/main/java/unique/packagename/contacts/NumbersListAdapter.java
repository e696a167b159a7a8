/*
 * Fills a list with one row per phone of a contact, each row offering either free in-app call,
 * video and message buttons or an invite button, plus native call and SMS buttons and the call and
 * SMS rates for that number. getView inflates a row or reuses one, caches its subviews in a
 * ViewHolder, and then handleContactView picks the free or invite layout, wires the click
 * listeners and sets up the rates. Rates are read from mRatesMap under the key "int" plus the
 * normalized number. When the key is missing, the row shows progress bars and asks the check-rate
 * handler, and setObtainedRate stores the answer so a later redraw can show it. A
 * MSG_UPDATE_VIEW_SHARE_MODE message sent to mHandler switches one row to share mode.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.util.HashMap;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.checkrate.ICheckRateHandler.RateInfo;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.PhoneNumberVippie;

public class NumbersListAdapter extends BaseAdapter {

    private static final String TAG = "NumberListAdapter";
    private LayoutInflater mLayoutInflater;
    private Phone[] mPhones;
    private Activity mActivity;

    /**
     * Maps a key of "int" plus the normalized number to its rate info. The constructor replaces
     * this initial map with the caller's map, so rates the caller kept are reused.
     */
    public HashMap<String, RateInfo> mRatesMap = new HashMap<String, ICheckRateHandler.RateInfo>();
    private ICheckRateHandler mCheckRateHandler;

    /**
     * Set once a rate lookup has been started. While it is false, neither rate is shown, even if
     * the map already holds it.
     */
    private boolean mIsCheckingRates = false;

    private static final int MSG_UPDATE_VIEW_SHARE_MODE = 1;


    private final Contact mContact;

    private FoundUser mFoundUser;
    private boolean mIsVideoToChoosePossible;

    /**
     * Handles messages on the looper of the thread that built the adapter. A
     * MSG_UPDATE_VIEW_SHARE_MODE message must carry the row's ViewHolder in obj.
     */
    protected Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_UPDATE_VIEW_SHARE_MODE) {
                setShareFieldVisibility((ViewHolder) msg.obj);
            }
        };
    };

    public NumbersListAdapter(Activity activity, Phone[] phones, Contact contact,
            HashMap<String, RateInfo> savedCheckRateInfo, FoundUser foundUser,
            boolean isVideoToChoosePossible) {
        // The caller's map is used directly, so it must not be null: setObtainedRate dereferences
        // it, and so do the rate lookups once mIsCheckingRates is set.
        mRatesMap = savedCheckRateInfo;
        mIsVideoToChoosePossible = isVideoToChoosePossible;
        mLayoutInflater = LayoutInflater.from(activity);
        mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
        this.mActivity = activity;
        this.mPhones = phones;
        mContact = contact;
        mFoundUser = foundUser;
    }

    /**
     * After this, the next bound row hides its rates and, in setupSmsCheckrate, starts a new rate
     * request.
     */
    public void resetRatesCheck() {
        mIsCheckingRates = false;
    }

    @Override
    public int getCount() {
        return mPhones.length;
    }

    @Override
    public Object getItem(int position) {
        return mPhones[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids only hold for the current phone array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Phone phone = (Phone) getItem(position);
        // A new row is inflated once, its subviews are looked up into a holder, and the holder is
        // stored as the tag. Reused rows only rebind.
        if (convertView == null) {
            convertView = this.mLayoutInflater.inflate(R.layout.contact_info_number_row_new, null);
            convertView.setFocusable(true);
            ViewHolder holder = new ViewHolder();
            setupHolderViewsIds(convertView, holder);
            handleContactView(holder, phone, convertView);

            convertView.setTag(holder);
        } else {
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // A reused row keeps the visibilities left by the phone it showed before, so
            // handleContactView has to set every visibility it relies on.
            handleContactView(holder, phone, convertView);
        }
        return convertView;
    }

    private void setupHolderViewsIds(View convertView, ViewHolder holder) {
        holder.type = (TextView) convertView.findViewById(R.id.contacts_info_numbers_type);
        holder.number = (TextView) convertView.findViewById(R.id.contacts_info_numbers_number);
        holder.mInviteLayout =
                (LinearLayout) convertView.findViewById(R.id.contact_info_invite_layout);
        holder.mInvite = (ImageView) convertView.findViewById(R.id.contact_info_invite_btn);
        // Hidden by default. setVippieFildsVisibility decides its visibility for each phone
        // afterwards.
        holder.mInviteLayout.setVisibility(View.GONE);

        // Buttons
        holder.mFreeRow = (LinearLayout) convertView.findViewById(R.id.vippie_free_row);
        holder.mFreeCall = (ImageView) convertView.findViewById(R.id.vippie_freecall);
        holder.mFreeVideo = (ImageView) convertView.findViewById(R.id.vippie_freevid);
        holder.mFreeSms = (ImageView) convertView.findViewById(R.id.vippie_freesms);

        holder.mNativeRow = (LinearLayout) convertView.findViewById(R.id.contact_int_row);
        holder.mNativeCall = (RelativeLayout) convertView.findViewById(R.id.contact_int_call);
        holder.mNativeSms = (RelativeLayout) convertView.findViewById(R.id.contact_int_sms);

        holder.mCheckrateCallProgress =
                (ProgressBar) convertView.findViewById(R.id.contact_checkrate_call_progress);
        holder.mCheckrateSmsProgress =
                (ProgressBar) convertView.findViewById(R.id.contact_checkrate_sms_progress);
        holder.mCallRate = (TextView) convertView.findViewById(R.id.call_rate);
        holder.mSmsRate = (TextView) convertView.findViewById(R.id.sms_rate);

        holder.mShare = (LinearLayout) convertView.findViewById(R.id.contact_share);
    }

    private void handleContactView(ViewHolder holder, Phone phone, View convertView) {
        // An external phone takes the invite path only when there is no found user. A found user
        // forces the free path, even for an external number.
        if (phone.isExternal() && (mFoundUser == null)) {
            handleNonVippieNumberContactView(holder, phone, convertView);
            setFieldVisibility(false, holder.mShare);
        } else {
            setFieldVisibility(false, holder.mShare);
            handleVippieNumberContactView(holder, phone, convertView);
        }
        
        // Runs for every row whatever the branch, so the native listeners, the rates and the
        // number text are always bound.
        handleCommonContactViewFields(holder, phone);
        handleNativeNumberRows(holder, phone);
    }

    public void handleCommonContactViewFields(ViewHolder holder,final Phone phone) {
        setNativeCallOnClickListener(holder, phone);
        setNativeSmsOnClickListener(holder, phone);
        setupCheckrate(holder, phone);
        holder.number.setText(phone.getUri().getUriString());
    }
    /**
     * Invite functionality; hidden when the contact has only one phone.
     */
    private void setupInvate(ViewHolder holder, Phone phone) {
        // A contact with exactly one phone gets the invite layout hidden, even though
        // setVippieFildsVisibility had just shown it. With two or more phones, or with no contact,
        // each row's invite button targets that row's own number.
        if((mContact != null)){
            if(mContact.getPhones().size() == 1){
                holder.mInviteLayout.setVisibility(View.GONE);
            }else{
                holder.mInvite.setOnClickListener(provideInviteOnClickListener(phone.getUri().getUriString()));
            }
        }else{
            holder.mInvite.setOnClickListener(provideInviteOnClickListener(phone.getUri().getUriString()));
        }
    }
    private OnClickListener provideInviteOnClickListener(final String phone) {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                invite(mActivity, phone);
            }
        };
    }
    /**
     * Builds a new TellFriendUtils for each click and sends the invite by SMS to the given number.
     */
    private static void invite(Activity activity, String phone) {
        TellFriendUtils tellFriend = new TellFriendUtils(activity);
        tellFriend.tellBySms(phone);
    }

    /**
     * Non Vippie user contact: free actions hidden, invite set up.
     */
    private void handleNonVippieNumberContactView(ViewHolder holder, Phone phone, View convertView) {
        // The label comes from the phone type, with typeName used as the label for a custom type.
        holder.type.setText(getPhoneTypeResorce(phone.getType(), phone.getTypeName()));

        setVippieFildsVisibility(holder, false);
        setupInvate(holder, phone);
        convertView.setVisibility(View.VISIBLE);
    }

    /**
     * Vippie contact: free call, video and sms actions shown.
     */
    private void handleVippieNumberContactView(ViewHolder holder, Phone phone,
            View convertView) {
        holder.type.setText(getPhoneTypeResorce(phone.getType(), phone.getTypeName()));

        setFreeActionsOnCLickListeners(holder, phone);
        setVippieFildsVisibility(holder, true);
        
        // Hides only the video button. The free call and SMS buttons stay shown.
        if(!mIsVideoToChoosePossible)
            holder.mFreeVideo.setVisibility(View.GONE);
        
        convertView.setVisibility(View.VISIBLE);
    }

    private void handleNativeNumberRows(ViewHolder holder, Phone phone) {
        // The native row is shown for external or GSM-callable phones. A found user with an empty
        // phone number hides it in every case.
        boolean isCallable = phone.isExternal() || phone.isGsmCallable();

		if (mFoundUser != null
				&& TextUtils.isEmpty(mFoundUser.getPhoneNumber())) {
			isCallable = false;
		}

        setNativeFildsVisibility(holder, isCallable);
    }

    private void setupCheckrate(ViewHolder holder, Phone phone) {
        // The normalized number is normalized again inside both rate lookups before "int" is
        // prefixed to it.
        String phoneNumber = phone.getNormalizedNumber();

        setupCallCheckrate(holder, phoneNumber);
        setupSmsCheckrate(holder, phoneNumber);
    }

    /**
     * The call rate is shown only when a check has already started and the map holds the key. It
     * uses the rate's mRate field.
     */
    private void setupCallCheckrate(ViewHolder holder, String phoneNumber) {
        if (mIsCheckingRates && mRatesMap.containsKey("int"
                + PhoneNumberVippie.normalizeNumber(phoneNumber))) {
            holder.mCallRate.setText(
                    Money.getFormatedValueCurrency(
                            mRatesMap.get("int" + PhoneNumberVippie.normalizeNumber(phoneNumber)).mRate));
            holder.mCallRate.setVisibility(View.VISIBLE);
            holder.mCallRate.invalidate();
        } else {
            holder.mCallRate.setVisibility(View.GONE);
        }
    }

    /**
     * This branch also controls both progress bars and starts the lookup. Example: on the first
     * bind with an empty map, the flag is false, so the call rate is hidden. Here the progress
     * bars are shown, the flag is set and "int"+N is requested. Once setObtainedRate stores a
     * RateInfo whose mPrefix equals "int"+N and the row is redrawn, both rates show and the bars
     * are hidden.
     */
    private void setupSmsCheckrate(ViewHolder holder, String number) {
        if (mIsCheckingRates && mRatesMap.containsKey("int"
                + PhoneNumberVippie.normalizeNumber(number))) {
            holder.mSmsRate.setText(
                    Money.getFormatedValueCurrency(
                            mRatesMap.get("int" + PhoneNumberVippie.normalizeNumber(number)).mSmsRate));
            holder.mSmsRate.setVisibility(View.VISIBLE);
            holder.mCheckrateCallProgress.setVisibility(View.GONE);
            holder.mCheckrateSmsProgress.setVisibility(View.GONE);
        } else {
            holder.mCheckrateCallProgress.setVisibility(View.VISIBLE);
            holder.mCheckrateSmsProgress.setVisibility(View.VISIBLE);
            holder.mCallRate.setVisibility(View.GONE);
            holder.mSmsRate.setVisibility(View.GONE);
            // Any later bind whose key is still missing also lands here and sends its own request.
            mIsCheckingRates = true;
            checkRate("int" + PhoneNumberVippie.normalizeNumber(number));
        }
    }

    /**
     * An empty prefix sends nothing. Credentials are read from the settings, and any exception is
     * logged, which leaves the progress bars visible.
     */
    protected final void checkRate(String prefix) {
        if (TextUtils.isEmpty(prefix)) {
            return;
        }
        try {
            AndroidSettings settings = VippieApplication.getSettings();
            mCheckRateHandler.check(mActivity, settings.getUserName(), settings.getPassword(), prefix);
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }

    private void setNativeFildsVisibility(ViewHolder holder, boolean isVisible) {
        setFieldVisibility(isVisible, holder.mNativeRow);
    }

    private void setVippieFildsVisibility(ViewHolder holder, boolean isVisible) {
        setFieldVisibility(isVisible, holder.mFreeRow);
        setFieldVisibility(!isVisible, holder.mInviteLayout);
    }

    /**
     * INVISIBLE keeps the space of both SMS buttons, unlike GONE.
     */
    protected void setNumberChooseFieldsVisibility(ViewHolder holder) {
        holder.mFreeSms.setVisibility(View.INVISIBLE);
        holder.mNativeSms.setVisibility(View.INVISIBLE);
    }

    /**
     * Share mode shows the share layout and hides the free, invite and native rows.
     */
    public void setShareFieldVisibility(ViewHolder holder) {
        setFieldVisibility(true, holder.mShare);
        setVippieFildsVisibility(holder, false);
        setNativeFildsVisibility(holder, false);

    }

    /**
     * A null view is ignored. Hidden means GONE, so the view takes no layout space.
     */
    private void setFieldVisibility(boolean isVisible, View vicew) {
        if (vicew != null) {
            if (isVisible) {
                vicew.setVisibility(View.VISIBLE);
            } else {
                vicew.setVisibility(View.GONE);
            }
        }
    }

    private void setFreeActionsOnCLickListeners(ViewHolder holder, final Phone phone) {
        holder.mFreeCall.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a found user, the call goes SIP to SIP to a URI built from the user's login
                // and phone number. Otherwise it is a plain outgoing call to the phone.
                if (mFoundUser != null) {
                    SipUri uri = new SipUri(mFoundUser.getLogin(), "", mFoundUser.getPhoneNumber(), "");
                    CallActivity.makeOutgoingSipToSipCall(mActivity, uri.buildFormattedUri(), mContact, false);
                } else {
                    CallActivity.makeOutgoingCall(mActivity, phone, false);
                }
            }
        });
        holder.mFreeVideo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Phone can be assigned to SipUri, so by default the phone itself is the target. A
                // found user replaces it with a URI built from their login and number.
                SipUri uri = phone;
                if (mFoundUser != null) {
                    uri = new SipUri(mFoundUser.getLogin(), "", mFoundUser.getPhoneNumber(), "");
                }
                // Same call path as the found-user free call, but with true as the last argument.
                CallActivity.makeOutgoingSipToSipCall(mActivity, uri.buildFormattedUri(),mContact, true);
            }
        });
        holder.mFreeSms.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.startActivity(MessagesFragmentActivity.newInstance(mActivity, phone, mContact));
            }
        });
    }

    private void setNativeCallOnClickListener(ViewHolder holder, final Phone phone) {
        holder.mNativeCall.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calls the GSM network through a URI formatted with true.
                CallActivity.makeOutgoingSipToGsmCall(mActivity, phone.buildFormattedUri(true), mContact);
            }
        });
    }

    private void setNativeSmsOnClickListener(ViewHolder holder, final Phone phone) {
        final OnClickListener clickListener = getNativeSmsOnClickListener(phone);
        holder.mNativeSms.setOnClickListener(clickListener);
    }

    private OnClickListener getNativeSmsOnClickListener(final Phone phone) {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The clone is marked external, so the Phone held in mPhones is not changed.
                    // If cloning fails, the error is logged and no screen opens.
                    Phone externalPhone = (Phone) phone.clone();
                    externalPhone.setExternal(true);
                    mActivity.startActivity(MessagesFragmentActivity.newInstance(mActivity, externalPhone, mContact));
                } catch (CloneNotSupportedException e) {
                    Log.e(TAG, "Cannot clone object");
                }
            }
        };
    }

    private CharSequence getPhoneTypeResorce(int type, String typeName) {
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(mActivity.getResources(), type,
                typeName);
    }

    /**
     * Null is ignored. A rate with the same prefix is overwritten. Nothing is redrawn here, so the
     * rate appears on the next bind.
     */
    public void setObtainedRate(RateInfo rateInfo) {
        if (rateInfo == null) {
            return;
        }
        final String prefix = rateInfo.mPrefix;
        mRatesMap.put(prefix, rateInfo);
    }

    /**
     * Holds the subviews looked up once per inflated row, so reused rows skip findViewById.
     */
    class ViewHolder {

        LinearLayout mShare;
        LinearLayout mInviteLayout;
        ImageView mInvite;

        TextView type;
        TextView number;

        TextView mCallRate;
        TextView mSmsRate;

        LinearLayout mFreeRow;
        ImageView mFreeCall;
        ImageView mFreeVideo;
        ImageView mFreeSms;

        LinearLayout mNativeRow;
        RelativeLayout mNativeCall;
        RelativeLayout mNativeSms;

        ProgressBar mCheckrateCallProgress;
        ProgressBar mCheckrateSmsProgress;

    }

}
