package unique.packagename.util;

import java.util.concurrent.locks.ReentrantLock;

/** Helper class used to avoid deadlocks based on multiple synchronized blocks on the same ReentrantLock object.*/
public class SafeLock {
	
    /**
     * Takes the lock only if it is not already held, so the hold count stays at 1 however many
     * nested calls there are.
     */
    public static void lock(ReentrantLock lock) {
        if (!lock.isHeldByCurrentThread()) {
            lock.lock();
        }
    }

    /**
     * Releases every hold of the calling thread in one call. Outer callers that still expect to
     * hold the lock no longer do.
     */
    public static void unlock(ReentrantLock lock) {
        if (lock.isHeldByCurrentThread()) {
            while (lock.getHoldCount() > 0) {
                lock.unlock();
            }
        }
    }
}
