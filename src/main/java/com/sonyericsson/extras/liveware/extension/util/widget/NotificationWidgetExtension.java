/*
 * Keeps the host's widget image in step with the extension's newest event. onStartRefresh
 * registers an observer on the host's event URI, and each change it reports calls
 * updateWidget(false) on mHandler's thread. It then forces one first draw. updateWidget compares
 * the newest event with mShownEvent and, when they differ, renders it with getBitmap and sends it
 * through showBitmap. mShownEvent is the state shared between drawing and onTouch, which
 * broadcasts a view intent for whichever event was drawn last.
 */
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.R;

import java.io.InputStream;
import java.util.Date;

/**
 * A widget that shows the newest event of the extension, and follows the host's events while the
 * host shows it.
 */
public class NotificationWidgetExtension extends WidgetExtension {

    /**
     * The observer created in onStartRefresh delivers its onChange calls through this handler.
     */
    protected final Handler mHandler;

    protected final int mDefaultSourceIconResourceId;

    private final int mNoEventsTextResourceId;

    /**
     * Non-null only between onStartRefresh and onStopRefresh.
     */
    private ContentObserver mEventObserver = null;

    /** The event shown last, null for none. */
    private NotificationWidgetEvent mShownEvent = null;

    /**
     * @param context The context.
     * @param handler The handler that event changes are handled on.
     * @param hostAppPackageName The package of the host app that shows the widget.
     * @param extensionKey The extension's key.
     * @param noEventsTextResourceId The text shown when there is no event.
     * @param defaultSourceIconResourceId The icon shown for an event without a contact photo.
     */
    public NotificationWidgetExtension(Context context, Handler handler, String hostAppPackageName,
            String extensionKey, int noEventsTextResourceId, int defaultSourceIconResourceId) {
        super(context, hostAppPackageName, extensionKey);
        mHandler = handler;
        mNoEventsTextResourceId = noEventsTextResourceId;
        mDefaultSourceIconResourceId = defaultSourceIconResourceId;
    }

    /**
     * Pixel size taken from a dimension resource, and also the size SmartWatchWidgetImage.draw
     * renders at.
     */
    public static int getSupportedWidgetWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_widget_width);
    }

    public static int getSupportedWidgetHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_widget_height);
    }

    @Override
    public void onStartRefresh() {
        mEventObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                updateWidget(false);
            }
        };
        // The true argument makes changes to descendant URIs, such as single event rows, also
        // reach the observer.
        mContext.getContentResolver().registerContentObserver(Notification.Event.URI, true,
                mEventObserver);
        // Forced, so the host gets an image on every start even when the newest event equals the
        // one drawn before the last stop.
        updateWidget(true);
    }

    @Override
    public void onStopRefresh() {
        if (mEventObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mEventObserver);
            // Cleared so that a second stop without a start does nothing.
            mEventObserver = null;
        }
    }

    /**
     * Draw the widget and send it to the host.
     *
     * @param force True to redraw even when the newest event is the one shown.
     */
    public void updateWidget(boolean force) {
        NotificationWidgetEvent event = NotificationWidgetEvent.getNewest(mContext);
        // Without force, it returns when both the new and shown events are null or when the two
        // rows are equal. A change from an event to none, or the reverse, still redraws.
        if (!force && (event == null ? mShownEvent == null : event.equals(mShownEvent))) {
            return;
        }
        // Set before drawing, so a touch always refers to the event that was sent last.
        mShownEvent = event;
        showBitmap(getBitmap(event));
    }

    /**
     * Draw an event: sender, subject, time and the contact's photo or the source icon.
     *
     * @param event The event, null for the no-events image.
     * @return The image.
     */
    public Bitmap getBitmap(NotificationWidgetEvent event) {
        // With no event, the simpler icon-and-text image shows the no-events text and the default
        // icon.
        if (event == null) {
            SmartWatchWidgetImage image = new SmartWatchWidgetImage(mContext);
            image.setText(mContext.getString(mNoEventsTextResourceId));
            image.setIconByResourceId(mDefaultSourceIconResourceId);
            return image.getBitmap();
        }
        // Inflated without a parent; SmartWatchWidgetImage.draw measures and lays it out at the
        // widget size.
        View view = LayoutInflater.from(mContext).inflate(R.layout.smart_watch_notification_widget,
                null);
        ((TextView)view.findViewById(R.id.smart_watch_notification_widget_text_name))
                .setText(event.getName());
        ((TextView)view.findViewById(R.id.smart_watch_notification_widget_text_title))
                .setText(event.getTitle());
        ((TextView)view.findViewById(R.id.smart_watch_notification_widget_text_time))
                .setText(DateFormat.getTimeFormat(mContext).format(new Date(event.getPublishedTime())));
        ImageView background = (ImageView)view
                .findViewById(R.id.smart_watch_notification_widget_background);
        Bitmap photo = null;
        // A photo is looked up only when the event carries a contacts reference. A missing photo
        // stream, or data that does not decode, leaves photo null.
        if (event.getContactsReference() != null) {
            InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(
                    mContext.getContentResolver(), Uri.parse(event.getContactsReference()));
            photo = stream == null ? null : BitmapFactory.decodeStream(stream);
        }
        // With no photo, the background falls back to the default source icon.
        if (photo != null) {
            background.setImageBitmap(photo);
        } else {
            background.setImageResource(mDefaultSourceIconResourceId);
        }
        return SmartWatchWidgetImage.draw(mContext, view);
    }

    /**
     * Open the shown event on the phone, as the watch's view action does.
     */
    @Override
    public void onTouch(int type, int x, int y) {
        // Touches are ignored until an event has been drawn, including while the no-events image
        // is shown.
        if (mShownEvent == null) {
            return;
        }
        Intent intent = new Intent(Notification.Intents.VIEW_EVENT_INTENT);
        // Limited to this app's own package, so only its own receivers get the view request.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("action", "action_1");
        intent.putExtra("event_id", (int)mShownEvent.getEventId());
        intent.putExtra("source_id", (int)mShownEvent.getSourceId());
        mContext.sendBroadcast(intent);
    }
}
