/*
 * Lets an activity close itself when a broadcast with FINISH_ACTION arrives, so that one broadcast
 * can close every activity that holds a registered handler. init stores the activity and registers
 * the nested receiver against it, and destroy unregisters the same receiver. Both steps check
 * needFinishOnExit, which a subclass can override to turn the behaviour off. init must run before
 * destroy on the same instance, because unregistering uses the activity that init stored.
 */
package unique.packagename;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalvatra.util.Log;

public class ActivityFinishRequestHandler
{
    /**
     * Senders must broadcast exactly this action string, because the receiver's filter matches
     * only this value.
     */
    public  static final String      FINISH_ACTION              = "unique.packagename.FINISH";
    
    private Activity                 mActivity;
    private final FinishRequestReceiver mFinishRequestReceiver = new FinishRequestReceiver();
    
    public ActivityFinishRequestHandler()
    {
    }
    
    public void init(Activity activity)
    {
        mActivity = activity;
        if (needFinishOnExit())
        {
            registerFinishRequestReceiver();
        }
    }
    
    public void destroy()
    {
        if (needFinishOnExit())
        {
            unregisterFinishRequestReceiver();
        }
    }
    
    private void registerFinishRequestReceiver()
    {
        try
        {
            IntentFilter intentFilter = new IntentFilter(FINISH_ACTION);
            // On TIRAMISU and later, the overload that takes a flag is used, and
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                mActivity.registerReceiver(mFinishRequestReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                mActivity.registerReceiver(mFinishRequestReceiver, intentFilter);
            }
        }
        catch (Exception e)
        {
            // The failure is only logged, so init never throws; if registration failed, finish
            // broadcasts are simply not received.
            Log.w("Error registering finish request receiver");
        }
    }
    
    private void unregisterFinishRequestReceiver()
    {
        try
        {
            // If registration failed earlier, unregisterReceiver throws IllegalArgumentException,
            // and the catch below absorbs it.
            mActivity.unregisterReceiver(mFinishRequestReceiver);
        }
        catch (Exception e)
        {
            Log.w("Error unregistering finish request receiver");
        }
    }
    
    /**
     * Subclass hook. Returning false skips both registration and unregistration, so the two always
     * stay paired.
     */
    protected boolean needFinishOnExit()
    {
        return true;
    }
    
    class FinishRequestReceiver extends BroadcastReceiver
    {
        private FinishRequestReceiver()
        {
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Finishes the activity that init stored, whichever activity registered this receiver.
            mActivity.finish();
        }
    }

}
