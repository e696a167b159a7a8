/*
 * Keeps an ImageView in step with the SIP registration state. Registration callbacks post their
 * updates to a Handler, which moves the icon changes onto the Handler's thread. The owner calls
 * registerSipListener to start receiving events and unregisterSipListener to stop.
 * updateRegistrationStatus can also be called directly to refresh the icon.
 */
package unique.packagename.dialer;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.jalvatra.sip.ISipManager;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfileProvider;

public class StateIconHandler {

    /**
     * Bound to the looper of the thread that builds this object, so build it on the UI thread for
     * the posted updates to touch the view there.
     */
    private Handler mHandler = new Handler();
    private ISipManager mSipManager;

    private ImageView mIcon;

    public StateIconHandler(ImageView icon) {
        mIcon = icon;

        mSipManager = VippieApplication.getSipManager();
    }

    /**
     * Only the registration start, result and close events change the icon; the other callbacks
     * are left empty.
     */
    ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {
        @Override
        public void onRegistrationStarted(ISipManager sipMgr) {
            if (mIcon != null) {
                updateRegistrationStatusByHandler();
            }
        }

        @Override
        public void onRegistrationResult(ISipManager sipMgr, int code, int subcode, String reason) {
            if (mIcon != null) {
                updateRegistrationStatusByHandler();
            }
        }

        @Override
        public void onClose(ISipManager sipMgr) {
            if (mIcon != null) {
                // Closing marks the icon offline at once, without asking the SIP manager for its
                // state.
                setUnregisteredByHandler();
            }
        }

        @Override
        public void onAccounts(ISipManager sipMgr) {
        }

        @Override
        public void onOpen(ISipManager sipMgr) {
        }

        @Override
        public void onReady(ISipManager sipMgr) {
        }
    };

    private void setUnregisteredByHandler() {
        mHandler.post(new Runnable() {
            public void run() {
                setStatusIcon(R.string.account_not_registered);
            }
        });
    }


    private void updateRegistrationStatusByHandler() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateRegistrationStatus();
            }
        });
    }

    /**
     * Checks run in priority order: registered wins over registering, and neither gives
     * not-registered.
     */
    public void updateRegistrationStatus() {
        if (isRegistered()) {
                setStatusIcon(R.string.account_registered);
        } else if (isTryingToRegister()) {
            setStatusIcon(R.string.account_trying_register);
        } else {
            setStatusIcon(R.string.account_not_registered);
        }
    }

    /**
     * Takes one of three string resource ids as a status code; any other id makes the icon visible
     * but leaves its current image.
     */
    public void setStatusIcon(int status) {
        mIcon.setVisibility(View.VISIBLE);
        switch (status){
            case R.string.account_not_registered:
                mIcon.setImageResource(R.drawable.presence_offline);
                break;
            case R.string.account_trying_register:
                // Trying to register shows the same offline drawable as not registered.
                mIcon.setImageResource(R.drawable.presence_offline);
                break;
            case R.string.account_registered:
                // When registered, the icon reflects the user's own presence status instead of a
                // fixed image.
                mIcon.setImageResource(UserProfileProvider.getPresenceIcon(UserProfileProvider
                        .getMyProfile().getPresenceStatus()));
                break;
        }
    }

    protected final boolean isRegistered() {
        return mSipManager.isRegistered();
    }

    protected final boolean isTryingToRegister() {
        return mSipManager.isRegistering();
    }

    public void registerSipListener() {
        mSipManager.registerListener(mSipManagerListener);
    }

    public void unregisterSipListener() {
        mSipManager.unregisterListener(mSipManagerListener);
    }
}
