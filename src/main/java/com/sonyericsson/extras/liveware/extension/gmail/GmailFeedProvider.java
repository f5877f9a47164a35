/*
 * Keeps enabled Gmail accounts as rows of one SQLite table and serves them through the content
 * resolver. sUriMatcher routes every call: the table uri selects all rows, and the table uri plus
 * a numeric id selects one. selectionFor and selectionArgsFor turn that id into an extra _id term,
 * so query, update and delete share one path. Each write that changes rows notifies the table uri,
 * and query registers every cursor on that same uri, so observers and open cursors learn of any
 * change.
 */
package com.sonyericsson.extras.liveware.extension.gmail;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider keeping the enabled Gmail accounts ("channels") in a small SQLite database.
 */
public class GmailFeedProvider extends ContentProvider {

    /** The authority, as declared in the manifest. */
    public static final String AUTHORITY =
            "com.sonyericsson.extras.liveware.extension.gmail.feedprovider";

    /** Uri of the channel table. Append a row id for a single channel. */
    public static final Uri CHANNEL_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channel");

    /**
     * Raising DATABASE_VERSION runs onUpgrade, which drops the table and loses every stored
     * channel.
     */
    private static final String DATABASE_NAME = "gmailfeed.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CHANNEL = "channel";

    /**
     * These are the codes sUriMatcher returns. Any other uri gives UriMatcher.NO_MATCH (-1).
     */
    private static final int MATCH_CHANNELS = 1;
    private static final int MATCH_CHANNEL_ID = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, TABLE_CHANNEL, MATCH_CHANNELS);
        // The # wildcard matches only numeric segments. A uri such as .../channel/abc therefore
        // gets NO_MATCH, and selectionFor throws.
        sUriMatcher.addURI(AUTHORITY, TABLE_CHANNEL + "/#", MATCH_CHANNEL_ID);
    }

    /**
     * Created in onCreate. The helper opens the database file only when first asked for a readable
     * or writable database.
     */
    private DatabaseHelper mDbHelper;

    /**
     * Creates the channel table on first use.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The columns are _id, key and title; Channel's link and items are not stored.
            // AUTOINCREMENT stops the ids of deleted rows from being handed out again.
            db.execSQL("CREATE TABLE " + TABLE_CHANNEL
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, title TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is no migration: any version change rebuilds the table empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // No disk access happens here. The database is opened on the first query or write.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // A table uri gives the dir type, and a row uri gives the item type. For example,
        // .../channel/3 gives vnd.android.cursor.item/vnd.AUTHORITY.channel; any other uri gives
        // null.
        switch (sUriMatcher.match(uri)) {
            case MATCH_CHANNELS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_CHANNEL;
            case MATCH_CHANNEL_ID:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_CHANNEL;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // selectionFor throws IllegalArgumentException for an unknown uri before the database is
        // opened.
        selection = selectionFor(uri, selection);
        selectionArgs = selectionArgsFor(uri, selectionArgs);
        Cursor cursor = mDbHelper.getReadableDatabase().query(TABLE_CHANNEL, projection,
                selection, selectionArgs, null, null, sortOrder);
        // The cursor is registered on the table uri, not the queried uri. A cursor over one row is
        // therefore told about changes to any row.
        cursor.setNotificationUri(getContext().getContentResolver(), CHANNEL_CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table uri accepts inserts; a uri such as .../channel/5 throws rather than
        // choosing the id.
        if (sUriMatcher.match(uri) != MATCH_CHANNELS) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        long id = mDbHelper.getWritableDatabase().insert(TABLE_CHANNEL, null, values);
        // SQLiteDatabase.insert returns -1 on failure. In that case the caller gets null and no
        // observer is notified.
        if (id < 0) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(CHANNEL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        selection = selectionFor(uri, selection);
        selectionArgs = selectionArgsFor(uri, selectionArgs);
        int count = mDbHelper.getWritableDatabase().update(TABLE_CHANNEL, values, selection,
                selectionArgs);
        // Observers are woken only when rows changed. An update that matches nothing returns 0
        // without a notification.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // On the table uri, a null selection deletes every row, because SQLiteDatabase.delete
        // treats a null where clause as all rows.
        selection = selectionFor(uri, selection);
        selectionArgs = selectionArgsFor(uri, selectionArgs);
        int count = mDbHelper.getWritableDatabase().delete(TABLE_CHANNEL, selection,
                selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /**
     * For a single channel uri, "_id = ?" is added after the given selection.
     *
     * @throws IllegalArgumentException for a uri outside the channel table
     */
    private static String selectionFor(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case MATCH_CHANNELS:
                return selection;
            case MATCH_CHANNEL_ID:
                // concatenateWhere wraps both parts in parentheses. For example, a caller
                // selection of "key = ?" on .../channel/5 becomes "(key = ?) AND (_id = ?)", and a
                // null selection becomes just "_id = ?".
                return DatabaseUtils.concatenateWhere(selection, "_id = ?");
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /**
     * For a single channel uri, the row id goes last, matching the "_id = ?" of selectionFor.
     */
    private static String[] selectionArgsFor(Uri uri, String[] selectionArgs) {
        // This must stay in step with selectionFor, whose added ? comes last. Every caller runs
        // selectionFor first, so an unknown uri has already thrown before this point.
        if (sUriMatcher.match(uri) != MATCH_CHANNEL_ID) {
            return selectionArgs;
        }
        // appendSelectionArgs takes a null first array. For example, .../channel/5 with args {a}
        // gives {a, 5}, and with null args gives {5}.
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
            uri.getLastPathSegment()
        });
    }

    private void notifyChange() {
        // The null observer argument excludes no observer. Every observer of the table uri and its
        // descendants is told, including the cursors registered in query.
        getContext().getContentResolver().notifyChange(CHANNEL_CONTENT_URI, null);
    }
}
