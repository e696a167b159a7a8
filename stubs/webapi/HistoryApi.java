// Part of the stand-in for the app's web API server (see WebApiServer): each account's history. Events are kept per
// account, both sides of a message or call holding their own copy with the same message id. ch.ashx "getList" answers
// the events changed since If-Modified-Since (304 when there are none) as records with a Content-Range total, the
// newest per thread on a first sync ({"th":true}), or one thread's older page ({"rs"} or {"gid"} with "sdt");
// setRead/setDownloaded move both copies' message state, delRecord deletes. The v2 flags endpoints star, delete and
// archive; /history answers when a message was sent, delivered and read.
package webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HistoryApi {

    private static final int THREAD_PAGE = 100;
    private static final Pattern RANGE = Pattern.compile("records=(\\d+)-(\\d+)");
    /** The id a SIP message body carries, as in "~[ID:3f2a]Hello". */
    private static final Pattern BODY_ID = Pattern.compile("^~\\[ID:([0-9a-zA-Z]+)\\]");
    /** The receipts the app sends back over SIP: "~[CONF:3f2a]" delivered, "~[READ:3f2a]" read. */
    private static final Pattern RECEIPT = Pattern.compile("^~\\[(CONF|READ):([0-9a-zA-Z]+)\\]\\s*$");

    private HistoryApi() {
    }

    static Store.Event add(Store st, Store.Account owner, String source, String box, String peer, String body,
            String messageId) {
        Store.Event event = new Store.Event();
        event.id = st.nextEventId();
        event.source = source;
        event.box = box;
        event.peer = peer;
        event.body = body == null ? "" : body;
        event.messageId = messageId == null ? "" : messageId;
        event.time = st.now();
        event.modified = event.time;
        event.unseen = "in".equals(box);
        owner.events.add(event);
        return event;
    }

    /** A SIPLINK_COMMAND for the app of owner, which reads it from its next sync. */
    static void command(Store st, Store.Account owner, String body) {
        add(st, owner, "s", "in", "", body, "");
    }

    /**
     * A message enters both histories with its id, the body without the SIP header that carried the id; a receipt
     * moves the state of the message it names instead.
     */
    static void recordMessage(Store st, String fromLogin, String toUser, String body, String messageId) {
        Store.Account sender = st.account(fromLogin);
        Store.Account recipient = st.find(toUser);
        Matcher receipt = RECEIPT.matcher(body == null ? "" : body);
        if (receipt.find()) {
            for (int i = 0; sender != null && i < sender.events.size(); i++) {
                Store.Event event = sender.events.get(i);
                if ("in".equals(event.box) && event.groupId == null && receipt.group(2).equals(event.messageId)) {
                    if ("READ".equals(receipt.group(1))) {
                        markRead(st, sender, event);
                    } else {
                        markDelivered(st, sender, event);
                    }
                }
            }
            return;
        }
        if (body != null && body.startsWith("~[GC ")) {
            return; // the group chat server's notice to a member: gch.ashx keeps the group's history
        }
        Matcher bodyId = BODY_ID.matcher(body == null ? "" : body);
        boolean framed = bodyId.find();
        String id = messageId != null && !messageId.isEmpty() ? messageId : framed ? bodyId.group(1) : st.nextMessageId();
        body = framed ? body.substring(bodyId.end()) : body;
        if (sender != null) {
            Store.Event out = add(st, sender, "m", "out", recipient != null ? recipient.login : toUser, body, id);
            out.network = recipient != null ? "on" : "off";
        }
        if (recipient != null && (sender == null || !recipient.blocked.contains(sender.login))) {
            Store.Event in = add(st, recipient, "m", "in", sender != null ? sender.login : fromLogin, body, id);
            in.displayName = sender != null ? sender.displayName() : fromLogin;
            in.network = sender != null ? "on" : "off";
        }
    }

    static void recordCall(Store st, String fromLogin, String toUser, int seconds) {
        Store.Account caller = st.account(fromLogin);
        Store.Account callee = st.find(toUser);
        // a call dialled through the gateway's prefix is a paid one; any other went from SIP account to SIP account
        String network = toUser.startsWith("int") ? "off" : "on";
        if (caller != null) {
            Store.Event out = add(st, caller, seconds > 0 ? "c" : "f", "out", callee != null ? callee.login : toUser, "", "");
            out.duration = seconds;
            out.network = network;
            out.unseen = false;
        }
        if (callee != null) {
            Store.Event in = add(st, callee, "c", "in", caller != null ? caller.login : fromLogin, "", "");
            in.duration = seconds;
            in.displayName = caller != null ? caller.displayName() : fromLogin;
            in.network = network;
            in.unseen = seconds == 0;
        }
    }

    static JsonObject toJson(Store st, Store.Event event) {
        JsonObject json = new JsonObject();
        if (event.groupId != null) {
            Store.Group group = st.groups.get(Long.parseLong(event.groupId));
            if (group != null) {
                for (Map.Entry<String, JsonElement> entry : GroupChatApi.snapshot(group).entrySet()) {
                    json.add(entry.getKey(), entry.getValue());
                }
            }
            json.addProperty("gid", event.groupId);
        }
        json.addProperty("id", event.id);
        json.addProperty("s", event.source);
        json.addProperty("sb", event.box);
        json.addProperty("rs", event.peer);
        json.addProperty("sn", event.network);
        json.addProperty("sdt", Dates.iso(event.time));
        json.addProperty("dn", event.displayName);
        json.addProperty("mid", event.messageId);
        json.addProperty("mb", event.body);
        json.addProperty("ms", event.status);
        json.addProperty("new", event.unseen ? 1 : 0);
        json.addProperty("cd", event.duration);
        json.addProperty("fs", event.starred ? 1 : 0);
        json.addProperty("fd", event.deleted ? 1 : 0);
        return json;
    }

    /** ch.ashx: cm getList, setRead, setDownloaded or delRecord, with pm its JSON parameters. */
    static void commands(Store st, Exchange ex) throws IOException {
        Store.Account account = Auth.basic(st, ex);
        if (account == null) {
            return;
        }
        JsonObject params = new JsonObject();
        for (String pm : ex.params("pm")) {
            try {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(pm).getAsJsonObject().entrySet()) {
                    params.add(entry.getKey(), entry.getValue());
                }
            } catch (JsonSyntaxException | IllegalStateException e) {
                ex.code(400);
                return;
            }
        }
        String method = ex.param("cm");
        if ("getList".equals(method)) {
            if (params.has("rs") || params.has("gid")) {
                threadPage(st, ex, account, params);
            } else {
                list(st, ex, account, params);
            }
            return;
        }
        Set<Integer> ids = ids(params.get("id"));
        for (Store.Event event : account.events) {
            if (!ids.contains(event.id)) {
                continue;
            }
            if ("setRead".equals(method)) {
                markRead(st, account, event);
            } else if ("setDownloaded".equals(method)) {
                markDelivered(st, account, event);
            } else if ("delRecord".equals(method)) {
                event.deleted = true;
                event.modified = st.now();
            } else {
                ex.code(400);
                return;
            }
        }
        ex.code(200);
    }

    private static void list(Store st, Exchange ex, Store.Account account, JsonObject params) throws IOException {
        long since = Dates.parseHttp(ex.header("If-Modified-Since"));
        long now = st.now();
        List<Store.Event> events = new ArrayList<Store.Event>();
        for (Store.Event event : account.events) {
            if (since >= 0 ? event.modified >= since : !event.deleted) {
                events.add(event);
            }
        }
        if (params.has("th") && params.get("th").getAsBoolean()) {
            Map<String, Store.Event> newest = new LinkedHashMap<String, Store.Event>();
            List<Store.Event> commands = new ArrayList<Store.Event>();
            for (Store.Event event : events) {
                if ("s".equals(event.source)) {
                    commands.add(event);
                } else {
                    String thread = event.groupId != null ? "g:" + event.groupId : "l:" + event.peer;
                    Store.Event known = newest.get(thread);
                    if (known == null || known.time < event.time) {
                        newest.put(thread, event);
                    }
                }
            }
            events = new ArrayList<Store.Event>(newest.values());
            events.addAll(commands);
        }
        ex.setHeader("Last-Modified", Dates.http(now));
        ex.setHeader("X-Threads-Last-Modified", Dates.http(account.threadsChanged));
        if (events.isEmpty()) {
            ex.status(304);
            return;
        }
        Collections.sort(events, new Comparator<Store.Event>() {
            @Override
            public int compare(Store.Event a, Store.Event b) {
                return a.id < b.id ? -1 : (a.id == b.id ? 0 : 1);
            }
        });
        int total = events.size();
        int from = 0;
        int to = total;
        Matcher range = RANGE.matcher(ex.header("Range") == null ? "" : ex.header("Range"));
        if (range.find()) {
            from = Integer.parseInt(range.group(1));
            to = Math.min(total, Integer.parseInt(range.group(2)));
            if (from >= total || from >= to) {
                ex.setHeader("Content-Range", "records */" + total);
                ex.text(416, "416");
                return;
            }
        }
        JsonArray array = new JsonArray();
        for (Store.Event event : events.subList(from, to)) {
            array.add(toJson(st, event));
        }
        ex.setHeader("Content-Range", "records " + from + "-" + (to - 1) + "/" + total);
        ex.json(array.toString());
    }

    /** One thread's events older than "sdt", newest first, a page at a time. */
    private static void threadPage(Store st, Exchange ex, Store.Account account, JsonObject params) throws IOException {
        String groupId = Store.str(params, "gid");
        String peer = Store.str(params, "rs");
        long before = Dates.parseIso(Store.str(params, "sdt"));
        List<Store.Event> events = new ArrayList<Store.Event>();
        for (Store.Event event : account.events) {
            boolean inThread = groupId != null ? groupId.equals(event.groupId)
                    : event.groupId == null && peer != null && peer.equals(event.peer) && !"s".equals(event.source);
            if (inThread && !event.deleted && (before < 0 || event.time < before)) {
                events.add(event);
            }
        }
        Collections.sort(events, new Comparator<Store.Event>() {
            @Override
            public int compare(Store.Event a, Store.Event b) {
                return a.time > b.time ? -1 : (a.time == b.time ? 0 : 1);
            }
        });
        int total = events.size();
        JsonArray array = new JsonArray();
        for (Store.Event event : events.subList(0, Math.min(THREAD_PAGE, total))) {
            array.add(toJson(st, event));
        }
        if (array.size() > 0) {
            ex.setHeader("Content-Range", "records 0-" + (array.size() - 1) + "/" + total);
        }
        ex.json(array.toString());
    }

    private static Set<Integer> ids(JsonElement element) {
        Set<Integer> ids = new HashSet<Integer>();
        if (element == null || element.isJsonNull()) {
            return ids;
        }
        if (element.isJsonArray()) {
            for (JsonElement id : element.getAsJsonArray()) {
                addId(ids, id);
            }
        } else {
            addId(ids, element);
        }
        return ids;
    }

    private static void addId(Set<Integer> ids, JsonElement id) {
        try {
            ids.add(Integer.parseInt(id.getAsString().trim()));
        } catch (NumberFormatException e) {
            // not an event id of this server
        }
    }

    static void markRead(Store st, Store.Account account, Store.Event event) {
        long now = st.now();
        boolean changed = event.unseen;
        event.unseen = false;
        if ("in".equals(event.box) && ("m".equals(event.source) || "g".equals(event.source))
                && !"r".equals(event.status)) {
            event.status = "r";
            event.readAt = now;
            if (event.deliveredAt == 0) {
                event.deliveredAt = now;
            }
            if (event.groupId != null) {
                GroupChatApi.receipt(st, account, event.groupId, event.messageId, true);
            } else {
                mirror(st, account, event, "r", now);
            }
            changed = true;
        }
        if (changed) {
            event.modified = now;
        }
    }

    static void markDelivered(Store st, Store.Account account, Store.Event event) {
        long now = st.now();
        if ("in".equals(event.box) && "s".equals(event.status) && ("m".equals(event.source) || "g".equals(event.source))) {
            event.status = "d";
            event.deliveredAt = now;
            event.modified = now;
            if (event.groupId != null) {
                GroupChatApi.receipt(st, account, event.groupId, event.messageId, false);
            } else {
                mirror(st, account, event, "d", now);
            }
        }
    }

    /** The sender's copy of a 1:1 message follows its recipient's state. */
    private static void mirror(Store st, Store.Account reader, Store.Event event, String status, long now) {
        Store.Account sender = st.account(event.peer);
        if (sender == null) {
            return;
        }
        for (Store.Event copy : sender.events) {
            if ("out".equals(copy.box) && copy.groupId == null && event.messageId.equals(copy.messageId)
                    && reader.login.equals(copy.peer)) {
                if (copy.deliveredAt == 0) {
                    copy.deliveredAt = now;
                }
                if ("r".equals(status)) {
                    copy.readAt = now;
                }
                if (!"r".equals(copy.status)) {
                    copy.status = status;
                }
                copy.modified = now;
            }
        }
    }

    /** POST /v2/history/events/flags: {d:{ids}, s:{ids}, us:{ids}, a:{thl,thg}, ua:{thl,thg}}. */
    static void flags(Store st, Exchange ex) throws IOException {
        Store.Account account = Auth.basic(st, ex);
        if (account == null) {
            return;
        }
        JsonObject json;
        try {
            json = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            ex.code(400);
            return;
        }
        long now = st.now();
        Set<Integer> deleted = ids(section(json, "d", "ids"));
        Set<Integer> starred = ids(section(json, "s", "ids"));
        Set<Integer> unstarred = ids(section(json, "us", "ids"));
        for (Store.Event event : account.events) {
            if (deleted.contains(event.id)) {
                event.deleted = true;
                event.modified = now;
            }
            if (starred.contains(event.id) || unstarred.contains(event.id)) {
                event.starred = starred.contains(event.id);
                event.modified = now;
            }
        }
        archive(account, json.getAsJsonObject("a"), true, now);
        archive(account, json.getAsJsonObject("ua"), false, now);
        ex.code(200);
    }

    private static JsonElement section(JsonObject json, String name, String field) {
        JsonObject section = json.has(name) ? json.getAsJsonObject(name) : null;
        return section == null ? null : section.get(field);
    }

    private static void archive(Store.Account account, JsonObject threads, boolean archived, long now) {
        if (threads == null) {
            return;
        }
        for (String kind : new String[]{"thl", "thg"}) {
            JsonArray list = threads.getAsJsonArray(kind);
            if (list == null) {
                continue;
            }
            for (JsonElement thread : list) {
                String key = ("thl".equals(kind) ? "l:" : "g:") + thread.getAsString();
                Store.ThreadFlag flag = account.threads.get(key);
                if (flag == null) {
                    flag = new Store.ThreadFlag();
                    account.threads.put(key, flag);
                }
                flag.archived = archived;
                flag.changed = now;
                account.threadsChanged = now;
            }
        }
    }

    /** GET v2/history/events/flags/threads: the threads whose archive flag changed since If-Modified-Since. */
    static void threads(Store st, Exchange ex) throws IOException {
        Store.Account account = Auth.basic(st, ex);
        if (account == null) {
            return;
        }
        long since = Dates.parseHttp(ex.header("If-Modified-Since"));
        JsonArray array = new JsonArray();
        for (Map.Entry<String, Store.ThreadFlag> entry : account.threads.entrySet()) {
            if (since < 0 || entry.getValue().changed >= since) {
                JsonObject thread = new JsonObject();
                thread.addProperty(entry.getKey().startsWith("l:") ? "thl" : "thg", entry.getKey().substring(2));
                thread.addProperty("fa", entry.getValue().archived ? 1 : 0);
                array.add(thread);
            }
        }
        ex.setHeader("Last-Modified", Dates.http(account.threadsChanged));
        if (array.size() == 0) {
            ex.status(304);
        } else {
            ex.json(array.toString());
        }
    }

    /** POST /history cm=getMessageInfo pm={mid, rs}: when the caller's message to rs was sent, delivered and read. */
    static void messageInfo(Store st, Exchange ex) throws IOException {
        Store.Account account = Auth.basic(st, ex);
        if (account == null) {
            return;
        }
        if (!"getMessageInfo".equals(ex.param("cm"))) {
            ex.code(400);
            return;
        }
        JsonObject params;
        try {
            params = JsonParser.parseString(RegistrationApi.nonNull(ex.param("pm"))).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            ex.code(400);
            return;
        }
        String messageId = Store.str(params, "mid");
        Store.Account peer = st.find(Store.str(params, "rs"));
        String peerLogin = peer != null ? peer.login : Store.str(params, "rs");
        for (Store.Event event : account.events) {
            if ("out".equals(event.box) && event.groupId == null && event.messageId.equals(messageId)
                    && event.peer.equals(peerLogin)) {
                JsonObject json = new JsonObject();
                json.addProperty("st", Dates.iso(event.time));
                json.addProperty("cf", Dates.iso(event.deliveredAt));
                json.addProperty("rd", Dates.iso(event.readAt));
                ex.json(json.toString());
                return;
            }
        }
        ex.code(404);
    }
}
