/*
 * Shared constants: the log tag, the registration key, the two source ids used for registration
 * and view handling, and the bar color value.
 */
package com.sonyericsson.extras.liveware.extension.gmail.liveware;

/**
 * Class containing Gmail extension specific constants.
 */
public class GmailExtension {

    public static final String LOG_TAG = "GmailExtension";

    public static final String EXTENSION_KEY = "com.sonyericsson.extras.liveware.extension.gmail.key";

    public static final String SOURCE_ID_NO_FEEDS = "SOURCE_ID_NO_FEEDS";
    public static final String SOURCE_ID_GMAILS = "SOURCE_ID_GMAILS";

    public static final int BAR_COLOR = 0xd2090B;

}
