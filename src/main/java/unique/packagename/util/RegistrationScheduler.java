/*
 * Fires one delayed registration request through AlarmManager. registerAfter sets a wake-up alarm
 * whose broadcast reaches a receiver that is registered only while the alarm is pending, and that
 * receiver passes the stored forceUnregister flag to the listener. mAlarmIntent marks a pending
 * alarm. A failed registerAfter, cancel and delivery all go through onNoActiveTimer to clear it
 * and unregister the receiver, so a new request is accepted only after the previous one fired,
 * failed or was cancelled.
 */
package unique.packagename.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvatra.util.Log;

import java.util.Calendar;

public class RegistrationScheduler {

/**
 * Called after the pending alarm has been cleared, so the listener may call registerAfter again.
 */
public interface IListener {
		
		public void onRegisterRequest(boolean forceUnregister);
		
	}
	
	private static final String ACTION_POSTPONED_REGISTER = RegistrationScheduler.class.getName();
	private static final String EXTRA_FORCE_UNREGISTER = "force_unregister";
	private static final int ALARM_INTENT_REQUEST_CODE = 1;
	
	private final RegistrationSchedulerBroadcastReceiver mReceiver = new RegistrationSchedulerBroadcastReceiver();
	private Context mContext;
	private AlarmManager mAlarmManager;
	private IListener mListener;
	private PendingIntent mAlarmIntent;
	
	public RegistrationScheduler(Context context){
		mContext = context;
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	public synchronized void setListener(IListener mListener){
		this.mListener = mListener;
	}
	
	public synchronized void registerAfter(long millis, boolean forceUnregister){
		// A second request while one is pending is dropped, not merged: its delay and flag are
		// ignored.
		if(mAlarmIntent != null){
			Log.w("RegistrationScheduler register schedule request ignored - already scheduled");
			return;
		}
		try{
			Log.d(String.format("RegistrationScheduler scheduled registration after %d ms - forceUnregister:%b", millis, forceUnregister));
			Calendar wakeUpMonitorTime = Calendar.getInstance();
			// millis is narrowed to int, so delays above Integer.MAX_VALUE ms (about 24.8 days)
			// wrap around.
			wakeUpMonitorTime.add(Calendar.MILLISECOND, (int) millis);
			Intent intent = new Intent(ACTION_POSTPONED_REGISTER);
			intent.putExtra(EXTRA_FORCE_UNREGISTER, forceUnregister);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, ALARM_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// The receiver is registered before the alarm is set, so the broadcast has a listener
			// whenever it fires.
			mReceiver.register();
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, wakeUpMonitorTime.getTimeInMillis(), alarmIntent);	
			mAlarmIntent = alarmIntent;
		} catch(Exception ex){
			Log.w("RegistrationScheduler register after error: " + ex);
			// On any failure the state is reset, so a later registerAfter is not refused.
			onNoActiveTimer();
		}
	}
	
	public synchronized void cancel(){
		if(mAlarmIntent != null){
			try{
				mAlarmManager.cancel(mAlarmIntent);
			} catch(Exception ex){
				Log.w("RegistrationScheduler registration timer cancel error: " + ex);
			}
			onNoActiveTimer();
			Log.d("RegistrationScheduler registration timer cancelled");
		}
	}
	
	private void onNoActiveTimer(){
		mAlarmIntent = null;
		mReceiver.unregister();
	}
	
	private synchronized void onRegisterRequest(boolean forceUnregister){
		onNoActiveTimer();
		if(mListener != null){
			mListener.onRegisterRequest(forceUnregister);
		}
	}
	
	class RegistrationSchedulerBroadcastReceiver extends BroadcastReceiver {
		
		private RegistrationSchedulerBroadcastReceiver() {
		}
		
		private void register() {
			try {
				IntentFilter filter = new IntentFilter(ACTION_POSTPONED_REGISTER);
				mContext.registerReceiver(mReceiver, filter);
			} catch (Exception ex) {
				Log.w("RegistrationScheduler registering receiver error: " + ex);
			}
		}
		
		private void unregister() {
			try {
				mContext.unregisterReceiver(mReceiver);
			} catch (Exception ex) {
				Log.w("RegistrationScheduler unregistering receiver error: " + ex);
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as false.
			boolean forceUnregister = intent.getBooleanExtra(EXTRA_FORCE_UNREGISTER, false);
			onRegisterRequest(forceUnregister);
		}
	}
}
