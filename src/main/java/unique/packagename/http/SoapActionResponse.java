package unique.packagename.http;

import org.ksoap2.serialization.SoapObject;

/**
 * Class that represents an response of an SOAP action.
 */
public class SoapActionResponse {

    /**
     * These fields are not final, so any code can reassign them; compare against them rather than
     * against literal values.
     */
    public static int RESPONSE_CODE_OK = 1;
    public static int RESPONSE_CODE_FAILED = 2;

    private final int status;
    private final SoapObject response;
    private final Exception exception;

    /**
     * On success the response is set and the exception is null; on failure the response is null
     * and the exception holds the cause.
     */
    public SoapActionResponse(int status, SoapObject response, Exception exception){
        this.status = status;
        this.response = response;
        this.exception = exception;
    }

    /**
     * RESPONSE_CODE_OK or RESPONSE_CODE_FAILED
     * @return returns the status code.
     */
    public int getStatus() {
        return status;
    }

    /**
     * null or SoapObject response that can be parsed by the SoapAction.parseResponse(SoapObject response)
     * @return SoapObject response.
     */
    public SoapObject getResponse() {
        return response;
    }

    /**
     * Exception that could be thrown doing the remote call.
     */
    public Exception getException() {
        return exception;
    }
}
