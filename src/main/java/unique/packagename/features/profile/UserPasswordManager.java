/*
 * Every public call funnels into runRequest with a method name and up to two passwords. runRequest
 * starts a new thread, posts the pairs with user authentication to the account endpoint, trims the
 * reply and lets handleResponse pick exactly one listener callback from the method and the status
 * code. No state is kept between calls, so two calls made together run in parallel and their
 * callbacks may interleave.
 */
package unique.packagename.features.profile;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuth;

/**
 * Checks, sets and changes the password of the user's account (the one used to log in by
 * username, not the SIP password). Each request runs on its own thread and reports through the
 * IUserPasswordManager callbacks from that thread, between onRequestStart and onRequestEnd.
 */
public class UserPasswordManager {

    private static final String USER_ACCOUNT_LINK = "/ua.ashx";
    private static final String PARAM_METHOD = "m";
    private static final String METHOD_IS_PASSWORD_SET = "isPasswordSet";
    private static final String METHOD_SET_PASSWORD = "setPassword";
    private static final String METHOD_CHANGE_PASSWORD = "changePassword";
    private static final String PARAM_OLD_PASSWORD = "op";
    private static final String PARAM_NEW_PASSWORD = "np";

    /**
     * Status codes are compared as trimmed text; a reply outside these codes ends in
     * onPasswordErrorUnknown.
     */
    private static final String RESPONSE_OK = "200";
    /** Reply of isPasswordSet when the account has no password yet. */
    private static final String RESPONSE_NO_PASSWORD = "404";
    private static final String RESPONSE_WRONG_OLD_PASSWORD = "403";
    /**
     * Also applies to setPassword, because handleResponse checks 403 and 409 without looking at
     * the method.
     */
    private static final String RESPONSE_NEW_EQUALS_OLD = "409";

    private final IUserPasswordManager mListener;

    /**
     * The requests need no context of their own: they use the application's settings and server
     * address.
     */
    public UserPasswordManager(Context context, IUserPasswordManager listener) {
        mListener = listener;
    }

    public void checkForPasswordSet() {
        // Sends only the method name; neither password parameter is added.
        runRequest(METHOD_IS_PASSWORD_SET, null, null);
    }

    public void setPassword(String password) {
        // Only the new password goes out, as "np"; no "op" is sent.
        runRequest(METHOD_SET_PASSWORD, null, password);
    }

    public void changePassword(String oldPassword, String newPassword) {
        runRequest(METHOD_CHANGE_PASSWORD, oldPassword, newPassword);
    }

    private void runRequest(final String method, final String oldPassword, final String newPassword) {
        new Thread() {
            @Override
            public void run() {
                mListener.onRequestStart();
                List<NameValuePair> params = new ArrayList<NameValuePair>(3);
                params.add(new BasicNameValuePair(PARAM_METHOD, method));
                // Null passwords are left out entirely rather than sent empty, which lets one
                // runRequest serve all three methods.
                if (oldPassword != null) {
                    params.add(new BasicNameValuePair(PARAM_OLD_PASSWORD, oldPassword));
                }
                if (newPassword != null) {
                    params.add(new BasicNameValuePair(PARAM_NEW_PASSWORD, newPassword));
                }
                FastPostHttp http = new FastPostHttpUserAuth();
                // Blocking call on this worker thread. trim removes surrounding whitespace so the
                // code can be compared with "200" and the other status strings.
                String response = http.request(params,
                        VippieApplication.getWAServersProvider().createUri(USER_ACCOUNT_LINK)).trim();
                handleResponse(method, response);
                // Reached after handleResponse's single callback, so listeners see start, one
                // result, then end.
                mListener.onRequestEnd();
            }
        }.start();
    }

    /**
     * An empty reply means no answer came, which is a communication error for every method.
     */
    private void handleResponse(String method, String response) {
        if (response.length() == 0) {
            mListener.onCommunicationError();
        } else if (METHOD_IS_PASSWORD_SET.equals(method)) {
            // For isPasswordSet, 200 means a password exists and 404 means none; 403 or 409 here
            // count as unknown.
            if (RESPONSE_OK.equals(response)) {
                mListener.onPasswordExistResult(true);
            } else if (RESPONSE_NO_PASSWORD.equals(response)) {
                mListener.onPasswordExistResult(false);
            } else {
                mListener.onPasswordErrorUnknown();
            }
        } else if (RESPONSE_OK.equals(response)) {
            // The same 200 means success for both set and change, and the method name alone picks
            // which callback runs.
            if (METHOD_SET_PASSWORD.equals(method)) {
                mListener.onPasswordSetResult();
            } else {
                mListener.onPasswordChangedResult();
            }
        } else if (RESPONSE_WRONG_OLD_PASSWORD.equals(response)) {
            mListener.onPasswordErrorWrongOldPassword();
        } else if (RESPONSE_NEW_EQUALS_OLD.equals(response)) {
            mListener.onPasswordErrorNewPassEqualsOld();
        } else {
            mListener.onPasswordErrorUnknown();
        }
    }
}
