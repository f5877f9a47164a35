/*
 * Static fixtures shared by the Gmail tests: the Robolectric application, an in-process GreenMail
 * IMAPS server whose live IMAP handlers are tracked in OPEN, and Google accounts and tokens in
 * AccountManager. There are also helpers that start GmailPluginService and run it at once, plus
 * queries of the channel and event tables. Logins rely on newToken keeping the server password and
 * the AccountManager token equal. OPEN and sTokens are static, so they persist across the tests
 * that run in one JVM.
 */
package com.sonyericsson.extras.liveware.extension.gmail;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.imap.ImapHandler;
import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.server.ProtocolHandler;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.stubs.StartExample;

import java.net.Socket;
import java.net.SocketException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the watch host, Gmail's IMAP server (GreenMail) and the phone's accounts.
 */
public final class TestSupport {

    public static final String ACCOUNT = "user@gmail.com";
    public static final String TOKEN = "token-1";
    public static final String REFRESH =
            "com.sonyericsson.extras.liveware.extension.gmail.action.REFRESH_GMAIL_EVENTS";
    public static final String EXTRA_KEY =
            "com.sonyericsson.extras.liveware.extension.gmail.extra.SOURCE_FEED_KEY";

    /**
     * IMAPS on the loopback address. The same setup is passed to createTextEmail for its mail
     * session.
     */
    public static final ServerSetup IMAPS =
            new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS);

    static {
        // Set in the static initializer so it is in place before the default SSLSocketFactory is
        // first built. The app's IMAPS connections then come from GreenMail's
        // DummySSLSocketFactory and accept its certificate.
        Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
    }

    /**
     * Concurrent, because server threads add and remove handlers while the test thread reads the
     * size.
     */
    private static final Set<ImapHandler> OPEN = ConcurrentHashMap.newKeySet();

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Install the host with one watch host app, and let it ask the extension to register. */
    public static void register() throws Exception {
        StartExample.register(app());
    }

    /** Gmail's IMAP server on this machine, with the account and its token. Needs ConscryptMode OFF. */
    public static GreenMail startMail() {
        // Its sockets send each reply at once: Nagle's wait for the client's delayed ACK would cost
        // ~40 ms per IMAP command. (So getImaps() is not there: its setup is IMAPS.)
        GreenMail mail = new GreenMail(IMAPS) {
            @Override
            protected Map<String, AbstractServer> createServices(ServerSetup[] setups, Managers m) {
                // Replaces the default services with a single IMAPS server whose handlers switch
                // on TCP_NODELAY and register in OPEN.
                return Collections.singletonMap(IMAPS.getProtocol(), new AbstractServer(IMAPS, m) {
                    @Override
                    protected ProtocolHandler createProtocolHandler(Socket socket) {
                        try {
                            socket.setTcpNoDelay(true);
                        } catch (SocketException e) {
                            // Wraps the checked exception, since createProtocolHandler cannot
                            // throw it.
                            throw new IllegalStateException(e);
                        }
                        ImapHandler handler = new ImapHandler(m.getUserManager(),
                                m.getImapHostManager(), socket) {
                            @Override
                            public void close() {
                                super.close();
                                // Removed only once the handler has closed, so openConnections
                                // counts connections that are still alive.
                                OPEN.remove(this);
                            }
                        };
                        // Added before the handler is returned, so a connection counts as open
                        // from the moment it is accepted.
                        OPEN.add(handler);
                        return handler;
                    }
                });
            }
        };
        mail.start();
        // The login name is the account, and the password, which stands for the token, starts as
        // TOKEN.
        mail.setUser(ACCOUNT, ACCOUNT, TOKEN);
        return mail;
    }

    /** The server's open client connections, once those that the app has closed have ended. */
    public static int openConnections() throws InterruptedException {
        // Polls at most 100 times, 10 ms apart (about one second), and returns how many handlers
        // are still open.
        for (int i = 0; i < 100 && !OPEN.isEmpty(); i++) {
            Thread.sleep(10);
        }
        return OPEN.size();
    }

    /** Deliver a plain mail to the account's inbox. */
    public static void deliver(GreenMail mail, String from, String subject, String body)
            throws Exception {
        jakarta.mail.internet.MimeMessage message = GreenMailUtil.createTextEmail(ACCOUNT, from,
                subject, body, IMAPS);
        message.saveChanges();
        mail.getUserManager().getUser(ACCOUNT).deliver(message);
        // Sleeps 5 ms after each delivery before returning.
        Thread.sleep(5);
    }

    /** Put a Google account on the phone; with a token, AccountManager hands it out. */
    public static Account addAccount(String name, String token) {
        Account account = new Account(name, "com.google");
        AccountManager accountManager = AccountManager.get(app());
        shadowOf(accountManager).addAccount(account);
        if (token != null) {
            // Stored under the Gmail OAuth2 scope token type, which is where the tests expect the
            // app to ask for a token.
            accountManager.setAuthToken(account, "oauth2:https://mail.google.com/", token);
        }
        return account;
    }

    /** Enable the account as the settings screen does, and add its channel. */
    public static void enableAccount(String name) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(name, true).commit();
        // The authenticate action is the one that creates the account's channel row.
        start(new Intent("com.sonyericsson.extras.liveware.extension.gmail.action."
                + "ACTION_AUTHENTICATE_GMAIL_ACCOUNT").putExtra(EXTRA_KEY, name));
    }

    /** Start GmailPluginService with an intent and run it, as a phone would. */
    public static void start(Intent intent) throws Exception {
        // An explicit class, so the intent reaches GmailPluginService whatever its action.
        intent.setClass(app(), GmailPluginService.class);
        app().startService(intent);
        // Runs the started service now, so callers see its effects as soon as start returns.
        StartExample.runStartedServices(app());
    }

    /**
     * Starts at 1, so the first new token is "token-2" and never equals TOKEN. It keeps counting
     * across tests.
     */
    private static int sTokens = 1;

    /**
     * Refresh. The refresh invalidates the account's token, so first a new one is handed out, as
     * the phone's Google authenticator does, and Gmail's server takes it.
     */
    public static void refresh(GreenMail mail) throws Exception {
        newToken(mail, ACCOUNT);
        start(new Intent(REFRESH));
    }

    /** Hand out a new token for the account, as refresh does, and return it. */
    public static String newToken(GreenMail mail, String account) {
        String token = "token-" + (++sTokens);
        // The server password and the phone's token are set to the same value, so a login with the
        // phone's token succeeds.
        mail.getUserManager().getUser(account).setPassword(token);
        AccountManager.get(app()).setAuthToken(new Account(account, "com.google"),
                "oauth2:https://mail.google.com/", token);
        return token;
    }

    /** The keys of the app's channel rows. */
    public static List<String> channels() {
        // Sorted by key, so the lists compare in a fixed order.
        Cursor cursor = app().getContentResolver().query(GmailFeedProvider.CHANNEL_CONTENT_URI,
                new String[] {"key"}, null, null, "key");
        List<String> keys = new ArrayList<String>();
        while (cursor.moveToNext()) {
            keys.add(cursor.getString(0));
        }
        cursor.close();
        return keys;
    }

    /** The host's events, oldest first. */
    public static List<ContentValues> events() {
        // Null projection returns every column, in ascending publishedTime order.
        Cursor cursor = app().getContentResolver().query(Notification.Event.URI, null, null, null,
                "publishedTime");
        List<ContentValues> events = new ArrayList<ContentValues>();
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            events.add(values);
        }
        cursor.close();
        return events;
    }

    /** One column of the host's events, oldest first. */
    public static List<String> events(String column) {
        List<String> values = new ArrayList<String>();
        for (ContentValues event : events()) {
            // Each event's value in the column, read as a string; a missing value comes back null.
            values.add(event.getAsString(column));
        }
        return values;
    }
}
