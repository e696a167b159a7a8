/*
 * Keeps a set of activity listeners and tells each one when an activity finishes. The
 * copy-on-write set ignores duplicate registrations and lets listeners add or remove themselves
 * during notifyOnFinish without a ConcurrentModificationException.
 */
package unique.packagename;

import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.ui.IActivity;
import unique.packagename.ui.IActivity.IActivityListener;

public class ActivityListeners
{
    private CopyOnWriteArraySet<IActivityListener> mActivityListeners;

    public ActivityListeners()
    {
        mActivityListeners = new CopyOnWriteArraySet<IActivityListener>();
    }

    public void notifyOnFinish(IActivity activity)
    {
        // The loop runs over a snapshot of the set, so a listener added during notification is not
        // called until the next round.
        for (IActivityListener listener : mActivityListeners)
        {
            listener.onFinish(activity);
        }
    }

    public void add(IActivityListener listener)
    {
        if (listener == null)
        {
            return;
        }
        mActivityListeners.add(listener);
    }

    public void remove(IActivityListener listener)
    {
        mActivityListeners.remove(listener);
    }
}
