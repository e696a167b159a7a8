// Part of the stand-in for the app's web API server (see WebApiServer): what an account keeps about itself and shows
// others. Profile (profile.ashx, pd.ashx), username, e-mail and log-in password (ua.ashx), user search, presence with
// its privacy settings (/presence), voicemail settings, the recommender, server texts, feedback, the push token,
// versions (hello.ashx), QR web log-in and the maintenance message.
package webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Most handlers first authenticate the caller through Auth.fields or Auth.basic and stop when that
 * gives null; hello, search and maintenance do not. They then read request parameters from
 * Exchange and answer through ex.code, ex.status, ex.json or ex.xml, keeping all state in the
 * shared Store. An e-mail change withdraws the account from ContactsApi under its old address and
 * announces it under the new one. What others may see of status, last activity, avatar, video and
 * text status is decided by st.allows with the keys ss, sls, sai, sav and sts.
 */
final class AccountApi {

    private static final int MAX_SEARCH_RESULTS = 50;
    private static final long PRESENCE_EXPIRY = 5 * 60 * 1000;

    private AccountApi() {
    }

    static void hello(Store st, Exchange ex) throws IOException {
        ex.json(st.data.getAsJsonObject("versions").toString());
    }

    /** profile.ashx: l, p and optionally cl, whose profile is asked for. */
    static void profile(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.fields(st, ex);
        if (me == null) {
            return;
        }
        String other = ex.param("cl");
        Store.Account target = other == null || other.isEmpty() ? me : st.find(other);
        if (target == null) {
            ex.status(404);
            return;
        }
        boolean own = target == me;
        JsonObject json = new JsonObject();
        json.addProperty("un", target.username != null ? target.username : "");
        json.addProperty("fn", target.firstName);
        json.addProperty("ln", target.lastName);
        json.addProperty("em", own ? target.email : "");
        json.addProperty("co", target.country);
        json.addProperty("cc", target.countryCode);
        json.addProperty("ci", target.city);
        json.addProperty("bd", target.birthday);
        json.addProperty("sp", target.sharePhone ? 1 : 0);
        json.addProperty("pn", own || target.sharePhone ? RegistrationApi.nonNull(target.number) : "");
        json.addProperty("tz", target.timeZone);
        json.addProperty("sx", target.sex);
        ex.json(json.toString());
    }

    /** pd.ashx: the fields of the caller's profile, "NULL" standing for empty. */
    static void saveProfile(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.fields(st, ex);
        if (me == null) {
            return;
        }
        String email = value(ex.param("em"));
        if (ex.param("em") != null && !email.isEmpty()) {
            Store.Account holder = st.byEmail(email);
            if (holder != null && holder != me) {
                ex.code(409);
                return;
            }
        }
        String birthday = value(ex.param("bd"));
        if (!birthday.isEmpty() && !birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
            ex.code(400);
            return;
        }
        me.firstName = value(ex.param("fn"));
        me.lastName = value(ex.param("ln"));
        me.country = value(ex.param("co"));
        me.city = value(ex.param("ci"));
        me.sex = value(ex.param("sx"));
        me.timeZone = value(ex.param("tz")).isEmpty() ? "0" : value(ex.param("tz"));
        me.birthday = birthday;
        me.sharePhone = "1".equals(ex.param("sp"));
        if (ex.param("em") != null && !email.equalsIgnoreCase(me.email)) {
            ContactsApi.withdraw(st, me);
            me.email = email;
            ContactsApi.announce(st, me);
        }
        Store.LOG.info("profile of " + me.login + " saved");
        ex.code(200);
    }

    /**
     * ua.ashx, "m": setUsername (un; 408 taken), setEmail (em; 409 used, 410 not an address), isPasswordSet (404
     * none), setPassword (np; 403 when one is set) and changePassword (op, np; 403 wrong old one, 409 the same).
     * The password is the one a username log-in takes.
     */
    static void userAccount(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        String method = RegistrationApi.nonNull(ex.param("m"));
        String newPassword = RegistrationApi.nonNull(ex.param("np"));
        if ("setUsername".equals(method)) {
            String username = RegistrationApi.nonNull(ex.param("un")).trim();
            Store.Account holder = st.byUsername(username);
            if (!username.matches("[a-zA-Z][a-zA-Z0-9]{2,31}")) {
                ex.code(400);
            } else if (holder != null && holder != me) {
                ex.code(408);
            } else {
                me.username = username;
                ex.code(200);
            }
        } else if ("setEmail".equals(method)) {
            String email = RegistrationApi.nonNull(ex.param("em")).trim();
            Store.Account holder = st.byEmail(email);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                ex.code(410);
            } else if (holder != null && holder != me) {
                ex.code(409);
            } else {
                ContactsApi.withdraw(st, me);
                me.email = email;
                ContactsApi.announce(st, me);
                ex.code(200);
            }
        } else if ("isPasswordSet".equals(method)) {
            ex.code(me.userPassword != null ? 200 : 404);
        } else if (("setPassword".equals(method) || "changePassword".equals(method)) && newPassword.isEmpty()) {
            ex.code(400);
        } else if ("setPassword".equals(method)) {
            if (me.userPassword != null) {
                ex.code(403);
                return;
            }
            me.userPassword = newPassword;
            ex.code(200);
        } else if ("changePassword".equals(method)) {
            if (me.userPassword == null || !me.userPassword.equals(ex.param("op"))) {
                ex.code(403);
            } else if (me.userPassword.equals(newPassword)) {
                ex.code(409);
            } else {
                me.userPassword = newPassword;
                ex.code(200);
            }
        } else {
            ex.code(400);
        }
    }

    private static String value(String s) {
        return s == null || "NULL".equals(s) ? "" : s.trim();
    }

    /** search.ashx: one of un (username), pn (number), em (e-mail) or q (any part of a name). */
    static void search(Store st, Exchange ex) throws IOException {
        List<Store.Account> found = new ArrayList<Store.Account>();
        String by = null;
        for (String key : new String[]{"un", "pn", "em", "q"}) {
            if (ex.param(key) != null) {
                by = key;
            }
        }
        String text = by == null ? "" : ex.param(by).trim();
        if ("un".equals(by)) {
            add(found, st.byUsername(text) != null ? st.byUsername(text) : st.account(text));
        } else if ("pn".equals(by)) {
            add(found, st.byNumber(RegistrationApi.digits(text)));
        } else if ("em".equals(by)) {
            add(found, st.byEmail(text));
        } else if ("q".equals(by) && text.length() >= 2) {
            String needle = text.toLowerCase(Locale.US);
            for (Store.Account account : st.accounts.values()) {
                String names = (account.login + " " + RegistrationApi.nonNull(account.username) + " " + account.firstName
                        + " " + account.lastName + " " + account.firstName + account.lastName).toLowerCase(Locale.US);
                if (names.contains(needle) && found.size() < MAX_SEARCH_RESULTS) {
                    add(found, account);
                }
            }
        }
        JsonArray array = new JsonArray();
        for (Store.Account account : found) {
            boolean avatar = account.avatar != null && st.allows(account, null, "sai");
            JsonObject json = new JsonObject();
            json.addProperty("l", account.login);
            json.addProperty("fn", account.firstName);
            json.addProperty("ln", account.lastName);
            json.addProperty("em", "em".equals(by) ? account.email : "");
            json.addProperty("pn", account.sharePhone || "pn".equals(by) ? RegistrationApi.nonNull(account.number) : "");
            json.addProperty("un", RegistrationApi.nonNull(account.username));
            json.addProperty("os", account.os);
            json.addProperty("co", account.country);
            json.addProperty("ci", account.city);
            json.addProperty("fe", avatar ? "1" : "0");
            json.addProperty("ts", avatar ? Dates.iso(account.avatarTime) : "");
            array.add(json);
        }
        ex.json(array.toString());
    }

    private static void add(List<Store.Account> found, Store.Account account) {
        if (account != null && account.activated && !found.contains(account)) {
            found.add(account);
        }
    }

    /** /presence: "m" the method, "pm" its JSON. */
    static void presence(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        String method = RegistrationApi.nonNull(ex.param("m"));
        JsonObject pm = new JsonObject();
        if (ex.param("pm") != null) {
            try {
                pm = JsonParser.parseString(ex.param("pm")).getAsJsonObject();
            } catch (JsonSyntaxException | IllegalStateException e) {
                ex.code(400);
                return;
            }
        }
        long now = st.now();
        if ("setLastActive".equals(method)) {
            me.lastActive = now;
            ex.code(200);
        } else if ("setStatus".equals(method)) {
            String status = Store.str(pm, "s");
            if (!"online".equals(status) && !"away".equals(status) && !"busy".equals(status) && !"logged out".equals(status)) {
                ex.code(400);
                return;
            }
            me.status = status;
            me.lastActive = now;
            ex.code(200);
        } else if ("setTextStatus".equals(method)) {
            me.textStatus = RegistrationApi.nonNull(Store.str(pm, "ts"));
            me.textStatusTime = Dates.seconds(now);
            me.presenceChanged = now;
            ex.code(200);
        } else if ("getLastActive".equals(method)) {
            Store.Account target = st.find(Store.str(pm, "l"));
            if (target == null) {
                ex.code(404);
                return;
            }
            boolean online = !"logged out".equals(target.status) && st.allows(target, me, "ss");
            JsonObject json = new JsonObject();
            json.addProperty("s", online ? target.status : "offline");
            json.addProperty("ls", target.lastActive > 0 && st.allows(target, me, "sls") ? Dates.iso(target.lastActive) : "");
            ex.json(json.toString());
        } else if ("getBuddyStatus".equals(method)) {
            buddyStatus(st, ex, me, now);
        } else if ("getSettings".equals(method)) {
            JsonObject json = new JsonObject();
            for (Map.Entry<String, String> entry : me.privacy.entrySet()) {
                json.addProperty(entry.getKey(), entry.getValue());
            }
            ex.json(json.toString());
        } else if ("setSettings".equals(method)) {
            for (Map.Entry<String, JsonElement> entry : pm.entrySet()) {
                String level = entry.getValue().isJsonNull() ? null : entry.getValue().getAsString();
                if (!me.privacy.containsKey(entry.getKey()) || !("everyone".equals(level) || "contacts".equals(level)
                        || "nobody".equals(level))) {
                    ex.code(400);
                    return;
                }
            }
            for (Map.Entry<String, JsonElement> entry : pm.entrySet()) {
                me.privacy.put(entry.getKey(), entry.getValue().getAsString());
            }
            me.presenceChanged = now;
            ex.code(200);
        } else {
            ex.code(400);
        }
    }

    /** The caller and the accounts in its phone book, with what their privacy lets it see; 304 if none changed. */
    private static void buddyStatus(Store st, Exchange ex, Store.Account me, long now) throws IOException {
        Set<Store.Account> buddies = new LinkedHashSet<Store.Account>();
        buddies.add(me);
        for (String login : me.matched.values()) {
            Store.Account buddy = st.account(login);
            if (buddy != null) {
                buddies.add(buddy);
            }
        }
        long changed = me.contactsChanged;
        for (Store.Account buddy : buddies) {
            changed = Math.max(changed, buddy.presenceChanged);
        }
        ex.setHeader("Date", Dates.http(now));
        ex.setHeader("Expires", Dates.spaced(now + PRESENCE_EXPIRY));
        long since = Dates.parseHttp(ex.header("If-Modified-Since"));
        if (since >= 0 && changed < since) {
            ex.status(304);
            return;
        }
        JsonArray array = new JsonArray();
        for (Store.Account buddy : buddies) {
            boolean avatar = buddy.avatar != null && st.allows(buddy, me, "sai");
            boolean video = buddy.video != null && st.allows(buddy, me, "sav");
            boolean text = st.allows(buddy, me, "sts");
            JsonObject json = new JsonObject();
            json.addProperty("id", buddy.id);
            json.addProperty("l", buddy.login);
            json.addProperty("av", avatar ? "1" : "0");
            json.addProperty("avdt", avatar ? Dates.iso(buddy.avatarTime) : "");
            json.addProperty("pv", video ? "1" : "0");
            json.addProperty("pvdt", video ? Dates.iso(buddy.videoTime) : "");
            json.addProperty("ts", text ? buddy.textStatus : "");
            json.addProperty("tsdt", text ? Dates.iso(buddy.textStatusTime) : "");
            array.add(json);
        }
        ex.json(array.toString());
    }

    /** vm.ashx: l and p ask for the settings; with vm (-1, 0, 1) and em they change them. */
    static void voicemail(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.fields(st, ex);
        if (me == null) {
            return;
        }
        String mode = ex.param("vm");
        if (mode == null) {
            JsonObject json = new JsonObject();
            json.addProperty("em", me.voicemailEmail.isEmpty() ? "NULL" : me.voicemailEmail);
            json.addProperty("vm", me.voicemailMode);
            ex.json(json.toString());
            return;
        }
        if (!mode.matches("-1|0|1")) {
            ex.code(400);
            return;
        }
        me.voicemailMode = mode;
        me.voicemailEmail = value(ex.param("em"));
        ex.code(200);
    }

    /** reco.ashx: with t (un or pn) and v names who recommended the service; without them answers it. */
    static void recommender(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        String type = ex.param("t");
        String value = ex.param("v");
        if (type == null) {
            if (me.recommenderType == null) {
                ex.code(404);
            } else {
                JsonObject json = new JsonObject();
                json.addProperty("t", me.recommenderType);
                json.addProperty("v", me.recommenderValue);
                ex.json(json.toString());
            }
            return;
        }
        if (me.recommenderType != null) {
            ex.code(426);
            return;
        }
        Store.Account recommender = "un".equals(type) ? st.byUsername(value)
                : "pn".equals(type) ? st.byNumber(RegistrationApi.digits(value)) : null;
        if (recommender == null) {
            ex.code(404);
        } else if (recommender == me) {
            ex.code(400);
        } else {
            me.recommenderType = type;
            me.recommenderValue = value;
            ex.code(200);
        }
    }

    /** res.ashx: the server text of key k in the language of Accept-Language, else in English. */
    static void resource(Store st, Exchange ex) throws IOException {
        if (Auth.basic(st, ex) == null) {
            return;
        }
        JsonObject texts = st.data.getAsJsonObject("texts");
        JsonObject text = texts.has(RegistrationApi.nonNull(ex.param("k"))) ? texts.getAsJsonObject(ex.param("k")) : null;
        if (text == null) {
            ex.code(404);
            return;
        }
        String language = RegistrationApi.nonNull(ex.header("Accept-Language")).split("[-_,;]")[0].trim()
                .toLowerCase(Locale.US);
        JsonObject json = new JsonObject();
        json.addProperty("t", text.has(language) ? Store.str(text, language) : Store.str(text, "en"));
        ex.json(json.toString());
    }

    static void feedback(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.fields(st, ex);
        if (me == null) {
            return;
        }
        String line = "feedback from " + me.login + " (" + ex.param("d") + ", " + ex.param("os") + " " + ex.param("osvn")
                + ", app " + ex.param("vvn") + "): " + ex.param("msg");
        st.feedback.add(line);
        Store.LOG.info(line);
        ex.code(200);
    }

    /** pn.ashx: the push token (dt, "NULL" to drop it) of the caller's device. */
    static void pushToken(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.fields(st, ex);
        if (me == null) {
            return;
        }
        String token = ex.param("dt");
        me.pushToken = token == null || "NULL".equals(token) ? null : token;
        ex.code(200);
    }

    /** /api/Qr/send: the code a web page showed, now signed in as the caller. */
    static void qrLogin(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        String code = null;
        try {
            code = Store.str(JsonParser.parseString(ex.bodyText()).getAsJsonObject(), "data");
        } catch (JsonSyntaxException | IllegalStateException e) {
            // answered as an empty code below
        }
        JsonObject json = new JsonObject();
        if (code == null || code.trim().isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "No QR code given");
            json.addProperty("result", false);
            json.add("error", error);
        } else {
            st.qrLogins.put(code, me.login);
            Store.LOG.info("web session " + code + " signed in as " + me.login);
            json.addProperty("result", true);
        }
        ex.json(json.toString());
    }

    static void maintenance(Store st, Exchange ex) throws IOException {
        String message = RegistrationApi.nonNull(Store.str(st.data, "maintenance"));
        ex.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><messages><message>" + BillingApi.escape(message)
                + "</message></messages>");
    }
}
