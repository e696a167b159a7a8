/*
 * Keeps the CPU running while the executor has work by holding a partial wake lock. onExecuting
 * acquires the lock when the executor becomes busy and releases it when the worker finds the queue
 * empty, and destroy releases it too. The lock is created in init after the worker starts, and
 * both helpers do nothing while it is still null.
 */
package unique.packagename.util.executor;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public abstract class CpuAwakenActionExecutor<T> extends ActionExecutor<T> {

    private static final String TAG = "CpuAwakenActionExecutor";
    private Context mContext;

    PowerManager.WakeLock mCpuWakeLock;

    public CpuAwakenActionExecutor(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onExecuting(boolean executing) {
        super.onExecuting(executing);
        if (executing) {
            acquireCpuWakeLock();
        } else {
            releaseCpuWakeLock();
        }
    }

    private void acquireCpuWakeLock() {
        if (mCpuWakeLock != null) {
            try {
                // Failures are only logged, so a wake lock error never stops posting or execution.
                mCpuWakeLock.acquire();
            } catch (Exception e) {
                Log.w(TAG, "error acquiring cpu wake lock: " + e);
            }
        }
    }

    private void releaseCpuWakeLock() {
        if (mCpuWakeLock != null) {
            try {
                mCpuWakeLock.release();
            } catch (Exception e) {
                Log.w(TAG, "CpuAwakenActionExecutor error releasing cpu wake lock: " + e);
            }
        }
    }

    @Override
    public synchronized void init() {
        super.init();
        initCpuWakeLock();
    }

    private void initCpuWakeLock() {
        if (mCpuWakeLock == null) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // Created once and tagged with this class's name; it is kept through destroy and
            // reused by a later init.
            mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CpuAwakenActionExecutor.class.getName());
        }
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        releaseCpuWakeLock();
    }

}
