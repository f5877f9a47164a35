/*
 * Opens IMAP-over-SSL connections that sign in with an OAuth2 access token instead of a password.
 * connectToImap always calls initialize first, so the static properties exist before any Session
 * is built. Every later connection reuses that same Properties object. Each call builds a new
 * Session and a new store and returns the store open, for the caller to close.
 */
package com.sonyericsson.extras.liveware.extension.gmail.oauth;

import com.sonyericsson.extras.liveware.extension.gmail.GmailPluginService;
import com.sun.mail.imap.IMAPSSLStore;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Connects to an IMAP server over SSL, logging in with SASL XOAUTH2 and an OAuth2 access token.
 * JavaMail's own XOAUTH2 support is used, so a rejected token ends in an
 * AuthenticationFailedException.
 */
public class OAuth2Authenticator {

    /** Session properties shared by every connection, built once by initialize. */
    private static Properties sProperties;

    /**
     * Builds the shared session properties. Only the first call does anything.
     */
    public static synchronized void initialize() {
        // The method is synchronized, so racing first calls build the properties only once. The
        // object is published only after all its entries are set.
        if (sProperties == null) {
            Properties props = new Properties();
            // JavaMail skips XOAUTH2 unless it is named here.
            props.put("mail.imaps.auth.mechanisms", "XOAUTH2");
            // Both timeouts come from GmailPluginService constants. They are stored as strings
            // because JavaMail reads its settings with getProperty, which ignores values that are
            // not strings.
            props.put("mail.imaps.connectiontimeout",
                    String.valueOf(GmailPluginService.CONNECTION_TIMEOUT));
            props.put("mail.imaps.timeout", String.valueOf(GmailPluginService.SOCKET_TIMEOUT));
            sProperties = props;
        }
    }

    /**
     * Opens a new connected IMAP store.
     *
     * @param host The IMAP host
     * @param port The IMAP SSL port
     * @param userEmail The account name
     * @param oauthToken The OAuth2 access token, sent in place of a password
     * @param debug True to let JavaMail print the protocol exchange
     * @return The connected store, an IMAPSSLStore
     * @throws MessagingException if the connection or the login fails
     */
    public static Store connectToImap(String host, int port, String userEmail,
            String oauthToken, boolean debug) throws MessagingException {
        initialize();
        // getInstance returns a new Session on every call, so setDebug affects only this
        // connection.
        Session session = Session.getInstance(sProperties);
        session.setDebug(debug);
        // The token goes where a password would. With XOAUTH2 named in the properties, JavaMail
        // sends it through that mechanism.
        IMAPSSLStore store = new IMAPSSLStore(session, null);
        store.connect(host, port, userEmail, oauthToken);
        return store;
    }
}
