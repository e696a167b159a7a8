/*
 * Runs each posted Runnable on the worker thread while the CPU wake lock is held.
 */
package unique.packagename.util.executor;

import android.content.Context;

public class CpuAwakenExecutor extends CpuAwakenActionExecutor<Runnable> {

    public CpuAwakenExecutor(Context context) {
        super(context);
    }

    @Override
    public void onExecute(Runnable action) {
        action.run();
    }

}
