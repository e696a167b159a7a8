// Part of the stand-in for the app's web API server (see WebApiServer): sign-up and log-in. By number, register.ashx
// step one ("code" -1 SMS, -2 callback, -4 log-in) keeps a 4-digit code per number and logs it in place of the SMS or
// call; step two (the code plus the password the app made up) creates the account, whose login is the number, or gives
// an existing one that password. By username, register.ashx ("code" -3) keeps an inactive account until aa.ashx gets
// its logged activation code; authorize.ashx then trades username and password for the SIP login and password.
package webapi;

import com.google.gson.JsonObject;

import java.io.IOException;

final class RegistrationApi {

    private static final int MAX_CODES_PER_NUMBER = 5;
    private static final int MAX_CODE_ATTEMPTS = 5;

    private RegistrationApi() {
    }

    static void register(Store st, Exchange ex) throws IOException {
        String code = ex.param("code");
        if (code == null) {
            ex.code(400);
        } else if ("-3".equals(code) && ex.param("un") != null) {
            signUpByUsername(st, ex);
        } else if (code.startsWith("-")) {
            stepOne(st, ex, code, null);
        } else {
            stepTwo(st, ex, code, null);
        }
    }

    /** spn.ashx: the same two steps, moving the signed-in account to a new number. */
    static void setPhoneNumber(Store st, Exchange ex) throws IOException {
        Store.Account account = Auth.basic(st, ex);
        if (account == null) {
            return;
        }
        String code = ex.param("code");
        if (code == null) {
            ex.code(400);
        } else if (code.startsWith("-")) {
            stepOne(st, ex, code, account);
        } else {
            stepTwo(st, ex, code, account);
        }
    }

    private static void stepOne(Store st, Exchange ex, String mode, Store.Account changing) throws IOException {
        String number = digits(ex.param("pn"));
        if (number.length() < 7 || number.length() > 15) {
            ex.code(421);
            return;
        }
        Store.Account existing = st.byNumber(number);
        String udid = ex.param("udid");
        if (changing != null) {
            if (existing == changing) {
                ex.code(441);
                return;
            }
            if (existing != null) {
                ex.code(436);
                return;
            }
        } else if ("-4".equals(mode)) {
            if (existing == null) {
                ex.code(427);
                return;
            }
        } else if (existing != null && udid != null && udid.equals(existing.udid)) {
            JsonObject json = new JsonObject();
            json.addProperty("l", existing.login);
            json.addProperty("p", existing.password);
            ex.json(json.toString());
            return;
        }
        Store.PendingCode pending = st.codes.get(number);
        if (pending == null) {
            pending = new Store.PendingCode();
            pending.number = number;
            st.codes.put(number, pending);
        } else if (pending.sent >= MAX_CODES_PER_NUMBER) {
            ex.code(403);
            return;
        }
        pending.code = st.randomDigits(4);
        pending.udid = udid;
        pending.sent++;
        pending.attempts = 0;
        pending.time = st.now();
        if ("-2".equals(mode)) {
            Store.LOG.info("callback to +" + number + " reads out code " + pending.code);
            ex.code(202);
        } else {
            Store.LOG.info("SMS to +" + number + ": code " + pending.code);
            ex.code(201);
        }
    }

    private static void stepTwo(Store st, Exchange ex, String code, Store.Account changing) throws IOException {
        String number = digits(ex.param("pn"));
        Store.PendingCode pending = st.codes.get(number);
        if (pending == null) {
            ex.code(405);
            return;
        }
        if (!pending.code.equals(code.trim())) {
            pending.attempts++;
            if (pending.attempts >= MAX_CODE_ATTEMPTS) {
                st.codes.remove(number);
                ex.code(412);
            } else {
                ex.code(405);
            }
            return;
        }
        st.codes.remove(number);
        Store.Account existing = st.byNumber(number);
        if (changing != null) {
            if (existing != null && existing != changing) {
                ex.code(436);
                return;
            }
            ContactsApi.withdraw(st, changing);
            changing.number = number;
            changing.countryCode = nonNull(ex.param("cc"));
            changing.countryIso = nonNull(ex.param("cn"));
            ContactsApi.announce(st, changing);
            Store.LOG.info("number of " + changing.login + " is now +" + number);
            ex.code(200);
            return;
        }
        String password = ex.param("p");
        if (password == null || password.isEmpty()) {
            ex.code(500);
            return;
        }
        Store.Account account = existing;
        if (account == null) {
            if (st.account(number) != null) {
                ex.code(436);
                return;
            }
            account = st.newAccount(number, password);
            account.number = number;
            account.countryCode = nonNull(ex.param("cc"));
            account.countryIso = nonNull(ex.param("cn"));
            account.country = account.countryIso;
            ContactsApi.announce(st, account);
            Store.LOG.info("signed up +" + number + " as " + account.login);
        } else {
            account.password = password;
            Store.LOG.info("logged in +" + number + " as " + account.login + " on a new device");
        }
        account.udid = ex.param("udid");
        account.device = nonNull(ex.param("d"));
        account.os = ex.param("os") != null ? ex.param("os") : "and";
        ex.text(200, account.login);
    }

    private static void signUpByUsername(Store st, Exchange ex) throws IOException {
        String username = nonNull(ex.param("un")).trim();
        String password = nonNull(ex.param("up"));
        String email = nonNull(ex.param("em")).trim();
        if (!username.matches("[a-zA-Z][a-zA-Z0-9]{2,31}") || password.isEmpty()) {
            ex.code(400);
            return;
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            ex.code(410);
            return;
        }
        if (st.byEmail(email) != null) {
            ex.code(409);
            return;
        }
        String login = Store.lower(username);
        if (st.byUsername(username) != null || st.account(login) != null) {
            ex.code(408);
            return;
        }
        Store.Account account = st.newAccount(login, st.randomToken(12));
        account.username = username;
        account.userPassword = password;
        account.email = email;
        account.activated = false;
        account.activationCode = st.randomToken(16);
        account.os = ex.param("os") != null ? ex.param("os") : "and";
        Store.LOG.info("activation mail to " + email + " for " + username + ": code " + account.activationCode);
        ex.code(201);
    }

    /** ds.ashx: the state of the code sent for this device; the code is in the log at once, so it is delivered. */
    static void deliveryStatus(Store st, Exchange ex) throws IOException {
        String udid = ex.param("udid");
        JsonObject json = new JsonObject();
        Store.PendingCode found = null;
        for (Store.PendingCode pending : st.codes.values()) {
            if (udid != null && udid.equals(pending.udid)) {
                found = pending;
            }
        }
        json.addProperty("s", found != null ? "delivered" : "unknown");
        json.addProperty("c", found != null ? "0" : "99");
        ex.json(json.toString());
    }

    static void neverGotCode(Store st, Exchange ex) throws IOException {
        String line = "never got a code: +" + digits(ex.param("pn")) + " device " + ex.param("d") + " os "
                + ex.param("osvn") + " app " + ex.param("vvn") + " mail " + ex.param("em");
        st.feedback.add(line);
        Store.LOG.info(line);
        ex.code(200);
    }

    static void authorize(Store st, Exchange ex) throws IOException {
        String user = nonNull(ex.param("un")).trim();
        String password = ex.param("up");
        Store.Account account = st.byUsername(user);
        if (account == null) {
            account = st.account(user);
        }
        if (account == null) {
            account = st.byEmail(user);
        }
        boolean matches = account != null && password != null
                && (password.equals(account.userPassword) || password.equals(account.password));
        if (!matches) {
            Store.LOG.info("refused log-in of " + user);
            ex.code(406);
            return;
        }
        if (!account.activated) {
            ex.code(445);
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("l", account.login);
        json.addProperty("p", account.password);
        ex.json(json.toString());
    }

    static void activate(Store st, Exchange ex) throws IOException {
        String code = ex.param("ac");
        for (Store.Account account : st.accounts.values()) {
            if (!account.activated && code != null && code.equals(account.activationCode)) {
                account.activated = true;
                account.activationCode = null;
                ContactsApi.announce(st, account);
                Store.LOG.info("activated " + account.login);
                ex.code(200);
                return;
            }
        }
        ex.code(404);
    }

    /** remove.ashx: the account goes, its contacts are told, and it leaves its groups. */
    static void remove(Store st, Exchange ex) throws IOException {
        Store.Account account = Auth.fields(st, ex);
        if (account == null) {
            return;
        }
        ContactsApi.withdraw(st, account);
        for (Store.Group group : st.groups.values()) {
            Store.Member member = group.members.get(account.login);
            if (member != null && member.active()) {
                member.status = "d";
                member.admin = false;
            }
        }
        st.accounts.remove(account.login);
        Store.LOG.info("removed account " + account.login);
        ex.code(200);
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
