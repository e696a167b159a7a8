/*
 * Declares how callers select, rotate and reset web API servers and build method URIs.
 */
package unique.packagename.util;

public interface IWebApiServersProvider {

    String getServer();
    void reset();
    void switchToNext(String server);
    void switchToTempProxy();
    String createUri(String method);
}
