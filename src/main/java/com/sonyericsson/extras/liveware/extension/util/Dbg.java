/*
 * A static wrapper over android.util.Log that writes every line under one shared tag, which can be
 * changed; the class cannot be instantiated.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.util.Log;

/**
 * Logging for the extension, under one log tag.
 */
public final class Dbg {

    /**
     * The tag is static and shared by every caller. setLogTag changes it for all later lines, and
     * until then lines use this default.
     */
    private static String sLogTag = "ExtensionUtils";

    private Dbg() {
    }

    /**
     * Set the tag of all later log lines.
     *
     * @param tag The log tag.
     */
    public static void setLogTag(String tag) {
        sLogTag = tag;
    }

    public static void v(String s) {
        Log.v(sLogTag, s);
    }

    public static void d(String s) {
        Log.d(sLogTag, s);
    }

    public static void w(String s) {
        Log.w(sLogTag, s);
    }

    public static void w(String s, Throwable t) {
        Log.w(sLogTag, s, t);
    }

    public static void e(String s) {
        Log.e(sLogTag, s);
    }

    public static void e(String s, Throwable t) {
        Log.e(sLogTag, s, t);
    }
}
