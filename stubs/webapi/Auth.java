// Part of the stand-in for the app's web API server (see WebApiServer): the two ways the app proves who it is, Basic
// "login:password" headers and "l"/"p" form fields, both checked against the account's SIP credentials.
package webapi;

import java.io.IOException;

final class Auth {

    private Auth() {
    }

    /** The account of a Basic header; otherwise answers 401 with a Basic challenge and returns null. */
    static Store.Account basic(Store st, Exchange ex) throws IOException {
        String[] credentials = ex.basic();
        Store.Account account = credentials == null ? null : st.authenticate(credentials[0], credentials[1]);
        if (account == null) {
            if (credentials != null) {
                Store.LOG.info("refused Basic credentials of " + credentials[0] + " on " + ex.path);
            }
            ex.unauthorized();
        }
        return account;
    }

    /** Like basic, but a request with no Authorization header passes as nobody (null) without an answer. */
    static Store.Account basicIfPresent(Store st, Exchange ex) throws IOException {
        return ex.header("Authorization") == null ? null : basic(st, ex);
    }

    /** The account of the "l"/"p" form fields; otherwise answers 403 and returns null. */
    static Store.Account fields(Store st, Exchange ex) throws IOException {
        Store.Account account = st.authenticate(ex.param("l"), ex.param("p"));
        if (account == null) {
            Store.LOG.info("refused password of " + ex.param("l") + " on " + ex.path);
            ex.text(403, "403");
        }
        return account;
    }
}
