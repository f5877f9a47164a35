/*
 * Two stateless helpers: one builds resource uris the host can load from this package, the other
 * reads the history flag from the settings intent.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

/**
 * Helpers for talking to the watch host.
 */
public class ExtensionUtils {

    /**
     * Get a uri string the host can load a resource of this package from.
     *
     * @param context The context.
     * @param resourceId The resource id.
     * @return The uri string, android.resource://package/id.
     */
    public static String getUriString(Context context, int resourceId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/"
                + resourceId;
    }

    /**
     * Check whether the host keeps an event history, as it says on the intent that opens the
     * settings.
     *
     * @param intent The intent that started the settings.
     * @return True if the host keeps a history.
     */
    public static boolean supportsHistory(Intent intent) {
        // A null intent and a missing extra both count as no history.
        return intent != null
                && intent.getBooleanExtra(Notification.Intents.EXTRA_SUPPORTS_HISTORY, false);
    }
}
