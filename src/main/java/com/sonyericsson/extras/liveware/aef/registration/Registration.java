/*
 * Constants for the watch host's registration provider and for the intents it sends. Table uris
 * are the base uri plus one segment, and actions are the authority plus a suffix, so both follow
 * the authority if it changes. ExtensionService.register writes into all three tables.
 * onStartCommand matches the two actions and reads the extras.
 */
package com.sonyericsson.extras.liveware.aef.registration;

import android.net.Uri;

/**
 * The watch host's registration API: its provider, tables and intents.
 */
public class Registration {

    /** Authority of the host's registration provider. */
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.registration";

    /** Base uri of the host's registration provider. */
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * The registered extensions, one row each.
     */
    public static class Extension {
        /**
         * The base uri plus /extension. register finds the row by extension_key and uses its _id
         * as extensionId in the API registration rows.
         */
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, "extension");
    }

    /**
     * The watch host apps, with their watch's widget size and API versions.
     */
    public static class HostApp {
        /**
         * The base uri plus /host_application. From each row, register reads packageName, the four
         * API version columns, widgetWidth and widgetHeight.
         */
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, "host_application");
    }

    /**
     * Which APIs an extension uses with a host app.
     */
    public static class ApiRegistration {
        /**
         * The base uri plus /api_registration. register keeps one row per extensionId and
         * hostAppPackageName pair and updates that row in place when it registers again.
         */
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, "api_registration");
    }

    /**
     * Intents the host sends to the extension, and their extras.
     */
    public static class Intents {
        /** The host asks the extension to register. */
        public static final String EXTENSION_REGISTER_REQUEST_INTENT = AUTHORITY
                + ".EXTENSION_REGISTER_REQUEST";
        /** The watch connected or disconnected. */
        public static final String ACCESSORY_CONNECTION_INTENT = AUTHORITY
                + ".ACCESSORY_CONNECTION";
        /** Boolean extra of the connection intent: the watch is connected. */
        public static final String EXTRA_CONNECTED = "connected";
        /** The package of the host app that sends an intent or receives one. */
        public static final String EXTRA_HOST_APP_PACKAGE_NAME = "host_app_package_name";
        /** The key of the extension an intent is for. */
        public static final String EXTRA_EXTENSION_KEY = "extension_key";
    }
}
