package com.sonyericsson.extras.liveware.extension.gmail.utils;

/**
 * Static constant extension contract.
 */
public interface PluginConstants {

    /**
     * All actions begin with the package name.
     */
    public static class ServiceIntentCmd {
        /**
         * Every action and extra string below is built from this prefix. Changing it changes all
         * of their values, so anything matching on the literal strings must change with it. Some
         * constant names differ from their values: ACTION_REFRESH_GMAIL_REQUEST is
         * ".action.REFRESH_GMAIL_EVENTS". Receivers compare the value, not the field name. Action
         * values sit under ".action." and extra keys under ".extra.", so the two kinds never share
         * a string.
         */
        private static final String PACKAGE_NAME = "com.sonyericsson.extras.liveware.extension.gmail";

        /**
         * Intent cmd: Start authentication activity.
         */
        public static final String ACTION_START_AUTHENTICATION_ACTIVITY = PACKAGE_NAME
                + ".action.ACTION_START_AUTHENTICATION_ACTIVITY";

        /**
         * Intent cmd: Authentication finished and status is stored in {@link #EXTRA_SUCCESS}
         */
        public static final String ACTION_AUTHENTICATION_FINISHED = PACKAGE_NAME
                + ".action.ACTION_AUTHENTICATION_FINISHED";

        /**
         * Intent cmd: Gmail account authenticated
         */
        public static final String ACTION_ACCOUNT_AUTHENTICATION_OK = PACKAGE_NAME
                + ".action.ACTION_ACCOUNT_AUTHENTICATION_OK";

        /**
         * Intent cmd: Start authentication procedure for Gmail account
         */
        public static final String ACTION_AUTHENTICATE_GMAIL_ACCOUNT = PACKAGE_NAME
                + ".action.ACTION_AUTHENTICATE_GMAIL_ACCOUNT";

        /**
         * Intent cmd: Gmail accounts changed, e.g. new account added.
         */
        public static final String ACTION_ACCOUNTS_CHANGED = PACKAGE_NAME
                + ".action.ACTION_ACCOUNTS_CHANGED";

        /**
         * Intent cmd: A request to refresh a source feed.
         */
        public static final String ACTION_REFRESH_GMAIL_REQUEST = PACKAGE_NAME
                + ".action.REFRESH_GMAIL_EVENTS";

        /**
         * Intent cmd: A request to delete a source feed.
         */
        public static final String ACTION_DELETE_GMAIL_SOURCE_FEED = PACKAGE_NAME
                + ".action.DELETE_GMAIL_SOURCE_FEED";

        /**
         * The URL for the source feed
         */
        public static final String EXTRA_SOURCE_FEED_URL = PACKAGE_NAME
                + ".extra.SOURCE_FEED_URL";

        /**
         * The key for the source feed
         */
        public static final String EXTRA_SOURCE_FEED_KEY = PACKAGE_NAME
                + ".extra.SOURCE_FEED_KEY";

        /**
         * Intent cmd: Information message.
         */
        public static final String ACTION_INFORMATION = PACKAGE_NAME
                + ".action.ACTION_INFORMATION";

        /**
         * Generic message.
         */
        public static final String EXTRA_MESSAGE = PACKAGE_NAME + ".extra.EXTRA_MESSAGE";

        /**
         * Generic flag to be used for communicating success.
         */
        public static final String EXTRA_SUCCESS = PACKAGE_NAME + ".extra.EXTRA_SUCCESS";

        /**
         * Generic bundle for generic intent data.
         */
        public static final String EXTRA_INTENT_BUNDLE = PACKAGE_NAME
                + ".extra.EXTRA_INTENT_BUNDLE";
    }

}
