/*
 * Constants for reaching the watch host's notification provider and for recognising the intents it
 * sends. The base uri is built from the authority, and each table uri adds one path segment to it.
 * Each intent action is the authority plus a suffix. NotificationUtil uses the uris to read and
 * write sources and events, and ExtensionService compares incoming actions against these strings.
 */
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

/**
 * The watch host's notification API: its provider, tables and intents.
 */
public class Notification {

    /** Authority of the host's notification provider. */
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.notification";

    /** Base uri of the host's notification provider. */
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * The extension's sources of events.
     */
    public static class Source {
        /**
         * The base uri plus /source. NotificationUtil finds this package's rows by packageName and
         * extension_specific_id.
         */
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, "source");
    }

    /**
     * The events of all sources.
     */
    public static class Event {
        /**
         * The base uri plus /event. NotificationUtil limits every event query, update and delete
         * to the sourceId values of this package's sources.
         */
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, "event");
    }

    /**
     * Intents the host sends to the extension, and their extras.
     */
    public static class Intents {
        /** The user asked the watch to show an event on the phone. */
        public static final String VIEW_EVENT_INTENT = AUTHORITY + ".VIEW_EVENT_DETAIL";
        /** The host asks the extension to refresh its events. */
        public static final String REFRESH_REQUEST_INTENT = AUTHORITY + ".REFRESH_REQUEST";
        /** Set by the host on the intent that opens the settings: it keeps an event history. */
        public static final String EXTRA_SUPPORTS_HISTORY = "supports_history";
    }
}
