/*
 * Keeps a "clear events" timestamp in the default shared preferences, taken from the latest
 * published event time.
 */
package com.sonyericsson.extras.liveware.extension.gmail.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.extension.gmail.GmailPluginService;
import com.sonyericsson.extras.liveware.extension.gmail.R;
import com.sonyericsson.extras.liveware.extension.util.Dbg;

public class GmailDataStore {

    public static long getClearEventsTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no time has been stored yet.
        return prefs.getLong(context.getString(R.string.preference_key_last_clear_events), 0);
    }

    public static void storeClearEventsTime(Context context) {
        long latestTime = GmailPluginService.getLatestEventPublishedTime(context, null);
        // The stored time never moves backwards: if it is 500 and the latest event time is 300,
        // 500 is kept.
        if (latestTime < getClearEventsTime(context)) {
            latestTime = getClearEventsTime(context);
        }
        Dbg.d("storeClearEventsTime: " + latestTime);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(context.getString(R.string.preference_key_last_clear_events), latestTime);
        editor.commit();
    }

}
