/*
 * Keeps the shared calls map keyed by call id and the id of the active call, and updates both from
 * IOnCallChanged events before calling the subclass hook onCallsMapChanged. It also provides
 * helpers that fill a name label, an avatar image and a status chronometer from a call. The avatar
 * retriever lives from onCreate to onDestroy, so updateAvatar must be called only between those
 * two.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactAvatarRetriever;
import unique.packagename.util.IImageRepository;

public abstract class CallBaseFragment extends Fragment implements IOnCallChanged {

    /**
     * Created with no arguments, so it is bound to the looper of the thread that constructs the
     * fragment. It is passed to the avatar retriever.
     */
    private Handler mHandler = new Handler();

    private ContactAvatarRetriever mAvatarRetriever;

    private Map<Integer, ISipCall> mCallsMap = new HashMap<Integer, ISipCall>();

    /**
     * The value -1 means no call is active yet. Lookups with it find nothing, so getActiveCall
     * returns null.
     */
    private int mActiveCallId = -1;

    // displayName of call that is currently active
    private String mActiveDisplayName = null;

    /**
     * Returns null whenever the active id is not a key in the map. This includes the time after
     * the active call is removed, because onCallRemoved keeps the id.
     */
    protected ISipCall getActiveCall() {
        return mCallsMap.get(getActiveCallId());
    }

    protected int getActiveCallId() {
        return mActiveCallId;
    }

    protected String getActiveDisplayName() {
        return this.mActiveDisplayName;
    }

    /**
     * Returns the live map rather than a copy, so changes made by a subclass, such as pruning
     * ended calls, alter the shared state.
     */
    protected Map<Integer, ISipCall> getCallsMap() {
        return mCallsMap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAvatarRetriever = new ContactAvatarRetriever();
    }

    @Override
    public void onDestroy() {
        mAvatarRetriever.destroy();
        super.onDestroy();
    }

    // ========================================================================
    // IOnCallChanged
    // ========================================================================

    @Override
    public void onCallAdded(ISipCall call) {
        // The check runs before put, so the first call becomes active. For example, incoming call
        // 7 becomes active; a later incoming call 9 leaves 7 active; an outgoing call 11 then
        // takes over. A repeated id replaces the stored call.
        if (mCallsMap.isEmpty() || call.isOutgoingCall()) {
            mActiveCallId = call.getId();
        }
        mCallsMap.put(call.getId(), call);

        onCallsMapChanged();
    }

    @Override
    public void onCallRelocated(int oldCallId, int newCallId) {
        // The call is moved to its new key. If the old id is unknown, nothing changes and no
        // refresh happens.
        ISipCall call = mCallsMap.remove(oldCallId);
        if (call != null) {
            mCallsMap.put(newCallId, call);

            if (oldCallId == getActiveCallId())
                mActiveCallId = newCallId;

            onCallsMapChanged();
        }
    }

    @Override
    public void onCallRemoved(ISipCall call) {

        // An unknown id leaves the map unchanged, but the subclass is still refreshed.
        mCallsMap.remove(call.getId());
        onCallsMapChanged();
    }

    @Override
    public void onCallsSessionChanged(boolean mainCallOnly, int activeCallId, boolean isOnCall) {
        // The active call is changed only for a main-call-only session whose active id differs,
        // which avoids a redundant refresh.
        if (mainCallOnly && activeCallId != getActiveCallId()) {
            mActiveCallId = activeCallId;
            onCallsMapChanged();
        }
    }

    /**
     * Helper method that updates display name of target call.
     * 
     * @param call current call
     * @param displayName label that should display name
     * @param isActive if true active display name will be set
     */
    protected void updateDisplayName(ISipCall call, TextView displayName, boolean isActive) {
        String name = null;

        // A known contact's name comes first. Otherwise the URI display name is used, falling back
        // to the user part when it is empty.
        if (call.getContact() != null) {
            // contact
            name = call.getContact().getDisplayName();

        } else {
            String key = call.getUri().getDisplayName();
            if (TextUtils.isEmpty(key)) {
                key = call.getUri().getUser();
            }

            // Keys with this prefix show the voicemail title resource instead of a looked-up name.
            if (key.startsWith("950msg")) {
                name = getString(R.string.voicemail_notification_title);

            } else {
                name = VippieApplication.getDisplayName(key);
            }
        }

        displayName.setText(name);

        if (isActive) {
            mActiveDisplayName = name;
        }
    }

    /**
     * Helper method that updates avatar in given image view.
     * 
     * @param call current call
     * @param avatar image view that will display avatar
     */
    protected void updateAvatar(ISipCall call, final ImageView avatar) {

        // For a contact, a photo returned at once is shown directly. If none is returned, a
        // default round icon is shown, and the callback may replace it later.
        if (call.getContact() != null) {
            Contact contact = call.getContact();

            // contact
            Bitmap contactPhoto = VippieApplication.getContactsRepository()
                    .getContactPhoto(contact,
                            new IImageRepository.IImageRepositoryCallback<Contact>() {

                                @Override
                                public void onImageReady(Contact contact, final Bitmap contactPhoto) {

                                    Activity activity = CallBaseFragment.this.getActivity();

                                    // fragment may already be detached when the photo arrives
                                    if (activity != null && !activity.isFinishing()) {
                                        // runOnUiThread makes sure the image view is only touched
                                        // on the UI thread, whichever thread delivers the photo.
                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                avatar.setImageBitmap(contactPhoto);
                                            }
                                        });
                                    }
                                }
                            });

            if (contactPhoto != null) {
                avatar.setImageBitmap(contactPhoto);
            } else {
                // default avatar
                Drawable defaultAvatar = CallBaseFragment.this.getResources().getDrawable(
                        R.drawable.ic_contact_round);
                avatar.setImageDrawable(defaultAvatar);
            }

        } else {
            // Without a contact, the retriever loads the avatar from the URI display name using
            // this fragment's activity and handler.
            String displayName = call.getUri().getDisplayName();
            this.mAvatarRetriever.loadAvatar(
                    displayName,
                    null,
                    avatar,
                    CallBaseFragment.this.getActivity(),
                    mHandler);
        }
    }

    /**
     * Helper method that updates call status in target chronometer.
     * 
     * @param call current call
     * @param target chronometer that will display call status
     */
    protected void updateCallStatus(ISipCall call, Chronometer target) {
        // Stopped first so a running chronometer stops rewriting its text with a time count and
        // the status text set below stays. States without a case keep their old text but stop
        // counting.
        target.stop();

        switch (call.getState()) {
            case 1:
                setText(target, R.string.call_state_dialing);
                break;
            case 2:
                setText(target, R.string.call_state_incoming);
                break;
            case 3:
                if (call.isIncomingCall())
                    setText(target, R.string.call_state_incoming);
                else
                    setText(target, R.string.call_state_outgoing);
                break;
            case 5:

                // Only the active connected call shows a running time; other connected calls show
                // the switch-call text.
                if (call.getId() == getActiveCallId()) {
                    target.setTextColor(getResources().getColor(R.color.vippie_dark_gray));

                    // wall-clock time at device boot, to convert confirm time to elapsed realtime
                    long bootTime = Calendar.getInstance().getTimeInMillis() - SystemClock.elapsedRealtime();
                    target.setBase(call.getConfirmTime() - bootTime);
                    target.start();
                } else {
                    setText(target, R.string.switch_call);
                }
                break;
            case 4:
                setText(target, R.string.call_state_connecting);
                break;
            case 6:
                // A positive last error shows the failed text; zero or a negative value shows the
                // disconnected text.
                if (call.getLastError() > 0) {
                    setText(target, R.string.call_state_failed);
                } else {
                    setText(target, R.string.call_state_disconnected);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each overload sets the text and then the color; the two without a color argument use the
     * dark gray resource.
     */
    private void setText(TextView textView, int resourceId, int colorResource) {
        textView.setText(resourceId);
        textView.setTextColor(getResources().getColor(colorResource));
    }

    private void setText(TextView textView, int resourceId) {
        textView.setText(resourceId);
        textView.setTextColor(getResources().getColor(R.color.vippie_dark_gray));
    }

    private void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setTextColor(getResources().getColor(R.color.vippie_dark_gray));
    }

    /**
     * Method called whenever calls map is altered.
     */
    abstract void onCallsMapChanged();

    /**
     * Default no-op; subclasses override it when they react to conference changes.
     */
    public void onConferenceStatusChanged(ISipCall call) {
    }

}
