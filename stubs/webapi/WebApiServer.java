// Stand-in for the app's web API server (the service behind https://rcs.webapi.example and the billing, rates,
// payment and shop hosts), which can't be had: a small working replacement on plain JDK sockets. It answers
// every endpoint the app's code calls, in the forms that code parses, from state it keeps in memory: accounts made by
// sign-up by number (register.ashx steps; the code an SMS would carry is kept per number and written to this log) or by
// username (activated by the code aa.ashx takes, also logged), checked by log-in and by the Basic credentials or l/p
// fields the app sends; profiles, avatars and profile videos; uploaded phone books matched against the accounts;
// presence and its privacy settings; history events per account (messages, calls, group chat events, commands) with
// read state, stars, deletions and archived threads; group chats with members, admins and conference invitations;
// attachments through the resumable upload protocol of google-http-client's MediaHttpUploader (initiation POST,
// Location, PUT chunks with Content-Range, 308 until the last one, then 200); voicemail settings and greeting; and
// balances, plans, DID numbers, rates, recharge amounts and payments from its data file (data.json beside this file),
// changed by the calls that change them. Calls and 1:1 messages travel over SIP, so the SIP side records them here with
// recordCall and recordMessage. Nothing is sent off this machine. It speaks HTTP/1.1 on a plain server socket rather
// than through com.sun.net.httpserver, whose Headers rewrite names as "Content-range": the app reads Content-Range,
// Last-Modified and X-Threads-Last-Modified from a map by their exact names.
//
// Run from the project root after a build (it reads stubs/webapi/data.json, or the file named by -Dwebapi.data):
//   java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar webapi.WebApiServer [port]
// (default port 8080, bound to 127.0.0.1). The codes an SMS or mail would carry are in its log.
// Tests: WebApiServer.start(0) returns the port taken; point the app at it with the web_server_url setting.
// The hosts the code names with no setting (the rates, payment, shop, QR log-in and maintenance hosts, and the billing
// service's default address) are answered too, on 127.0.0.1:80 and, over TLS, on 127.0.0.1:443, where the test JVM's
// hosts file (-Djdk.net.hosts.file) sends those names. The TLS key is the build's target/webapi-tls.p12 (or the file
// named by -Dwebapi.tls), made by keytool in the test build for the names of that hosts file and trusted by the test
// JVM alone (-Djavax.net.ssl.trustStore). Where these ports can't be taken (not root, or taken already), the server
// logs it and goes on with its own port.
package webapi;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebApiServer {

    private static WebApiServer sRunning;

    private static final int READ_TIMEOUT_MS = 30000;

    /** The ports of the hosts the code names with no setting, which the hosts file maps to 127.0.0.1. */
    private static final int FIXED_HOSTS_HTTP_PORT = 80;
    private static final int FIXED_HOSTS_HTTPS_PORT = 443;
    private static final String TLS_KEY_STORE = System.getProperty("webapi.tls", "target/webapi-tls.p12");
    private static final char[] TLS_KEY_STORE_PASSWORD = "webapi".toCharArray();

    private static SSLContext sTls;

    private final ServerSocket mServer;
    private final List<ServerSocket> mFixedHosts = new ArrayList<ServerSocket>();
    private final ExecutorService mExecutor;
    private final Store mStore;

    private WebApiServer(int port) throws IOException {
        mStore = new Store(Store.loadData());
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mExecutor = Executors.newCachedThreadPool();
        listen(mServer);
        listenForFixedHosts(FIXED_HOSTS_HTTP_PORT, ServerSocketFactory.getDefault());
        SSLContext tls = tls();
        if (tls != null) {
            listenForFixedHosts(FIXED_HOSTS_HTTPS_PORT, tls.getServerSocketFactory());
        }
    }

    /** Answers the fixed hosts' requests on a port of 127.0.0.1, if it can be taken. */
    private void listenForFixedHosts(int port, ServerSocketFactory factory) {
        try {
            ServerSocket server = factory.createServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            mFixedHosts.add(server);
            listen(server);
        } catch (IOException e) {
            Store.LOG.warning("not answering the fixed hosts on 127.0.0.1:" + port + ": " + e);
        }
    }

    /** The TLS context of the build's key for the fixed hosts' names; null (logged) without it. */
    private static synchronized SSLContext tls() {
        if (sTls == null) {
            try (InputStream in = new FileInputStream(TLS_KEY_STORE)) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(in, TLS_KEY_STORE_PASSWORD);
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keys, TLS_KEY_STORE_PASSWORD);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(factory.getKeyManagers(), null, null);
                sTls = tls;
            } catch (IOException | GeneralSecurityException e) {
                Store.LOG.warning("no TLS for the fixed hosts (" + TLS_KEY_STORE + "): " + e);
            }
        }
        return sTls;
    }

    private void listen(final ServerSocket server) {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept(server);
            }
        }, "webapi-accept-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                try {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            serve(socket);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // accepted while stopping: the client is told at once instead of waiting for its timeout
                    socket.close();
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    Store.LOG.log(Level.WARNING, "accept failed", e);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("web API stand-in listening on http://127.0.0.1:" + port);
        new CountDownLatch(1).await();
    }

    /** Starts the server on 127.0.0.1 (port 0 takes a free one) with fresh state and returns its port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        sRunning = new WebApiServer(port);
        return sRunning.mServer.getLocalPort();
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            List<ServerSocket> servers = new ArrayList<ServerSocket>(sRunning.mFixedHosts);
            servers.add(sRunning.mServer);
            for (ServerSocket server : servers) {
                try {
                    server.close();
                } catch (IOException e) {
                    Store.LOG.log(Level.WARNING, "close failed", e);
                }
            }
            sRunning.mExecutor.shutdownNow();
            sRunning = null;
        }
    }

    /** The code last sent to a number for sign-up, log-in or a number change, as its log line shows; null if none. */
    public static String codeSentTo(String number) {
        Store store = running();
        synchronized (store) {
            Store.PendingCode pending = store.codes.get(number);
            return pending == null ? null : pending.code;
        }
    }

    /** The activation code of an account signed up by username and not yet activated, as its log line shows. */
    public static String activationCodeOf(String username) {
        Store store = running();
        synchronized (store) {
            Store.Account account = store.byUsername(username);
            return account == null || account.activated ? null : account.activationCode;
        }
    }

    /** The account a web session's QR code was signed in as (/api/Qr/send), as its log line shows; null if none. */
    public static String webSessionOf(String qrCode) {
        Store store = running();
        synchronized (store) {
            return store.qrLogins.get(qrCode);
        }
    }

    /** The transaction ids android.start gave the account that are not used by a finalized purchase yet. */
    public static int openTransactionsOf(String login) {
        Store store = running();
        synchronized (store) {
            int count = 0;
            for (String owner : store.nonces.values()) {
                if (owner.equals(login)) {
                    count++;
                }
            }
            return count;
        }
    }

    /** The status android.finalize answered for an order ("0" credited, else refused); null if never sent. */
    public static String orderStatus(String orderId) {
        Store store = running();
        synchronized (store) {
            return store.orders.get(orderId);
        }
    }

    /** Sets the message of the maintenance document (images/msg.xml); empty when there is none. */
    public static void announceMaintenance(String message) {
        Store store = running();
        synchronized (store) {
            store.data.addProperty("maintenance", message);
        }
    }

    /**
     * The SIP side's record of a message: it enters the history of the sender and, if an account, the recipient; a
     * receipt ("~[CONF:id]", "~[READ:id]") marks that message delivered or read instead. False when no server runs in
     * this JVM.
     */
    public static boolean recordMessage(String fromLogin, String toUser, String body, String messageId) {
        Store store = runningOrNull();
        if (store == null) {
            return false;
        }
        synchronized (store) {
            HistoryApi.recordMessage(store, fromLogin, toUser, body, messageId);
        }
        return true;
    }

    /**
     * The SIP side's record of a call; 0 seconds is a missed call for the callee and a failed one for the caller.
     * False when no server runs in this JVM.
     */
    public static boolean recordCall(String fromLogin, String toUser, int seconds) {
        Store store = runningOrNull();
        if (store == null) {
            return false;
        }
        synchronized (store) {
            HistoryApi.recordCall(store, fromLogin, toUser, seconds);
        }
        return true;
    }

    private static synchronized Store runningOrNull() {
        return sRunning == null ? null : sRunning.mStore;
    }

    private static synchronized Store running() {
        if (sRunning == null) {
            throw new IllegalStateException("web API stand-in not started");
        }
        return sRunning.mStore;
    }

    private void serve(Socket socket) {
        Exchange ex = null;
        try {
            socket.setSoTimeout(READ_TIMEOUT_MS);
            ex = new Exchange(socket);
            synchronized (mStore) {
                route(ex);
            }
            if (!ex.answered()) {
                ex.text(404, "404");
            }
        } catch (EOFException | SocketException e) {
            // the client went away
        } catch (IOException | RuntimeException e) {
            Store.LOG.log(Level.WARNING, "failed: " + (ex != null ? ex.method + " " + ex.target() : "request"), e);
            try {
                if (ex != null && !ex.answered()) {
                    ex.text(500, "500");
                }
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void route(Exchange ex) throws IOException {
        Store st = mStore;
        String path = ex.path;
        String lower = path.toLowerCase(Locale.US);
        Store.LOG.fine(ex.method + " " + path);
        if ("resumable".equals(ex.query("uploadType")) && "POST".equals(ex.method)) {
            MediaApi.initiate(st, ex);
            return;
        }
        if (lower.endsWith(".ashx")) {
            String name = lower.substring(lower.lastIndexOf('/') + 1);
            if ("hello.ashx".equals(name)) {
                AccountApi.hello(st, ex);
            } else if ("register.ashx".equals(name)) {
                RegistrationApi.register(st, ex);
            } else if ("spn.ashx".equals(name)) {
                RegistrationApi.setPhoneNumber(st, ex);
            } else if ("ds.ashx".equals(name)) {
                RegistrationApi.deliveryStatus(st, ex);
            } else if ("nc.ashx".equals(name)) {
                RegistrationApi.neverGotCode(st, ex);
            } else if ("authorize.ashx".equals(name)) {
                RegistrationApi.authorize(st, ex);
            } else if ("aa.ashx".equals(name)) {
                RegistrationApi.activate(st, ex);
            } else if ("profile.ashx".equals(name)) {
                AccountApi.profile(st, ex);
            } else if ("pd.ashx".equals(name)) {
                AccountApi.saveProfile(st, ex);
            } else if ("ua.ashx".equals(name)) {
                AccountApi.userAccount(st, ex);
            } else if ("avatar.ashx".equals(name)) {
                MediaApi.avatar(st, ex);
            } else if ("search.ashx".equals(name)) {
                AccountApi.search(st, ex);
            } else if ("vm.ashx".equals(name)) {
                AccountApi.voicemail(st, ex);
            } else if ("reco.ashx".equals(name)) {
                AccountApi.recommender(st, ex);
            } else if ("res.ashx".equals(name)) {
                AccountApi.resource(st, ex);
            } else if ("feedback.ashx".equals(name)) {
                AccountApi.feedback(st, ex);
            } else if ("remove.ashx".equals(name)) {
                RegistrationApi.remove(st, ex);
            } else if ("pn.ashx".equals(name)) {
                AccountApi.pushToken(st, ex);
            } else if ("contacts.ashx".equals(name)) {
                ContactsApi.contacts(st, ex);
            } else if ("cs.ashx".equals(name)) {
                ContactsApi.directory(st, ex);
            } else if ("ch.ashx".equals(name)) {
                HistoryApi.commands(st, ex);
            } else if ("gch.ashx".equals(name)) {
                GroupChatApi.groupChat(st, ex);
            } else if ("balance.ashx".equals(name)) {
                BillingApi.balance(st, ex);
            } else if ("rates.ashx".equals(name)) {
                BillingApi.checkRate(st, ex);
            } else if ("pl.ashx".equals(name)) {
                BillingApi.plans(st, ex);
            } else if ("did.ashx".equals(name)) {
                BillingApi.dids(st, ex);
            } else if ("download.ashx".equals(name)) {
                MediaApi.download(st, ex);
            }
            return;
        }
        if ("/presence".equals(lower)) {
            AccountApi.presence(st, ex);
        } else if ("/history".equals(lower)) {
            HistoryApi.messageInfo(st, ex);
        } else if ("/v2/history/events/flags".equals(lower)) {
            HistoryApi.flags(st, ex);
        } else if ("/v2/history/events/flags/threads".equals(lower)) {
            HistoryApi.threads(st, ex);
        } else if (lower.startsWith("/groupchat/")) {
            GroupChatApi.groupResource(st, ex);
        } else if (lower.startsWith("/attachment-chunk") || lower.startsWith("/attachment/") || lower.startsWith("/upload/")) {
            MediaApi.attachment(st, ex);
        } else if (lower.startsWith("/avatar/video")) {
            MediaApi.profileVideo(st, ex);
        } else if ("/voicemail/greeting".equals(lower)) {
            MediaApi.greeting(st, ex);
        } else if (lower.startsWith("/api/services.asmx/")) {
            BillingApi.billingService(st, ex);
        } else if ("/service/service.asmx/get_rate_per_countrycode".equals(lower)) {
            BillingApi.countryRates(st, ex);
        } else if ("/osand/android.start".equals(lower) || "/osand/android.finalize".equals(lower)) {
            BillingApi.payment(st, ex);
        } else if ("/osand/wsonlineshop.asmx".equals(lower)) {
            BillingApi.shop(st, ex);
        } else if ("/api/qr/send".equals(lower)) {
            AccountApi.qrLogin(st, ex);
        } else if ("/images/msg.xml".equals(lower)) {
            AccountApi.maintenance(st, ex);
        }
    }
}
