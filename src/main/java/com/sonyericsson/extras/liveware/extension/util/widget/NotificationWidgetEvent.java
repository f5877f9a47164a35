/*
 * Wraps one row of the host's event table and exposes the columns the widget draws. getNewest
 * sorts the extension's events newest first by publishedTime and copies only the first row into a
 * ContentValues. Equality and hash go by that whole copied row, so two reads of the same event
 * compare equal only until any of its columns changes.
 */
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

/**
 * The newest event of the extension, as the widget shows it.
 */
public class NotificationWidgetEvent {

    private final ContentValues mValues;

    private NotificationWidgetEvent(ContentValues values) {
        mValues = values;
    }

    /**
     * Read the newest event of the extension from the host.
     *
     * @param context The context.
     * @return The event, null if the extension has none.
     */
    public static NotificationWidgetEvent getNewest(Context context) {
        NotificationWidgetEvent event = null;
        Cursor cursor = NotificationUtil.queryEvents(context, null, null, null,
                "publishedTime desc limit 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                // The query has a null projection, so every column is copied, and equals later
                // compares all of them, readStatus included.
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                event = new NotificationWidgetEvent(values);
            }
            // A null cursor is treated like an empty one, and getNewest then returns null.
            cursor.close();
        }
        return event;
    }

    public long getEventId() {
        return mValues.getAsLong("_id");
    }

    public long getSourceId() {
        return mValues.getAsLong("sourceId");
    }

    public String getName() {
        return mValues.getAsString("display_name");
    }

    public String getTitle() {
        String title = mValues.getAsString("title");
        // Events without a title show their message, so a row with title null and message "Hi"
        // gives "Hi".
        return title != null ? title : mValues.getAsString("message");
    }

    public long getPublishedTime() {
        return mValues.getAsLong("publishedTime");
    }

    public String getContactsReference() {
        return mValues.getAsString("contacts_reference");
    }

    @Override
    public boolean equals(Object other) {
        // updateWidget relies on this comparison to skip redrawing an unchanged newest event.
        return other instanceof NotificationWidgetEvent
                && mValues.equals(((NotificationWidgetEvent)other).mValues);
    }

    @Override
    public int hashCode() {
        return mValues.hashCode();
    }
}
