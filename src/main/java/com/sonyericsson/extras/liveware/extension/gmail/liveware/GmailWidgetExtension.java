/*
 * Renders the Gmail notification widget and keeps it current while the host is refreshing.
 * Starting a refresh registers a content observer on the Gmail channel URI, and any change under
 * that URI redraws the widget. Stopping the refresh unregisters the observer. Touch handling and
 * bitmap rendering both first check whether any channel is stored in the database. With none
 * stored, a touch opens the preference screen and the bitmap shows a "no feeds" text with the
 * default icon instead of the superclass's event view.
 */
package com.sonyericsson.extras.liveware.extension.gmail.liveware;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Handler;

import com.sonyericsson.extras.liveware.extension.gmail.GmailFeedProvider;
import com.sonyericsson.extras.liveware.extension.gmail.GmailPluginService;
import com.sonyericsson.extras.liveware.extension.gmail.R;
import com.sonyericsson.extras.liveware.extension.gmail.preference.GmailPreferenceActivity;
import com.sonyericsson.extras.liveware.extension.util.widget.NotificationWidgetEvent;
import com.sonyericsson.extras.liveware.extension.util.widget.NotificationWidgetExtension;
import com.sonyericsson.extras.liveware.extension.util.widget.SmartWatchWidgetImage;

/**
 * The Gmail widget extension handles events received from the registered
 * content providers.
 */
class GmailWidgetExtension extends NotificationWidgetExtension {

    /** Reference to observer for the Gmail feed content provider. */
    private GmailFeedContentObserver mGmailFeedContentObserver = null;

    /** Reference to application context.**/
    private Context mContext = null;

    /**
     * Class for monitoring Gmail feed provider changes.
     */
    private class GmailFeedContentObserver extends ContentObserver {

        public GmailFeedContentObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange) {
            // Runs on the handler passed to the constructor, which is mHandler of the enclosing
            // widget.
            updateWidget(true);
        }
    }

    public GmailWidgetExtension(final Context context, final Handler handler, final String hostAppPackageName,
    		final int noEventsTextResourceid) {
        super(context, handler, hostAppPackageName, GmailExtension.EXTENSION_KEY,
        		noEventsTextResourceid, R.drawable.source_icon_1);
        mContext = context;
    }

    /**
     * Method for checking whether there is any active account.
     *
     * @return true, if active accounts, false otherwise
     */
    private boolean areAccountsActive() {
        // Queries the database for every channel on each call, so every touch and every bitmap
        // render does a query.
        return GmailPluginService.getAllChannelsFromDb(mContext).size() > 0;
    }

    @Override
    public void onStartRefresh() {
        super.onStartRefresh();

        mGmailFeedContentObserver = new GmailFeedContentObserver(mHandler);
        // The true argument also delivers changes for URIs below the channel URI.
        mContext.getContentResolver().registerContentObserver(
                GmailFeedProvider.CHANNEL_CONTENT_URI, true, mGmailFeedContentObserver);
    }

    @Override
    public void onStopRefresh() {
        super.onStopRefresh();

        // The null check makes a stop with no prior start, or a second stop, a no-op.
        if (mGmailFeedContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(
                    mGmailFeedContentObserver);
            // Clearing the field lets the next onStartRefresh register a fresh observer.
            mGmailFeedContentObserver = null;
        }
    }

    @Override
    public void onTouch(final int type, final int x, final int y) {
        if (areAccountsActive()) {
            super.onTouch(type, x, y);
        } else {
            // If no accounts are active open config activity.
            Intent viewIntent = new Intent(mContext, GmailPreferenceActivity.class);
            // The context here is not an activity, so the new activity needs its own task.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(viewIntent);
        }
    }

    @Override
    public Bitmap getBitmap(final NotificationWidgetEvent event) {
        Bitmap ret = null;

        if (areAccountsActive()) {
            ret = super.getBitmap(event);
        } else {
            SmartWatchWidgetImage icon = new SmartWatchWidgetImage(mContext);

            icon.setText(mContext.getString(R.string.widget_no_feeds));
            // Uses the default icon id held by the superclass.
            icon.setIconByResourceId(mDefaultSourceIconResourceId);
            ret = icon.getBitmap();
        }

        return ret;
    }

}
