/*
 * Sends each received broadcast on to one of two services. A locale change is passed unchanged to
 * GmailPluginService. An account change becomes a new accounts-changed command to that same
 * service. Every other broadcast is pointed at GmailService, keeping its action and extras.
 */
package com.sonyericsson.extras.liveware.extension.gmail.liveware;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.extension.gmail.GmailPluginService;
import com.sonyericsson.extras.liveware.extension.gmail.utils.PluginConstants.ServiceIntentCmd;
import com.sonyericsson.extras.liveware.extension.util.Dbg;

/**
 * ExtensionReceiver, receives all broadcasts corresponding to this extensions.
 */
public class ExtensionReceiver extends BroadcastReceiver {

    public ExtensionReceiver() {
        // Sets the log tag when the receiver is constructed, so the Dbg output from onReceive
        // carries the extension's tag.
        Dbg.setLogTag(GmailExtension.LOG_TAG);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Dbg.d("onReceive: " + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            // Start service as agent if it is not running.
            intent.setComponent(new ComponentName(context, GmailPluginService.class));
            context.startService(intent);
        } else if (intent.getAction().equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)) {
            // Lets GmailPluginService drop the channels of removed accounts.
            context.startService(new Intent(
                    ServiceIntentCmd.ACTION_ACCOUNTS_CHANGED)
                    .setComponent(new ComponentName(context, GmailPluginService.class)));
        } else {
            // Points the received intent itself at GmailService, so its original action and extras
            // are delivered unchanged.
            intent.setClass(context, GmailService.class);
            context.startService(intent);
        }
    }
}
