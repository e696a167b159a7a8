/*
 * Fetches the account balance from a URL kept in settings, choosing GET or POST from the shape of
 * that URL. getUrl must run before getRequestBody and getHttpMethod, because it is the only place
 * that sets isGet; until then the action behaves as a POST.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;

public class BalanceHttpAction implements IHttpAction {
    private String balanceUrl;
    private boolean isGet = false;

    @Override
    public String getUrl() {
        balanceUrl = VippieApplication.getSettings().getEditor().get("settings_key_balance_url").getValue();

        // a URL that already carries a query string is requested with GET
        isGet = balanceUrl.contains("?");
        // The stored and returned URL is the result of the user/password replacement, while isGet
        // was already decided on the raw settings value.
        balanceUrl = HttpAction.urlReplaceUserPass(balanceUrl);

        return balanceUrl;
    }

    @Override
    public HttpActionResponse getActionResponse(String data, Map<String, String> headers) {
        // Any reply counts as success; the raw body becomes the single element of the result
        // array.
        return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{data});
    }

    @Override
    public StringEntity getRequestBody() {
        if(isGet) {
            return null;
        }else {
            // For POST the body is a form with the user name as pin and the fixed function name;
            // an encoding failure is logged and yields a null body.
            List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
            nvps.add(new BasicNameValuePair("pin", VippieApplication.getSettings().getUserName()));
            nvps.add(new BasicNameValuePair("f", "getClientBalance"));
            try {
                return new UrlEncodedFormEntity(nvps);
            } catch (UnsupportedEncodingException e) {
                Log.e("Cannot create Entity", e);
            }
        }
        return null;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return isGet ? HttpMethod.GET : HttpMethod.POST;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        return null;
    }
}
