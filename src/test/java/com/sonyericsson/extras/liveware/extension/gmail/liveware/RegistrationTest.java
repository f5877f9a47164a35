/*
 * Drives the extension under Robolectric the way the watch host does. Host broadcasts go to the
 * app's own package, ExtensionReceiver forwards them to GmailService, and the tests then check
 * three things: the host's content tables, the refresh requests sent to GmailPluginService, and
 * the activities opened. deliver and forwarded stop at the forwarded intent, so a test can hand it
 * to a GmailService it controls; run instead lets the started services run on their own. refreshes
 * drains Robolectric's queue of started services, so each count covers only what happened since
 * the previous call. mail and view are also used by WidgetTest.
 */
package com.sonyericsson.extras.liveware.extension.gmail.liveware;

import static com.sonyericsson.extras.liveware.extension.gmail.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extension.gmail.GmailPluginService;
import com.sonyericsson.extras.liveware.extension.gmail.preference.GmailPreferenceActivity;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.stubs.HostProvider;
import com.sonyericsson.extras.liveware.stubs.StartExample;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Registration, and viewing an event from the watch. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** The host's broadcast through the manifest to ExtensionReceiver; the intent it forwards. */
    static Intent deliver(Intent hostIntent) {
        // setPackage limits the broadcast to this app's own receivers; nothing is delivered until
        // forwarded idles the main looper.
        app().sendBroadcast(hostIntent.setPackage(app().getPackageName()));
        return forwarded();
    }

    /** The intent ExtensionReceiver forwards to GmailService, once the broadcast is delivered. */
    static Intent forwarded() {
        // Idling the main looper delivers the pending broadcast, and without it no service start
        // would be queued yet. getNextStartedService takes the oldest queued start, so the
        // receiver's forward must be the first one waiting. If no start is queued, the
        // getComponent call throws.
        shadowOf(Looper.getMainLooper()).idle();
        Intent forwarded = shadowOf(app()).getNextStartedService();
        assertEquals(GmailService.class.getName(), forwarded.getComponent().getClassName());
        return forwarded;
    }

    /** The host's broadcast to the app, and the services it starts run. */
    static void run(Intent hostIntent) throws Exception {
        // Unlike deliver, the started services are executed by StartExample rather than returned,
        // so the whole receiver-to-service path runs.
        app().sendBroadcast(hostIntent.setPackage(app().getPackageName()));
        StartExample.runStartedServices(app());
    }

    /** The refresh requests GmailPluginService got since the last call. */
    static int refreshes() {
        // Each getNextStartedService call removes that start from the queue, so the loop both
        // counts and clears. Any start that is not a REFRESH to GmailPluginService fails the test
        // instead of being skipped.
        int count = 0;
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            assertEquals(GmailPluginService.class.getName(), started.getComponent().getClassName());
            assertEquals(REFRESH, started.getAction());
            count++;
        }
        return count;
    }

    /** One column of a host table, its rows joined by commas. */
    static String column(Uri uri, String column) {
        // Rows are sorted by _id so the joined string is stable, for example "1,2" for two
        // sources; an empty table gives "".
        Cursor cursor = app().getContentResolver().query(uri, null, null, null, "_id");
        StringBuilder values = new StringBuilder();
        while (cursor.moveToNext()) {
            // A comma goes before every value except the first one appended.
            values.append(values.length() == 0 ? "" : ",")
                    .append(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        cursor.close();
        return values.toString();
    }

    @Test
    public void registrationFillsTheHostThenFirstRefreshAndGmailObserver() throws Exception {
        // After register() the host holds the extension key, both sources in id order, one API
        // registration for the host package with widget API 1, and a single event on the no-feeds
        // source.
        register();
        assertEquals(GmailExtension.EXTENSION_KEY,
                column(Registration.Extension.URI, "extension_key"));
        assertEquals("SOURCE_ID_NO_FEEDS,SOURCE_ID_GMAILS",
                column(Notification.Source.URI, "extension_specific_id"));
        assertEquals(StartExample.HOST_APP + "/1", column(Registration.ApiRegistration.URI,
                "hostAppPackageName") + "/"
                + column(Registration.ApiRegistration.URI, "widgetApiVersion"));
        assertEquals(1, events().size());
        assertEquals(NotificationUtil.getSourceId(app(), GmailExtension.SOURCE_ID_NO_FEEDS),
                (long)events().get(0).getAsLong("sourceId"));

        // A change on the conversations URI reaches the Gmail observer, which waits before asking
        // for a refresh: nothing is sent after 900 ms, and exactly one refresh has been sent after
        // 1100 ms in total.
        app().getContentResolver().notifyChange(Uri.parse("content://gmail-ls/conversations"), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(0, refreshes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, refreshes());
    }

    @Test
    public void secondRequestUpdatesSourcesInPlace() throws Exception {
        register();
        // Registering a second time must update the existing rows rather than add new ones, so
        // source ids stay 1 and 2 and the extension stays at _id 1.
        run(new Intent(Registration.Intents.EXTENSION_REGISTER_REQUEST_INTENT));
        assertEquals("1,2", column(Notification.Source.URI, "_id"));
        assertEquals("1", column(Registration.Extension.URI, "_id"));
    }

    @Test
    public void otherWidgetSizeRegistersNoWidget() throws Exception {
        HostProvider.install();
        // A host whose widget size is 220x176 still gets notification API 1 but widget API 0, so
        // no widget is registered.
        StartExample.addHostApp(app(), 220, 176);
        run(new Intent(Registration.Intents.EXTENSION_REGISTER_REQUEST_INTENT));
        assertEquals("1/0", column(Registration.ApiRegistration.URI, "notificationApiVersion")
                + "/" + column(Registration.ApiRegistration.URI, "widgetApiVersion"));
    }

    @Test
    public void withoutHostTheRegistrationFailsAndSendsNoRefresh() {
        // Nothing is registered beforehand here, so the forwarded request is run directly on a
        // fresh GmailService and must send no refresh.
        Intent forwarded = deliver(new Intent(Registration.Intents.EXTENSION_REGISTER_REQUEST_INTENT));
        Robolectric.buildService(GmailService.class, forwarded).create().startCommand(0, 1);
        // Only onRegisterResult's own refresh is checked: the observer that onCreate starts
        // sends its first refresh 1 s later.
        assertEquals(0, refreshes());
    }

    @Test
    public void registrationRefreshRequestAndConnectingRefreshOnceDisconnectingNot() throws Exception {
        register();
        // One long-lived GmailService, as on a phone while the watch is connected; the host's
        // intents reach it as ExtensionReceiver forwards them.
        ServiceController<GmailService> service = Robolectric.buildService(GmailService.class).create();
        // Two seconds of idle let the observer started by onCreate send its first refresh, and the
        // following refreshes() call discards it. Later counts then reflect only the host's
        // intents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        refreshes();
        // Start ids 1 to 4 mimic successive onStartCommand calls on the same instance. The
        // register request, the refresh request and the connect intent must each give exactly one
        // refresh.
        service.withIntent(deliver(new Intent(Registration.Intents.EXTENSION_REGISTER_REQUEST_INTENT)))
                .startCommand(0, 1);
        assertEquals(1, refreshes());
        service.withIntent(deliver(new Intent(Notification.Intents.REFRESH_REQUEST_INTENT)))
                .startCommand(0, 2);
        assertEquals(1, refreshes());
        service.withIntent(deliver(new Intent(Registration.Intents.ACCESSORY_CONNECTION_INTENT)
                .putExtra(Registration.Intents.EXTRA_CONNECTED, true))).startCommand(0, 3);
        assertEquals(1, refreshes());
        service.withIntent(deliver(new Intent(Registration.Intents.ACCESSORY_CONNECTION_INTENT)
                .putExtra(Registration.Intents.EXTRA_CONNECTED, false))).startCommand(0, 4);
        // The extra two seconds show that disconnecting does not queue a delayed refresh either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, refreshes());
    }

    /** The watch's view action on an event, as the host sends it; the activity it opens. */
    static Intent view(long eventId, long sourceId) throws Exception {
        // The view action is "action_1", and the ids are sent as int extras the way the host sends
        // them. The method returns the next started activity, which is null if none was opened.
        run(new Intent(Notification.Intents.VIEW_EVENT_INTENT).putExtra("action", "action_1")
                .putExtra("event_id", (int)eventId).putExtra("source_id", (int)sourceId));
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void viewingThePlaceholderOpensTheSettings() throws Exception {
        register();
        // The only event after register() is the placeholder, so its _id and sourceId are exactly
        // what the host would send.
        ContentValues placeholder = events().get(0);
        Intent opened = view(placeholder.getAsLong("_id"), placeholder.getAsLong("sourceId"));
        assertEquals(GmailPreferenceActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void viewingAMailOpensGmail() throws Exception {
        register();
        long source = NotificationUtil.getSourceId(app(), GmailExtension.SOURCE_ID_GMAILS);
        // The new event's id is the last path segment of the returned row URI.
        Uri mail = NotificationUtil.addEvent(app(), mail(source));
        Intent opened = view(Long.parseLong(mail.getLastPathSegment()), source);
        assertEquals("com.google.android.gm/.ConversationListActivityGmail",
                opened.getComponent().flattenToShortString());
    }

    /** A mail event as GmailPluginService writes it. */
    static ContentValues mail(long sourceId) {
        // friend_key is the account, a space, then an address in angle brackets, the same form
        // SettingsTest.addMail writes. publishedTime is set one second after the current time.
        ContentValues values = new ContentValues();
        values.put("sourceId", sourceId);
        values.put("friend_key", ACCOUNT + " <id@x>");
        values.put("display_name", "Ann");
        values.put("title", "Hello");
        values.put("publishedTime", System.currentTimeMillis() + 1000);
        values.put("personal", 1);
        values.put("readStatus", false);
        return values;
    }
}
