// Part of the stand-in for the app's web API server (see WebApiServer): phone books uploaded to contacts.ashx are
// matched against the accounts (numbers against their numbers, e-mails against their e-mails); the upload answers a
// token and the "check" call with that token answers the phones and e-mails found or lost. Accounts that come, change
// number or go later reach the phone books that hold them as SIPLINK_COMMAND history events. The same endpoint keeps
// each account's block list; cs.ashx answers the directory of all accounts.
package webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ContactsApi {

    private ContactsApi() {
    }

    static void contacts(Store st, Exchange ex) throws IOException {
        Store.Account account = Auth.fields(st, ex);
        if (account == null) {
            return;
        }
        String method = ex.param("method");
        if (method != null) {
            blockList(st, ex, account, method);
            return;
        }
        String mode = ex.param("sm");
        if ("check".equals(mode)) {
            JsonObject delta = st.contactChecks.remove(account.login + "|" + ex.param("cl"));
            if (delta == null) {
                ex.code(404);
            } else {
                ex.json(delta.toString());
            }
        } else if ("full".equals(mode) || "update".equals(mode) || "remove".equals(mode)) {
            upload(st, ex, account, mode);
        } else {
            ex.code(400);
        }
    }

    private static void upload(Store st, Exchange ex, Store.Account account, String mode) throws IOException {
        JsonArray list;
        try {
            list = JsonParser.parseString(RegistrationApi.nonNull(ex.param("cl"))).getAsJsonArray();
        } catch (JsonSyntaxException | IllegalStateException e) {
            ex.code(400);
            return;
        }
        Map<String, Integer> marks = new HashMap<String, Integer>();
        Set<Long> affected = new LinkedHashSet<Long>();
        if ("full".equals(mode)) {
            // the stored phone book is replaced, but matches are answered only for the contacts sent: the app leaves
            // out the contacts it already joined to an account
            account.contacts.clear();
        }
        for (JsonElement element : list) {
            JsonObject contact = element.getAsJsonObject();
            long id = contact.get("id").getAsLong();
            affected.add(id);
            List<String> values = new ArrayList<String>();
            collect(contact.getAsJsonArray("numbers"), "number", id, values, marks);
            collect(contact.getAsJsonArray("emails"), "email", id, values, marks);
            if ("remove".equals(mode)) {
                account.contacts.remove(id);
            } else {
                account.contacts.put(id, values);
            }
        }
        JsonArray addPhones = new JsonArray();
        JsonArray addEmails = new JsonArray();
        JsonArray delPhones = new JsonArray();
        JsonArray delEmails = new JsonArray();
        for (long id : affected) {
            List<String> values = account.contacts.get(id);
            if (values == null) {
                values = new ArrayList<String>();
            }
            Iterator<Map.Entry<String, String>> it = account.matched.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String value = entry.getKey().substring(entry.getKey().indexOf('|') + 1);
                if (entry.getKey().startsWith(id + "|") && (!values.contains(value) || owner(st, account, value) == null)) {
                    it.remove();
                    (isEmail(value) ? delEmails : delPhones).add(delta(id, value, entry.getValue()));
                }
            }
            for (String value : values) {
                String key = id + "|" + value;
                Store.Account other = owner(st, account, value);
                Integer mark = marks.get(key);
                if (other != null) {
                    if (!account.matched.containsKey(key) || (mark != null && mark == 0)) {
                        account.matched.put(key, other.login);
                        (isEmail(value) ? addEmails : addPhones).add(delta(id, value, other.login));
                    }
                } else if (mark != null && mark == 1) {
                    (isEmail(value) ? delEmails : delPhones).add(delta(id, value, ""));
                }
            }
        }
        account.contactsChanged = st.now();
        JsonObject result = new JsonObject();
        if (addPhones.size() > 0 || addEmails.size() > 0) {
            result.add("add", phonesAndEmails(addPhones, addEmails));
        }
        if (delPhones.size() > 0 || delEmails.size() > 0) {
            result.add("del", phonesAndEmails(delPhones, delEmails));
        }
        String token = st.randomToken(24);
        st.contactChecks.put(account.login + "|" + token, result);
        Store.LOG.info("contacts of " + account.login + " (" + mode + "): " + result);
        ex.text(200, token);
    }

    private static void collect(JsonArray items, String field, long id, List<String> values, Map<String, Integer> marks) {
        if (items == null) {
            return;
        }
        for (JsonElement item : items) {
            JsonObject object = item.getAsJsonObject();
            String value = object.get(field).getAsString().trim();
            if ("number".equals(field)) {
                value = RegistrationApi.digits(value).replaceFirst("^00", "");
            }
            values.add(value);
            if (object.has("mark")) {
                marks.put(id + "|" + value, object.get("mark").getAsInt());
            }
        }
    }

    /** The account a phone book entry names, never the phone book's owner. */
    private static Store.Account owner(Store st, Store.Account self, String value) {
        Store.Account other = isEmail(value) ? st.byEmail(value) : st.byNumber(value);
        return other == null || other == self || !other.activated ? null : other;
    }

    private static boolean isEmail(String value) {
        return value.contains("@");
    }

    private static JsonObject delta(long id, String value, String login) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty(isEmail(value) ? "e" : "n", value);
        json.addProperty("l", login);
        return json;
    }

    private static JsonObject phonesAndEmails(JsonArray phones, JsonArray emails) {
        JsonObject json = new JsonObject();
        json.add("phones", phones);
        json.add("emails", emails);
        return json;
    }

    /** A new account, or one with a new number: the phone books holding it get a "contacts add" command. */
    static void announce(Store st, Store.Account account) {
        for (Store.Account other : st.accounts.values()) {
            if (other == account) {
                continue;
            }
            JsonArray phones = new JsonArray();
            JsonArray emails = new JsonArray();
            for (Map.Entry<Long, List<String>> contact : other.contacts.entrySet()) {
                for (String value : contact.getValue()) {
                    boolean same = isEmail(value) ? value.equalsIgnoreCase(account.email) : value.equals(account.number);
                    String key = contact.getKey() + "|" + value;
                    if (same && account.activated && !other.matched.containsKey(key)) {
                        other.matched.put(key, account.login);
                        (isEmail(value) ? emails : phones).add(delta(contact.getKey(), value, account.login));
                    }
                }
            }
            if (phones.size() > 0 || emails.size() > 0) {
                other.contactsChanged = st.now();
                HistoryApi.command(st, other, "SIPLINK_COMMAND:contacts add:" + phonesAndEmails(phones, emails));
            }
        }
    }

    /** An account going, or leaving its number: the phone books holding it get a "contacts del" command. */
    static void withdraw(Store st, Store.Account account) {
        for (Store.Account other : st.accounts.values()) {
            if (other == account) {
                continue;
            }
            JsonArray phones = new JsonArray();
            JsonArray emails = new JsonArray();
            Iterator<Map.Entry<String, String>> it = other.matched.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                if (entry.getValue().equals(account.login)) {
                    String key = entry.getKey();
                    long id = Long.parseLong(key.substring(0, key.indexOf('|')));
                    String value = key.substring(key.indexOf('|') + 1);
                    it.remove();
                    (isEmail(value) ? emails : phones).add(delta(id, value, account.login));
                }
            }
            if (phones.size() > 0 || emails.size() > 0) {
                other.contactsChanged = st.now();
                HistoryApi.command(st, other, "SIPLINK_COMMAND:contacts del:" + phonesAndEmails(phones, emails));
            }
        }
    }

    /** getBlock answers the blocked logins ("200" when none); setBlock/delBlock change them and tell the other side. */
    private static void blockList(Store st, Exchange ex, Store.Account account, String method) throws IOException {
        if ("getBlock".equals(method)) {
            if (account.blocked.isEmpty()) {
                ex.code(200);
            } else {
                JsonArray logins = new JsonArray();
                for (String login : account.blocked) {
                    logins.add(login);
                }
                ex.json(logins.toString());
            }
            return;
        }
        boolean block = "setBlock".equals(method);
        if (!block && !"delBlock".equals(method)) {
            ex.code(400);
            return;
        }
        List<String> logins = GroupChatApi.logins(ex.param("params"));
        for (String login : logins) {
            Store.Account other = st.find(login);
            if (other == null) {
                ex.code(404);
                return;
            }
        }
        for (String login : logins) {
            Store.Account other = st.find(login);
            boolean changed = block ? account.blocked.add(other.login) : account.blocked.remove(other.login);
            if (changed) {
                JsonObject command = new JsonObject();
                command.addProperty(block ? "blocked" : "unblocked", account.number != null ? account.number : account.login);
                HistoryApi.command(st, other, "SIPLINK_COMMAND:contacts add:" + command);
                Store.LOG.info(account.login + (block ? " blocked " : " unblocked ") + other.login);
            }
        }
        ex.code(200);
    }

    /** cs.ashx: every other account as one directory group, with the phone number only where it is shared. */
    static void directory(Store st, Exchange ex) throws IOException {
        Store.Account account = Auth.basic(st, ex);
        if (account == null) {
            return;
        }
        JsonObject settings = st.data.getAsJsonObject("directory");
        JsonObject group = new JsonObject();
        group.add("bid", settings.get("bid"));
        group.add("pid", settings.get("pid"));
        group.add("brn", settings.get("brn"));
        JsonArray people = new JsonArray();
        for (Store.Account other : st.accounts.values()) {
            if (other == account || !other.activated) {
                continue;
            }
            JsonObject person = new JsonObject();
            person.addProperty("lg", other.login);
            person.addProperty("fn", other.firstName);
            person.addProperty("ln", other.lastName);
            person.addProperty("em", other.email);
            person.addProperty("co", other.country);
            person.addProperty("ci", other.city);
            person.addProperty("cc", other.countryCode);
            boolean avatar = other.avatar != null && st.allows(other, account, "sai");
            person.addProperty("fe", avatar ? "1" : "0");
            person.addProperty("ts", avatar ? Dates.iso(other.avatarTime) : "");
            person.addProperty("pn", other.sharePhone && other.number != null ? other.number : "");
            people.add(person);
        }
        group.add("pro", people);
        JsonArray groups = new JsonArray();
        groups.add(group);
        ex.json(groups.toString());
    }
}
