/*
 * A base service that turns the host's intents into callbacks. onStartCommand matches the action,
 * then does one of four things: it registers, records the connection state, calls a view or
 * refresh hook, or passes widget start, touch and stop to one WidgetExtension per host app.
 * register writes the extension row, its notification sources, and one API row per suitable host
 * app through put, which updates a matching row or inserts a new one. After each command the
 * service stops itself unless a widget is running, or the watch is connected and the subclass asks
 * to stay up.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.aef.widget.Widget;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;

import java.util.HashMap;

/**
 * The base of an extension's service. It handles the intents the watch host sends, which the
 * extension's receiver forwards with their actions and extras.
 */
public abstract class ExtensionService extends Service {

    /** The extension's key, as registered with the host. */
    protected final String mExtensionKey;

    /** The running widgets, by host app package name. */
    private final HashMap<String, WidgetExtension> mWidgets = new HashMap<String, WidgetExtension>();

    /**
     * Holds the last value from a connection intent. A new service instance starts at false until
     * one arrives.
     */
    private boolean mConnected = false;

    /**
     * @param extensionKey The extension's key.
     */
    public ExtensionService(String extensionKey) {
        mExtensionKey = extensionKey;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the service goes straight
        // to the stop check.
        String action = intent == null ? null : intent.getAction();
        Dbg.d("ExtensionService: " + action);
        // Read for every action but used only by the widget branches. A missing extra gives a null
        // key, which HashMap accepts like any other.
        String hostAppPackageName = action == null ? null
                : intent.getStringExtra(Registration.Intents.EXTRA_HOST_APP_PACKAGE_NAME);
        if (Registration.Intents.EXTENSION_REGISTER_REQUEST_INTENT.equals(action)) {
            // register queries the host's providers on the service's main thread and reports its
            // result to onRegisterResult.
            onRegisterResult(register());
        } else if (Registration.Intents.ACCESSORY_CONNECTION_INTENT.equals(action)) {
            // A missing extra counts as disconnected.
            mConnected = intent.getBooleanExtra(Registration.Intents.EXTRA_CONNECTED, false);
            onConnectionChanged(mConnected);
        } else if (Notification.Intents.VIEW_EVENT_INTENT.equals(action)) {
            onViewEvent(intent);
        } else if (Notification.Intents.REFRESH_REQUEST_INTENT.equals(action)) {
            onRefreshRequest();
        } else if (Widget.Intents.WIDGET_START_REFRESH_IMAGE_INTENT.equals(action)) {
            // getWidget creates the widget on first use, so a touch that arrives before any start
            // still finds a widget.
            getWidget(hostAppPackageName).onStartRefresh();
        } else if (Widget.Intents.WIDGET_ONTOUCH_INTENT.equals(action)) {
            getWidget(hostAppPackageName).onTouch(
                    intent.getIntExtra(Widget.Intents.EXTRA_EVENT_TYPE, 0),
                    intent.getIntExtra(Widget.Intents.EXTRA_X_POS, 0),
                    intent.getIntExtra(Widget.Intents.EXTRA_Y_POS, 0));
        } else if (Widget.Intents.WIDGET_STOP_REFRESH_IMAGE_INTENT.equals(action)) {
            // The widget is removed before onStopRefresh runs. A package with no running widget is
            // ignored.
            WidgetExtension widget = mWidgets.remove(hostAppPackageName);
            if (widget != null) {
                widget.onStopRefresh();
            }
        }
        // For example, with no widgets, a connected watch and keepRunningWhenConnected true, the
        // service stays up; with no widgets and the watch disconnected, it stops.
        // stopSelf(startId) stops only if no newer start has arrived since this one.
        if (mWidgets.isEmpty() && !(mConnected && keepRunningWhenConnected())) {
            stopSelf(startId);
        }
        // Because the service is not sticky, the system does not restart it with a null intent
        // after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops every widget still running when the service is destroyed, then empties the map.
        for (WidgetExtension widget : mWidgets.values()) {
            widget.onStopRefresh();
        }
        mWidgets.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only handles start commands; it cannot be bound.
        return null;
    }

    /**
     * A lazy cache keyed by package: the factory runs at most once per package until a stop intent
     * removes the entry.
     */
    private WidgetExtension getWidget(String hostAppPackageName) {
        WidgetExtension widget = mWidgets.get(hostAppPackageName);
        if (widget == null) {
            widget = createWidgetExtension(hostAppPackageName);
            mWidgets.put(hostAppPackageName, widget);
        }
        return widget;
    }

    /**
     * Write the extension, its sources and its API registrations into the host's providers.
     *
     * @return True if the host took them all.
     */
    private boolean register() {
        RegistrationInformation info = getRegistrationInformation();
        ContentResolver resolver = getContentResolver();
        try {
            // The extension row is matched by its key. Registering again updates that row and
            // keeps its id, which the API rows refer to.
            long extensionId = put(Registration.Extension.URI, "extension_key = ?", new String[] {
                mExtensionKey
            }, info.getExtensionRegistrationConfiguration());
            // Each source is matched by this package and its extension_specific_id, so registering
            // again updates it rather than adding a second row.
            for (ContentValues source : info.getSourceRegistrationConfigurations()) {
                put(Notification.Source.URI, "packageName = ? AND extension_specific_id = ?",
                        new String[] {
                                getPackageName(), source.getAsString("extension_specific_id")
                        }, source);
            }
            Cursor hostApps = resolver.query(Registration.HostApp.URI, null, null, null, null);
            // A null cursor returns false. The extension and source rows already written stay in
            // the host's providers.
            if (hostApps == null) {
                return false;
            }
            try {
                while (hostApps.moveToNext()) {
                    String hostApp = hostApps.getString(hostApps.getColumnIndexOrThrow("packageName"));
                    // A host app below any required API version gets no API row in this pass. For
                    // example, a requirement of 1 against a host at 0 skips it, and rows written
                    // for it earlier are left as they are.
                    if (version(hostApps, "notificationApiVersion") < info.getRequiredNotificationApiVersion()
                            || version(hostApps, "widgetApiVersion") < info.getRequiredWidgetApiVersion()
                            || version(hostApps, "controlApiVersion") < info.getRequiredControlApiVersion()
                            || version(hostApps, "sensorApiVersion") < info.getRequiredSensorApiVersion()) {
                        continue;
                    }
                    // The width and height are read as ints in the same way as the versions. The
                    // extension's own rule decides whether it fits.
                    boolean widget = info.isWidgetSizeSupported(version(hostApps, "widgetWidth"),
                            version(hostApps, "widgetHeight"));
                    ContentValues api = new ContentValues();
                    api.put("extensionId", extensionId);
                    api.put("hostAppPackageName", hostApp);
                    api.put("notificationApiVersion", info.getRequiredNotificationApiVersion());
                    // When the size is not supported, the widget version is registered as 0 while
                    // the other three versions stay as required.
                    api.put("widgetApiVersion", widget ? info.getRequiredWidgetApiVersion() : 0);
                    api.put("controlApiVersion", info.getRequiredControlApiVersion());
                    api.put("sensorApiVersion", info.getRequiredSensorApiVersion());
                    put(Registration.ApiRegistration.URI, "extensionId = ? AND hostAppPackageName = ?",
                            new String[] {
                                    String.valueOf(extensionId), hostApp
                            }, api);
                }
            } finally {
                hostApps.close();
            }
            // This line is also reached when no host app qualified. true then means only that
            // nothing failed.
            return true;
        } catch (SQLException e) {
            // Three kinds of failure end here: put's refused insert, a missing provider
            // permission, or a column missing for getColumnIndexOrThrow. Each is logged, and
            // register returns false.
            Dbg.e("Registration failed", e);
        } catch (SecurityException e) {
            Dbg.e("Registration failed", e);
        } catch (IllegalArgumentException e) {
            Dbg.e("Registration failed", e);
        }
        return false;
    }

    private static int version(Cursor cursor, String column) {
        // Throws IllegalArgumentException if the host table lacks the column; register catches it.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Update the row that matches the selection in place, or insert one.
     *
     * @return The row's id.
     */
    private long put(Uri uri, String selection, String[] selectionArgs, ContentValues values) {
        ContentResolver resolver = getContentResolver();
        // Only _id is fetched. If several rows match, the first one returned is the one updated.
        Cursor cursor = resolver.query(uri, new String[] {
            "_id"
        }, selection, selectionArgs, null);
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        if (id != -1) {
            // Updates by row id with no selection. The returned count is not checked, so the id
            // comes back either way.
            resolver.update(ContentUris.withAppendedId(uri, id), values, null, null);
            return id;
        }
        Uri row = resolver.insert(uri, values);
        if (row == null) {
            // A refused insert is turned into SQLException, so register's catch ends the whole
            // registration with false.
            throw new SQLException("The host refused " + uri);
        }
        return ContentUris.parseId(row);
    }

    /**
     * @return What the extension registers with the host.
     */
    protected abstract RegistrationInformation getRegistrationInformation();

    /**
     * Called when the registration has ended.
     *
     * @param success True if the host took the registration.
     */
    public void onRegisterResult(boolean success) {
    }

    /**
     * Called when the watch connects or disconnects.
     */
    protected void onConnectionChanged(boolean isConnected) {
    }

    /**
     * Called when the user asks the watch to show an event on the phone.
     *
     * @param intent The host's intent, with the action, event id and source id.
     */
    protected void onViewEvent(Intent intent) {
    }

    /**
     * Called when the host asks for the events to be refreshed.
     */
    protected void onRefreshRequest() {
    }

    /**
     * @return True if the service is to keep running while the watch is connected.
     */
    protected boolean keepRunningWhenConnected() {
        // By default the service stops after each command unless a widget is running.
        return false;
    }

    /**
     * Create the widget for one host app.
     *
     * @param hostAppPackageName The host app's package name.
     * @return The widget extension.
     */
    public abstract WidgetExtension createWidgetExtension(String hostAppPackageName);
}
