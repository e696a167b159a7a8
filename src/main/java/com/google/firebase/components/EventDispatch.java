/*
 * Runnable that delivers one event to the handler stored as the key of a handler-to-executor
 * entry; the entry's executor value is used by the publisher to schedule this task, not here.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;

final class EventDispatch implements Runnable {
    private final Map.Entry entry;
    private final Event event;

    private EventDispatch(Map.Entry entry, Event event) {
        this.entry = entry;
        this.event = event;
    }

    public static Runnable create(Map.Entry entry, Event event) {
        return new EventDispatch(entry, event);
    }

    @Override
    public final void run() {
        ((EventHandler) this.entry.getKey()).handle(this.event);
    }
}
