/*
 * Implements the submit, invokeAny and invokeAll methods of a listening executor service on top of
 * the subclass's execute method. Each submitted Runnable or Callable is wrapped in a
 * ListenableFutureTask and handed to execute, and that same task is returned as its future, so
 * listeners observe the exact object that ran. invokeAny delegates to a MoreExecutors helper. Both
 * invokeAll variants submit the tasks, wait on each future in list order, and cancel every future
 * if they leave by an exception or an expired budget.
 */
package com.google.common.util.concurrent;

import com.google.common.annotations.Beta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

@Beta
public abstract class AbstractListeningExecutorService implements ListeningExecutorService {
    @Override
    public ListenableFuture<?> submit(Runnable task) {
        // The null result means the returned future completes with null once the Runnable returns
        // normally.
        ListenableFutureTask<Void> ftask = ListenableFutureTask.create(task, null);
        execute(ftask);
        return ftask;
    }

    @Override
    public <T> ListenableFuture<T> submit(Runnable task, @Nullable T result) {
        ListenableFutureTask<T> ftask = ListenableFutureTask.create(task, result);
        execute(ftask);
        return ftask;
    }

    @Override
    public <T> ListenableFuture<T> submit(Callable<T> task) {
        ListenableFutureTask<T> ftask = ListenableFutureTask.create(task);
        execute(ftask);
        return ftask;
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        try {
            // The false flag and zero budget select the untimed mode, so the helper is not
            // expected to throw TimeoutException; the catch turns such a case into an
            // AssertionError.
            return (T) MoreExecutors.invokeAnyImpl(this, tasks, false, 0L);
        } catch (TimeoutException e) {
            throw new AssertionError();
        }
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return (T) MoreExecutors.invokeAnyImpl(this, tasks, true, unit.toNanos(timeout));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        if (tasks == null) {
            throw new NullPointerException();
        }
        List<Future<T>> futures = new ArrayList<>(tasks.size());
        // Stays false if creating, executing or waiting throws, so the finally block cancels every
        // future created so far, including ones still running.
        boolean done = false;
        try {
            for (Callable<T> t : tasks) {
                ListenableFutureTask<T> f = ListenableFutureTask.create(t);
                futures.add(f);
                execute(f);
            }
            for (Future<T> f : futures) {
                // get is used only to block until completion; failures and cancellations stay
                // recorded in the future for the caller, while InterruptedException escapes and
                // leads to cancelling all tasks.
                if (!f.isDone()) {
                    try {
                        f.get();
                    } catch (CancellationException ignored) {
                    } catch (ExecutionException ignored) {
                    }
                }
            }
            done = true;
            return futures;
        } finally {
            if (!done) {
                for (Future<T> f : futures) {
                    f.cancel(true);
                }
            }
        }
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        if (tasks == null || unit == null) {
            throw new NullPointerException();
        }
        // Remaining budget in nanoseconds, reduced by the measured elapsed time after each execute
        // and after each wait.
        long nanos = unit.toNanos(timeout);
        List<Future<T>> futures = new ArrayList<>(tasks.size());
        boolean done = false;
        try {
            // All tasks are wrapped before any is executed, so the returned list holds one future
            // per task even if submission stops early.
            for (Callable<T> t : tasks) {
                futures.add(ListenableFutureTask.create(t));
            }
            long lastTime = System.nanoTime();
            Iterator<Future<T>> i = futures.iterator();
            while (i.hasNext()) {
                execute((Runnable) i.next());
                long now = System.nanoTime();
                nanos -= now - lastTime;
                lastTime = now;
                // Example: with a 5 ms budget and each execute taking 2 ms, the budget falls to 3,
                // 1, then -1 ms after the third task and the loop stops; later tasks are never
                // executed and, because done stays false, are cancelled on return.
                if (nanos <= 0) {
                    break;
                }
            }
            for (Future<T> f : futures) {
                if (!f.isDone()) {
                    // Returning here or on timeout leaves done false, so the finally block cancels
                    // every future before the caller receives the list.
                    if (nanos <= 0) {
                        return futures;
                    }
                    try {
                        f.get(nanos, TimeUnit.NANOSECONDS);
                    } catch (CancellationException ignored) {
                    } catch (ExecutionException ignored) {
                    } catch (TimeoutException ignored) {
                        return futures;
                    }
                    long now = System.nanoTime();
                    nanos -= now - lastTime;
                    lastTime = now;
                }
            }
            done = true;
            return futures;
        } finally {
            if (!done) {
                for (Future<T> f : futures) {
                    f.cancel(true);
                }
            }
        }
    }
}
