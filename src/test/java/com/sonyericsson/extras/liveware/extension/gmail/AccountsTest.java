/*
 * Robolectric tests of how the extension follows the phone's accounts, the locale and the
 * settings' channel actions. They check the host's events, the channel rows and the default shared
 * preferences. Each test starts from register(), which leaves one placeholder event, and drives
 * the app by broadcasts or service intents that run at once through
 * StartExample.runStartedServices.
 */
package com.sonyericsson.extras.liveware.extension.gmail;

import static com.sonyericsson.extras.liveware.extension.gmail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.stubs.StartExample;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private static final String OTHER = "other@gmail.com";
    /**
     * Prefix of the app's own service actions; each test appends the action name.
     */
    private static final String ACTION = "com.sonyericsson.extras.liveware.extension.gmail.action.";

    @Before
    public void setUp() throws Exception {
        register();
    }

    /**
     * Delivered to the app's own package, then any service its receivers started is run before
     * returning.
     */
    private static void broadcast(String action) throws Exception {
        app().sendBroadcast(new Intent(action).setPackage(app().getPackageName()));
        StartExample.runStartedServices(app());
    }

    /** An event of the account's mail in the host, as a refresh leaves it. */
    private static void addMailEvent(String account) {
        // friend_key starts with the account and a space, as refresh keys its events (account,
        // space, Message-ID), so the event counts as that account's.
        ContentValues values = new ContentValues();
        values.put("sourceId", NotificationUtil.getSourceId(app(), "SOURCE_ID_GMAILS"));
        values.put("friend_key", account + " <1@example.com>");
        values.put("publishedTime", 1000L);
        app().getContentResolver().insert(Notification.Event.URI, values);
    }

    @Test
    public void accountRemovedFromThePhoneLosesChannelEventsAndFlag() throws Exception {
        addAccount(ACCOUNT, TOKEN);
        addAccount(OTHER, "token-other");
        enableAccount(ACCOUNT);
        enableAccount(OTHER);
        addMailEvent(ACCOUNT);
        addMailEvent(OTHER);

        // Removed directly from AccountManager; the broadcast that follows is what tells the app.
        AccountManager.get(app()).removeAccountExplicitly(new Account(ACCOUNT, "com.google"));
        broadcast(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);

        // Only the removed account loses its channel row, its event and its preference key. OTHER
        // keeps its channel, its event and its true flag.
        assertEquals(Arrays.asList(OTHER), channels());
        assertEquals(Arrays.asList(OTHER + " <1@example.com>"), events("friend_key"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertFalse(prefs.contains(ACCOUNT));
        assertTrue(prefs.getBoolean(OTHER, false));
    }

    @Test
    public void localeChangeRewritesThePlaceholder() throws Exception {
        ContentValues old = new ContentValues();
        old.put("display_name", "Aucun compte");
        old.put("message", "Choisissez un compte");
        // Null selection rewrites every event. At this point only the placeholder exists, so it
        // now holds text in another language.
        app().getContentResolver().update(Notification.Event.URI, old, null, null);

        broadcast(Intent.ACTION_LOCALE_CHANGED);

        List<ContentValues> events = events();
        // The expected result is one event, rewritten in place rather than added to, carrying the
        // current locale's strings.
        assertEquals(events.toString(), 1, events.size());
        assertEquals(app().getString(R.string.event_title_not_logged_in),
                events.get(0).getAsString("display_name"));
        assertEquals(app().getString(R.string.event_no_feeds_added),
                events.get(0).getAsString("message"));
    }

    @Test
    public void placeholderGoesWithTheFirstChannelAndComesWithoutAny() throws Exception {
        long noFeeds = NotificationUtil.getSourceId(app(), "SOURCE_ID_NO_FEEDS");
        // After registration, the only event is the placeholder: it belongs to the
        // SOURCE_ID_NO_FEEDS source and is already read.
        assertEquals(1, events().size());
        assertEquals(noFeeds, (long) events().get(0).getAsLong("sourceId"));
        assertEquals(1, (int) events().get(0).getAsInteger("readStatus"));

        // Empty account keys store nothing; the settings get a failure.
        start(new Intent(ACTION + "ACTION_AUTHENTICATE_GMAIL_ACCOUNT").putExtra(EXTRA_KEY, ""));
        start(new Intent(ACTION + "ACTION_ACCOUNT_AUTHENTICATION_OK").putExtra(EXTRA_KEY, ""));
        int failures = 0;
        // The default of true in getBooleanExtra makes an intent that lacks EXTRA_SUCCESS fail the
        // assertFalse.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if ((ACTION + "ACTION_AUTHENTICATION_FINISHED").equals(sent.getAction())) {
                assertEquals("", sent.getStringExtra(EXTRA_KEY));
                assertFalse(sent.getBooleanExtra(
                        "com.sonyericsson.extras.liveware.extension.gmail.extra.EXTRA_SUCCESS",
                        true));
                failures++;
            }
        }
        // One failure each for the authenticate action and the authentication-OK action with an
        // empty key; no channel is created.
        assertEquals(2, failures);
        assertEquals(Arrays.asList(), channels());

        addAccount(ACCOUNT, TOKEN);
        addAccount(OTHER, "token-other");
        enableAccount(ACCOUNT);
        // The first channel removes the placeholder, so no events remain.
        assertEquals(0, events().size());
        enableAccount(OTHER);
        start(new Intent(ACTION + "DELETE_GMAIL_SOURCE_FEED").putExtra(EXTRA_KEY, OTHER));
        assertEquals(Arrays.asList(ACCOUNT), channels());
        // With ACCOUNT's channel still there, no placeholder returns.
        assertEquals(0, events().size());
        start(new Intent(ACTION + "DELETE_GMAIL_SOURCE_FEED").putExtra(EXTRA_KEY, ACCOUNT));
        assertEquals(Arrays.asList(), channels());
        // Once the last channel is deleted, the placeholder is back, again under the no-feeds
        // source.
        assertEquals(1, events().size());
        assertEquals(noFeeds, (long) events().get(0).getAsLong("sourceId"));
    }
}
