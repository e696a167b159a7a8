// Part of the stand-in for the app's web API server (see WebApiServer): files. Attachments are announced on
// /attachment-chunk (recipients "r", optional thumbnail; the answer is the attachment id), filled through the
// resumable protocol of google-http-client's MediaHttpUploader (POST ...?uploadType=resumable answers a Location
// under /upload/; PUT chunks there with Content-Range, 308 with Range until complete, then 200), shared on with
// PUT /attachment/<id>, and served to their owner and recipients by GET /attachment[/thumbnail]/<id> and
// download.ashx (scaled to w x h when given). The same uploads fill the profile video (/avatar/video), the voicemail
// greeting (/voicemail/greeting) and a group's avatar and video (/groupchat/<id>/avatar|video), which also take a
// multipart "datafile". avatar.ashx keeps profile pictures (a=add|del|get|check).
package webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Keeps every file in the shared Store and answers from it, with nothing written elsewhere. The
 * multipart POSTs and avatar.ashx store the sent bytes at once. For the resumable path, initiate
 * checks the caller and records a Store.Upload under a random id. Each PUT to /upload/<id> goes to
 * chunk, which appends only the bytes past what it already holds and answers 308 with the held
 * range until the declared total is reached; finish then moves the bytes to the attachment,
 * greeting, profile video or group. Reads are gated by st.allows, mayRead or group membership, and
 * every group change goes through setGroupMedia, which broadcasts the old and new values to the
 * members.
 */
final class MediaApi {

    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

    private MediaApi() {
    }

    /** avatar.ashx, multipart l, p, a and, as the operation needs, av (whose) and datafile (the JPEG). */
    static void avatar(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.fields(st, ex);
        if (me == null) {
            return;
        }
        String operation = RegistrationApi.nonNull(ex.param("a"));
        String whose = ex.param("av");
        if ("add".equals(operation)) {
            Exchange.Part file = ex.file("datafile");
            if (file == null || file.data.length == 0) {
                ex.code(400);
                return;
            }
            me.avatar = file.data;
            me.avatarTime = Dates.seconds(st.now());
            me.presenceChanged = me.avatarTime;
            ex.text(200, Dates.iso(me.avatarTime));
        } else if ("del".equals(operation)) {
            me.avatar = null;
            me.avatarTime = Dates.seconds(st.now());
            me.presenceChanged = me.avatarTime;
            ex.text(200, Dates.iso(me.avatarTime));
        } else if ("get".equals(operation)) {
            Store.Account target = whose == null ? me : st.find(whose);
            if (target == null || target.avatar == null || !st.allows(target, me, "sai")) {
                ex.status(404);
            } else {
                ex.bytes("image/jpeg", target.avatar);
            }
        } else if ("check".equals(operation)) {
            List<Store.Account> targets = new ArrayList<Store.Account>();
            if (whose != null) {
                Store.Account target = st.find(whose);
                if (target != null) {
                    targets.add(target);
                }
            } else {
                targets.add(me);
                for (String login : new java.util.LinkedHashSet<String>(me.matched.values())) {
                    if (st.account(login) != null) {
                        targets.add(st.account(login));
                    }
                }
            }
            JsonArray array = new JsonArray();
            for (Store.Account target : targets) {
                boolean visible = target.avatar != null && st.allows(target, me, "sai");
                JsonObject json = new JsonObject();
                json.addProperty("l", target.login);
                json.addProperty("av", visible ? "1" : "0");
                json.addProperty("avdt", visible ? Dates.iso(target.avatarTime) : "");
                array.add(json);
            }
            ex.json(array.toString());
        } else {
            ex.code(400);
        }
    }

    /** POST ...?uploadType=resumable: opens an upload of the resource at the path and answers where to PUT it. */
    static void initiate(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        String lower = ex.path.toLowerCase(Locale.US);
        Store.Upload upload = new Store.Upload();
        if (lower.startsWith("/attachment-chunk/")) {
            Store.Attachment attachment = st.attachments.get(ex.path.substring("/attachment-chunk/".length()));
            if (attachment == null || !attachment.owner.equals(me.login)) {
                ex.code(attachment == null ? 404 : 403);
                return;
            }
            upload.target = "attachment";
            upload.key = attachment.id;
        } else if ("/voicemail/greeting".equals(lower)) {
            upload.target = "greeting";
        } else if ("/avatar/video".equals(lower)) {
            upload.target = "video";
        } else if (lower.matches("/groupchat/\\d+/(avatar|video)")) {
            String[] parts = lower.split("/");
            Store.Group group = st.groups.get(Long.parseLong(parts[2]));
            Store.Member member = group == null ? null : group.members.get(me.login);
            if (member == null || !member.active()) {
                ex.code(group == null ? 404 : 403);
                return;
            }
            upload.target = "group-" + parts[3];
            upload.key = parts[2];
        } else {
            ex.code(404);
            return;
        }
        upload.id = st.randomToken(24);
        upload.owner = me.login;
        upload.contentType = ex.header("X-Upload-Content-Type");
        String length = ex.header("X-Upload-Content-Length");
        upload.length = length == null ? -1 : Long.parseLong(length.trim());
        st.uploads.put(upload.id, upload);
        ex.setHeader("Location", ex.origin() + "/upload/" + upload.id);
        ex.text(200, "");
    }

    /** /attachment-chunk, /attachment/..., and the /upload/<id> sessions the resumable uploads write to. */
    static void attachment(Store st, Exchange ex) throws IOException {
        String lower = ex.path.toLowerCase(Locale.US);
        if (lower.startsWith("/upload/") && "PUT".equals(ex.method)) {
            chunk(st, ex, ex.path.substring("/upload/".length()));
            return;
        }
        if ("/attachment-chunk".equals(lower) && "POST".equals(ex.method)) {
            Store.Account me = Auth.basic(st, ex);
            if (me == null) {
                return;
            }
            Store.Attachment attachment = new Store.Attachment();
            attachment.id = st.randomToken(20);
            attachment.owner = me.login;
            addReaders(st, attachment, ex.param("r"));
            Exchange.Part thumbnail = ex.file("thumbnail");
            attachment.thumbnail = thumbnail == null ? null : thumbnail.data;
            st.attachments.put(attachment.id, attachment);
            ex.text(200, attachment.id);
            return;
        }
        if (!lower.startsWith("/attachment/")) {
            ex.code(404);
            return;
        }
        String rest = ex.path.substring("/attachment/".length());
        boolean thumbnail = rest.toLowerCase(Locale.US).startsWith("thumbnail/");
        Store.Attachment attachment = st.attachments.get(thumbnail ? rest.substring("thumbnail/".length()) : rest);
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        if (attachment == null) {
            ex.status(404);
        } else if (!mayRead(attachment, me)) {
            ex.status(403);
        } else if ("PUT".equals(ex.method)) {
            addReaders(st, attachment, ex.param("r"));
            ex.status(200);
        } else if ("GET".equals(ex.method)) {
            byte[] data = thumbnail ? attachment.thumbnail : attachment.data;
            if (data == null) {
                ex.status(404);
            } else {
                ex.bytes(thumbnail ? "image/jpeg" : attachment.contentType, data);
            }
        } else {
            ex.status(405);
        }
    }

    /** download.ashx, multipart id, l and optionally w and h. */
    static void download(Store st, Exchange ex) throws IOException {
        Store.Attachment attachment = st.attachments.get(RegistrationApi.nonNull(ex.param("id")));
        Store.Account reader = st.account(ex.param("l"));
        if (attachment == null || attachment.data == null) {
            ex.status(404);
        } else if (reader == null || !mayRead(attachment, reader)) {
            ex.status(403);
        } else {
            ex.bytes(attachment.contentType, scaled(attachment.data, number(ex.param("w")), number(ex.param("h"))));
        }
    }

    private static boolean mayRead(Store.Attachment attachment, Store.Account account) {
        return attachment.owner.equals(account.login) || attachment.readers.contains(account.login)
                || (account.number != null && attachment.readers.contains(account.number));
    }

    private static void addReaders(Store st, Store.Attachment attachment, String recipients) {
        if (recipients == null) {
            return;
        }
        for (String recipient : recipients.split(";")) {
            recipient = recipient.trim();
            if (!recipient.isEmpty()) {
                Store.Account account = st.find(recipient);
                attachment.readers.add(account != null ? account.login : recipient);
            }
        }
    }

    private static void chunk(Store st, Exchange ex, String id) throws IOException {
        Store.Upload upload = st.uploads.get(id);
        if (upload == null) {
            ex.status(404);
            return;
        }
        long received = upload.received.size();
        String range = ex.header("Content-Range");
        Matcher matcher = CONTENT_RANGE.matcher(range == null ? "" : range.trim());
        long total = upload.length;
        if (matcher.matches()) {
            if (!"*".equals(matcher.group(3))) {
                total = Long.parseLong(matcher.group(3));
            }
            if (matcher.group(1) != null) {
                long first = Long.parseLong(matcher.group(1));
                if (first > received) {
                    incomplete(ex, received);
                    return;
                }
                int skip = (int) (received - first);
                if (skip < ex.body.length) {
                    upload.received.write(ex.body, skip, ex.body.length - skip);
                }
            }
        } else if (range == null) {
            upload.received.write(ex.body, 0, ex.body.length);
            total = upload.received.size();
        } else {
            ex.status(400);
            return;
        }
        received = upload.received.size();
        if (total >= 0 && received >= total) {
            st.uploads.remove(id);
            ex.text(200, finish(st, upload));
        } else {
            incomplete(ex, received);
        }
    }

    private static void incomplete(Exchange ex, long received) throws IOException {
        if (received > 0) {
            ex.setHeader("Range", "bytes=0-" + (received - 1));
        }
        ex.status(308);
    }

    /** Puts a completed upload where it belongs; answers the attachment id or the time it took effect. */
    private static String finish(Store st, Store.Upload upload) {
        byte[] data = upload.received.toByteArray();
        Store.Account owner = st.account(upload.owner);
        long now = Dates.seconds(st.now());
        Store.LOG.info(upload.target + " of " + upload.owner + " uploaded: " + data.length + " bytes");
        if ("attachment".equals(upload.target)) {
            Store.Attachment attachment = st.attachments.get(upload.key);
            attachment.data = data;
            if (upload.contentType != null) {
                attachment.contentType = upload.contentType;
            }
            return attachment.id;
        }
        if (owner == null) {
            return "404";
        }
        if ("greeting".equals(upload.target)) {
            owner.greeting = data;
            owner.greetingType = upload.contentType;
        } else if ("video".equals(upload.target)) {
            owner.video = data;
            owner.videoTime = now;
            owner.presenceChanged = now;
        } else {
            Store.Group group = st.groups.get(Long.parseLong(upload.key));
            if (group != null) {
                setGroupMedia(st, group, owner, upload.target.substring("group-".length()), data, now);
            }
        }
        return Dates.iso(now);
    }

    /** GET /avatar/video/<login>, GET /avatar/video/thumbnail/<login>; POST (datafile, thumbnail) and DELETE of one's own. */
    static void profileVideo(Store st, Exchange ex) throws IOException {
        String lower = ex.path.toLowerCase(Locale.US);
        if ("/avatar/video".equals(lower)) {
            Store.Account me = Auth.basic(st, ex);
            if (me == null) {
                return;
            }
            long now = Dates.seconds(st.now());
            if ("POST".equals(ex.method)) {
                Exchange.Part video = ex.file("datafile");
                if (video == null) {
                    ex.code(400);
                    return;
                }
                Exchange.Part thumbnail = ex.file("thumbnail");
                me.video = video.data;
                me.videoThumbnail = thumbnail == null ? null : thumbnail.data;
            } else if ("DELETE".equals(ex.method)) {
                me.video = null;
                me.videoThumbnail = null;
            } else {
                ex.status(405);
                return;
            }
            me.videoTime = now;
            me.presenceChanged = now;
            ex.text(200, Dates.iso(now));
            return;
        }
        Store.Account viewer = Auth.basicIfPresent(st, ex);
        if (ex.answered()) {
            return;
        }
        boolean thumbnail = lower.startsWith("/avatar/video/thumbnail/");
        String login = ex.path.substring(thumbnail ? "/avatar/video/thumbnail/".length() : "/avatar/video/".length());
        Store.Account target = st.find(login);
        byte[] data = target == null || !st.allows(target, viewer, "sav") ? null
                : (thumbnail ? target.videoThumbnail : target.video);
        if (data == null) {
            ex.status(404);
        } else {
            ex.bytes(thumbnail ? "image/jpeg" : "video/mp4", data);
        }
    }

    /** /voicemail/greeting: POST (datafile) sets, GET plays, DELETE removes the caller's greeting. */
    static void greeting(Store st, Exchange ex) throws IOException {
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        if ("POST".equals(ex.method)) {
            Exchange.Part file = ex.file("datafile");
            if (file == null) {
                ex.code(400);
                return;
            }
            me.greeting = file.data;
            me.greetingType = file.contentType;
            ex.code(200);
        } else if ("DELETE".equals(ex.method)) {
            boolean had = me.greeting != null;
            me.greeting = null;
            ex.status(had ? 200 : 404);
        } else if (me.greeting == null) {
            ex.status(404);
        } else {
            ex.bytes(me.greetingType != null ? me.greetingType : "audio/wav", me.greeting);
        }
    }

    /**
     * /groupchat/<id>/avatar and /video: GET serves, POST (datafile) and DELETE change them for the members;
     * /groupchat/<id>/video/thumbnail (kind "thumbnail") is served only.
     */
    static void groupMedia(Store st, Exchange ex, Store.Group group, String kind) throws IOException {
        if ("GET".equals(ex.method)) {
            Store.Account viewer = Auth.basicIfPresent(st, ex);
            if (ex.answered()) {
                return;
            }
            Store.Member member = viewer == null ? null : group.members.get(viewer.login);
            byte[] data = "avatar".equals(kind) ? group.avatar : "thumbnail".equals(kind) ? group.videoThumbnail : group.video;
            if (data == null || (viewer != null && member == null)) {
                ex.status(data == null ? 404 : 403);
            } else {
                ex.bytes("video".equals(kind) ? "video/mp4" : "image/jpeg", data);
            }
            return;
        }
        if ("thumbnail".equals(kind)) {
            ex.status(405);
            return;
        }
        Store.Account me = Auth.basic(st, ex);
        if (me == null) {
            return;
        }
        Store.Member member = group.members.get(me.login);
        if (member == null || !member.active()) {
            ex.code(403);
            return;
        }
        long now = Dates.seconds(st.now());
        if ("POST".equals(ex.method)) {
            Exchange.Part file = ex.file("datafile");
            if (file == null) {
                ex.code(400);
                return;
            }
            setGroupMedia(st, group, me, kind, file.data, now);
        } else if ("DELETE".equals(ex.method)) {
            setGroupMedia(st, group, me, kind, null, now);
        } else {
            ex.status(405);
            return;
        }
        ex.text(200, Dates.iso(now));
    }

    /** Changes a group's avatar or video (null removes it) and tells the members; returns the change's message id. */
    static String setGroupMedia(Store st, Store.Group group, Store.Account actor, String kind, byte[] data, long now) {
        JsonObject change = new JsonObject();
        if ("avatar".equals(kind)) {
            change.add("at", change(group.avatar != null ? Dates.iso(group.avatarTime) : "", data != null ? Dates.iso(now) : ""));
            change.add("ae", change(group.avatar != null ? "1" : "0", data != null ? "1" : "0"));
            group.avatar = data;
            group.avatarTime = now;
        } else {
            change.add("ve", change(group.video != null ? "1" : "0", data != null ? "1" : "0"));
            change.add("vt", change(group.video != null ? Dates.iso(group.videoTime) : "", data != null ? Dates.iso(now) : ""));
            group.video = data;
            group.videoThumbnail = null;
            group.videoTime = now;
        }
        return GroupChatApi.broadcast(st, group, actor, "EG", null, change, null);
    }

    private static JsonObject change(String old, String now) {
        JsonObject json = new JsonObject();
        json.addProperty("new", now);
        json.addProperty("old", old);
        return json;
    }

    private static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An image made to fit within width x height; anything else, or no size asked, as it is. */
    private static byte[] scaled(byte[] data, int width, int height) {
        if (width <= 0 || height <= 0) {
            return data;
        }
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                return data;
            }
            double factor = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
            if (factor >= 1) {
                return data;
            }
            int w = Math.max(1, (int) Math.round(image.getWidth() * factor));
            int h = Math.max(1, (int) Math.round(image.getHeight() * factor));
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "jpg", bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            return data;
        }
    }
}
