/*
 * Runs GmailPluginService refreshes against a local GreenMail IMAPS server. Mails are appended
 * with received dates counted in seconds from T, and the host's events are checked afterwards. The
 * tests cover which mails become events, the cap on events, dropping mails deleted on the server,
 * syncing the unread state and retrying a rejected token. setUp starts the server before register
 * and the account. tearDown stops it so the next test can bind the same port.
 */
package com.sonyericsson.extras.liveware.extension.gmail;

import static com.sonyericsson.extras.liveware.extension.gmail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.gmail.utils.GmailAuthUtils;
import com.sonyericsson.extras.liveware.stubs.StartExample;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RefreshTest {

    private static final String OTHER = "other@gmail.com";
    /** Today's first second; mails are received at whole seconds (IMAP's precision). */
    private static final long T = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
            .toEpochMilli();

    private GreenMail mMail;

    @Before
    public void setUp() throws Exception {
        // Started first, so the account's user exists on the server before the app is given the
        // account.
        mMail = startMail();
        register();
        addAccount(ACCOUNT, TOKEN);
        enableAccount(ACCOUNT);
    }

    @After
    public void tearDown() {
        // Stopping frees port 993, which every test's server setup uses.
        mMail.stop();
    }

    /** Put a mail from Ann into the account's inbox, received at T + second; its Message-ID. */
    private String put(String account, int second, String subject, boolean seen)
            throws Exception {
        // To the account, from Ann, with body "Body " plus the subject; IMAPS supplies the mail
        // session.
        MimeMessage message = GreenMailUtil.createTextEmail(account, "Ann Example <ann@example.com>",
                subject, "Body " + subject, IMAPS);
        // saveChanges fills the Message-ID header, so getMessageID below returns the value the app
        // keys events on.
        message.saveChanges();
        // Seen mails are expected as read events. A negative second dates the mail before T, so -2
        // gives T - 2000, in the previous day.
        inbox(account).appendMessage(message, seen ? new Flags(Flags.Flag.SEEN) : new Flags(),
                new Date(T + second * 1000L));
        return message.getMessageID();
    }

    private MailFolder inbox(String account) throws Exception {
        return mMail.getManagers().getImapHostManager()
                .getInbox(mMail.getUserManager().getUser(account));
    }

    @Test
    public void hostRefreshRequestTurnsInboxMailsIntoEvents() throws Exception {
        String id = put(ACCOUNT, 0, "Hello", false);
        put(ACCOUNT, 1, "Seen", true);
        // A fresh token is needed for the app to log in; the host's refresh request broadcast is
        // used here instead of REFRESH.
        newToken(mMail, ACCOUNT);
        app().sendBroadcast(new Intent(Notification.Intents.REFRESH_REQUEST_INTENT)
                .setPackage(app().getPackageName()));
        StartExample.runStartedServices(app());

        List<ContentValues> events = events();
        assertEquals(events.toString(), 2, events.size());
        ContentValues event = events.get(0);
        // friend_key is the account, a space, then the mail's Message-ID.
        assertEquals(ACCOUNT + " " + id, event.getAsString("friend_key"));
        assertEquals("Ann Example", event.getAsString("display_name"));
        assertEquals("Hello", event.getAsString("title"));
        // Trimmed, so only whitespace around the body may differ.
        assertEquals("Body Hello", event.getAsString("message").trim());
        // publishedTime is the server's received date: T for second 0 and T + 1000 for second 1.
        assertEquals(T, (long) event.getAsLong("publishedTime"));
        assertEquals(0, (int) event.getAsInteger("readStatus"));
        assertNull(event.getAsString("contacts_reference"));
        assertEquals("Seen", events.get(1).getAsString("title"));
        assertEquals(T + 1000, (long) events.get(1).getAsLong("publishedTime"));
        assertEquals(1, (int) events.get(1).getAsInteger("readStatus"));
        // Expects the app to have closed every IMAP connection it opened during the refresh.
        assertEquals(0, openConnections());
    }

    @Test
    public void refreshInsertsOnlyNewMailsOfEnabledAccounts() throws Exception {
        put(ACCOUNT, -2, "Cleared", false);
        put(ACCOUNT, 0, "First", false);
        // Last clear at T - 2000, exactly when "Cleared" was received. Only "First" is expected,
        // so a mail received at the clear time is left out.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong(
                app().getString(R.string.preference_key_last_clear_events), T - 2000).commit();
        refresh(mMail);
        assertEquals(Arrays.asList("First"), events("title"));

        // Between two refreshes: one mail older than the last event, one received on its day, in
        // its second; the last event's mail is still on the server.
        put(ACCOUNT, -1, "Older", false);
        // "Older" at T - 1000 predates the last event at T and is expected to be skipped. "Same
        // second" at T is expected, and "First" must not be duplicated.
        put(ACCOUNT, 0, "Same second", false);
        refresh(mMail);
        List<String> titles = events("title");
        // Both events share publishedTime T, so their order from events() is not fixed; sorting
        // makes the comparison stable.
        titles.sort(null);
        assertEquals(Arrays.asList("First", "Same second"), titles);

        // A disabled account: its channel row goes, no new event, the placeholder comes.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(ACCOUNT, false)
                .commit();
        put(ACCOUNT, 3, "Disabled", false);
        refresh(mMail);
        assertEquals(Arrays.asList(), channels());
        List<ContentValues> events = events();
        assertEquals(events.toString(), 1, events.size());
        assertEquals(app().getString(R.string.event_title_not_logged_in),
                events.get(0).getAsString("display_name"));
    }

    @Test
    public void refreshKeepsTheThirtyNewestEventsOfAllAccounts() throws Exception {
        for (int i = 0; i < 25; i++) {
            // A0 to A24 at even seconds 0 to 48.
            put(ACCOUNT, 2 * i, "A" + i, false);
        }
        refresh(mMail);
        List<String> titles = events("title");
        // Of the 25 mails, the 20 newest, A5 to A24, are expected after the first refresh.
        assertEquals(20, titles.size());
        assertEquals("A5", titles.get(0));

        mMail.setUser(OTHER, OTHER, "other-token");
        addAccount(OTHER, "other-token");
        enableAccount(OTHER);
        for (int i = 0; i < 15; i++) {
            // B0 to B14 at odd seconds 1 to 29.
            put(OTHER, 2 * i + 1, "B" + i, false);
        }
        newToken(mMail, OTHER);
        refresh(mMail);
        titles = events("title");
        assertEquals(30, titles.size());
        // The 20 A events plus 15 B events make 35. Dropping the five oldest, B0 to B4 at seconds
        // 1 to 9, leaves 30, starting with A5 at 10 and B5 at 11 and ending with A24 at 48.
        assertEquals(Arrays.asList("A5", "B5"), titles.subList(0, 2));
        assertEquals("A24", titles.get(29));

        // The other account's server refuses its token: its events stay.
        newToken(mMail, OTHER);
        // Set after newToken, so the app holds a token the server rejects.
        mMail.getUserManager().getUser(OTHER).setPassword("refused");
        refresh(mMail);
        assertEquals(titles, events("title"));
    }

    @Test
    public void refreshDropsMailsGoneFromServerAndMarksMailsUnreadThere() throws Exception {
        put(ACCOUNT, 0, "Gone", false);
        put(ACCOUNT, 1, "Unread", false);
        refresh(mMail);
        assertEquals(Arrays.asList("Gone", "Unread"), events("title"));

        // Read on the watch, still unread on the server; the other mail deleted on the server.
        ContentValues read = new ContentValues();
        read.put("readStatus", 1);
        // Null selection marks every event read on the watch side.
        app().getContentResolver().update(Notification.Event.URI, read, null, null);
        MailFolder inbox = inbox(ACCOUNT);
        for (StoredMessage message : inbox.getMessages()) {
            if ("Gone".equals(message.getMimeMessage().getSubject())) {
                message.setFlag(Flags.Flag.DELETED, true);
            }
        }
        // Expunge removes the mail flagged as deleted from the folder.
        inbox.expunge();
        // An older mail without a Message-ID.
        MimeMessage bare = GreenMailUtil.createTextEmail(ACCOUNT, "bob@example.com", "No id", "x",
                IMAPS);
        bare.saveChanges();
        // Removed after saveChanges, which would otherwise add the header again.
        bare.removeHeader("Message-ID");
        // Received at T - 1000, before the remaining events; the test expects no event for it.
        inbox.appendMessage(bare, new Flags(), new Date(T - 1000));
        refresh(mMail);
        List<ContentValues> events = events();
        assertEquals(events.toString(), 1, events.size());
        assertEquals("Unread", events.get(0).getAsString("title"));
        // readStatus goes back to 0 because the mail is still unread on the server.
        assertEquals(0, (int) events.get(0).getAsInteger("readStatus"));
    }

    @Test
    public void refreshRetriesWhenTheServerRejectsTheToken() throws Exception {
        put(ACCOUNT, 0, "Hello", false);
        String token = newToken(mMail, ACCOUNT);
        GreenMailUser user = mMail.getUserManager().getUser(ACCOUNT);
        // The server rejects every login until the thread below sets the real token.
        user.setPassword("not-yet");
        // The server takes the token only a while after the app has it (the first login fails).
        Thread server = new Thread(() -> {
            try {
                // Polls every 10 ms until the app's stored access token is the new one.
                while (!token.equals(GmailAuthUtils.getAccessToken(app(), ACCOUNT))) {
                    Thread.sleep(10);
                }
                // Waits 700 ms after the app has the token, so the app's first login attempt fails
                // and only a later try can succeed.
                Thread.sleep(700);
                user.setPassword(token);
            } catch (InterruptedException e) {
                return;
            }
        });
        server.start();
        // Runs the refresh service on the test thread while the server thread changes the
        // password.
        start(new Intent(REFRESH));
        // Joined, so the password has been set, and the thread finished, before the events are
        // checked.
        server.join();
        assertEquals(Arrays.asList("Hello"), events("title"));
    }
}
