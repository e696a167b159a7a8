// Part of the stand-in for the app's web API server (see WebApiServer): group chats on gch.ashx ("gm" the method,
// "pm" its JSON). A group keeps its subject, owner, members (joined, waiting, left, deleted; admins), avatar, video
// with its thumbnail (multipart setAvatar and setVideo, "datafile" and "thumbnail", answer {mid, at} and {mid, vt})
// and per message who confirmed and read it. Every change and message becomes a "g" history event for each member,
// whose body carries the "~[GC M:'..' GID:.. MID:..]" header the app parses. /groupchat/<id>/conference/... keeps the
// members invited to a group call with their process ids and call states.
package webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GroupChatApi {

    private GroupChatApi() {
    }

    static void groupChat(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        String method = RegistrationApi.nonNull(ex.param("gm"));
        JsonObject pm;
        try {
            pm = JsonParser.parseString(RegistrationApi.nonNull(ex.param("pm"))).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            ex.code(400);
            return;
        }
        if ("addGroup".equals(method)) {
            create(st, ex, me, pm);
            return;
        }
        Store.Group group = null;
        try {
            group = pm.has("id") ? st.groups.get(pm.get("id").getAsLong()) : null;
        } catch (NumberFormatException e) {
            // not a group id of this server
        }
        if (group == null) {
            ex.code(404);
            return;
        }
        Store.Member member = group.members.get(me.login);
        if (member == null) {
            ex.code(403);
            return;
        }
        if ("getGroup".equals(method)) {
            JsonObject json = snapshot(group);
            json.addProperty("sdt", Dates.iso(st.now()));
            ex.json(json.toString());
        } else if ("getMessageInfo".equals(method)) {
            messageInfo(ex, group, Store.str(pm, "mid"));
        } else if ("joinGroup".equals(method)) {
            if (!"w".equals(member.status)) {
                ex.code(409);
                return;
            }
            member.status = "j";
            member.time = st.now();
            answer(ex, broadcast(st, group, me, "JG", null, null, null));
        } else if (!member.active()) {
            ex.code(403);
        } else if ("sendMessage".equals(method)) {
            String text = Store.str(pm, "mb");
            if (text == null) {
                ex.code(400);
                return;
            }
            String mid = broadcast(st, group, me, "MG", null, null, text);
            Store.MessageState state = new Store.MessageState();
            state.from = me.login;
            state.sent = st.now();
            group.messages.put(mid, state);
            answer(ex, mid);
        } else if ("confMessage".equals(method) || "readMessage".equals(method)) {
            String mid = Store.str(pm, "mid");
            if (!receipt(st, me, Long.toString(group.id), mid, "readMessage".equals(method))) {
                ex.code(404);
                return;
            }
            ex.code(200);
        } else if ("setGroupSubject".equals(method)) {
            String subject = Store.str(pm, "gs");
            if (subject == null) {
                ex.code(400);
                return;
            }
            JsonObject change = new JsonObject();
            change.add("gs", change(group.subject, subject));
            group.subject = subject;
            answer(ex, broadcast(st, group, me, "EG", null, change, null));
        } else if ("leaveGroup".equals(method)) {
            String mid = broadcast(st, group, me, "LG", null, null, null);
            member.status = "l";
            member.admin = false;
            handOver(group);
            answer(ex, mid);
        } else if ("setAvatar".equals(method) || "setVideo".equals(method)) {
            Exchange.Part file = ex.file("datafile");
            if (file == null || file.data.length == 0) {
                ex.code(400);
                return;
            }
            boolean avatar = "setAvatar".equals(method);
            long now = Dates.seconds(st.now());
            String mid = MediaApi.setGroupMedia(st, group, me, avatar ? "avatar" : "video", file.data, now);
            if (!avatar && ex.file("thumbnail") != null) {
                group.videoThumbnail = ex.file("thumbnail").data;
            }
            JsonObject json = new JsonObject();
            json.addProperty("mid", mid);
            json.addProperty(avatar ? "at" : "vt", Dates.iso(now));
            ex.json(json.toString());
        } else if ("delAvatar".equals(method)) {
            if (group.avatar == null) {
                ex.code(404);
                return;
            }
            JsonObject change = new JsonObject();
            change.add("at", change(Dates.iso(group.avatarTime), ""));
            change.add("ae", change("1", "0"));
            group.avatar = null;
            group.avatarTime = st.now();
            answer(ex, broadcast(st, group, me, "EG", null, change, null));
        } else if (!member.admin) {
            ex.code(403);
        } else if ("addMember".equals(method)) {
            addMembers(st, ex, group, me, pm.get("gm"));
        } else if ("delMember".equals(method)) {
            removeMembers(st, ex, group, me, logins(pm.get("gm")));
        } else if ("addAdmin".equals(method) || "delAdmin".equals(method)) {
            setAdmins(st, ex, group, me, logins(pm.get("gm")), "addAdmin".equals(method));
        } else {
            ex.code(400);
        }
    }

    private static void create(Store st, Exchange ex, Store.Account me, JsonObject pm) throws IOException {
        List<Store.Account> invited = new ArrayList<Store.Account>();
        List<String> names = new ArrayList<String>();
        JsonElement gm = pm.get("gm");
        if (gm != null && gm.isJsonArray()) {
            for (JsonElement item : gm.getAsJsonArray()) {
                JsonObject object = item.isJsonObject() ? item.getAsJsonObject() : null;
                Store.Account account = st.find(object != null ? Store.str(object, "l") : item.getAsString());
                if (account == null) {
                    ex.code(404);
                    return;
                }
                if (account != me && !invited.contains(account)) {
                    invited.add(account);
                    names.add(object != null && object.has("dn") ? Store.str(object, "dn") : account.displayName());
                }
            }
        }
        Store.Group group = new Store.Group();
        group.id = st.nextGroupId();
        group.subject = RegistrationApi.nonNull(Store.str(pm, "gs"));
        group.owner = me.login;
        group.created = st.now();
        Store.Member owner = join(group, me, pm.has("dn") ? Store.str(pm, "dn") : me.displayName(), group.created);
        owner.status = "j";
        owner.admin = true;
        for (int i = 0; i < invited.size(); i++) {
            join(group, invited.get(i), names.get(i), group.created);
        }
        st.groups.put(group.id, group);
        JsonObject subject = new JsonObject();
        subject.addProperty("gs", group.subject);
        String mid = broadcast(st, group, me, "NG", null, subject, null);
        Store.LOG.info(me.login + " made group " + group.id + " \"" + group.subject + "\"");
        JsonObject json = new JsonObject();
        json.addProperty("mid", mid);
        json.addProperty("id", Long.toString(group.id));
        ex.json(json.toString());
    }

    private static Store.Member join(Store.Group group, Store.Account account, String displayName, long time) {
        Store.Member member = group.members.get(account.login);
        if (member == null) {
            member = new Store.Member();
            member.login = account.login;
            group.members.put(account.login, member);
        }
        member.displayName = displayName == null ? account.displayName() : displayName;
        member.status = "w";
        member.admin = false;
        member.time = time;
        return member;
    }

    private static void addMembers(Store st, Exchange ex, Store.Group group, Store.Account me, JsonElement gm)
            throws IOException {
        List<Store.Account> added = new ArrayList<Store.Account>();
        List<String> names = new ArrayList<String>();
        if (gm != null && gm.isJsonArray()) {
            for (JsonElement item : gm.getAsJsonArray()) {
                JsonObject object = item.isJsonObject() ? item.getAsJsonObject() : null;
                Store.Account account = st.find(object != null ? Store.str(object, "l") : item.getAsString());
                if (account == null) {
                    ex.code(404);
                    return;
                }
                Store.Member member = group.members.get(account.login);
                if ((member == null || !member.active()) && !added.contains(account)) {
                    added.add(account);
                    names.add(object != null && object.has("dn") ? Store.str(object, "dn") : account.displayName());
                }
            }
        }
        if (added.isEmpty()) {
            ex.code(409);
            return;
        }
        StringBuilder mb = new StringBuilder();
        long now = st.now();
        for (int i = 0; i < added.size(); i++) {
            join(group, added.get(i), names.get(i), now);
            mb.append(i == 0 ? "" : ",").append('\'').append(added.get(i).login).append('\'');
        }
        answer(ex, broadcast(st, group, me, "NM", "[" + mb + "]", null, null));
    }

    private static void removeMembers(Store st, Exchange ex, Store.Group group, Store.Account me, List<String> logins)
            throws IOException {
        String mid = null;
        for (String login : logins) {
            Store.Account account = st.find(login);
            Store.Member member = account == null ? null : group.members.get(account.login);
            if (member == null || !member.active()) {
                ex.code(404);
                return;
            }
        }
        for (String login : logins) {
            Store.Member member = group.members.get(st.find(login).login);
            mid = broadcast(st, group, me, "DM", "'" + member.login + "'", null, null);
            member.status = "d";
            member.admin = false;
        }
        handOver(group);
        answer(ex, mid);
    }

    private static void setAdmins(Store st, Exchange ex, Store.Group group, Store.Account me, List<String> logins,
            boolean admin) throws IOException {
        JsonArray changes = new JsonArray();
        for (String login : logins) {
            Store.Account account = st.find(login);
            Store.Member member = account == null ? null : group.members.get(account.login);
            if (member == null || !member.active()) {
                ex.code(404);
                return;
            }
            if (!admin && member.login.equals(group.owner)) {
                ex.code(403);
                return;
            }
        }
        for (String login : logins) {
            Store.Member member = group.members.get(st.find(login).login);
            JsonObject change = new JsonObject();
            change.addProperty("l", member.login);
            JsonObject flag = new JsonObject();
            flag.addProperty("new", admin);
            flag.addProperty("old", member.admin);
            change.add("a", flag);
            changes.add(change);
            member.admin = admin;
        }
        JsonObject json = new JsonObject();
        json.add("gm", changes);
        answer(ex, broadcast(st, group, me, "EG", null, json, null));
    }

    /** A group whose owner is gone passes to an admin, else to the longest member, who becomes admin. */
    private static void handOver(Store.Group group) {
        Store.Member owner = group.members.get(group.owner);
        if (owner != null && owner.active()) {
            return;
        }
        Store.Member next = null;
        for (Store.Member member : group.members.values()) {
            if (member.active() && (next == null || (member.admin && !next.admin))) {
                next = member;
            }
        }
        if (next != null) {
            group.owner = next.login;
            next.admin = true;
        }
    }

    private static JsonObject change(String old, String now) {
        JsonObject json = new JsonObject();
        json.addProperty("new", now);
        json.addProperty("old", old);
        return json;
    }

    private static void answer(Exchange ex, String mid) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("mid", mid);
        ex.json(json.toString());
    }

    /**
     * One history event per member still in the group, and for the member a DM or LG is about: the actor's copy is
     * outgoing, the others incoming, and the others get the same body as a SIP MESSAGE from the actor through the SIP
     * stand-in. Returns the message id they share.
     */
    static String broadcast(Store st, Store.Group group, Store.Account actor, String code, String members,
            JsonObject json, String text) {
        String mid = st.nextMessageId();
        StringBuilder body = new StringBuilder("~[GC M:'").append(code).append("' GID:").append(group.id)
                .append(" MID:").append(mid);
        if (members != null) {
            body.append(" MB:").append(members);
        }
        body.append(']');
        if (json != null) {
            body.append(json);
        }
        if (text != null) {
            body.append(text);
        }
        String notice = body.toString();
        for (Store.Member member : group.members.values()) {
            boolean concerned = members != null && members.contains("'" + member.login + "'") && "DM".equals(code);
            if (!member.active() && !concerned) {
                continue;
            }
            Store.Account account = st.account(member.login);
            if (account == null) {
                continue;
            }
            boolean own = account == actor;
            Store.Event event = HistoryApi.add(st, account, "g", own ? "out" : "in", actor.login, notice, mid);
            event.groupId = Long.toString(group.id);
            event.displayName = own ? "" : actor.displayName();
            if (!own) {
                // the server also tells the member at once, over SIP
                PJSIPWrapper.deliverFromServer(actor.login, actor.displayName(), member.login, notice);
            }
        }
        return mid;
    }

    /** A member confirmed or read a group message: its copy and, once everyone has, the sender's copy follow. */
    static boolean receipt(Store st, Store.Account reader, String groupId, String mid, boolean read) {
        Store.Group group = st.groups.get(Long.parseLong(groupId));
        Store.MessageState state = group == null || mid == null ? null : group.messages.get(mid);
        if (state == null || reader.login.equals(state.from)) {
            return state != null;
        }
        long now = st.now();
        if (!state.delivered.containsKey(reader.login)) {
            state.delivered.put(reader.login, now);
        }
        if (read && !state.read.containsKey(reader.login)) {
            state.read.put(reader.login, now);
        }
        for (Store.Event event : reader.events) {
            if (groupId.equals(event.groupId) && mid.equals(event.messageId) && "in".equals(event.box)
                    && !"r".equals(event.status) && (read || "s".equals(event.status))) {
                event.status = read ? "r" : "d";
                event.unseen = !read && event.unseen;
                event.modified = now;
            }
        }
        boolean allDelivered = true;
        boolean allRead = true;
        for (Store.Member member : group.members.values()) {
            if (member.active() && !member.login.equals(state.from)) {
                allDelivered &= state.delivered.containsKey(member.login);
                allRead &= state.read.containsKey(member.login);
            }
        }
        Store.Account sender = st.account(state.from);
        if (sender != null && allDelivered) {
            for (Store.Event event : sender.events) {
                if (groupId.equals(event.groupId) && mid.equals(event.messageId) && "out".equals(event.box)) {
                    String status = allRead ? "r" : "d";
                    if (!status.equals(event.status)) {
                        event.status = status;
                        event.modified = now;
                    }
                }
            }
        }
        return true;
    }

    private static void messageInfo(Exchange ex, Store.Group group, String mid) throws IOException {
        Store.MessageState state = mid == null ? null : group.messages.get(mid);
        if (state == null) {
            ex.code(404);
            return;
        }
        JsonArray array = new JsonArray();
        for (Store.Member member : group.members.values()) {
            if (member.login.equals(state.from) || !member.active()) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("l", member.login);
            Long delivered = state.delivered.get(member.login);
            Long read = state.read.get(member.login);
            json.addProperty("cf", delivered == null ? "" : Dates.iso(delivered));
            json.addProperty("rd", read == null ? "" : Dates.iso(read));
            array.add(json);
        }
        ex.json(array.toString());
    }

    /** The group as getGroup answers it and as group events carry it. */
    static JsonObject snapshot(Store.Group group) {
        JsonObject json = new JsonObject();
        json.addProperty("gs", group.subject);
        json.addProperty("go", group.owner);
        json.addProperty("ts", Dates.iso(group.created));
        json.addProperty("at", group.avatar != null ? Dates.iso(group.avatarTime) : "");
        json.addProperty("ae", group.avatar != null ? 1 : 0);
        json.addProperty("vt", group.video != null ? Dates.iso(group.videoTime) : "-1");
        JsonArray members = new JsonArray();
        for (Store.Member member : group.members.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("l", member.login);
            item.addProperty("dn", member.displayName);
            item.addProperty("ts", Dates.iso(member.time));
            item.addProperty("s", member.status);
            item.addProperty("a", member.admin);
            members.add(item);
        }
        json.add("gm", members);
        json.add("gg", new JsonArray());
        return json;
    }

    /**
     * Logins given as a JSON array of strings or {"l":..} objects, or as the text a Java list prints ("[a, b]"), which
     * is what an org.json put of a List sends.
     */
    static List<String> logins(JsonElement element) {
        List<String> logins = new ArrayList<String>();
        if (element == null || element.isJsonNull()) {
            return logins;
        }
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                logins.add(item.isJsonObject() ? Store.str(item.getAsJsonObject(), "l") : item.getAsString());
            }
            return logins;
        }
        return logins(element.getAsString());
    }

    static List<String> logins(String text) {
        if (text == null) {
            return new ArrayList<String>();
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonArray()) {
                return logins(element);
            }
        } catch (JsonSyntaxException e) {
            // the printed form of a list
        }
        List<String> logins = new ArrayList<String>();
        for (String part : text.replace("[", "").replace("]", "").split(",")) {
            String login = part.replace("\"", "").replace("'", "").trim();
            if (!login.isEmpty()) {
                logins.add(login);
            }
        }
        return logins;
    }

    /** /groupchat/<id>/conference/invite|status, /groupchat/<id>/avatar, /groupchat/<id>/video. */
    static void groupResource(Store st, Exchange ex) throws IOException {
        String[] parts = ex.path.split("/");
        if (parts.length < 4) {
            ex.code(404);
            return;
        }
        Store.Group group = null;
        try {
            group = st.groups.get(Long.parseLong(parts[2]));
        } catch (NumberFormatException e) {
            // not a group id of this server
        }
        String rest = parts[3].toLowerCase(Locale.US);
        if (group == null) {
            ex.code(404);
        } else if ("conference".equals(rest) && parts.length == 5) {
            conference(st, ex, group, parts[4].toLowerCase(Locale.US));
        } else if ("video".equals(rest) && parts.length == 5 && "thumbnail".equalsIgnoreCase(parts[4])) {
            MediaApi.groupMedia(st, ex, group, "thumbnail");
        } else if (("avatar".equals(rest) || "video".equals(rest)) && parts.length == 4) {
            MediaApi.groupMedia(st, ex, group, rest);
        } else {
            ex.code(404);
        }
    }

    private static void conference(Store st, Exchange ex, Store.Group group, String action) throws IOException {
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        Store.Member self = group.members.get(me.login);
        if (self == null || !self.active()) {
            ex.code(403);
            return;
        }
        if ("invite".equals(action) && "POST".equals(ex.method)) {
            JsonObject body;
            try {
                body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            } catch (JsonSyntaxException | IllegalStateException e) {
                ex.code(400);
                return;
            }
            JsonArray invited = new JsonArray();
            for (String login : logins(body.get("gm"))) {
                Store.Member member = group.members.get(login);
                if (member == null || !member.active()) {
                    continue;
                }
                Store.Caller caller = new Store.Caller();
                caller.login = login;
                caller.pid = st.randomDigits(8);
                caller.status = 100;
                group.conference.put(login, caller);
                Store.LOG.info("group " + group.id + " call: " + me.login + " invites " + login + " (pid " + caller.pid + ")");
                JsonObject item = new JsonObject();
                item.addProperty("l", login);
                item.addProperty("pid", caller.pid);
                item.addProperty("status", caller.status);
                invited.add(item);
            }
            JsonObject json = new JsonObject();
            json.add("gm", invited);
            json.add("gg", new JsonArray());
            ex.json(json.toString());
        } else if ("invite".equals(action) && ("PATCH".equals(ex.method) || "PUT".equals(ex.method))) {
            JsonElement body;
            try {
                body = JsonParser.parseString(ex.bodyText());
            } catch (JsonSyntaxException e) {
                ex.code(400);
                return;
            }
            JsonArray pids = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
            for (JsonElement item : pids) {
                String pid = Store.str(item.getAsJsonObject(), "pid");
                for (Store.Caller caller : group.conference.values()) {
                    if (caller.pid.equals(pid)) {
                        caller.status = 400;
                        Store.LOG.info("group " + group.id + " call: invitation of " + caller.login + " cancelled");
                    }
                }
            }
            ex.code(200);
        } else if ("status".equals(action) && "GET".equals(ex.method)) {
            JsonArray members = new JsonArray();
            for (Map.Entry<String, Store.Caller> entry : group.conference.entrySet()) {
                Store.Member member = group.members.get(entry.getKey());
                JsonObject item = new JsonObject();
                item.addProperty("login", entry.getKey());
                item.addProperty("display_name", member != null ? member.displayName : entry.getKey());
                item.addProperty("v", 0);
                item.addProperty("a", 0);
                item.addProperty("status", entry.getValue().status);
                item.addProperty("pid", entry.getValue().pid);
                members.add(item);
            }
            JsonObject json = new JsonObject();
            json.add("gm", members);
            json.add("gg", new JsonArray());
            ex.json(json.toString());
        } else {
            ex.code(405);
        }
    }
}
