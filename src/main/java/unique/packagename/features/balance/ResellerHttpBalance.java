/*
 * Balance handler that posts to the reseller balance action with Basic authorization and a dialer
 * User-Agent, parses the JSON reply and broadcasts the balance to listeners. The last successful
 * balance is cached and returned by getCurrentBalance, which is null until the first one arrives.
 * The request runs in HttpRequestAsyncTask, with this class overriding how the request is built
 * and how the response is handled.
 */
package unique.packagename.features.balance;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.StringUtils;

public class ResellerHttpBalance implements IBalanceHandler {

    /**
     * JSON key that holds the balance text in the response.
     */
    protected static final String JSON_BALANCE_TAG = "bt";
    protected static final int CONNECTION_TIMEOUT = 5000;

    /**
     * Duplicate and null listeners are ignored, and iteration tolerates concurrent changes.
     */
    private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<>();
    private Balance mCurrentBalance;

    public ResellerHttpBalance() {
    }

    @Override
    public void registerListener(IBalanceListener balanceListener) {
        if (balanceListener != null) {
            mListeners.add(balanceListener);
        }
    }
    @Override
    public void unregisterListener(IBalanceListener balanceListener) {
        if (balanceListener != null) {
            mListeners.remove(balanceListener);
        }
    }

    @Override
    public void check(final Context context, OnAction onAction, String... params) {
        new HttpRequestAsyncTask(context) {
            @Override
            public void onResponseResult(HttpActionResponse result) {
                // Only the first result string is read. Non-OK responses and JSON errors notify no
                // listener.
                if (HttpActionResponse.Status.OK.equals(result.getStatus())) {
                    try {
                        Log.e("ResellerHttpBalance: ws response: " + result.getResults()[0]);
                        JSONObject objResponse = new JSONObject(result.getResults()[0]);
                        // Example: {"bt":"$4.20"} yields a Balance whose text is "$4.20"; a reply
                        // without bt is ignored.
                        if (objResponse.has(JSON_BALANCE_TAG)) {
                            String balance = objResponse.getString(JSON_BALANCE_TAG);
                            Balance b = new Balance(balance, -1, "");
                            onBalance(b);
                        }
                    } catch (JSONException e) {
                        Log.e("ResellerHttpBalance: error parsing json from response" + e);
                    }
                }
            }

            @Override
            public HttpRequestBase buildHttpRequest(IHttpAction action) {

                // Illegal characters in the action URL are escaped before the POST is built.
                HttpPost post = new HttpPost(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));
                String authString = ResellerHttpAuthorizationHelper.getResellerAuthorizationString();
                String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();

                // The helper's credential string is Base64-encoded without line breaks into a
                // Basic header.
                post.setHeader("Authorization", "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP));
                post.setHeader("User-Agent", userAgent);

                return post;
            }
        }.execute(HttpAction.ResellerBalance);
    }

    private void onBalance(Balance balance) {
        // The balance is cached before listeners are notified, so a listener that calls
        // getCurrentBalance sees the new value.
        mCurrentBalance = balance;
        for (IBalanceListener balanceListener : mListeners) {
            balanceListener.onBalance(balance);
        }
    }

    @Override
    public Balance getCurrentBalance() {
        return mCurrentBalance;
    }

    @Override
    public CopyOnWriteArrayList<BonusItem> getBonusList() {
        return null;
    }

}
