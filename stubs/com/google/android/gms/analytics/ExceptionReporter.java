// Stand-in for Google Analytics' ExceptionReporter (play-services-analytics 8.4.0 clashes with basement 16 at run
// time): an uncaught-exception handler that sends an exception hit, then hands the crash to the previous handler.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mOriginalHandler;
    private ExceptionParser mExceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler) {
        mTracker = tracker;
        mOriginalHandler = originalHandler;
    }

    public ExceptionParser getExceptionParser() {
        return mExceptionParser;
    }

    public void setExceptionParser(ExceptionParser parser) {
        mExceptionParser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Without a parser the description is the thread name and the exception's toString; Google
        // Analytics' reporter uses a StandardExceptionParser by default.
        String description = mExceptionParser != null
                ? mExceptionParser.getDescription(thread != null ? thread.getName() : null, throwable)
                : "Thread: " + (thread != null ? thread.getName() : "?") + ", Exception: " + throwable;
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "exception");
        hit.put("&exd", description);
        hit.put("&exf", "1");
        mTracker.send(hit);
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }
}
