/*
 * Runs queued actions one at a time on a single background worker thread, and every queue access
 * is guarded by the executor's own monitor. init starts the worker, and post or postAtFront throw
 * until it has run. Each post enqueues the action, marks the executor busy and wakes the worker.
 * The worker polls the queue under the monitor and calls onExecute outside it. When the queue is
 * empty it reports idle through onExecuting and waits. destroy interrupts the worker and drops it.
 */
package unique.packagename.util.executor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public abstract class ActionExecutor<T> implements IActionExecutor<T> {

    private static final String TAG = "ActionExecutor";

    /**
     * Built through the overridable createQueue, so a subclass's queue type applies here and in
     * the queue postAtFront rebuilds.
     */
    private Queue<T> mActions = createQueue();

    private ExecutorThread mExecutorThread;
    private boolean mExecuting;
    private T mCurrentAction;

    protected Queue<T> createQueue() {
        return new LinkedList<T>();
    }

    protected Queue<T> getQueue() {
        return mActions;
    }

    /**
     * Runs without holding the monitor, so other threads can post or remove actions while
     * onExecute is running.
     */
    private void execute(T action) {
        mCurrentAction = action;
        onExecute(action);
        mCurrentAction = null;
    }

    @Override
    public synchronized boolean containsActionsOfType(Class<? extends T> type) {
        for (T action : mActions) {
            if (isActionOfType(action, type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Subtypes match too: with type Runnable, any action whose class implements Runnable counts.
     */
    protected boolean isActionOfType(T action, Class<? extends T> type) {
        return type.isAssignableFrom(action.getClass());
    }

    @Override
    public synchronized void removeActionsOfType(Class<? extends T> type) {
        // Removes through the iterator, because removing from a LinkedList inside a for-each loop
        // would throw ConcurrentModificationException.
        for (Iterator<T> iter = mActions.iterator(); iter.hasNext(); ) {
            T action = iter.next();
            if (isActionOfType(action, type)) {
                iter.remove();
            }
        }
    }

    @Override
    public synchronized void post(T action) {
        if (mExecutorThread == null) {
            throw new IllegalStateException("Executor not inited");
        }
        mActions.offer(action);
        String.format("ActionExecutor post action:%s current:%s total:%d", action, mCurrentAction, mActions.size());
        startExecuting();
    }

    /**
     * Sets the busy flag before waking the worker; notifyAll needs the monitor, which every caller
     * already holds.
     */
    private synchronized void startExecuting() {
        notifyExecuting(true);
        notifyAll();
    }

    private void notifyExecuting(boolean executing) {
        // The hook fires only when the state changes, so repeated posts while busy call
        // onExecuting(true) once.
        if (mExecuting != executing) {
            mExecuting = executing;
            onExecuting(executing);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void postAtFront(T action) {
        if (mExecutorThread == null) {
            throw new IllegalStateException("Executor not inited");
        }
        // Queue has no insert-at-head, so the queue is rebuilt: [a, b] plus x becomes [x, a, b].
        Queue<T> tmp = mActions;
        mActions = createQueue();
        mActions.offer(action);
        mActions.addAll(tmp);
        String.format("ActionExecutor post at front action:%s current:%s total:%d", action, mCurrentAction, mActions.size());
        startExecuting();
    }


    public abstract void onExecute(T action);

    protected void onExecuting(boolean executing) {

    }

    @Override
    public synchronized void init() {
        startExecutorThread();
    }

    @Override
    public synchronized void destroy() {
        stopExecutorThread();
    }

    private void startExecutorThread() {
        // A second init keeps the running worker instead of starting another.
        if (mExecutorThread == null) {
            mExecutorThread = new ExecutorThread();
            mExecutorThread.start();
        }
    }

    private void stopExecutorThread() {
        if (mExecutorThread != null) {
            // With the field cleared, later posts throw and a new init starts a fresh worker.
            mExecutorThread.interrupt();
            mExecutorThread = null;
        }
    }

    class ExecutorThread extends Thread {
        /**
         * Waits on the executor itself, the same monitor the synchronized methods lock, so their
         * notifyAll reaches this wait.
         */
        private Object mLock = ActionExecutor.this;

        private ExecutorThread() {
        }

        @Override
        public void run() {
            super.run();

            T action = null;

            while (!isInterrupted()) {
                action = waitForAction(action);

                // An interrupted wait makes waitForAction return null, and this check keeps that
                // null away from execute.
                if (isInterrupted()) {
                    break;
                }

                execute(action);
            }
        }

        private T waitForAction(T lastAction) {

            synchronized (mLock) {
                T action = null;
                while (true) {
                    // The loop re-polls after each wakeup, so a spurious wakeup, or a queue
                    // emptied by removeActionsOfType, leads back to waiting.
                    action = mActions.poll();
                    if (action != null) {
                        return action;
                    }
                    try {
                        notifyExecuting(false);
                        mLock.wait();
                    } catch (InterruptedException e) {
                        // Catching the exception clears the interrupt flag, so it is set again for
                        // run's isInterrupted checks.
                        interrupt();
                        return action;
                    }
                }
            }
        }

    }

}
