/*
 * Builds exception descriptions for analytics from the short message and the formatted stack
 * trace.
 */
package unique.packagename;

import com.google.android.gms.analytics.ExceptionParser;
import com.jalvatra.util.Log;

public class ReleaseExceptionParser implements ExceptionParser {
    public String getDescription(String shortMessage, Throwable throwable) {
        return Log.formatStackTrace(shortMessage, throwable, "");
    }
}
