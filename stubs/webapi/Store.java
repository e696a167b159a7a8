// Part of the stand-in for the app's web API server (see WebApiServer): everything the server keeps, in memory, plus
// the catalogue it reads from its data file (data.json beside this file): starting balance, plans, DID offers,
// rates, recharge amounts, products, callback numbers, server texts and versions.
package webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

final class Store {

    static final Logger LOG = Logger.getLogger("webapi");

    /** A user of the service. login/password are the SIP credentials every other call is checked against. */
    static final class Account {
        int id;
        String login;
        String password;
        String number;
        String countryCode = "";
        String countryIso = "";
        String udid;
        String device = "";
        String os = "and";
        String username;
        String userPassword;
        String email = "";
        boolean activated = true;
        String activationCode;
        long created;

        String firstName = "";
        String lastName = "";
        String city = "";
        String country = "";
        String sex = "";
        String birthday = "";
        String timeZone = "0";
        boolean sharePhone;

        byte[] avatar;
        long avatarTime;
        byte[] video;
        byte[] videoThumbnail;
        long videoTime;

        String status = "logged out";
        long lastActive;
        String textStatus = "";
        long textStatusTime;
        long presenceChanged;
        final Map<String, String> privacy = new LinkedHashMap<String, String>();

        /** Uploaded phone book: contact id to its numbers and e-mails. */
        final Map<Long, List<String>> contacts = new LinkedHashMap<Long, List<String>>();
        /** "contactId|number or e-mail" to the login it was found to belong to. */
        final Map<String, String> matched = new LinkedHashMap<String, String>();
        long contactsChanged;
        final Set<String> blocked = new LinkedHashSet<String>();

        String voicemailMode = "0";
        String voicemailEmail = "";
        byte[] greeting;
        String greetingType;
        String recommenderType;
        String recommenderValue;
        String pushToken;

        double balance;
        String currency = "USD";
        final Map<Integer, ActivePlan> plans = new LinkedHashMap<Integer, ActivePlan>();
        final List<Did> dids = new ArrayList<Did>();

        final List<Event> events = new ArrayList<Event>();
        /** "l:login" or "g:groupId" to its archive flag. */
        final Map<String, ThreadFlag> threads = new LinkedHashMap<String, ThreadFlag>();
        long threadsChanged;

        String displayName() {
            String name = (firstName + " " + lastName).trim();
            return name.isEmpty() ? (username != null ? username : login) : name;
        }
    }

    static final class ActivePlan {
        int id;
        long expires;
        final Map<String, Integer> minutesLeft = new LinkedHashMap<String, Integer>();
    }

    static final class Did {
        String countryIso;
        String number;
        long time;
        String status = "a";
    }

    static final class ThreadFlag {
        boolean archived;
        long changed;
    }

    /** One entry of an account's history: a message, call, voicemail, group chat event or command. */
    static final class Event {
        int id;
        String source;
        String box;
        String peer;
        String network = "on";
        String body = "";
        String status = "s";
        String messageId = "";
        String displayName = "";
        String groupId;
        int duration;
        boolean starred;
        boolean deleted;
        boolean unseen;
        long time;
        long modified;
        long deliveredAt;
        long readAt;
    }

    static final class PendingCode {
        String number;
        String code;
        String udid;
        int sent;
        int attempts;
        long time;
    }

    static final class Group {
        long id;
        String subject = "";
        String owner;
        long created;
        byte[] avatar;
        long avatarTime;
        byte[] video;
        byte[] videoThumbnail;
        long videoTime;
        final Map<String, Member> members = new LinkedHashMap<String, Member>();
        final Map<String, MessageState> messages = new HashMap<String, MessageState>();
        final Map<String, Caller> conference = new LinkedHashMap<String, Caller>();
    }

    static final class Member {
        String login;
        String displayName = "";
        long time;
        /** j joined, w waiting, l left, d deleted. */
        String status = "w";
        boolean admin;

        boolean active() {
            return "j".equals(status) || "w".equals(status);
        }
    }

    static final class MessageState {
        String from;
        long sent;
        final Map<String, Long> delivered = new LinkedHashMap<String, Long>();
        final Map<String, Long> read = new LinkedHashMap<String, Long>();
    }

    static final class Caller {
        String login;
        String pid;
        int status;
    }

    static final class Attachment {
        String id;
        String owner;
        final Set<String> readers = new HashSet<String>();
        String contentType = "application/octet-stream";
        byte[] data;
        byte[] thumbnail;
    }

    /** A resumable upload under way: where its bytes go once complete. */
    static final class Upload {
        String id;
        String owner;
        String target;
        String key;
        String contentType;
        long length = -1;
        final java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
    }

    final JsonObject data;
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, PendingCode> codes = new HashMap<String, PendingCode>();
    final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
    final Map<String, Attachment> attachments = new HashMap<String, Attachment>();
    final Map<String, Upload> uploads = new HashMap<String, Upload>();
    final Map<String, JsonObject> contactChecks = new HashMap<String, JsonObject>();
    final Map<String, String> nonces = new HashMap<String, String>();
    /** The status the billing service answered for each order id sent to android.finalize. */
    final Map<String, String> orders = new HashMap<String, String>();
    final Map<String, String> qrLogins = new LinkedHashMap<String, String>();
    final List<String> feedback = new ArrayList<String>();
    final List<String> callbacks = new ArrayList<String>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextAccountId = 1;
    private int mNextEventId = 1;
    private long mNextGroupId = 1;
    private long mNextMessageId = 1;
    private long mLastTime;

    Store(JsonObject data) {
        this.data = data;
    }

    /**
     * The data file: the system property webapi.data, else stubs/webapi/data.json under the working directory, else
     * webapi/data.json on the class path.
     */
    static JsonObject loadData() throws IOException {
        String configured = System.getProperty("webapi.data");
        File file = new File(configured != null ? configured : "stubs/webapi/data.json");
        Reader reader;
        if (file.isFile()) {
            reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8);
        } else {
            InputStream in = Store.class.getResourceAsStream("data.json");
            if (in == null) {
                throw new IOException("data file not found: " + file.getAbsolutePath());
            }
            reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        }
        try {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
    }

    /** Strictly increasing, so events made in the same millisecond still sort and compare apart. */
    long now() {
        long now = System.currentTimeMillis();
        mLastTime = Math.max(now, mLastTime + 1);
        return mLastTime;
    }

    String randomDigits(int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append((char) ('0' + mRandom.nextInt(10)));
        }
        return sb.toString();
    }

    String randomToken(int length) {
        String chars = "abcdefghijkmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return sb.toString();
    }

    Account newAccount(String login, String password) {
        Account account = new Account();
        account.id = mNextAccountId++;
        account.login = login;
        account.password = password;
        account.created = now();
        account.threadsChanged = account.created;
        JsonObject start = data.getAsJsonObject("account");
        account.balance = start.get("balance").getAsDouble();
        account.currency = start.get("currency").getAsString();
        for (String key : new String[]{"ss", "sts", "sls", "sav", "sai"}) {
            account.privacy.put(key, "everyone");
        }
        accounts.put(login, account);
        return account;
    }

    int nextEventId() {
        return mNextEventId++;
    }

    long nextGroupId() {
        return mNextGroupId++;
    }

    String nextMessageId() {
        return Long.toString(mNextMessageId++);
    }

    Account account(String login) {
        return login == null ? null : accounts.get(login);
    }

    Account byNumber(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (number.equals(account.number)) {
                return account;
            }
        }
        return null;
    }

    Account byUsername(String username) {
        if (username == null || username.isEmpty()) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (username.equalsIgnoreCase(account.username)) {
                return account;
            }
        }
        return null;
    }

    Account byEmail(String email) {
        if (email == null || email.isEmpty()) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    /** The account a login, number or e-mail names, as the app writes peers either way. */
    Account find(String user) {
        Account account = account(user);
        if (account == null) {
            account = byNumber(user);
        }
        if (account == null && user != null && user.contains("@")) {
            account = byEmail(user);
        }
        return account;
    }

    /** The account only when the password is its SIP password. */
    Account authenticate(String login, String password) {
        Account account = account(login);
        if (account == null || password == null || !password.equals(account.password) || !account.activated) {
            return null;
        }
        return account;
    }

    /** Whether owner keeps other among its contacts, which the "contacts" privacy level asks. */
    boolean isContact(Account owner, Account other) {
        return owner.matched.containsValue(other.login);
    }

    /** Whether a privacy setting of target lets viewer see that item. */
    boolean allows(Account target, Account viewer, String key) {
        if (viewer != null && viewer.login.equals(target.login)) {
            return true;
        }
        String level = target.privacy.get(key);
        if ("nobody".equals(level)) {
            return false;
        }
        if ("contacts".equals(level)) {
            return viewer != null && isContact(target, viewer);
        }
        return true;
    }

    JsonArray array(String name) {
        JsonElement element = data.get(name);
        return element == null ? new JsonArray() : element.getAsJsonArray();
    }

    static String str(JsonObject json, String name) {
        JsonElement element = json == null ? null : json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.US);
    }
}
