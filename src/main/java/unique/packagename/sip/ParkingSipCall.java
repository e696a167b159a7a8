/*
 * Represents an incoming call leg that is answered by dialing a new call to a parking address
 * rather than by accepting the leg itself. Construction sets the call state and starts a timer
 * that ends the call if it is not accepted within 30 seconds. accept() cancels the timer, builds a
 * URI with a fixed user part on the original host, and dials it through SipService with the stored
 * Replaces header. If no SIP account exists yet, it registers a SipManager listener, returns -1,
 * and dials once onAccounts fires. end() unregisters that listener and cancels the timer, and the
 * header travels through the Parcel.
 */
package unique.packagename.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.calling.SipCall;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.VippieApplication;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.SipService;

public class ParkingSipCall extends SipCall
{

	/**
	 * 30000 ms, so an unaccepted parked call is ended after 30 seconds.
	 */
	private static final int ANSWER_TIMeOUT_VALUE = 30000;// ms to wait until call will be no longer aviliable to answer;

	/**
	 * Passed to makeCallToParking when dialing, and written to the Parcel so a restored call keeps
	 * it.
	 */
	private String mReplacesHeader;
	private Timer mAnswerTimeoutTimer;
	/**
	 * Set only while waiting for an account, so end() and the deferred dial can unregister it.
	 */
	private ISipManager.SipManagerListener mlistener;

	public ParkingSipCall(SipUri uri, Contact contact, int refer, String replacesHeader, boolean withVideo)
	{
		super(uri, contact, refer, withVideo);
		mReplacesHeader = replacesHeader;
		setState(3);
		// The 30-second count begins as soon as the call object is constructed.
		scheduleAnswerTimeoutTimer();
	}

	private void scheduleAnswerTimeoutTimer()
	{
		// A java.util.Timer runs its tasks on its own background thread; cancelAnswerTimeoutTimer
		// discards it.
		mAnswerTimeoutTimer = new Timer();
		mAnswerTimeoutTimer.schedule(new AnswerTimoutTimerTask(), ANSWER_TIMeOUT_VALUE);
	}

	private void cancelAnswerTimeoutTimer()
	{
		if (mAnswerTimeoutTimer != null)
		{
			mAnswerTimeoutTimer.cancel();
			mAnswerTimeoutTimer = null;
		}
	}

	class AnswerTimoutTimerTask extends TimerTask
	{
		private AnswerTimoutTimerTask()
		{
		}

		@Override
		public void run()
		{
			// The timeout fires on the timer thread, so end() is handed to the service executor
			// instead of running there.
			ServiceExecutorProvider.getServiceExecutor().execute(new Runnable()
			{
				@Override
				public void run()
				{
					end();
				}
			});
		}
	}

	@Override
	public void end()
	{
		// The listener is unregistered first, so a later onAccounts callback no longer dials
		// parking for an ended call.
		unregisterListener();
		super.end();
		Log.d("ParkingSipCall end");
		// Cancelling is repeated here so a direct end() also stops a pending timeout; Timer.cancel
		// may be called more than once.
		cancelAnswerTimeoutTimer();
	}

	@Override
	public int accept(boolean withVideo)
	{
		// Stopped first so the timeout cannot end the call while the parking call is being set up.
		cancelAnswerTimeoutTimer();

		Log.d("ParkingSipCall accept. Make parking call to:" + getUri().getFullUriString());
		SipUri originalUri = getUri();
		// Only the user part changes; host, display name and parameters are copied from the
		// incoming URI.
		SipUri newUri = new SipUri("9999", originalUri.getHost(), originalUri.getDisplayName(), originalUri.getParams());

		return callParking(withVideo, newUri);
	}

	private int callParking(final boolean video, final SipUri newUri)
	{
		// Returns the new call id when an account exists; otherwise it returns -1, and the id is
		// set later by the listener through setId.
		if (hasAccount())
		{
			Log.d("ParkingSipCall pjsip stack is ready, calling parking now");
			return callParkingAndSetId(video, newUri);
		}
		else
		{
			Log.d("ParkingSipCall pjsip stack is not ready, registering callback");
			mlistener = getParkingFlowSipManagerListener(video, newUri);
			VippieApplication.getSipManager().registerListener(mlistener);
			return -1;
		}
	}

	private ISipManager.SipManagerListener getParkingFlowSipManagerListener(final boolean video, final SipUri newUri)
	{
		return new ISipManager.SipManagerListener()
		{
			@Override
			public void onAccounts(ISipManager sipManager)
			{
				Log.e("ParkingSipCall pjsip stack and accounts ready, make parking call");
				// The dial runs on the service executor, and the listener then unregisters itself
				// so later account callbacks do not dial again.
				ServiceExecutorProvider.getServiceExecutor().execute(new Runnable()
				{
					@Override
					public void run()
					{
						callParkingAndSetId(video, newUri);
						unregisterListener();
					}
				});
			}

			// The remaining callbacks are not needed for the parking flow and do nothing.
			@Override
			public void onRegistrationStarted(ISipManager sipManager)
			{
			}

			@Override
			public void onRegistrationResult(ISipManager sipManager, int regState, int statusCode, String statusText)
			{
			}

			@Override
			public void onReady(ISipManager sipManager)
			{
			}

			@Override
			public void onOpen(ISipManager sipManager)
			{

			}

			@Override
			public void onClose(ISipManager sipManager)
			{

			}
		};
	}

	private boolean hasAccount()
	{
		// A negative account ID is taken to mean no account is registered yet.
		return SipService.getAccountID() >= 0;
	}

	private int callParkingAndSetId(boolean video, final SipUri newUri)
	{
		int callId = SipService.makeCallToParking(newUri, video, mReplacesHeader);
		// The returned id is stored on this call whatever its value and is also returned to the
		// caller.
		setId(callId);
		return callId;
	}

	private void unregisterListener()
	{
		if (mlistener != null)
		{
			VippieApplication.getSipManager().unregisterListener(mlistener);
			Log.e("ParkingSipCall unregistering listener");
		}
	}

	@Override
	public int make()
	{
		// this call leg wouldn't make calls
		return -1;
	}

	@Override
	public String toString()
	{
		return "Parking" + super.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The header is written after the superclass fields, and the Parcel constructor reads it
		// in the same order, so the two must change together.
		super.writeToParcel(dest, flags);
		dest.writeString(mReplacesHeader);
	}

	/**
	 * Restoring neither sets the state nor starts the answer timer; only the superclass fields and
	 * the header come back.
	 */
	protected ParkingSipCall(Parcel in)
	{
		super(in);
		mReplacesHeader = in.readString();
	}

	public static final Parcelable.Creator<ParkingSipCall> CREATOR = new Parcelable.Creator<ParkingSipCall>()
	{
		public ParkingSipCall createFromParcel(Parcel source)
		{
			return new ParkingSipCall(source);
		}

		public ParkingSipCall[] newArray(int size)
		{
			return new ParkingSipCall[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}
}
