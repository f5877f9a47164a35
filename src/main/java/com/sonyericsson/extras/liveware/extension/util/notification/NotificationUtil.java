/*
 * Wraps the host's notification provider so an extension sees only its own data. Every event
 * query, update and delete goes through ownEvents. ownEvents first looks up this package's source
 * ids and builds a sourceId IN clause, then ANDs the caller's selection after it. All arguments
 * collect in one list, so the source ids come first, matching the order of the placeholders.
 * Source ids are fetched again on every call; nothing is cached.
 */
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

import java.util.ArrayList;

/**
 * Reads and writes this extension's own sources and events in the host's notification provider.
 * Every event call is limited to the events of this package's sources.
 */
public class NotificationUtil {

    /**
     * Query this extension's events.
     *
     * @return The cursor, null if the host gives none.
     */
    public static Cursor queryEvents(Context context, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // ownEvents fills args before toArray runs, because Java evaluates call arguments from
        // left to right.
        ArrayList<String> args = new ArrayList<String>();
        return context.getContentResolver().query(Notification.Event.URI, projection,
                ownEvents(context, selection, selectionArgs, args), args.toArray(new String[0]),
                sortOrder);
    }

    /**
     * Add an event.
     *
     * @return The uri of the new event, null if the host refused it.
     */
    public static Uri addEvent(Context context, ContentValues eventValues) {
        // Unlike the other event calls, this one applies no ownEvents filter; the values go to the
        // host exactly as given.
        return context.getContentResolver().insert(Notification.Event.URI, eventValues);
    }

    /**
     * Update this extension's events that match the selection.
     *
     * @return The number of events updated.
     */
    public static int updateEvents(Context context, ContentValues values, String selection,
            String[] selectionArgs) {
        ArrayList<String> args = new ArrayList<String>();
        return context.getContentResolver().update(Notification.Event.URI, values,
                ownEvents(context, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    /**
     * Delete this extension's events that match the selection.
     *
     * @return The number of events deleted.
     */
    public static int deleteEvents(Context context, String selection, String[] selectionArgs) {
        ArrayList<String> args = new ArrayList<String>();
        return context.getContentResolver().delete(Notification.Event.URI,
                ownEvents(context, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    /**
     * Delete all events of this extension.
     *
     * @return The number of events deleted.
     */
    public static int deleteAllEvents(Context context) {
        // A null selection leaves only the sourceId IN clause, so every event of this package's
        // sources is deleted.
        return deleteEvents(context, null, null);
    }

    /**
     * Delete all events of one source.
     *
     * @param extensionSpecificId The extension specific id of the source.
     * @return The number of events deleted.
     */
    public static int deleteAllEvents(Context context, String extensionSpecificId) {
        // An unknown source gives -1, so the clause becomes "sourceId IN (own ids) AND (sourceId =
        // ?)" with -1 as the last argument.
        return deleteEvents(context, "sourceId = ?", new String[] {
            String.valueOf(getSourceId(context, extensionSpecificId))
        });
    }

    /**
     * Mark all events of this extension as read.
     *
     * @return The number of events updated.
     */
    public static int markAllEventsAsRead(Context context) {
        ContentValues values = new ContentValues();
        values.put("readStatus", true);
        // Passing no selection applies the change to every event of every source this package
        // owns.
        return updateEvents(context, values, null, null);
    }

    /**
     * Get the id of one of this extension's sources.
     *
     * @param extensionSpecificId The extension specific id of the source.
     * @return The source id, -1 if the source is not registered.
     */
    public static long getSourceId(Context context, String extensionSpecificId) {
        String id = getString(context, Notification.Source.URI, "_id",
                "packageName = ? AND extension_specific_id = ?", new String[] {
                        context.getPackageName(), extensionSpecificId
                });
        // Long.parseLong throws NumberFormatException if the stored _id text is not a number.
        return id == null ? -1 : Long.parseLong(id);
    }

    /**
     * Get the ids of all this extension's sources.
     *
     * @return The source ids, empty if none is registered.
     */
    public static ArrayList<Long> getSourceIds(Context context) {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Filtered by package only, so the list holds every source of this extension, in the order
        // the host returns them.
        Cursor cursor = context.getContentResolver().query(Notification.Source.URI, new String[] {
            "_id"
        }, "packageName = ?", new String[] {
            context.getPackageName()
        }, null);
        // A null cursor gives an empty list, which leaves ownEvents with no source ids to match.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            cursor.close();
        }
        return ids;
    }

    /**
     * Get the extension specific id of one of this extension's sources.
     *
     * @return The extension specific id, null if the source is not this extension's.
     */
    public static String getExtensionSpecificId(Context context, long sourceId) {
        // The package filter means a source id from another package finds no row here and gives
        // null.
        return getString(context, Notification.Source.URI, "extension_specific_id",
                "packageName = ? AND _id = ?", new String[] {
                        context.getPackageName(), String.valueOf(sourceId)
                });
    }

    /**
     * Get the friend key of one of this extension's events.
     *
     * @return The friend key, null if the event has none or is not found.
     */
    public static String getFriendKey(Context context, long eventId) {
        ArrayList<String> args = new ArrayList<String>();
        // For example, own sources 3 and 4 and event 9 give "sourceId IN (?,?) AND (_id = ?)" with
        // args {3, 4, 9}.
        String selection = ownEvents(context, "_id = ?", new String[] {
            String.valueOf(eventId)
        }, args);
        return getString(context, Notification.Event.URI, "friend_key", selection,
                args.toArray(new String[0]));
    }

    private static String getString(Context context, Uri uri, String column, String selection,
            String[] selectionArgs) {
        String value = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[] {
            column
        }, selection, selectionArgs, null);
        if (cursor != null) {
            // Only the first row is read. An empty result or a null cursor leaves the value null.
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }

    /**
     * Limit a selection to the events of this extension's sources.
     *
     * @param args Filled with the selection's arguments.
     * @return The selection.
     */
    private static String ownEvents(Context context, String selection, String[] selectionArgs,
            ArrayList<String> args) {
        // With no sources, the loop adds nothing and the clause is "sourceId IN ()", which SQLite
        // treats as matching no rows.
        StringBuilder where = new StringBuilder("sourceId IN (");
        // Commas are placed by checking args.isEmpty, so args must be empty on entry; every caller
        // passes a new list.
        for (Long sourceId : getSourceIds(context)) {
            where.append(args.isEmpty() ? "?" : ",?");
            args.add(String.valueOf(sourceId));
        }
        where.append(")");
        // The caller's clause is wrapped in parentheses, so an OR inside it cannot widen the
        // sourceId limit. Its arguments follow the source ids, in the order of the ? marks.
        if (selection != null) {
            where.append(" AND (").append(selection).append(")");
            // Selection arguments are ignored when the selection is null.
            if (selectionArgs != null) {
                for (String arg : selectionArgs) {
                    args.add(arg);
                }
            }
        }
        return where.toString();
    }
}
