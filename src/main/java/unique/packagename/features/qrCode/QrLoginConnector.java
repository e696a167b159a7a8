/*
 * Posts a scanned QR string to the login endpoint as a JSON body such as {"data":"abc"} and logs
 * the outcome. sendQRCode starts a new thread, send performs the HTTP request, and convertToJson
 * and handleResponse read the reply. Nothing is returned to the caller, so the outcome is visible
 * only in the log.
 */
package unique.packagename.features.qrCode;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpHeader;
import unique.packagename.http.FastPostHttpUserAuth;

class QrLoginConnector {

    /**
     * Full endpoint used by send.
     */
    private static final String ADDRESS = "https://web.provider.example/api/Qr/send";

    private static final String METHOD = "/send";

    private FastPostHttp.FullResponse send(String qrCode) {
        FastPostHttpUserAuth fastPost = new FastPostHttpUserAuth();
        // The empty response is the default, so when any step inside the try throws, the method
        // returns this placeholder instead of null.
        FastPostHttp.FullResponse response = FastPostHttp.FullResponse.getEmptyResponse();
        try {
            ArrayList<FastPostHttpHeader> headers = new ArrayList<FastPostHttpHeader>(1);
            // The server is told the body is JSON, and the entity below is encoded as UTF-8 to
            // match.
            headers.add(new FastPostHttpHeader("content-type", "application/json"));
            JSONObject body = new JSONObject();
            body.put("data", qrCode);
            response = fastPost.requestFullResponse(new StringEntity(body
                    .toString(), "UTF-8"), ADDRESS, headers);

        } catch (Exception e) {
            Log.d("Vup connector send exception ", e);
        }
        return response;
    }

    void sendQRCode(final String qrCodeString) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request, logging and parsing all run on this worker thread.
                FastPostHttp.FullResponse response = send(qrCodeString);
                Log.d("Vup connector qr send method response: " + response.toString());
                handleResponse(convertToJson(response.response));
            }
        }).start();
    }

    /**
     * A null argument is ignored silently. A "result" of true counts as success. For example
     * {"result":false,"error":{"message":"expired"}} logs "expired", and {"result":false} logs
     * "Unknown".
     */
    private void handleResponse(JSONObject response) {
        if (response != null) {
            if (response.optBoolean("result", false)) {
                Log.d("Vup connector qr passed: true");
            } else {
                JSONObject error = response.optJSONObject("error");
                String errorMsg =  (error != null) ? error.optString("message", "Unknown") : "Unknown";
                Log.d("Vup connector qr error: " + errorMsg);
            }
        }
    }

    private JSONObject convertToJson(String strResponse) {
        JSONObject jsonResponse = null;
        // Bodies of three characters or fewer are not parsed and give null. For example "{}"
        // (length 2) gives null, as does any body that fails to parse.
        if (strResponse.length() > 3) {
            try {
                jsonResponse = new JSONObject(strResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonResponse;
    }
}
