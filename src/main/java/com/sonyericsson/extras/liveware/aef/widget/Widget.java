/*
 * Action and extra names for the widget intents. ExtensionService sends start, touch and stop to
 * one WidgetExtension per host app, and reads the touch type and coordinates as ints.
 */
package com.sonyericsson.extras.liveware.aef.widget;

/**
 * The watch host's widget API: the intents between host and extension.
 */
public class Widget {

    /**
     * Intents between the host and the extension, and their extras.
     */
    public static class Intents {
        /**
         * This constant is private, so only the full action strings below are visible outside the
         * class; every action begins with it.
         */
        private static final String PREFIX = "com.sonyericsson.extras.liveware.aef.widget";
        /** The host starts showing the extension's widget. */
        public static final String WIDGET_START_REFRESH_IMAGE_INTENT = PREFIX + ".START_REFRESH_IMAGE";
        /** The host stops showing the extension's widget. */
        public static final String WIDGET_STOP_REFRESH_IMAGE_INTENT = PREFIX + ".STOP_REFRESH_IMAGE";
        /** The user touched the widget. */
        public static final String WIDGET_ONTOUCH_INTENT = PREFIX + ".ONTOUCH";
        /** The extension sends the host a new widget image. */
        public static final String WIDGET_IMAGE_UPDATE_INTENT = PREFIX + ".IMAGE_UPDATE";
        /** PNG bytes of the widget image. */
        public static final String EXTRA_WIDGET_IMAGE_DATA = "widget_image_data";
        /** Touch type, and the touch's coordinates. */
        public static final String EXTRA_EVENT_TYPE = "type";
        /**
         * ExtensionService reads x and y with getIntExtra and passes 0 when the host leaves one
         * out.
         */
        public static final String EXTRA_X_POS = "x";
        public static final String EXTRA_Y_POS = "y";
    }
}
