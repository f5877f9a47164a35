package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

/**
 * What an extension registers with the watch host.
 */
public abstract class RegistrationInformation {

    /**
     * @return The notification API version required, 0 if none.
     */
    public abstract int getRequiredNotificationApiVersion();

    /**
     * @return The widget API version required, 0 if none.
     */
    public abstract int getRequiredWidgetApiVersion();

    /**
     * @return The control API version required, 0 if none.
     */
    public abstract int getRequiredControlApiVersion();

    /**
     * @return The sensor API version required, 0 if none.
     */
    public abstract int getRequiredSensorApiVersion();

    /**
     * @return The extension's row of the host's extension table.
     */
    public abstract ContentValues getExtensionRegistrationConfiguration();

    /**
     * @return The rows of the extension's sources, each with its extension_specific_id.
     */
    public abstract ContentValues[] getSourceRegistrationConfigurations();

    /**
     * Check a watch's widget size.
     *
     * @param width The widget width in pixels.
     * @param height The widget height in pixels.
     * @return True if the extension can draw a widget of this size.
     */
    public abstract boolean isWidgetSizeSupported(int width, int height);
}
