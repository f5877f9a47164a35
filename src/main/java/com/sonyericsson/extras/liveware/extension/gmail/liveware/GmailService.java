/*
 * Links the accessory host framework to GmailPluginService. Four triggers start that service with
 * ACTION_REFRESH_GMAIL_REQUEST: an accessory connecting, a successful registration, a refresh
 * request from the host, and a change under the Gmail provider URI seen by GmailContentObserver.
 * The observer is registered at most once, and only when no registered source id is -1. This is
 * checked in onCreate and again after a successful registration, and the observer is unregistered
 * in onDestroy. View events with action_1 open the preferences for the no-feeds source, or the
 * Gmail app for a mail event.
 */
package com.sonyericsson.extras.liveware.extension.gmail.liveware;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.sonyericsson.extras.liveware.extension.gmail.GmailPluginService;
import com.sonyericsson.extras.liveware.extension.gmail.R;
import com.sonyericsson.extras.liveware.extension.gmail.preference.GmailPreferenceActivity;
import com.sonyericsson.extras.liveware.extension.gmail.utils.PluginConstants.ServiceIntentCmd;
import com.sonyericsson.extras.liveware.extension.util.Dbg;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.notification.DelayedContentObserver;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;

import java.util.ArrayList;

/**
 * The Gmail extension service.
 */
public class GmailService extends ExtensionService {

    /**
     * Passed to DelayedContentObserver as its delay value when GmailContentObserver is created.
     */
    private static final int GMAIL_PROVIDER_DELAY = 1000;

    /* Content observer for the Gmail provider. */
    private GmailContentObserver mGmailContentObserver = null;
    private Handler mHandler = null;

    /**
     * Create Gmail extension service.
     */
    public GmailService() {
        super(GmailExtension.EXTENSION_KEY);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Dbg.d("GmailService: onCreate");
        // Created before checkStartObservers because the observer needs it. A no-argument Handler
        // binds to the Looper of the thread running onCreate.
        mHandler = new Handler();
        checkStartObservers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Dbg.d("GmailService: onDestroy");
        // The observer may never have been registered if sources were still unregistered, so only
        // an existing one is removed.
        if (mGmailContentObserver != null) {
            getContentResolver().unregisterContentObserver(mGmailContentObserver);
            mGmailContentObserver = null;
        }
    }

    @Override
    protected void onConnectionChanged(final boolean isConnected) {
        // Only a connect starts a refresh; a disconnect does nothing here.
        if (isConnected) {
            // Always immediately inform agent when control comes up
            Dbg.d("Accessory connected, sending refresh intent");
            Intent refreshIntent = new Intent();
            refreshIntent.setComponent(new ComponentName(GmailService.this, GmailPluginService.class));
            refreshIntent.setAction(ServiceIntentCmd.ACTION_REFRESH_GMAIL_REQUEST);
            startService(refreshIntent);
        }
    }

    /**
     * Start the Gmail content observer once all event sources are registered.
     */
    private void checkStartObservers() {
        // Don't start observing while any source is still unregistered
        ArrayList<Long> registeredSources = NotificationUtil.getSourceIds(this);
        // For example, ids [3, -1] return at once with no observer. An empty list passes the check
        // and registers the observer. A later onRegisterResult(true) runs the check again.
        for (Long sourceId : registeredSources) {
            if (sourceId == -1) {
                return;
            }
        }

        // Keeps a single registration even though this method runs from both onCreate and
        // onRegisterResult.
        if (mGmailContentObserver == null) {
            mGmailContentObserver = new GmailContentObserver(mHandler);

            // Passing true also reports changes to URIs below the gmail-ls authority, not only the
            // root URI.
            getContentResolver().registerContentObserver(Uri.parse("content://gmail-ls/"),
                    true, mGmailContentObserver);
            // Fires the observer once at registration, so a refresh follows without waiting for a
            // provider change.
            mGmailContentObserver.dispatchChange(true);
        }
    }

    @Override
    protected void onViewEvent(Intent intent) {

        // Missing extras fall back to null or -1; viewInPhone then rejects an event id of -1.
        String action = intent.getStringExtra("action");
        int eventId = intent.getIntExtra("event_id", -1);
        int sourceId = intent.getIntExtra("source_id", -1);

        // Only the action_1 action is handled; any other value is ignored.
        if ("action_1".equals(action)) {
            viewInPhone(eventId, sourceId);
        }
    }

    @Override
    public void onRegisterResult(final boolean result) {
        Dbg.d("onRegistrationResult: " + result);
        // The refresh is requested first, then the observer check runs again now that sources are
        // registered.
        if (result) {
            Dbg.d("Sending initial refresh intent");
            // Immediately request a refresh after registration.
            Intent refreshIntent = new Intent();
            refreshIntent.setComponent(new ComponentName(GmailService.this, GmailPluginService.class));
            refreshIntent.setAction(ServiceIntentCmd.ACTION_REFRESH_GMAIL_REQUEST);
            startService(refreshIntent);
            checkStartObservers();
        } else {
            Dbg.d("Registration failed");
        }
    }

    @Override
    protected RegistrationInformation getRegistrationInformation() {
        return new GmailRegistrationInformation(this);
    }

    @Override
    protected boolean keepRunningWhenConnected() {
        return true;
    }

    @Override
    public WidgetExtension createWidgetExtension(String hostAppPackageName) {
        // Each widget gets its own Handler and the widget_no_events string resource id.
        return new GmailWidgetExtension(
                this, new Handler(), hostAppPackageName, R.string.widget_no_events);
    }

    @Override
    protected void onRefreshRequest() {
        Intent refreshIntent = new Intent();
        refreshIntent.setComponent(new ComponentName(GmailService.this, GmailPluginService.class));
        refreshIntent.setAction(ServiceIntentCmd.ACTION_REFRESH_GMAIL_REQUEST);
        startService(refreshIntent);
    }

    /**
     * Opens the Gmail application, or the preferences for the no-feeds source,
     * for the selected event.
     *
     * @param eventId The event ID to view.
     * @param sourceId The source ID of the event.
     */
    public void viewInPhone(int eventId, int sourceId) {
        // -1 is the default onViewEvent uses when event_id is missing, so nothing is opened.
        if (eventId == -1) {
            Dbg.d("viewInPhone failed, invalid event id");
            return;
        } else {
            String extensionSpecificId = NotificationUtil.getExtensionSpecificId(GmailService.this, sourceId);

            // An unresolved source id is only logged; nothing is opened.
            if (extensionSpecificId == null) {
                Dbg.e("viewInPhone: extensionSpecificId == null for sourceId: " + sourceId);
                return;
            } else {

                // An event from the no-feeds source opens the preferences instead of mail.
                // NEW_TASK is required to start an activity from a service context.
                if (GmailExtension.SOURCE_ID_NO_FEEDS.equals(extensionSpecificId)) {
                    // Respond by opening the preferences
                    Intent gmintent = new Intent(GmailService.this, GmailPreferenceActivity.class);
                    gmintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(gmintent);
                    return;
                }

                String friendKey = NotificationUtil.getFriendKey(this,
                        eventId);

                // Only a friend key that contains "gmail.com" opens the app. A null key or one
                // without that string only gets a debug log.
                if (friendKey == null || !friendKey.contains("gmail.com")) {
                    Dbg.d("viewInPhone, unknown friendkey, " + friendKey);
                } else {

                    try {
                        /**
                         * This is the normal way to open gmail application.
                         */
                        Intent gmintent = new Intent(Intent.ACTION_MAIN);
                        gmintent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // Tries the explicit launcher component first. If it is missing, the catch
                        // below retries with ACTION_VIEW on ConversationListActivity. If that also
                        // fails, it logs an error and gives up.
                        gmintent.setClassName("com.google.android.gm",
                                "com.google.android.gm.ConversationListActivityGmail");
                        gmintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(gmintent);
                    } catch (ActivityNotFoundException ex) {
                        Dbg.d("Failed to open gmail application. Trying old solution");
                        try {
                            /**
                             * Fall back to the VIEW action using ConversationListActivity.
                             */
                            Intent gmintent = new Intent(Intent.ACTION_VIEW);
                            gmintent.setClassName("com.google.android.gm",
                                    "com.google.android.gm.ConversationListActivity");
                            gmintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(gmintent);
                        } catch (ActivityNotFoundException ex2) {
                            Dbg.e("Failed to open gmail application", ex2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Content observer class for the Gmail provider.
     */
    public class GmailContentObserver extends DelayedContentObserver {
        /**
         * Create new instance of the content observer.
         *
         * @param handler The handler to use.
         */
        public GmailContentObserver(Handler handler) {
            // Hands the service's handler and GMAIL_PROVIDER_DELAY to the DelayedContentObserver
            // constructor.
            super(handler, GMAIL_PROVIDER_DELAY);
        }

        @Override
        public void onChangeDelayed() {
            Dbg.d("Change occured in Gmail provider.");
            Intent refreshIntent = new Intent();
            refreshIntent.setComponent(new ComponentName(GmailService.this, GmailPluginService.class));
            refreshIntent.setAction(ServiceIntentCmd.ACTION_REFRESH_GMAIL_REQUEST);
            startService(refreshIntent);
        }
    }

}
