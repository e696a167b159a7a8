// Stand-in for Google Analytics' ExceptionParser (play-services-analytics 8.4.0 clashes with basement 16 at run time).
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
