/*
 * Runs the in-call screen for SIP calls carried over WebRTC media. Static helpers build the launch
 * intent, and the activity then joins a SipRTCClient for signaling to a PeerConnectionClient for
 * media. Setup waits until the microphone permission is held, plus the camera for internal video
 * calls; setupActivity builds renderers, audio, sensors and receivers, then startCall adds the
 * call and HUD fragments and creates the first call from the intent. Most callbacks are posted to
 * the UI thread, where they drive audio modes, hold, transfer, merging into a group-chat
 * conference and the video layout. The no-argument disconnect tears down both clients and
 * finishes, while disconnect with a call id closes only that call when several are active.
 */
package unique.packagename.calling;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jalvatra.calling.AppRTCClient;
import com.jalvatra.calling.ConferenceCall;
import com.jalvatra.calling.SipCall;
import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.FileVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSink;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.action.GcCreateAction;
import unique.packagename.messages.groupchat.action.GcGetStatusAction;
import unique.packagename.notification.CallNotificationBuilder;
import unique.packagename.settings.CallthroughActivity;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.ParkingSipCall;
import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;
import unique.packagename.widget.ActionBarView;

/**
 * Activity for peer connection call setup, call waiting
 * and call view.
 */
public class CallActivity extends VippieActionBarActivity implements AppRTCClient.SignalingEvents,
        EasyPermissions.PermissionCallbacks,
        ICallControllingEvents,
        PeerConnectionClient.PeerConnectionEvents, ContactsCursorFragmentAbstract.IPhoneNumberChoose {

    /**
     * Request code for the screen-capture consent activity; onActivityResult ignores any result
     * that does not carry it.
     */
    private static final int CAPTURE_PERMISSION_REQUEST_CODE = 1;

    /**
     * Message ids for ActiveCallViewHandler: MSG_SET_VIEWS_VISIBILITY hides the call controls and
     * MSG_INCOMING_CALL_NO_RESPONSE tears the whole call down; MSG_NETWORK_CHANGED is posted by
     * the network listener and removed again in disconnect.
     */
    private static final int MSG_SET_VIEWS_VISIBILITY = 1;
    private static final int MSG_NETWORK_CHANGED = 3;
    private static final int MSG_INCOMING_CALL_NO_RESPONSE = 4;
    /**
     * How long an incoming or push call may ring unanswered: 60 * 1000 = 60000 ms, after which the
     * queued MSG_INCOMING_CALL_NO_RESPONSE disconnects; callConnected removes that message once
     * media is up.
     */
    private static final int NO_PICK_UP_PHONE_DELAY = 60 * 1000;

    public static final String EXTRA_CALL_DISPLAYNAME = "EXTRA_CALL_DISPLAYNAME";
    public static final String EXTRA_CALL_NORMALIZEDNUMBER = "EXTRA_CALL_NORMALIZEDNUMBER";
    public static final String EXTRA_CALL_HOST = "EXTRA_CALL_HOST";
    public static final String EXTRA_CALL_USER = "EXTRA_CALL_USER";
    public static final String EXTRA_CALL_VIDEO = "EXTRA_CALL_VIDEO";
    public static final String EXTRA_CALL_EXTERNAL = "EXTRA_CALL_EXTERNAL";
    public static final String EXTRA_CALL_SPEAKER = "EXTRA_CALL_SPEAKER";
    /**
     * Integer call kind read by createSipCallFromIntent: 0 takes the incoming path, 2 the push
     * path, and 1 is what outgoing and added calls use and is also the default when the extra is
     * absent.
     */
    public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";
    /**
     * Carries a Parcelable Contact; outgoing intents may put null here, and createCall then looks
     * the contact up by display name or by user.
     */
    public static final String EXTRA_CONTACT = "contact";
    /**
     * Fragment tag of the contact picker added by showPickPhoneFragment; onPhoneChosen finds the
     * picker by this tag to remove it.
     */
    protected static final String EXTRA_CONTENT_FRAGMENT = "calling.extraContentFragment";
    /**
     * Launch call activity from Notification and in calltru launch.
     */
    public static final String EXTRA_LAUNCH_FROM_NOTIFICATION = "calling.launch.from.notification";
    /**
     * Extra header passed with a push incoming call.
     */
    public static final String EXTRA_PUSH_EXTRA_HEADER = "calling.push.header";
    public static final String EXTRA_SCREEN_LOCK = "calling.screenLock";

    /**
     * Tags under which startCall adds the call-control fragment and the HUD fragment.
     */
    static final String MAIN_FRAGMENT = "calling.mainFragment";
    private static final String HUD_FRAGMENT = "calling.hudFragment";

    /**
     * When an intent delivered to onNewIntent carries this flag, a matching active call is ended
     * instead of a new call being created.
     */
    public static final String EXTRA_END_PUSH_CALL = "EXTRA_END_PUSH_CALL";
    /**
     * Broadcast action on which OnPushCallCancelReceiver is registered the first time a push call
     * is built; any such broadcast tears the call screen down.
     */
    public static final String ON_PUSH_CALL_CANCEL_FILTER = "push.on_call_canceled";

    /**
     * Static so isRunning can answer without an instance; set true in onStart, cleared in onStop,
     * onDestroy and disconnect, and read by disconnectWithErrorMessage to decide whether a dialog
     * can be shown.
     */
    private static boolean activityRunning;

    /**
     * Intent keys for WebRTC tuning values; setupActivity reads most of them with defaults, so a
     * plain call intent that sets none of them still yields a complete parameter set.
     */
    public static final String EXTRA_URLPARAMETERS =
            "org.appspot.apprtc.URLPARAMETERS";
    public static final String EXTRA_LOOPBACK =
            "org.appspot.apprtc.LOOPBACK";
    public static final String EXTRA_SCREENCAPTURE =
            "org.appspot.apprtc.SCREENCAPTURE";
    public static final String EXTRA_CAMERA2 =
            "org.appspot.apprtc.CAMERA2";
    public static final String EXTRA_VIDEO_WIDTH =
            "org.appspot.apprtc.VIDEO_WIDTH";
    public static final String EXTRA_VIDEO_HEIGHT =
            "org.appspot.apprtc.VIDEO_HEIGHT";
    public static final String EXTRA_VIDEO_FPS =
            "org.appspot.apprtc.VIDEO_FPS";
    public static final String EXTRA_VIDEO_CAPTUREQUALITYSLIDER_ENABLED =
            "org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER";
    public static final String EXTRA_VIDEO_BITRATE =
            "org.appspot.apprtc.VIDEO_BITRATE";
    public static final String EXTRA_VIDEOCODEC =
            "org.appspot.apprtc.VIDEOCODEC";
    public static final String EXTRA_HWCODEC_ENABLED =
            "org.appspot.apprtc.HWCODEC";
    public static final String EXTRA_CAPTURETOTEXTURE_ENABLED =
            "org.appspot.apprtc.CAPTURETOTEXTURE";
    public static final String EXTRA_FLEXFEC_ENABLED =
            "org.appspot.apprtc.FLEXFEC";
    public static final String EXTRA_AUDIO_BITRATE =
            "org.appspot.apprtc.AUDIO_BITRATE";
    public static final String EXTRA_AUDIOCODEC =
            "org.appspot.apprtc.AUDIOCODEC";
    public static final String EXTRA_NOAUDIOPROCESSING_ENABLED =
            "org.appspot.apprtc.NOAUDIOPROCESSING";
    public static final String EXTRA_AECDUMP_ENABLED =
            "org.appspot.apprtc.AECDUMP";
    public static final String EXTRA_OPENSLES_ENABLED =
            "org.appspot.apprtc.OPENSLES";
    public static final String EXTRA_DISABLE_BUILT_IN_AEC =
            "org.appspot.apprtc.DISABLE_BUILT_IN_AEC";
    public static final String EXTRA_DISABLE_BUILT_IN_AGC =
            "org.appspot.apprtc.DISABLE_BUILT_IN_AGC";
    public static final String EXTRA_DISABLE_BUILT_IN_NS =
            "org.appspot.apprtc.DISABLE_BUILT_IN_NS";
    public static final String EXTRA_ENABLE_LEVEL_CONTROL =
            "org.appspot.apprtc.ENABLE_LEVEL_CONTROL";
    public static final String EXTRA_DISABLE_WEBRTC_AGC_AND_HPF =
            "org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL";
    public static final String EXTRA_DISPLAY_HUD =
            "org.appspot.apprtc.DISPLAY_HUD";
    public static final String EXTRA_TRACING = "org.appspot.apprtc.TRACING";
    public static final String EXTRA_CMDLINE =
            "org.appspot.apprtc.CMDLINE";
    public static final String EXTRA_RUNTIME =
            "org.appspot.apprtc.RUNTIME";
    public static final String EXTRA_VIDEO_FILE_AS_CAMERA =
            "org.appspot.apprtc.VIDEO_FILE_AS_CAMERA";
    public static final String EXTRA_SAVE_REMOTE_VIDEO_TO_FILE =
            "org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE";
    public static final String EXTRA_SAVE_REMOTE_VIDEO_TO_FILE_WIDTH =
            "org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH";
    public static final String EXTRA_SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT =
            "org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT";
    public static final String EXTRA_USE_VALUES_FROM_INTENT =
            "org.appspot.apprtc.USE_VALUES_FROM_INTENT";
    public static final String EXTRA_DATA_CHANNEL_ENABLED =
            "org.appspot.apprtc.DATA_CHANNEL_ENABLED";
    public static final String EXTRA_ORDERED =
            "org.appspot.apprtc.ORDERED";
    public static final String EXTRA_MAX_RETRANSMITS_MS =
            "org.appspot.apprtc.MAX_RETRANSMITS_MS";
    public static final String EXTRA_MAX_RETRANSMITS =
            "org.appspot.apprtc.MAX_RETRANSMITS";
    public static final String EXTRA_PROTOCOL =
            "org.appspot.apprtc.PROTOCOL";
    public static final String EXTRA_NEGOTIATED =
            "org.appspot.apprtc.NEGOTIATED";
    public static final String EXTRA_ID =
            "org.appspot.apprtc.ID";
    private static final String TAG = "CallRTCClient";

    // List of mandatory application permissions.
    private static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO",
            "android.permission.INTERNET"
    };

    // Peer connection statistics callback period in ms.
    private static final int STAT_CALLBACK_PERIOD = 1000;
    // Local preview screen position before call is connected.
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    // Local preview screen position after call is connected.
    private static final int LOCAL_X_CONNECTED = 2;
    private static final int LOCAL_Y_CONNECTED = 2;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    // Remote video screen position
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;

    /**
     * Media side of the call; built in setupActivity and set to null by disconnect, which is why
     * most callers test it for null before use.
     */
    protected PeerConnectionClient peerConnectionClient = null;
    /**
     * Signaling side of the call; disconnect sets it to null after closeCalls, so posted callbacks
     * that check it stop forwarding after teardown.
     */
    private SipRTCClient appRtcClient;
    /**
     * The small overlay view; setSwappedFeeds decides whether it shows local or remote video, and
     * clicking it swaps the two feeds.
     */
    private SurfaceViewRenderer pipRenderer;
    private SurfaceViewRenderer fullscreenRenderer;
    private int fragmentId;
    private VideoRenderer.Callbacks remoteRender;
    private VideoRenderer.Callbacks localRender;
    /**
     * Last parameters delivered by onConnectedToRoom; delegateToNewPeerConnection copies ICE
     * servers, call type and the external flag from it, so it has to be set before a call can be
     * moved to a new peer connection.
     */
    private AppRTCClient.SignalingParameters signalingParameters;
    private AppRTCAudioManager audioManager = null;
    protected AppRTCProximitySensor proximitySensor = null;
    /**
     * True while the local feed fills the full-screen view; the pip click handler flips it.
     */
    private boolean isSwappedFeeds;
    private Toast logToast;
    private boolean commandLineRun;
    private RendererCommon.ScalingType scalingType;
    private HudFragment2 hudFragment;
    private CpuMonitor cpuMonitor;
    private FrameLayout proximityHider;
    protected ActionBarView mToolbarHeader;
    /**
     * Brightness saved before the proximity sensor first dims the screen; 0.0 means nothing has
     * been saved yet.
     */
    protected float lastSeenBrightness;
    private AppRTCBluetoothManager mBluetoothManager;
    /**
     * Media direction last stored by updateVideoViewsToMediaDirections with setAsPrev true;
     * onSessionStateChanged lays the views out from these flags again when a hold ends.
     */
    private boolean mVideoLocalEnable = false;
    private boolean mVideoRemoteEnable = false;
    private OnJoinToGCConferenceReceiver mOnJoinToGcConference;
    private OnIncomingNativeCallReceiver mOnIncomingNativeCall;
    /**
     * Run from finish(), so leaving the call screen can open the group-chat conference call; set
     * by performTransferingOnConference and by OnJoinToGCConferenceReceiver.
     */
    private JoinToGroupChatAction mPostFinishAction;
    /**
     * Set once the user toggles the speaker; from then on onCallMediaStateChanged stops switching
     * between speaker and earpiece by itself.
     */
    private boolean mSpeakerManuallyChanged = false;
    /**
     * Created with the activity on the main thread, so its delayed messages are handled on the UI
     * thread.
     */
    private ActiveCallViewHandler mHandler = new ActiveCallViewHandler();
    private NetworkConnectionMonitor mNetworkConnectionMonitor;
    /**
     * Registered lazily for the first push call and kept here so a second push intent does not
     * register it again.
     */
    private OnPushCallCancelReceiver mOnPushCallCanceled = null;
    /**
     * Fragment with the call controls; built in initFragments and told about call events only
     * while it is added.
     */
    protected CallBaseFragment callFragment;


    /**
     * External (phone-network) URIs take the GSM route and all others the SIP-to-SIP route with no
     * contact, so the blocked check there receives neither contact nor phone and returns false.
     */
    public static void makeOutgoingCall(Activity fromActivity, SipFormattedUri formattedUri, boolean videoCall) {
        if (formattedUri.isExternal()) {
            makeOutgoingSipToGsmCall(fromActivity, formattedUri, null);
        } else {
            makeOutgoingSipToSipCall(fromActivity, formattedUri, null, videoCall);
        }
    }

    /**
     * Same routing for a Phone; the internal path passes the phone on so its blocked flag is
     * checked.
     */
    public static void makeOutgoingCall(Activity fromActivity, Phone phone, boolean videoCall) {
        if (phone.isExternal()) {
            makeOutgoingSipToGsmCall(fromActivity, phone.buildFormattedUri(), null);
        } else {
            makeOutgoingSipToSipCall(fromActivity, phone, videoCall);
        }
    }

    /**
     * Returns quietly, with no dialog, when the phone reports that its owner blocked the user;
     * otherwise starts the call screen for the phone's formatted URI without a contact.
     */
    public static void makeOutgoingSipToSipCall(Context context, Phone phone, boolean videoCall) {
        if (checkIsContactcBlocked(context, null, phone))
            return;
        context.startActivity(createOutgoingIntentCall(context, phone.buildFormattedUri(),
                null, videoCall));
    }

    public static void makeOutgoingCall(Activity fromActivity, SipFormattedUri formattedUri, Contact
            contact, boolean videoCall) {
        if (formattedUri.isExternal()) {
            makeOutgoingSipToGsmCall(fromActivity, formattedUri, contact);
        } else {
            makeOutgoingSipToSipCall(fromActivity, formattedUri, contact, videoCall);
        }
    }

    /**
     * The URI is marked external before the branch, so both the call-through and the direct route
     * see a phone-network call; with call-through enabled the call is handed to
     * CallthroughActivity and this activity is not started here.
     */
    public static void makeOutgoingSipToGsmCall(Activity fromActivity, SipFormattedUri formattedUri,
                                                Contact contact) {
        formattedUri.setExternal(true);
        if (VippieApplication.getSettings().isCallThruEnabled()) {
            CallthroughActivity.makeCallChosenTypeFromSettings(fromActivity, formattedUri, contact);
        } else {
            makeOutgoingSipToGsmCallWithoutCallThru(fromActivity, formattedUri, contact);
        }
    }

    /**
     * Sets the external flag again because this entry can be called directly; calls started here
     * are always audio-only (videoCall false).
     */
    public static void makeOutgoingSipToGsmCallWithoutCallThru(Context context,
                                                               SipFormattedUri formattedUri,
                                                               Contact contact) {
        formattedUri.setExternal(true);
        context.startActivity(createOutgoingIntentCall(context, formattedUri, contact, false));
    }

    /**
     * When the contact's first buddy phone has blocked the user, checkIsContactcBlocked shows a
     * dialog and the call screen is not started.
     */
    public static void makeOutgoingSipToSipCall(Context context, SipFormattedUri formattedUri,
                                                Contact contact, boolean videoCall) {
        if (checkIsContactcBlocked(context, contact, null))
            return;

        context.startActivity(createOutgoingIntentCall(context, formattedUri, contact, videoCall));
    }

    /**
     * Builds the intent that createSipCallFromIntent's default branch reads back: host, user,
     * display name and external flag become a SipUri there, and EXTRA_CALL_TYPE 1 keeps the call
     * out of the incoming and push paths.
     */
    private static Intent createOutgoingIntentCall(Context context, SipFormattedUri formattedUri,
                                                   Contact contact, boolean videoCall) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra(CallActivity.EXTRA_SAVE_REMOTE_VIDEO_TO_FILE_WIDTH, 640);
        intent.putExtra(CallActivity.EXTRA_SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT, 360);
        // If the call screen already runs in the task it is brought forward and receives the
        // intent through onNewIntent instead of a second instance starting.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Boolean isExternal = formattedUri.isExternal();
        String displayName = formattedUri.getDisplayName();
        String normalizedNumber = formattedUri.getNormalizedNumber();
        String user = formattedUri.getUser();
        String host = formattedUri.getHost();

        intent.putExtra(CallActivity.EXTRA_CALL_HOST, host);
        intent.putExtra(CallActivity.EXTRA_CALL_EXTERNAL, isExternal);
        intent.putExtra(CallActivity.EXTRA_CALL_DISPLAYNAME, displayName);
        intent.putExtra(CallActivity.EXTRA_CALL_NORMALIZEDNUMBER, normalizedNumber);
        intent.putExtra(CallActivity.EXTRA_CALL_USER, user);
        intent.putExtra(CallActivity.EXTRA_CONTACT, contact);
        intent.putExtra(CallActivity.EXTRA_CALL_VIDEO, videoCall);
        intent.putExtra(CallActivity.EXTRA_CALL_TYPE, 1);
        return intent;
    }

    /**
     * Returns true when the call must not be made. A contact is checked through its first buddy
     * phone and gets an OK dialog when a context is given; a bare phone is checked without any
     * dialog; with both null the result is false.
     */
    private static boolean checkIsContactcBlocked(Context context, Contact contact, Phone phone) {
        if (contact != null) {
            // A contact without a buddy phone falls through to false.
            if (contact.getFirstBuddyPhone() != null && contact.getFirstBuddyPhone().isContactBlockedYou()) {
                if (context != null) {
                    new AlertDialog.Builder(context).setTitle(R.string.blocked_calls_title)
                            .setMessage(context.getString(R.string.blocked_calls_body))
                            .setPositiveButton(context.getString(R.string.button_ok),
                                    new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog,
                                                                  int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .show();
                }
                return true;
            }
        } else if (phone != null) {
            return phone.isContactBlockedYou();
        }
        return false;
    }

    /**
     * Logcat writer process started by initLogcat; finish() destroys it so file logging stops with
     * the call screen.
     */
    private Process process;

    /**
     * Writes this app's logcat output to a file named with the current time in milliseconds inside
     * a log folder on external storage; onCreate runs it only when the save-to-logs setting is on.
     */
    private void initLogcat() {
        if (isExternalStorageWritable()) {

            File appDirectory = new File(Environment.getExternalStorageDirectory() + "/CalltoLogs");
            File logDirectory = new File(appDirectory + "/log");
            File logFile = new File(logDirectory, "logcat" + System.currentTimeMillis() + ".txt");

            Log.e("TESTY", appDirectory.getAbsoluteFile() + " " + logDirectory.getAbsolutePath());

            // create app folder
            if (!appDirectory.exists()) {
                // mkdir creates a single level, so the parent folder has to exist before the log
                // folder below can be made.
                appDirectory.mkdir();
            }

            // create log folder
            if (!logDirectory.exists()) {
                logDirectory.mkdir();
            }

            // clear the previous logcat and then write the new one to the file
            try {
                // The log buffer is cleared first so the file holds only output from this call
                // onward; the second process keeps writing to the file until it is destroyed.
                process = Runtime.getRuntime().exec("logcat -c");
                process = Runtime.getRuntime().exec("logcat -f " + logFile + " " + getPackageName());

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            isExternalStorageReadable();
        }
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        // Writable means the state is exactly MEDIA_MOUNTED; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SettingsManagerImpl.getInstance().isSaveToLogsEnable()) {
            initLogcat();
        }

        VippieApplication.setApplicationForeground(true, getClass().getSimpleName());

        String[] perms;
        // The camera is requested only for an internal video call; external calls run audio-only
        // and need just the microphone.
        if (!getIntent().getBooleanExtra(EXTRA_CALL_EXTERNAL, false) && getIntent().getBooleanExtra(EXTRA_CALL_VIDEO
                , false)) {
            perms = new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};
        } else {
            perms = new String[]{"android.permission.RECORD_AUDIO"};
        }

        // With the permissions already held the screen is built at once; otherwise setupActivity
        // waits for onPermissionsGranted, which EasyPermissions calls once the request with code
        // 20 is answered.
        if (EasyPermissions.hasPermissions(this, perms)) {
            setupActivity();
        } else {
            EasyPermissions.requestPermissions(this, "We require Microphone Permission.", 20, perms);
        }

    }

    @SuppressWarnings("unchecked")
    private void setupActivity() {
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));
        // Records the concrete subclass so getClassInstance can give callers the class to launch
        // while this call screen lives; onDestroy clears it.
        sClassInstance = (Class<? extends CallActivity>) getClass();
        // getLayoutId can be overridden, but the layout must supply every view id looked up below
        // and in startCall.
        setContentView(getLayoutId());

        // Lets the call screen appear over the lock screen, wake the display and keep it on for
        // the whole call.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        getWindow().getDecorView().setSystemUiVisibility(getSystemUiVisibility());
        initToolbar();

        // Create UI controls.
        proximitySensor = AppRTCProximitySensor.create(this, new Runnable() {
            // This method will be called each time the proximity sensor reports a change,
            // which can be one of two cases:
            //   - User performs an action which triggers the phone to enter or exit "near" state,
            //   e.g, placing a hand in front of the device.
            //   - User changes which app is currently in focus on top of the stack
            @Override
            public void run() {
                onProximitySensorChangedState();
            }
        });

        // Neither renderer may be used before init further down, which needs the peer connection
        // client's render context.
        pipRenderer = (SurfaceViewRenderer) findViewById(R.id.pip_video_view);
        fullscreenRenderer = (SurfaceViewRenderer) findViewById(R.id.fullscreen_video_view);
        // Created here but attached to the full-screen renderer only after the peer connection
        // client exists; a tap there toggles the call controls.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCallControlFragmentVisibility();
            }
        };

        pipRenderer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSwappedFeeds(!isSwappedFeeds);
            }
        });

        Intent intent = getIntent();
        boolean loopback = intent.getBooleanExtra(EXTRA_LOOPBACK, false);
        boolean tracing = intent.getBooleanExtra(EXTRA_TRACING, false);

        // Zero means the size was not in the intent; only when both are zero is the real display
        // size used, e.g. a 1080x2160 display gives width 1080 and height 2160, while a single
        // zero is passed on unchanged.
        int videoWidth = intent.getIntExtra(EXTRA_VIDEO_WIDTH, 0);
        int videoHeight = intent.getIntExtra(EXTRA_VIDEO_HEIGHT, 0);

        screencaptureEnabled = intent.getBooleanExtra(EXTRA_CALL_VIDEO, false);
        if (videoWidth == 0 && videoHeight == 0) {
            DisplayMetrics displayMetrics = getDisplayMetrics();
            videoWidth = displayMetrics.widthPixels;
            videoHeight = displayMetrics.heightPixels;
        }


        // The data channel stays null unless EXTRA_DATA_CHANNEL_ENABLED is set; the -1 defaults
        // for the retransmit limits and id are what gets passed when those extras are absent.
        PeerConnectionClient.DataChannelParameters dataChannelParameters = null;
        if (intent.getBooleanExtra(EXTRA_DATA_CHANNEL_ENABLED, false)) {
            dataChannelParameters = new PeerConnectionClient.DataChannelParameters(intent.getBooleanExtra(EXTRA_ORDERED, true),
                    intent.getIntExtra(EXTRA_MAX_RETRANSMITS_MS, -1),
                    intent.getIntExtra(EXTRA_MAX_RETRANSMITS, -1),
                    intent.getStringExtra(EXTRA_PROTOCOL),
                    intent.getBooleanExtra(EXTRA_NEGOTIATED, false),
                    intent.getIntExtra(EXTRA_ID, -1));
        }
        // Video is switched on from EXTRA_CALL_VIDEO; the rest comes from the tuning extras with
        // defaults such as 60 fps, bitrates of 0 and the hardware codec on, while the two literal
        // false values are fixed whatever the intent says.
        PeerConnectionClient.PeerConnectionParameters peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(
                        intent.getBooleanExtra(EXTRA_CALL_VIDEO, false),
                        loopback,
                        tracing, videoWidth, videoHeight, intent.getIntExtra(EXTRA_VIDEO_FPS, 60),
                        intent.getIntExtra(EXTRA_VIDEO_BITRATE, 0), intent.getStringExtra(EXTRA_VIDEOCODEC),
                        intent.getBooleanExtra(EXTRA_HWCODEC_ENABLED, true),
                        intent.getBooleanExtra(EXTRA_FLEXFEC_ENABLED, false),
                        intent.getIntExtra(EXTRA_AUDIO_BITRATE, 0), intent.getStringExtra(EXTRA_AUDIOCODEC),
                        intent.getBooleanExtra(EXTRA_NOAUDIOPROCESSING_ENABLED, false),
                        intent.getBooleanExtra(EXTRA_AECDUMP_ENABLED, false),
                        false,
                        intent.getBooleanExtra(EXTRA_OPENSLES_ENABLED, false),
                        intent.getBooleanExtra(EXTRA_DISABLE_BUILT_IN_AEC, false),
                        intent.getBooleanExtra(EXTRA_DISABLE_BUILT_IN_AGC, false),
                        intent.getBooleanExtra(EXTRA_DISABLE_BUILT_IN_NS, false),
                        intent.getBooleanExtra(EXTRA_ENABLE_LEVEL_CONTROL, false),
                        intent.getBooleanExtra(EXTRA_DISABLE_WEBRTC_AGC_AND_HPF, false),
                        false,
                        dataChannelParameters);


        // Create peer connection client.
        peerConnectionClient = new PeerConnectionClient(
                this, EglBase.create(), peerConnectionParameters, this);

        // Set up the private UI.
        fullscreenRenderer.setOnClickListener(listener);
        // remoteSinks must hold the remote proxy before any createPeerConnection call receives the
        // list; the proxy then forwards to whichever renderer setSwappedFeeds picks.
        remoteSinks.add(remoteProxyRenderer);

        // Create video renderers.
        pipRenderer.init(peerConnectionClient.getRenderContext(), new OnRendererEvents(true));
        // Both renderers share the client's EGL context, so they can be initialised only after the
        // client above exists; the pip keeps the whole frame (aspect fit) while the full-screen
        // view crops to fill.
        pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        fullscreenRenderer.init(peerConnectionClient.getRenderContext(), new OnRendererEvents(false));
        fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        // Orders the pip surface above the full-screen surface; otherwise the overlay would be
        // drawn underneath the large view.
        pipRenderer.setZOrderMediaOverlay(true);
        pipRenderer.setEnableHardwareScaler(true /* enabled */);
        fullscreenRenderer.setEnableHardwareScaler(false /* enabled */);
        // Start with local feed in fullscreen and swap it to the pip when the call is connected.
        setSwappedFeeds(true /* isSwappedFeeds */);

        // Reset before signaling starts; callConnected, the control toggles and
        // showControlFragments all wait for iceConnected.
        iceConnected = false;
        signalingParameters = null;

        // Get Intent parameters.
        Uri roomUri = Uri.parse("https://rcs.example");
        if (roomUri == null) {
            logAndToast(getString(R.string.missing_url));
            Log.e(TAG, "Didn't get any URL in intent!");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        String roomId = "203.0.113.10:5060";
        if (roomId.length() == 0) {
            logAndToast(getString(R.string.missing_url));
            Log.e(TAG, "Incorrect room ID in intent!");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Command-line runs disconnect themselves after EXTRA_RUNTIME ms when that is positive,
        // and never show error dialogs.
        commandLineRun = intent.getBooleanExtra(EXTRA_CMDLINE, false);
        int runTimeMs = intent.getIntExtra(EXTRA_RUNTIME, 0);

        mBluetoothManager = new AppRTCBluetoothManager(getContext(), audioManager);
        mBluetoothManager.start();

        // Create signaling client and connect to the room.
        Log.i(TAG, "Using DirectRTCClient because room name looks like an IP.");
        // Watches group-chat notification rows, descendant URIs included, so an invitation from a
        // party on this call can move the user into the conference; the null check prevents a
        // second registration.
        if (mOnJoinToGcConference == null) {
            mOnJoinToGcConference = new OnJoinToGCConferenceReceiver(new Handler());
            getContentResolver().registerContentObserver(EventsContract.GroupChatNotification.CONTENT_URI,
                    true, mOnJoinToGcConference);
        }

        // Make sure that active phone call is handled properly with sip calls
        if (mOnIncomingNativeCall == null) {
            // Follows phone-network call state so that answering or dialling a regular call puts
            // the SIP call on hold and hanging it up resumes it.
            mOnIncomingNativeCall = new OnIncomingNativeCallReceiver();
            registerReceiver(mOnIncomingNativeCall, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }


        // The activity serves as both the signaling-event listener and the call-controlling
        // listener of the SIP client.
        appRtcClient = new SipRTCClient(this, this);

        String urlParameters = intent.getStringExtra(EXTRA_URLPARAMETERS);
        roomConnectionParameters =
                new AppRTCClient.RoomConnectionParameters(roomUri.toString(), roomId, loopback, urlParameters);

        // Disconnect after the given run time when started from the command line.
        if (commandLineRun && runTimeMs > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            }, runTimeMs);
        }

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.disableEncryption = intent.getBooleanExtra(EXTRA_CALL_EXTERNAL, false);
        options.disableNetworkMonitor = false;
        options.enableAes128Sha1_32CryptoCipher = false;
        options.networkIgnoreMask = 32;

        // The factory has to exist before onConnectedToRoomInternal or delegateToNewPeerConnection
        // create a peer connection.
        peerConnectionClient.createPeerConnectionFactory(peerConnectionParameters);

        // Create and audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        audioManager = AppRTCAudioManager.create(this,
                new AppRTCAudioManager.OnAudioDeviceStateChanged() {
                    @Override
                    public void onSpeakerChanged(boolean speakerOn) {
                        // The speaker callback can fire before startCall has added the fragment,
                        // hence the isAdded check.
                        if (callFragment != null &&
                                callFragment.isAdded()) {
                            callFragment.onSpeakerChanged(speakerOn);
                        }
                    }
                });


        boolean isVideoCall = getIntent().getBooleanExtra(EXTRA_CALL_VIDEO, false);
        boolean isSpeakerOn = getIntent().getBooleanExtra(EXTRA_CALL_SPEAKER, false);
        // Only type-1 calls (outgoing or added) set up audio here, with the speaker on for video
        // or when EXTRA_CALL_SPEAKER is set; callConnected sets audio up again for every call once
        // ICE connects.
        if (getIntent().getIntExtra(EXTRA_CALL_TYPE, 1) == 1) {
            audioManager.init(this, isVideoCall || isSpeakerOn);
        }

        // While the contact picker is on the back stack the proximity sensor is off, so the screen
        // does not blank while a number is chosen, and the toolbar is visible; when the stack
        // empties both revert.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            proximitySensor.stop();
                            getSupportActionBar().show();
                        } else {
                            proximitySensor.start();
                            getSupportActionBar().hide();
                        }
                    }
                });
            }
        });

        // The listener below only reacts to a reconnect, by posting MSG_NETWORK_CHANGED after 3000
        // ms.
        mNetworkConnectionMonitor = new NetworkConnectionMonitor(this);
        mNetworkConnectionMonitor.init();
        mNetworkConnectionMonitor.addListener(mNetworkConnectionMonitorListener);

        // The call starts last, once both clients, audio and sensors exist.
        startCall();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Results with request code 99 are ignored; any other grant completes the setup that
        // onCreate deferred.
        if (requestCode != 99) {
            setupActivity();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // On a permanent denial the app-settings dialog is offered so the user can grant it there;
        // the screen finishes in every denied case, since a call cannot run without the
        // permission.
        if (requestCode != 99) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {

                new AppSettingsDialog.Builder(this).build().show();
            }
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent with EXTRA_END_PUSH_CALL ends a call. It ends the active call when that
        // call's display name contains the given display name.
        if (intent.getBooleanExtra(EXTRA_END_PUSH_CALL, false)) {
            String displayName = intent.getStringExtra(EXTRA_CALL_DISPLAYNAME);
            intent.getStringExtra(EXTRA_CALL_NORMALIZEDNUMBER);
            intent.getStringExtra(EXTRA_CALL_USER);
            // The active call is looked up in the signaling client's call holder and matched by
            // substring, so a pushed name such as "Support" ends a call shown as "Support Desk".
            if (appRtcClient.getmCallHolder().get(peerConnectionClient.getActiveCallId()).getUri().getDisplayName().contains(displayName)) {
                disconnect(peerConnectionClient.getActiveCallId());
            }
        } else if (intent.getIntExtra(EXTRA_CALL_TYPE, 1) == 0) {
            // An incoming call that PJSIPManager hands to the running call screen joins its calls.
            createSipCallFromIntent(intent, true);
        }
    }


    @Override
    public void finish() {
        // Stops the logcat writer so it does not outlive the call screen.
        if (process != null) {
            process.destroy();
        }
        // The post-finish action runs before the task is removed, so the conference call it
        // launches starts while this screen is closing.
        if (mPostFinishAction != null)
            mPostFinishAction.execute();

        new CallNotificationBuilder().hide(CallActivity.this);

        // From API 21 on the call's task is also removed from the recent-apps list.
        if (Build.VERSION.SDK_INT >= 21) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    protected void initToolbar() {
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);

        // Hidden for the call itself; back-stack listeners show it while the contact picker is
        // open.
        getSupportActionBar().hide();

        mToolbarHeader = (ActionBarView) findViewById(R.id.toolbar_header_view);
    }

    protected void onProximitySensorChangedState() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Saved only while nothing is stored, so later changes restore the brightness from before
        // the first dimming rather than the dimmed 0.1.
        if (lastSeenBrightness == 0.0F) {
            lastSeenBrightness = params.screenBrightness;
        }
        // Near state: brightness 0.1, navigation bar hidden, fullscreen flag, and the
        // proximityHider overlay, found in startCall, covers the controls so a cheek cannot press
        // them; far state restores brightness and removes the overlay.
        if (proximitySensor.sensorReportsNearState()) {
            // Dim the screen and cover the call controls while the phone is held to the ear.
            params.screenBrightness = 0.1F;
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            proximityHider.setVisibility(View.VISIBLE);
        } else {
            params.screenBrightness = lastSeenBrightness;
            proximityHider.setVisibility(View.GONE);
        }
        // Attribute changes take effect only once written back to the window.
        getWindow().setAttributes(params);
    }

    /**
     * Real metrics include the system bars, so the result is the full physical display size;
     * getRealMetrics needs API 17.
     */
    @TargetApi(17)
    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Immersive sticky mode is added from KitKat on, so the bars hide again after a swipe reveals
     * them.
     */
    @TargetApi(19)
    private static int getSystemUiVisibility() {
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        return flags;
    }

    /**
     * Asks the user for screen-capture consent; the answer comes back in onActivityResult under
     * CAPTURE_PERMISSION_REQUEST_CODE.
     */
    @TargetApi(21)
    private void startScreenCapture() {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getApplication().getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(
                mediaProjectionManager.createScreenCaptureIntent(), CAPTURE_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CAPTURE_PERMISSION_REQUEST_CODE)
            return;
        // The consent result goes into static fields for createScreenCapturer, then startCall runs
        // again.
        mediaProjectionPermissionResultCode = resultCode;
        mediaProjectionPermissionResultData = data;
        startCall();
    }

    /**
     * Returns null after reporting an error unless the stored consent result is RESULT_OK; if the
     * user later revokes consent the capturer's callback reports a second error.
     */
    @TargetApi(21)
    private VideoCapturer createScreenCapturer() {
        if (mediaProjectionPermissionResultCode != Activity.RESULT_OK) {
            reportError("User didn't give permission to capture the screen.");
            return null;
        }
        return new ScreenCapturerAndroid(
                mediaProjectionPermissionResultData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                reportError("User revoked permission to capture the screen.");
            }
        });
    }


    // Activity interfaces
    @Override
    public void onStop() {
        super.onStop();
        // Cleared on stop so an error while hidden ends the call directly instead of trying to
        // show a dialog on a screen the user cannot see.
        activityRunning = false;
        if (peerConnectionClient != null) {
            // Capture pauses while the screen is not visible and resumes in onStart.
            peerConnectionClient.stopVideoSource();
        }
        if (cpuMonitor != null) {
            cpuMonitor.pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        activityRunning = true;
        if (peerConnectionClient != null) {
            peerConnectionClient.startVideoSource();
        }
        if (cpuMonitor != null) {
            cpuMonitor.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the handler installed in setupActivity before the teardown starts.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // disconnect runs first because it clears the proxy sink targets, so no frame reaches the
        // renderers released further down.
        disconnect();
        if (logToast != null) {
            logToast.cancel();
        }
        if (mBluetoothManager != null) {
            mBluetoothManager.stop();
        }
        if (audioManager != null) {
            audioManager.close(this);
            audioManager = null;
        }

        if (pipRenderer != null) {
            pipRenderer.release();
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
        }
        // Cleared so getClassInstance falls back to CallActivity.class once no call screen exists.
        sClassInstance = null;
        activityRunning = false;
        if (mOnJoinToGcConference != null) {
            getContentResolver().unregisterContentObserver(mOnJoinToGcConference);
            mOnJoinToGcConference = null;
        }

        if (mNetworkConnectionMonitor != null) {
            mNetworkConnectionMonitor.release();
            mNetworkConnectionMonitor = null;
        }
        new CallNotificationBuilder().hide(this);
        super.onDestroy();
    }

    /**
     * Only reconnects matter here: MSG_NETWORK_CHANGED is posted 3000 ms after the network comes
     * back, and disconnect removes any that are still pending.
     */
    private INetworkConnectionMonitorListener mNetworkConnectionMonitorListener = new INetworkConnectionMonitorListener() {
        @Override
        public void onNetworkConnectionStateChanged(INetworkConnectionMonitor monitor, boolean connected, Context context) {
            if (connected) {
                mHandler.sendEmptyMessageDelayed(MSG_NETWORK_CHANGED, 3000);
            }
        }
    };

    @Override
    public void onCallHangUp(int callId) {
        disconnect(callId);
    }

    /**
     * If disconnect(callId) took the single-call path it also cleared peerConnectionClient and the
     * switch is skipped; in a multi-call only that call is closed and switchCall is handed to the
     * client under the CALL_DISCONNECT key.
     */
    @Override
    public void onCallHangUpAndChangeActive(int callId) {
        disconnect(callId);
        if (peerConnectionClient != null)
            peerConnectionClient.postExecutor("CALL_DISCONNECT", new Runnable() {
                @Override
                public void run() {
                    switchCall();
                }
            });
    }

    @Override
    public void onCallAccept(int callId, boolean accept) {
        peerConnectionClient.onCallAccept(callId, accept);
    }

    /**
     * Toggles hold on the active call and returns the new state: a held call is resumed and false
     * returned, an active call is held and true returned; with no peer connection client the
     * result is false.
     */
    @Override
    public boolean onCallInitHold() {
        if (peerConnectionClient != null) {
            if (appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())) {
                peerConnectionClient.initCallHold(false);
                return false;
            }
            peerConnectionClient.initCallHold(true);
            return true;
        }
        return false;
    }

    /**
     * With no audio manager the microphone is reported as muted.
     */
    @Override
    public boolean isMicrophoneMute() {
        if (audioManager != null) {
            return audioManager.isMicrophoneMute();
        }
        return true;
    }

    @Override
    public boolean isSpeakerOn() {
        if (audioManager != null) {
            return audioManager.isSpeakerOn();
        }
        return false;
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        if (audioManager != null) {
            audioManager.setMicrophoneMute(mute);
        }
    }

    @Override
    public void addCall() {
        showPickPhoneFragment(PICK_PHONE_FOR_ADD);
    }

    /**
     * Opens the contact picker over the call and records what the chosen number is for;
     * onPhoneChosen reads the mode back when a number is picked.
     */
    private void showPickPhoneFragment(String pickForMode) {
        //show pick phone fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.page_fragment_container, ContactsListFragment.newInstance
                (ContactPickMode.PICK_PHONE_NUMBER), EXTRA_CONTENT_FRAGMENT);
        ft.addToBackStack(null);
        ft.commit();
        mPickPhoneMode = pickForMode;
    }

    @Override
    public void onPhoneChosen(SipUri sipUri, boolean videoMode, Contact contact) {
        // Removes the picker found by EXTRA_CONTENT_FRAGMENT, hides the toolbar again and then
        // either adds a call or transfers the call stored by initTransferring.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(EXTRA_CONTENT_FRAGMENT);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(frag);
        ft.commit();
        getSupportActionBar().hide();

        if (mPickPhoneMode.equals(PICK_PHONE_FOR_ADD)) {
            addCall(sipUri, videoMode);
        } else if (mPickPhoneMode.equals(PICK_PHONE_FOR_TRANSFER)) {
            // initTransferring stored the id in the activity's own intent; -1 means no id was
            // stored and nothing is transferred.
            int callIdForTransfer = getIntent().getIntExtra("callIdForTransfer", -1);
            if (callIdForTransfer >= 0) {
                transferCall(callIdForTransfer, sipUri, true);
            }
        }
    }

    /**
     * A held call is transferred at once; an active call is first put on hold and the transfer is
     * handed to the client under the LOCAL_HOLD state name instead of being sent immediately. With
     * finishActiveCall the transferred call is closed 2000 ms later.
     */
    protected void transferCall(final Integer callIdForTransfer, final SipUri sipUri, final boolean finishActiveCall) {

        if (peerConnectionClient != null) {
            if (appRtcClient.isOnHold(callIdForTransfer)) {
                appRtcClient.transferCallTo(callIdForTransfer, sipUri);
                if (finishActiveCall) {
                    disconnect(callIdForTransfer, 2000L);
                }
            } else {

                peerConnectionClient.initCallHold(true);
                peerConnectionClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
                    @Override
                    public void run() {
                        appRtcClient.transferCallTo(callIdForTransfer, sipUri);
                        if (finishActiveCall) {
                            disconnect(callIdForTransfer, 2000L);
                        }
                    }
                });
            }
        }
    }

    /**
     * Closes one call after delayMillis, e.g. 2000 ms after a transfer request has been sent.
     */
    protected void disconnect(int callId, long delayMillis) {
        if (peerConnectionClient != null) {
            peerConnectionClient.close(callId, delayMillis);
        }

    }

    /**
     * Adds an outgoing call of type 1 with no id yet (-1) and no contact; the current call is put
     * on hold first unless it already is.
     */
    private void addCall(final SipUri sipUri, final boolean videoMode) {
        if (peerConnectionClient != null) {
            if (appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())) {
                createCall(-1, sipUri, null, 1, videoMode);
            } else {

                peerConnectionClient.initCallHold(true);
                peerConnectionClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
                    @Override
                    public void run() {
                        // disconnect may have cleared the signaling client before this runs.
                        if (appRtcClient != null)
                            createCall(-1, sipUri, null, 1, videoMode);
                    }
                });
            }
        }
    }

    /**
     * Values for mPickPhoneMode, compared by onPhoneChosen to decide between adding and
     * transferring.
     */
    private static final String PICK_PHONE_FOR_ADD = "addPhone";
    private static final String PICK_PHONE_FOR_TRANSFER = "transferPhone";
    private String mPickPhoneMode;

    @Override
    public void initTransferring(int callId) {
        showPickPhoneFragment(PICK_PHONE_FOR_TRANSFER);

        // Kept in the intent because the picker result arrives in onPhoneChosen, which carries no
        // call id.
        getIntent().putExtra("callIdForTransfer", callId);
    }

    @Override
    public void switchCall() {
        if (peerConnectionClient != null)
            peerConnectionClient.switchCall();
    }

    /**
     * Merges calls by creating a group-chat conference; the active call is held first unless it
     * already is.
     */
    @Override
    public void mergeCalls() {
        if (appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())) {
            performTransferingOnConference();
        } else {

            peerConnectionClient.initCallHold(true);
            peerConnectionClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
                @Override
                public void run() {
                    performTransferingOnConference();
                }
            });
        }
    }

    private void performTransferingOnConference() {
        // This can run after the hold step, by which time disconnect may have ended the call.
        if (appRtcClient == null) {
            Log.w(TAG, "PerformTransferingOnConference after disconnected call");
            return;
        }
        IUserProfile userProfile = UserProfileProvider.getMyProfile();
        final String gcOwner;

        // Owner name: first and last name joined by a space when either is set, e.g. first name X
        // with an empty last name gives "X "; otherwise the contact found for the own display-name
        // setting, and failing that the user name.
        if (!TextUtils.isEmpty(userProfile.getFirstName()) || !TextUtils.isEmpty(userProfile.getLastName()))
            gcOwner = userProfile.getFirstName() + " " + userProfile.getLastName();
        else {
            String myNumber = VippieApplication.getSettings().getDisplayName();
            Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(myNumber, false);
            if (contact != null) {
                gcOwner = contact.getDisplayName();
            } else {
                gcOwner = VippieApplication.getSettings().getUserName();
            }
        }

        // Members are the internal parties of the current calls plus the user; external parties
        // are not chat members and are moved in by transfer once the group exists.
        final Collection<GroupChatMemberData> uris = getSipToSipMembers(appRtcClient.getCallsUri());
        uris.add(GroupChatMemberData.newInstance(VippieApplication.getSettings().getUserName(), gcOwner, ""));

        GcCreateAction gcCreateAction = new GcCreateAction(getString(R.string.conference_title, gcOwner),
                GroupChatNotificationEventData.buildJSonMembers(uris).toString());

        new HttpRequestAsyncTask(CallActivity.this) {

            @Override
            public void onResponseResult(HttpActionResponse result) {
                // The response may arrive after the screen has closed; then nothing is saved or
                // transferred.
                if (isFinishing()) {
                    return;
                }
                if (result.getStatus() == HttpActionResponse.Status.OK) {
                    // results[1] is taken as the group id and results[0] as the conference id; the
                    // event is saved with state 3 and marked processed.
                    final String gcID = result.getResults()[1];
                    GroupChatNotificationEventData data = GroupChatNotificationEventData.newCreateGroupChat(gcID, getString(R.string.conference_title, gcOwner), uris);
                    data.setConfId(result.getResults()[0]);
                    data.setState(3);
                    data.saveAndFinishProcessing(CallActivity.this);
                    // The event is saved as done, so the group chat factory never asks the server for the
                    // group (owner, members, time) as it does after its own create; that is asked here.
                    new HttpRequestAsyncTask(CallActivity.this) {
                        @Override
                        public void onResponseResult(HttpActionResponse group) {
                            if (group.getStatus() == HttpActionResponse.Status.OK) {
                                GroupEntityImpl.getInstance().saveGroup(CallActivity.this, gcID, (GroupChatThreadData) group.getObj());
                            }
                        }
                    }.execute(new GcGetStatusAction(GroupEntityImpl.getInstance().fetchGroup(CallActivity.this, gcID)));

                    // Joining happens when the call screen finishes, through finish().
                    mPostFinishAction = new JoinToGroupChatAction(gcID);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each external party is transferred to the conference URI built from
                            // the fixed prefix and the group id, the same prefix that makes
                            // createCall build a ConferenceCall; the calls are not closed
                            // afterwards (finishActiveCall false).
                            for (Map.Entry<SipUri, Integer> entry : appRtcClient.getCallsMapUri().entrySet()) {
                                if (entry.getKey().isExternal()) {
                                    transferCall(entry.getValue(), new SipUri("88881" + gcID),
                                            false);
                                }
                            }
                        }
                    });
                }
            }
        }.execute(gcCreateAction);
    }

    /**
     * Keeps only internal (non-external) URIs; the returned list accepts additions, which the
     * caller uses to add the user.
     */
    private Collection<GroupChatMemberData> getSipToSipMembers(List<SipUri> sipUris) {
        List<GroupChatMemberData> result = new ArrayList<>(sipUris.size());
        for (SipUri uri : sipUris) {
            if (!uri.isExternal())
                result.add(GroupChatMemberData.newInstance(uri.getUser(), uri.getDisplayName(), ""));
        }
        return result;
    }

    /**
     * Posted to the UI thread; the digits go to the peer connection client's active call.
     */
    @Override
    public void sendDTMF(final String digits) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                peerConnectionClient.sendDtmf(digits);
            }
        });
    }

    @Override
    public void changeSpeaker() {
        if (audioManager != null) {
            // Marks the speaker as user-chosen so later media-direction changes stop overriding
            // it.
            mSpeakerManuallyChanged = true;
            audioManager.changeSpeaker();
        }
    }

    @Override
    public void initEnableVideo(boolean videoEnable) {
        // The value returned by initEnableVideo is passed as the id of the call whose local video
        // flag changes.
        appRtcClient.onVideoLocalChange(peerConnectionClient.initEnableVideo(videoEnable), videoEnable);
    }

    @Override
    public void onCallMediaStateChanged(final ISipCall call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean videoLocalEnable = call.isVideoLocalEnable();
                boolean videoRemoteEnable = call.isVideoRemoteEnable();
                // Stored as the new saved direction, since setAsPrev is true.
                updateVideoViewsToMediaDirections(videoLocalEnable, videoRemoteEnable, true);

                // Unless the user chose, video in either direction routes audio to the speaker and
                // a pure audio call to the earpiece.
                if (!mSpeakerManuallyChanged && audioManager != null) {
                    if (videoLocalEnable || videoRemoteEnable)
                        audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                    else
                        audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
                }
            }
        });
    }

    @Override
    public void onCallRelocated(final int oldCallId, final int newCallId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.onCallRelocated(oldCallId, newCallId);
                }
            }
        });

    }

    /**
     * Lays out the screen for a media direction. Without video: white backgrounds, controls shown
     * with no auto-hide, proximity sensor on so the screen blanks at the ear. With any video:
     * controls shown with a 15-second auto-hide, backgrounds cleared so frames show, proximity
     * sensor off. setAsPrev false, used during hold, changes the views without overwriting the
     * saved direction.
     */
    private void updateVideoViewsToMediaDirections(boolean videoLocalEnable, boolean videoRemoteEnable, boolean setAsPrev) {
        if (!videoLocalEnable && !videoRemoteEnable) {
            pipRenderer.setBackgroundResource(R.color.white);
            fullscreenRenderer.setBackgroundResource(R.color.white);
            showControlFragments(true, false);
            if (proximitySensor == null)
                proximitySensor = AppRTCProximitySensor.create(this,
                        new Runnable() {
                            // This method will be called each time the proximity sensor reports a change,
                            // which can be one of two cases:
                            //   - User performs an action which triggers the phone to enter or exit "near" state,
                            //   e.g, placing a hand in front of the device.
                            //   - User changes which app is currently in focus on top of the stack
                            @Override
                            public void run() {
                                onProximitySensorChangedState();
                            }
                        });
            proximitySensor.start();
        } else {
            showControlFragments(true);
            pipRenderer.setBackgroundResource(0);
            fullscreenRenderer.setBackgroundResource(0);

            // The sensor is created if missing so later paths can start it again.
            if (proximitySensor == null) {
                proximitySensor = AppRTCProximitySensor.create(this,
                        new Runnable() {
                            // This method will be called each time the proximity sensor reports a change,
                            // which can be one of two cases:
                            //   - User performs an action which triggers the phone to enter or exit "near" state,
                            //   e.g, placing a hand in front of the device.
                            //   - User changes which app is currently in focus on top of the stack
                            @Override
                            public void run() {
                                onProximitySensorChangedState();
                            }
                        });
            }
            proximitySensor.stop();
        }

        if (callFragment != null && callFragment.isAdded()) {
            callFragment.onVideoSessionChanged(videoLocalEnable, videoRemoteEnable);
        }

        if (setAsPrev) {
            mVideoLocalEnable = videoLocalEnable;
            mVideoRemoteEnable = videoRemoteEnable;
        }
    }

    @Override
    public void onChatEnter(SipUri phoneToChat, Contact contactFrom) {
        startActivity(MessagesFragmentActivity.newInstance(this, phoneToChat, contactFrom));
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Acts only after ICE connects and only for a call with video in some direction; audio-only
     * calls keep their controls on screen.
     */
    private void toggleCallControlFragmentVisibility() {
        if (!iceConnected || !callFragment.isAdded()) {
            return;
        }

        if (!callFragment.getActiveCall().isVideoLocalEnable() && !callFragment.getActiveCall().isVideoRemoteEnable()) {
            return;
        }

        // Show/hide call control fragment
        callControlFragmentVisible = callFragment.isHidden();
        // callControlFragmentVisible holds the new state: a hidden fragment is shown, a visible
        // one hidden, and the HUD follows it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (callControlFragmentVisible) {
            ft.show(callFragment);
            ft.show(hudFragment);
        } else {
            ft.hide(callFragment);
            ft.hide(hudFragment);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    /**
     * Adds the call and HUD fragments and builds the first call from the intent; setupActivity and
     * onActivityResult both call it, and it does nothing without appRtcClient.
     */
    private void startCall() {
        if (appRtcClient == null) {
            Log.e(TAG, "AppRTC client is not allocated for a call.");
            return;
        }
        // Baseline for the delays logged at room connection and at ICE connection.
        callStartedTimeMs = System.currentTimeMillis();

        // Start room connection.
        logAndToast(getString(R.string.connecting_to, roomConnectionParameters.roomUrl));

        pipRenderer.setBackgroundResource(R.color.white);
        fullscreenRenderer.setBackgroundResource(R.color.white);
        // Has to be found before any proximity callback, since onProximitySensorChangedState
        // toggles it.
        proximityHider = (FrameLayout) findViewById(R.id.proximity_hider);

        // Local video goes to the pip and remote to full screen, replacing the swapped layout set
        // in setupActivity.
        localProxyVideoSink.setTarget(pipRenderer);
        remoteProxyRenderer.setTarget(fullscreenRenderer);

        hudFragment = new HudFragment2();
        // initFragments builds the call from the intent as a side effect, so this is where the
        // first call is created and registered with the signaling client.
        initFragments(null);

        if (CpuMonitor.isSupported()) {
            cpuMonitor = new CpuMonitor(this);
            hudFragment.setCpuMonitor(cpuMonitor);
        }

        // The launch extras are also given to both fragments as arguments, merged into any
        // arguments they already have.
        Bundle hudArgs = getIntent().getExtras();
        if (hudArgs == null) {
            hudArgs = new Bundle();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragmentId = R.id.call_fragment_container;
        ft.add(R.id.call_fragment_container, callFragment, MAIN_FRAGMENT);
        ft.add(R.id.hud_fragment_container, hudFragment, HUD_FRAGMENT);
        // Allowing state loss keeps the commit from throwing if state was already saved, as can
        // happen when startCall is reached from onActivityResult.
        ft.commitAllowingStateLoss();

        if (callFragment.getArguments() == null)
            callFragment.setArguments(hudArgs);
        else
            callFragment.getArguments().putAll(hudArgs);

        if (hudFragment.getArguments() == null)
            hudFragment.setArguments(hudArgs);
        else
            hudFragment.getArguments().putAll(hudArgs);

        // A second back-stack listener, working on the framework action bar; it runs alongside the
        // one registered in setupActivity.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            proximitySensor.stop();
                            if (getActionBar() != null)
                                getActionBar().show();
                        } else {
                            proximitySensor.start();
                            if (getActionBar() != null)
                                getActionBar().hide();
                        }
                    }
                });
            }
        });

        // Starts the proximity sensor, or creates it if an earlier path such as noAllowedCalls
        // cleared it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (proximitySensor != null) {
                    proximitySensor.start();
                } else {
                    proximitySensor = AppRTCProximitySensor.create(getContext(),
                            new Runnable() {
                                // This method will be called each time the proximity sensor reports a change,
                                // which can be one of two cases:
                                //   - User performs an action which triggers the phone to enter or exit "near" state,
                                //   e.g, placing a hand in front of the device.
                                //   - User changes which app is currently in focus on top of the stack
                                @Override
                                public void run() {
                                    onProximitySensorChangedState();
                                }
                            });
                }
            }
        });

    }

    /**
     * The parameter is not read here; the call is built from the activity's own intent. Subclasses
     * can override this to build a different fragment.
     */
    protected void initFragments(ISipCall icall) {
        // createSipCallFromIntent returns null when the call is rejected or not allowed, and the
        // fragment is then built with that null.
        callFragment = CallFragment.newInstance(createSipCallFromIntent(getIntent(), true));
    }

    /**
     * Turns an intent into a registered call. Contact-app intents are resolved through their data
     * row; all others are read from the extras, and incoming (0) and push (2) calls are checked
     * for rejection and get the 60-second answer timeout when createTimoutTimer is set. Push calls
     * become a ParkingSipCall through createPushCall; the rest go through createCall.
     */
    protected ISipCall createSipCallFromIntent(Intent data, boolean createTimoutTimer) {
        boolean isExternal = false;
        String host = "";
        String user = "";
        String displayName = "";
        Contact contact = null;
        SipUri sipUri = null;
        boolean videoCall = false;
        int callType = 1;
        int callId = -1;

        // A switch on a null String throws NullPointerException, so a missing type becomes "" and
        // takes the default branch.
        if (data.getType() == null) {
            data.setType("");
        }

        switch (data.getType()) {
            case "vnd.android.cursor.item/vnd.com.voip.whizxpress.phone.out":
            case "vnd.android.cursor.item/vnd.com.voip.whizxpress.phone":
            case "vnd.android.cursor.item/vnd.com.voip.whizxpress.video":
                // The three contact-app MIME types differ only in direction and media: the "out"
                // type marks the call outgoing and the "video" type turns video on.
                boolean outgoingCall = "vnd.android.cursor.item/vnd.com.voip.whizxpress.phone.out".equals(data.getType());
                videoCall = "vnd.android.cursor.item/vnd.com.voip.whizxpress.video".equals(data.getType());
                Cursor contactDataCursor = getContentResolver().query(data.getData(), ContactOperations.BUDDY_CONTACT_PROJECTION, null, null, null);
                if (contactDataCursor != null) {
                    Phone phone = null;
                    if (contactDataCursor.moveToFirst()) {
                        // Columns: 0 contact id, 1 info, 2 normalized number, 4 mime type, 5 user id.
                        contact = ContactsDAOProvider.getProvider().fetchByContactId(contactDataCursor.getLong(0));
                        phone = new Phone(contactDataCursor.getString(2), contactDataCursor.getString(1), contactDataCursor.getInt(4), contactDataCursor.getString(5), outgoingCall);
                    }
                    contactDataCursor.close();
                    // A missing cursor or an empty result leaves sipUri null.
                    if (phone != null) {
                        // As the app's own call buttons do: a buddy is called at its login.
                        sipUri = phone.buildFormattedUri();
                    }
                }
                break;
            default:
                isExternal = data.getBooleanExtra(EXTRA_CALL_EXTERNAL, false);
                displayName = data.getStringExtra(EXTRA_CALL_DISPLAYNAME);
                host = data.getStringExtra(EXTRA_CALL_HOST);
                user = data.getStringExtra(EXTRA_CALL_USER);
                // 5060 is the standard SIP port.
                sipUri = new SipUri(user, host, 5060, displayName, isExternal);
                callType = data.getIntExtra(EXTRA_CALL_TYPE, 1);
                callId = data.getIntExtra("EXTRA_CALL_ID", -1);
                contact = data.getParcelableExtra(EXTRA_CONTACT);
                videoCall = data.getBooleanExtra(EXTRA_CALL_VIDEO, false);

                // Incoming call
                if (callType == 0) {
                    // A rejected incoming call is ended on the signaling side and no call is
                    // created.
                    if (hasRejectIncomingCall(sipUri)) {
                        endCall(callId);
                        return null;
                    } else {
                        if (createTimoutTimer)
                            mHandler.sendEmptyMessageDelayed(MSG_INCOMING_CALL_NO_RESPONSE, NO_PICK_UP_PHONE_DELAY);
                    }

                }

                // Push call
                if (callType == 2) {
                    // A rejected push call only returns null; nothing is ended on the signaling
                    // side.
                    if (hasRejectIncomingCall(sipUri)) {
                        return null;
                    } else {
                        if (createTimoutTimer)
                            mHandler.sendEmptyMessageDelayed(MSG_INCOMING_CALL_NO_RESPONSE, NO_PICK_UP_PHONE_DELAY);
                    }
                }
                break;
        }

        if (callType == 2) {
            // Registered once; later push intents reuse the same receiver.
            if (mOnPushCallCanceled == null) {
                mOnPushCallCanceled = new OnPushCallCancelReceiver();
                registerReceiver(mOnPushCallCanceled, new IntentFilter(ON_PUSH_CALL_CANCEL_FILTER));
            }

            return createPushCall(callId, sipUri, videoCall, data.getStringExtra(EXTRA_PUSH_EXTRA_HEADER));
        }

        return createCall(callId, sipUri, contact, callType, videoCall);
    }

    /**
     * Builds a type-2 ParkingSipCall carrying the push's extra header; the contact is looked up by
     * display name, or by user when the name is empty.
     */
    private ISipCall createPushCall(int uniqueCallId, SipUri sipUri, boolean videoCall, String extraHeader) {
        Log.e("CallActivity", "createpushcall");
        String displayName = sipUri.getDisplayName();
        if (TextUtils.isEmpty(displayName))
            displayName = sipUri.getUser();

        Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(displayName, false);

        ParkingSipCall call = new ParkingSipCall(sipUri, contact, 2, extraHeader, videoCall);
        appRtcClient.createCall(call);
        return call;
    }

    private boolean hasRejectIncomingCall(SipUri sipUri) {
        if (appRtcClient != null) {
            return appRtcClient.hasRejectIncomingCall(sipUri);
        }

        return false;
    }

    /**
     * Builds a SipCall, or a ConferenceCall for users starting with the conference prefix, and
     * registers it with the signaling client. When the client does not allow this id and type,
     * noAllowedCalls shows a toast and closes the screen, and null is returned.
     */
    public ISipCall createCall(int uniqueCallId, SipUri toUri, Contact contact, int callType,
                               boolean videoCall) {
        Log.e("CallActivity", "createcall przed if");
        if (appRtcClient.isCallAllowed(uniqueCallId, callType)) {
            Log.e("CallActivity", "createcall po if");
            // Without a contact one is fetched by display name, or by user when the name is empty.
            if (contact == null) {
                String displayName = toUri.getDisplayName();

                if (TextUtils.isEmpty(displayName)) {
                    displayName = toUri.getUser();
                }
                contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(displayName, false);
            }

            SipCall call;
            if (toUri.getUser().startsWith("88881")) {
                call = new ConferenceCall(uniqueCallId, toUri, contact, callType, videoCall);
            } else {
                call = new SipCall(uniqueCallId, toUri, contact, callType, videoCall);
            }

            appRtcClient.createCall(call);
            return call;
        }
        Log.e("CallActivity", "createcall not allowed");
        noAllowedCalls();
        return null;
    }

    /**
     * Rebuilds the call from the launch intent without arming a second no-answer timeout.
     */
    protected void reConnectPeerConnection() {
        if (peerConnectionClient != null) {
            createSipCallFromIntent(getIntent(), false);
        }
    }

    /**
     * Releases audio at once and stops the proximity sensor and finishes on the UI thread;
     * isFinishing keeps finish from running twice.
     */
    @Override
    public void noAllowedCalls() {
        Toast.makeText(CallActivity.this, R.string.call_no_active_call, Toast.LENGTH_LONG).show();
        if (audioManager != null) {
            audioManager.close(this);
            audioManager = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (proximitySensor != null) {
                    proximitySensor.stop();
                    proximitySensor = null;
                }
                if (!isFinishing()) {
                    finish();
                }
            }
        });
    }

    private void setPlayMusicOnHold(boolean mPlay) {
        if (audioManager != null) {
            audioManager.setPlayMusicOnHold(mPlay);
        }
    }

    /**
     * Does nothing when the call already has the requested hold state, so repeated phone-state
     * broadcasts cannot toggle hold back and forth.
     */
    private void callInitHold(boolean hold) {
        if (peerConnectionClient != null && hold != appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())) {
            peerConnectionClient.initCallHold(hold);
        }
    }

    /**
     * Runs once ICE connects: audio is set up with the speaker for video, the mode becomes ACTIVE,
     * statistics are enabled every 1000 ms, local video moves to the pip and the no-answer timeout
     * is cancelled. Skipped after teardown or an error.
     */
    private void callConnected(boolean videoCall) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log.i(TAG, "Call connected: delay=" + delta + "ms");
        if (peerConnectionClient == null || isError) {
            Log.w(TAG, "Call is connected in closed or error state");
            return;
        }
        if (videoCall) {
            audioManager.init(this, true);
            setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE, true, null);
            // For video the controls are hidden at once so the picture fills the screen.
            showControlFragments(false);
        } else {
            audioManager.init(this, false);
            setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE, true, null);
        }
        // Enable statistics callback.
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);

        setSwappedFeeds(false /* isSwappedFeeds */);
        mHandler.removeMessages(MSG_INCOMING_CALL_NO_RESPONSE);
    }

    private void setAudioMode(AppRTCAudioManager.AudioMode mode, boolean wasAnswered, SipUri sipUri) {
        if (audioManager != null) {
            audioManager.setAudioMode(mode, wasAnswered, sipUri);
        }
    }


    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
    }

    /**
     * With several calls only this one is closed; with a single call, or no peer connection
     * client, the whole screen is torn down.
     */
    protected void disconnect(int callId) {
        if (peerConnectionClient != null) {
            if (peerConnectionClient.isInMultiCall())
                peerConnectionClient.close(callId);
            else
                disconnect();
        } else
            disconnect();
    }

    // ICallControllingEvents interface implementation.
    @Override
    public void noActivePeerConnections() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }

    /**
     * Uses the intent-driven capturer below, which already tries front-facing cameras first.
     */
    @Override
    public VideoCapturer createVideoCapturer(boolean frontFacing) {
        return createVideoCapturer();
    }

    @Override
    public void onVideoStateChanged(int callId, boolean videoEnable) {
        appRtcClient.onVideoLocalChange(callId, videoEnable);
    }

    @Override
    public void endCall(int callIdToEnd) {
        if (appRtcClient != null)
            appRtcClient.endCall(callIdToEnd);
    }

    /**
     * Moves a call onto a fresh peer connection: signaling parameters are rebuilt with the new
     * call id and SDP, keeping ICE servers, call type and external flag; a peer connection is
     * created without a capturer and the SDP is then applied as remote description. Needs
     * signalingParameters from an earlier room connection.
     */
    @Override
    public void delegateToNewPeerConnection(int toCallId,
                                            SessionDescriptionParser sp) {
        final SessionDescriptionParser spc = sp;

        final CallActivity ca = this;
        final int id = toCallId;
        runOnUiThread(() -> {
            ca.signalingParameters = new AppRTCClient.SignalingParameters(ca.signalingParameters.iceServers,
                    false,
                    ca.signalingParameters.callType,
                    id,
                    false,
                    spc,
                    ca.signalingParameters.isExternal);
            ca.peerConnectionClient.createPeerConnection(
                    ca.localProxyVideoSink, ca.remoteSinks, ca.signalingParameters, ca.signalingParameters.callType,
                    ca.signalingParameters.iceServers, false, null, ca.signalingParameters.isExternal);
            ca.onRemoteDescription(id, spc);

        });

    }

    /**
     * Same rebuild of the signaling parameters, but the client creates the new connection itself
     * through createNewPeerConnection with the call id and SDP, and the SDP is not applied here.
     */
    @Override
    public void delegateToNewPeerConnectionBecauseFingerrpintChaned(
            int toCallId, SessionDescriptionParser sp) {
        final SessionDescriptionParser spc = sp;

        final CallActivity ca = this;
        final int id = toCallId;
        runOnUiThread(() -> {
            Log.e("TESTY", "delegateToNewPeerConnectionBecauseFingerrpintChaned");

            ca.signalingParameters = new AppRTCClient.SignalingParameters(ca.signalingParameters.iceServers,
                    false,
                    ca.signalingParameters.callType,
                    id,
                    false,
                    spc,
                    ca.signalingParameters.isExternal);
            ca.peerConnectionClient.createNewPeerConnection(
                    id, spc, ca.signalingParameters.isExternal);
        });

    }

    @Override
    public void acceptPushCall(int callId, boolean isAccept) {
        if (appRtcClient != null) {
            appRtcClient.acceptPushCall(callId, isAccept);
        }
    }

    // Disconnect from remote resources, dispose of local resources, and exit.
    private void disconnect() {
        // Tears down in order: the proxy sinks stop forwarding first so no frame reaches a
        // released renderer, pending network messages are dropped, then signaling, media, audio,
        // the phone-state receiver and the proximity sensor are released and their fields cleared
        // so late callbacks find null. The result is RESULT_OK only if ICE had connected with no
        // error.
        activityRunning = false;
        remoteProxyRenderer.setTarget(null);
        localProxyVideoSink.setTarget(null);
        mHandler.removeMessages(MSG_NETWORK_CHANGED);
        if (appRtcClient != null) {
            appRtcClient.closeCalls();
            appRtcClient = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (audioManager != null) {
            audioManager.close(this);
            audioManager = null;
        }
        if (mOnIncomingNativeCall != null) {
            unregisterReceiver(mOnIncomingNativeCall);
            mOnIncomingNativeCall = null;
        }
        if (proximitySensor != null) {
            proximitySensor.stop();
            proximitySensor = null;
        }
        if (iceConnected && !isError) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }

        // Many paths end here, and the check keeps finish from running a second time.
        if (!isFinishing())
            finish();

    }

    /**
     * A non-cancelable dialog is shown only when the screen is visible and not a command-line run;
     * otherwise the error is logged and the call torn down at once.
     */
    private void disconnectWithErrorMessage(final String errorMessage) {
        if (commandLineRun || !activityRunning) {
            Log.e(TAG, "Critical error: " + errorMessage);
            disconnect();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.channel_error_title))
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    disconnect();
                                }
                            })
                    .show();
        }
    }

    /**
     * Only the first error is shown; isError then also blocks callConnected and the HUD
     * statistics.
     */
    private void reportError(final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    private void logAndToast(String msg) {
    }

    /**
     * Chooses which renderer shows which feed and mirrors the one showing local video, e.g. false
     * puts local video in the pip (mirrored) and remote video full screen (not mirrored).
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        Logging.d(TAG, "setSwappedFeeds: " + isSwappedFeeds);
        this.isSwappedFeeds = isSwappedFeeds;
        localProxyVideoSink.setTarget(isSwappedFeeds ? fullscreenRenderer : pipRenderer);
        remoteProxyRenderer.setTarget(isSwappedFeeds ? pipRenderer : fullscreenRenderer);
        fullscreenRenderer.setMirror(isSwappedFeeds);
        pipRenderer.setMirror(!isSwappedFeeds);
    }

    // -----Implementation of AppRTCClient.AppRTCSignalingEvents ---------------
    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnectedToRoomInternal(params);
            }
        });
    }

    /**
     * Applies the remote video answer only to a call in state 5: acceptance turns remote video on,
     * refusal turns local video off.
     */
    @Override
    public void onRemoteVideoAnswer(final int callId, final boolean accept) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Only for a confirmed call.
                if (appRtcClient.getCallState(callId) == 5) {
                    if (accept) {
                        appRtcClient.onVideoRemoteChange(callId, true);
                    } else {
                        appRtcClient.onVideoLocalChange(callId, false);
                    }
                }
            }
        });

    }

    protected boolean isEnabledStatistics() {
        return true;
    }

    /**
     * For an offer the call state is first set to UPDATE and the SDP is applied only if the client
     * accepts that change; answers are applied directly. Returns false when nothing was applied.
     */
    @Override
    public boolean onRemoteDescription(int callId, SessionDescriptionParser sp) {
        if (peerConnectionClient == null) {
            Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
            return false;
        }

        if (SessionDescription.Type.OFFER.equals(sp.getType())) {
            if (!peerConnectionClient.setCallState(callId, PeerConnection.CallState.UPDATE))
                return false;
        }

        peerConnectionClient.setRemoteDescription(callId, sp, true);


        return true;
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG,
                            "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG,
                            "Received ICE candidate removals for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    /**
     * The remote side closing the channel ends every call on this screen.
     */
    @Override
    public void onChannelClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("Remote end hung up; dropping PeerConnection");
                disconnect();
            }
        });
    }

    @Override
    public void onChannelError(final String description) {
        reportError(description);
    }

    // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
    // Send local peer connection SDP and ICE candidates to remote party.
    // All callbacks are invoked from peer connection client looper thread and
    // are routed to UI thread.
    @Override
    public void onLocalDescription(int id, final PeerConnection.CallState callState, final SessionDescription sdp) {
        // Hands the local SDP to signaling and then takes the step the state asks for: an offer
        // starts the call, a local hold sends the hold, an answer confirms and accepts the call, a
        // re-invite is sent for SENDING_REINVITE, and NOTIHNG calls initIOSCall; PUSH and other
        // states only store the SDP.
        final int callId = id;
        runOnUiThread(() -> {
            if (appRtcClient != null) {
                appRtcClient.onLocalSdpReady(callId, callState, sdp);
                switch (callState) {
                    case SENDING_OFFER:
                        appRtcClient.makeCall(callId);
                        break;
                    case LOCAL_HOLD:
                        appRtcClient.holdCall(callId);
                        break;
                    case SENDING_ANSWER:
                        appRtcClient.answerCallReady(callId);
                        // An answer with an m=video line accepts with video unless the port is 0,
                        // which in SDP marks a disabled stream; e.g. "m=video 9 UDP/TLS/RTP/SAVPF
                        // 96" accepts with video, while "m=video 0" or no video line accepts audio
                        // only.
                        if (sdp.description.contains("m=video")) {
                            if (sdp.description.contains("m=video 0")) {
                                appRtcClient.acceptCall(callId, false);
                            } else {
                                appRtcClient.acceptCall(callId, true);
                            }
                        } else { // If no m=video | no active stream
                            appRtcClient.acceptCall(callId, false);
                        }
                        break;
                    case PUSH:
                        break;
                    case SENDING_REINVITE:
                        appRtcClient.reInvite(callId);
                        break;
                    case NOTIHNG:
                        peerConnectionClient.initIOSCall();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidateRemovals(candidates);
                }
            }
        });
    }

    /**
     * The delay is taken on the callback thread; iceConnected is set before callConnected because
     * showControlFragments returns early while it is false, and statistics are turned on again
     * through the overload when isEnabledStatistics allows, which subclasses may override.
     */
    @Override
    public void onIceConnected(final boolean videoCall) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("ICE connected, delay=" + delta + "ms");
                iceConnected = true;
                callConnected(videoCall);
                if (peerConnectionClient != null && isEnabledStatistics()) {
                    peerConnectionClient.enableStatsEvents(true);
                }
            }
        });
    }

    /**
     * Losing ICE ends every call instead of waiting for the connection to recover.
     */
    @Override
    public void onIceDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("ICE disconnected");
                iceConnected = false;
                disconnect();
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    /**
     * The HUD is updated only while connected with no error.
     */
    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError && iceConnected) {
                    hudFragment.updateEncoderStatistics(reports);
                }
            }
        });
    }

    /**
     * Hold from either side counts as on hold. For the active session the audio mode becomes
     * ACTIVE, with wasAnswered false only on a remote hold, and the views go audio-only during
     * hold without forgetting the saved video direction, which is laid out again when hold ends.
     */
    @Override
    public void onSessionStateChanged(boolean isActive, final int call, boolean localHold, final boolean remoteHold) {
        final boolean activeSession = isActive;
        final int activeCall = call;

        final boolean onHold = localHold || remoteHold;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activeSession) {
                    setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE, !remoteHold, null);
                    if (onHold) {
                        updateVideoViewsToMediaDirections(false, false, false);
                    } else {
                        updateVideoViewsToMediaDirections(mVideoLocalEnable, mVideoRemoteEnable, false);
                    }
                }

                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.onCallsSessionChanged(
                            activeSession, activeCall, onHold);

                }
            }
        });

    }

    @Override
    public void onCallAdded(final ISipCall call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.onCallAdded(call);
                }
            }
        });
    }

    /**
     * Reacts to numeric call states: 3 starts ringing for incoming calls or dialing for outgoing
     * ones, 5 on an incoming ParkingSipCall asks the client to reconnect, and 6 stops the audio
     * and closes the call unless its last error is 402. The fragment is told of every state.
     */
    @Override
    public void onCallStateChanged(final ISipCall call, int previousState, final int state, final boolean isMultiCall) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case 3:
                        // Ring for incoming calls, dial tone for outgoing ones.
                        if (call.isIncomingCall()) {
                            setAudioMode(AppRTCAudioManager.AudioMode.RINGING, isMultiCall, call.getUri());
                        } else {
                            setAudioMode(AppRTCAudioManager.AudioMode.DIALING, isMultiCall, call.getUri());
                        }
                        break;
                    case 5:
                        if (call.isIncomingCall() && call instanceof ParkingSipCall) {
                            peerConnectionClient.initCallReConnect(true);
                        }
                        break;
                    case 6:
                        setAudioMode(AppRTCAudioManager.AudioMode.STOP, isMultiCall, call.getUri());

                        logAndToast("Remote end hung up for callId:" + call.getId());

                        if (call.getLastError() != 402) {
                            disconnect(call.getId());
                        }
                        break;
                    default:
                        break;
                }

                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.onCallStateChanged(call.getId(), state);
                }
            }
        });

    }

    /**
     * A peer connection error triggers a reconnect rather than ending the call.
     */
    @Override
    public void onPeerConnectionError(String description) {
        peerConnectionClient.initCallReConnect(true);

    }

    private static Class<? extends CallActivity> sClassInstance;

    /**
     * Falls back to CallActivity.class when no call screen has recorded its subclass.
     */
    public static Class<?> getClassInstance() {
        if (sClassInstance == null) {
            return CallActivity.class;
        }

        return sClassInstance;

    }

    /**
     * Unlike getClassInstance this returns null when no call screen has recorded its class, so
     * callers can tell whether one exists.
     */
    public static Class<?> getClassInstance2() {
        return sClassInstance;

    }

    /**
     * Works on the fragment's active call: a confirmed call is ended and an unconfirmed one
     * accepted without video. Only a CallFragment is handled.
     */
    public void acceptCurrentCall() {
        if (callFragment instanceof CallFragment) {
            if (callFragment.getActiveCall().isConfirmed()) {
                ((CallFragment) callFragment).endCall(callFragment.getActiveCall());
            } else {
                ((CallFragment) callFragment).acceptCall(callFragment.getActiveCall(), false);
            }
        }
    }

    private void showControlFragments(boolean show) {
        showControlFragments(show, true);
    }

    /**
     * Nothing happens before ICE connects or without an added fragment. scheduleHide restarts a
     * 15000 ms timer that hides the controls, false cancels it. The transaction runs only on a
     * real change: showing a visible fragment or hiding a hidden one returns early. Hiding leaves
     * the HUD as it is.
     */
    private void showControlFragments(boolean show, boolean scheduleHide) {
        if (!iceConnected || callFragment == null || !callFragment.isAdded() || peerConnectionClient == null) {
            return;
        }

        if (scheduleHide) {
            mHandler.scheduleHideViewsVisibility(15000);
        } else {
            mHandler.removeHideViewsVisibility();
        }

        if (show != callFragment.isHidden())
            return;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (show) {
            ft.show(callFragment);

            if (hudFragment.isHidden()) {
                ft.show(hudFragment);
            }
        } else {
            ft.hide(callFragment);

        }
        ft.commitAllowingStateLoss();

    }

    public static boolean isRunning() {
        return activityRunning;
    }

    /**
     * The foreground flag is kept per class name, cleared on pause and set on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        VippieApplication.setApplicationForeground(false, getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        VippieApplication.setApplicationForeground(true, getClass().getSimpleName());
        super.onResume();
    }

    /**
     * Built on the main thread, so every message here runs on the UI thread; MSG_NETWORK_CHANGED
     * has no case and falls through.
     */
    class ActiveCallViewHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_VIEWS_VISIBILITY:
                    showControlFragments(false);
                    break;
                // No answer within the delay tears down every call.
                case MSG_INCOMING_CALL_NO_RESPONSE:
                    disconnect();
                    break;
            }
        }

        /**
         * Removing first keeps a single pending hide, so each call restarts the countdown.
         */
        public void scheduleHideViewsVisibility(long delay) {
            removeMessages(MSG_SET_VIEWS_VISIBILITY);
            sendEmptyMessageDelayed(MSG_SET_VIEWS_VISIBILITY, delay);
        }

        public void removeHideViewsVisibility() {
            removeMessages(MSG_SET_VIEWS_VISIBILITY);
        }
    }

    /**
     * Tracks phone-network call state by its edges: entering off-hook stops music on hold and
     * holds the SIP call, leaving off-hook resumes both; e.g. IDLE, RINGING, OFFHOOK holds once
     * and OFFHOOK to IDLE resumes once.
     */
    class OnIncomingNativeCallReceiver extends BroadcastReceiver {

        int mCurrentState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The current state is read from TelephonyManager rather than from the broadcast's
            // extras.
            int state = ((TelephonyManager) context.getSystemService(TELEPHONY_SERVICE)).getCallState();

            if (state == TelephonyManager.CALL_STATE_OFFHOOK && mCurrentState != TelephonyManager.CALL_STATE_OFFHOOK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPlayMusicOnHold(false);
                        callInitHold(true);
                    }
                });
            }

            if (state != TelephonyManager.CALL_STATE_OFFHOOK && mCurrentState == TelephonyManager.CALL_STATE_OFFHOOK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPlayMusicOnHold(true);
                        callInitHold(false);
                    }
                });
            }

            mCurrentState = state;
        }
    }

    /**
     * Action that finish() runs when the call screen ends.
     */
    interface IPostAction {
        /**
         * submit post finish action
         */
        void execute();
    }

    /**
     * Opens the group-chat conference call for the stored group id.
     */
    class JoinToGroupChatAction implements IPostAction {

        private String mGcId;

        public JoinToGroupChatAction(String gcId) {
            mGcId = gcId;
        }

        @Override
        public void execute() {
            Intent newInt = CallGroupChatActivity.newGroupChatCall(CallActivity.this, mGcId, false);
            startActivity(newInt);
        }
    }

    /**
     * Notified of changes under the group-chat notification URI. When the gc_from query parameter
     * equals the user of any current call, a join action for the group id in the last path segment
     * is stored and the screen disconnects, so finish opens the conference.
     */
    class OnJoinToGCConferenceReceiver extends ContentObserver {

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public OnJoinToGCConferenceReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            // After disconnect there are no calls to match against.
            if (appRtcClient == null) {
                return;
            }
            String fromUser = uri.getQueryParameter("gc_from");
            boolean found = false;
            // User strings must match exactly; with no match the call keeps running.
            for (SipUri sipUri : appRtcClient.getCallsUri()) {
                if (sipUri.getUser().equals(fromUser)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPostFinishAction = new JoinToGroupChatAction(uri.getLastPathSegment());
                        disconnect();
                    }
                });
            }
        }
    }

    @Override
    public void onCameraSwitch() {}

    @Override
    public void onConferenceStatusChanged(JSONObject status) {}

    @Override
    public RendererCommon.ScalingType onVideoScalingSwitch() {
        return null;
    }

    /**
     * Creates the peer connection from the room parameters, with a capturer only when video was
     * requested. The initiator creates an offer; the other side applies the offer SDP if one came
     * with the parameters and otherwise waits for it.
     */
    private void onConnectedToRoomInternal(AppRTCClient.SignalingParameters params) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        signalingParameters = params;
        logAndToast("Creating peer connection, delay=" + delta + "ms");
        VideoCapturer videoCapturer = null;
        if (params.videoRequested) {
            videoCapturer = createVideoCapturer();
        }

        peerConnectionClient.createPeerConnection(localProxyVideoSink, remoteSinks, signalingParameters, params.callType,
                params.iceServers, params.videoRequested, videoCapturer, signalingParameters.isExternal);

        if (params.initiator) {
            peerConnectionClient.createOffer(true);
        } else {
            if (params.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(params.callId, params.offerSdp, false);
            }
        }
    }

    /**
     * Picks the source in order: a video file named by EXTRA_VIDEO_FILE_AS_CAMERA, camera2 when
     * supported and allowed, else camera1. Any failure reports an error, which ends the call, and
     * returns null.
     */
    private VideoCapturer createVideoCapturer() {
        final VideoCapturer videoCapturer;
        String videoFileAsCamera = getIntent().getStringExtra(EXTRA_VIDEO_FILE_AS_CAMERA);
        if (videoFileAsCamera != null) {
            try {
                videoCapturer = new FileVideoCapturer(videoFileAsCamera);
            } catch (IOException e) {
                reportError("Failed to open video file for emulated camera");
                return null;
            }
        } else if (useCamera2()) {
            Logging.d(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(this));
        } else {
            Logging.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
        }
        if (videoCapturer == null) {
            reportError("Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    /**
     * EXTRA_CAMERA2 defaults to true, so camera2 is used whenever the device supports it unless
     * the intent turns it off.
     */
    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(this) && getIntent().getBooleanExtra(EXTRA_CAMERA2, true);
    }

    private boolean captureToTexture() {
        return getIntent().getBooleanExtra(EXTRA_CAPTURETOTEXTURE_ENABLED, false);
    }

    /**
     * Front-facing cameras are tried first, then any other; null only when no device gives a
     * capturer.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Takes the first frame a view renders as proof that video flows in that direction.
     */
    class OnRendererEvents implements RendererCommon.RendererEvents {
        private boolean isLocal;

        public OnRendererEvents(boolean isLocal) {
            this.isLocal = isLocal;
        }

        @Override
        public void onFirstFrameRendered() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first frame marks local or remote video as on, keeps the other side's
                    // saved flag and stores the result.
                    if (isLocal)
                        updateVideoViewsToMediaDirections(true, mVideoRemoteEnable, true);
                    else
                        updateVideoViewsToMediaDirections(mVideoLocalEnable, true, true);
                }
            });
        }

        @Override
        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

        }
    }

    /**
     * Layout used by setupActivity; a subclass may supply another with the same view ids.
     */
    protected int getLayoutId() {
        return R.layout.activity_call2;
    }

    // Proxy video sinks are needed because we want to switch between local and remote video,
    // but we don't want to call VideoTrack.removeRenderer(videoRenderer) for recycled renderers.
    // Hence the local renderer is attached to the local track during the lifetime of CallActivity
    // and the remode video is swapped inside the ProxyVideoSink.
    static class ProxyVideoSink implements VideoSink {
        /**
         * Read on the WebRTC frame thread and written from the UI thread, hence both methods are
         * synchronized.
         */
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            // Frames are dropped while no target is set, e.g. after disconnect clears it.
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    /**
     * The broadcast's content is not examined; receiving it ends every call.
     */
    class OnPushCallCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            });
        }
    }

    /**
     * The remote proxy sits in remoteSinks and the local proxy is passed to createPeerConnection;
     * both stay attached for the whole call while setSwappedFeeds and disconnect change only their
     * targets.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
    private final List<VideoSink> remoteSinks = new ArrayList<>();
    /**
     * Static, so the screen-capture consent result is kept across instances of the activity.
     */
    private static int mediaProjectionPermissionResultCode;
    private static Intent mediaProjectionPermissionResultData;
    /**
     * Last visibility chosen by toggleCallControlFragmentVisibility.
     */
    private boolean callControlFragmentVisible = true;
    private AppRTCClient.RoomConnectionParameters roomConnectionParameters;
    private long callStartedTimeMs = 0;
    private boolean micEnabled = true;
    private boolean screencaptureEnabled = false;
    /**
     * Set once by reportError; checked by callConnected, the statistics callback and the result
     * code chosen in disconnect.
     */
    private boolean isError;
    /**
     * True from onIceConnected until onIceDisconnected, and reset in setupActivity.
     */
    private boolean iceConnected;

    /**
     * Proxy for the older renderer callback interface, with the same null-target handling as
     * ProxyVideoSink.
     */
    static class ProxyRenderer implements VideoRenderer.Callbacks {
        private VideoRenderer.Callbacks target;

        @Override
        synchronized public void renderFrame(VideoRenderer.I420Frame frame) {
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                // Every received frame has to be released with renderFrameDone even when it is not
                // drawn.
                VideoRenderer.renderFrameDone(frame);
                return;
            }

            target.renderFrame(frame);
        }

        synchronized public void setTarget(VideoRenderer.Callbacks target) {
            this.target = target;
        }
    }
}
