/*
 * Routes published events to the handlers registered for the event's exact type, running each
 * handler on the executor given at subscription or on the default one. Until drainPendingEvents is
 * called, publish only queues events; the drain replays them in queue order, and from then on
 * publish dispatches at once. The subscription map and the queue are guarded by the instance lock,
 * but dispatch runs outside it, iterating a concurrent map's entry set so subscribe and
 * unsubscribe can proceed meanwhile.
 */
package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements Publisher, Subscriber {
    private final Executor defaultExecutor;
    /**
     * Keyed by exact event type; each value maps a handler to its executor, so subscribing the
     * same handler twice for one type keeps only the latest executor. Values are concurrent maps
     * because publish iterates their entry sets after leaving the lock.
     */
    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType = new HashMap();
    // Events are queued here until drainPendingEvents() is called; null afterwards.
    @GuardedBy("this")
    private Queue<Event<?>> pendingEvents = new ArrayDeque();

    EventBus(Executor defaultExecutor) {
        this.defaultExecutor = defaultExecutor;
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // Before the drain, events are only queued, and no handler sees them yet.
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        // Each handler is scheduled on its own executor outside the lock, so a slow handler or
        // executor does not hold up subscribe or publish on other threads.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
            entry.getValue().execute(EventDispatch.create(entry, event));
        }
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
        Map<EventHandler<Object>, Executor> dispatch = this.handlersByType.get(event.getType());
        if (dispatch == null) {
            return Collections.emptySet();
        }
        return dispatch.entrySet();
    }

    @Override
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if (!this.handlersByType.containsKey(type)) {
            this.handlersByType.put(type, new ConcurrentHashMap<>());
        }
        this.handlersByType.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, this.defaultExecutor, handler);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        if (!this.handlersByType.containsKey(type)) {
            return;
        }
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlersByType.get(type);
        handlers.remove(handler);
        // Dropping the empty map means a later publish for this type finds no entry and gets the
        // empty set from getSubscribers.
        if (handlers.isEmpty()) {
            this.handlersByType.remove(type);
        }
    }

    final void drainPendingEvents() {
        Queue<Event<?>> previousPending = null;
        synchronized (this) {
            // The queue is swapped out under the lock and replayed after it, so a second call
            // finds null and does nothing, and each replayed publish dispatches directly because
            // pendingEvents is already null.
            if (this.pendingEvents != null) {
                previousPending = this.pendingEvents;
                this.pendingEvents = null;
            }
        }
        if (previousPending != null) {
            for (Event<?> event : previousPending) {
                publish(event);
            }
        }
    }
}
