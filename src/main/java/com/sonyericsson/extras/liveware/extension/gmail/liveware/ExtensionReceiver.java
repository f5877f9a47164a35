package com.sonyericsson.extras.liveware.extension.gmail.liveware;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.extension.gmail.GmailPluginService;
import com.sonyericsson.extras.liveware.extension.util.Dbg;

/**
 * ExtensionReceiver, receives all broadcasts corresponding to this extensions.
 */
public class ExtensionReceiver extends BroadcastReceiver {

    /**
     * Sets the log tag so Dbg output from this receiver uses the extension's tag.
     */
    public ExtensionReceiver() {
        Dbg.setLogTag(GmailExtension.LOG_TAG);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Dbg.d("onReceive: " + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            // Start service as agent if it is not running.
            intent.setComponent(new ComponentName(context, GmailPluginService.class));
            context.startService(intent);
        } else {
            // Every other broadcast goes to GmailService with its action and extras intact.
            intent.setClass(context, GmailService.class);
            context.startService(intent);
        }
    }
}
