/*
 * Stand-in for the watch host app's content providers (not part of this project): a plain SQLite
 * store of what the extension writes, for the notification and registration authorities that
 * aef/ names. It answers queries with SQL and adds no rules of its own.
 */
package com.sonyericsson.extras.liveware.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;

import org.robolectric.Robolectric;

public class HostProvider extends ContentProvider {

    private static final String[] TABLES = {
            "CREATE TABLE extension (_id INTEGER PRIMARY KEY AUTOINCREMENT, extension_key TEXT,"
                    + " configurationActivity TEXT, configurationText TEXT, extensionIconUri TEXT,"
                    + " extension48PxIconUri TEXT, iconLargeUri TEXT, name TEXT,"
                    + " notificationApiVersion INTEGER, packageName TEXT)",
            "CREATE TABLE host_application (_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT,"
                    + " widgetWidth INTEGER, widgetHeight INTEGER, notificationApiVersion INTEGER,"
                    + " widgetApiVersion INTEGER, controlApiVersion INTEGER, sensorApiVersion INTEGER)",
            "CREATE TABLE api_registration (_id INTEGER PRIMARY KEY AUTOINCREMENT, extensionId INTEGER,"
                    + " hostAppPackageName TEXT, notificationApiVersion INTEGER,"
                    + " widgetApiVersion INTEGER, controlApiVersion INTEGER, sensorApiVersion INTEGER)",
            "CREATE TABLE source (_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT,"
                    + " extension_specific_id TEXT, name TEXT, enabled INTEGER, color INTEGER,"
                    + " iconUri1 TEXT, iconUri2 TEXT, iconUriBlackWhite TEXT, action_1 TEXT,"
                    + " action_icon_1 TEXT, textToSpeech TEXT, updateTime INTEGER)",
            "CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, sourceId INTEGER,"
                    + " friend_key TEXT, display_name TEXT, title TEXT, message TEXT,"
                    + " publishedTime INTEGER, personal INTEGER, readStatus INTEGER,"
                    + " contacts_reference TEXT)"
    };

    private SQLiteOpenHelper mHelper;

    /**
     * Install the host's providers under both authorities, as the host app on a phone has them.
     */
    public static void install() {
        Robolectric.setupContentProvider(HostProvider.class, Notification.AUTHORITY);
        Robolectric.setupContentProvider(HostProvider.class, Registration.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "host.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL(table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table is the uri's first segment; a second one is a row id. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return DatabaseUtils.concatenateWhere(selection, "_id = ?");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
            uri.getLastPathSegment()
        });
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(uri.getPathSegments().get(0),
                projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(uri.getPathSegments().get(0), null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(uri.getPathSegments().get(0), values,
                where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(uri.getPathSegments().get(0),
                where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
