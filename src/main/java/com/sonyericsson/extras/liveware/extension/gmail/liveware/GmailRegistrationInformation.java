/*
 * Supplies the data used to register with the accessory host. It reports the required API
 * versions: 1 for notifications and widgets, 0 for control and sensors. It builds the extension's
 * ContentValues, and the values for two sources, the no-feeds source and the mail source. A static
 * builder creates one source's values from any Context; the instance overload calls it with the
 * stored context. Widget sizes are accepted only when both dimensions exactly match
 * NotificationWidgetExtension's supported size.
 */
package com.sonyericsson.extras.liveware.extension.gmail.liveware;

import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.extras.liveware.extension.gmail.R;
import com.sonyericsson.extras.liveware.extension.gmail.preference.GmailPreferenceActivity;
import com.sonyericsson.extras.liveware.extension.util.Dbg;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.widget.NotificationWidgetExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * The Gmail registration information.
 */
public class GmailRegistrationInformation extends RegistrationInformation {

    /**
     * Never null after construction. It is used to resolve icon URIs, strings and the package
     * name.
     */
    final Context mContext;

    protected GmailRegistrationInformation(final Context context) {
        // Rejects a null context up front, so no later method has to check it.
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        mContext = context;
    }

    @Override
    public int getRequiredNotificationApiVersion() {
        return 1;
    }

    @Override
    public int getRequiredWidgetApiVersion() {
        return 1;
    }

    @Override
    public int getRequiredControlApiVersion() {
        return 0;
    }

    @Override
    public int getRequiredSensorApiVersion() {
        return 0;
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration() {

        // Each drawable resource id is turned into a URI string by ExtensionUtils; the three icons
        // are stored under different keys below.
        String extensionIcon = ExtensionUtils.getUriString(mContext, R.drawable.newman_gmail_extension_icn);
        String extensionIcon48 = ExtensionUtils.getUriString(mContext, R.drawable.costanza_gmail_extension_icn);
        String iconLargeUri = ExtensionUtils.getUriString(mContext, R.drawable.gmail_application_icn);
        String configurationText = mContext.getString(R.string.preference_activity_title);
        String name = mContext.getString(R.string.extension_name);

        ContentValues values = new ContentValues();
        values.put("configurationActivity", GmailPreferenceActivity.class.getName());
        values.put("configurationText", configurationText);
        values.put("extensionIconUri", extensionIcon);
        values.put("extension48PxIconUri", extensionIcon48);
        values.put("extension_key", GmailExtension.EXTENSION_KEY);
        values.put("iconLargeUri", iconLargeUri);
        values.put("name", name);
        // Reads the value from getRequiredNotificationApiVersion, so the registered value and the
        // reported requirement stay equal (both 1).
        values.put("notificationApiVersion", getRequiredNotificationApiVersion());
        values.put("packageName", mContext.getPackageName());

        return values;
    }

    @Override
    public ContentValues[] getSourceRegistrationConfigurations() {
        List<ContentValues> bulkValues = new ArrayList<ContentValues>();

        // The array keeps this order: the no-feeds source first, then the mail source.
        bulkValues.add(getSourceRegistrationConfiguration(GmailExtension.SOURCE_ID_NO_FEEDS));
        bulkValues.add(getSourceRegistrationConfiguration(GmailExtension.SOURCE_ID_GMAILS));

        return bulkValues.toArray(new ContentValues[bulkValues.size()]);
    }

    /**
     * Return the source registration configuration.
     *
     * @param context The context.
     * @param extensionSpecificId The extension specific id of the source.
     * @return The source registration configuration.
     */
    public static ContentValues getSourceRegistrationConfiguration(final Context context, String extensionSpecificId) {
        String iconUri1 = ExtensionUtils.getUriString(context, R.drawable.source_icon_1);
        String iconUri2 = ExtensionUtils.getUriString(context, R.drawable.source_icon_2);
        String iconUriBlackWhite = ExtensionUtils.getUriString(context, R.drawable.lance_gmail_extension_black_white_icn);
        String action1 = context.getString(R.string.action_event_1);
        String textToSpeech = context.getString(R.string.text_to_speech);

        ContentValues values = new ContentValues();
        values.put("action_1", action1);
        values.put("action_icon_1", ExtensionUtils.getUriString(context, R.drawable.actions_view_in_phone));
        values.put("enabled", 1);
        values.put("iconUri1", iconUri1);
        values.put("iconUri2", iconUri2);
        values.put("iconUriBlackWhite", iconUriBlackWhite);
        // Stamped with the current wall-clock time in milliseconds, so two calls produce different
        // updateTime values.
        values.put("updateTime", System.currentTimeMillis());
        // Can be null when the id is null or not one of the two known source ids.
        values.put("name", getSourceName(context, extensionSpecificId));
        values.put("extension_specific_id", extensionSpecificId);
        values.put("packageName", context.getPackageName());
        values.put("textToSpeech", textToSpeech);
        values.put("color", GmailExtension.BAR_COLOR);

        return values;

    }

    /**
     * Maps a source id to its display name. Null gives an error log and returns null; an unknown
     * non-null id returns null without logging.
     */
    private static String getSourceName(final Context context, final String extensionSpecificId) {
        String name = null;
        if (extensionSpecificId == null) {
            Dbg.e("getSourceName: extensionSpecificId is null");
        } else if (GmailExtension.SOURCE_ID_NO_FEEDS.equals(extensionSpecificId)) {
            name = context.getString(R.string.source_name_information);
        } else if (GmailExtension.SOURCE_ID_GMAILS.equals(extensionSpecificId)) {
            name = context.getString(R.string.source_name);
        }

        return name;
    }

    /**
     * Return the source registration configuration.
     *
     * @param extensionSpecificId The extension specific id of the source.
     * @return The source registration configuration.
     */
    public ContentValues getSourceRegistrationConfiguration(String extensionSpecificId) {
        return getSourceRegistrationConfiguration(mContext, extensionSpecificId);
    }

    @Override
    public boolean isWidgetSizeSupported(int width, int height) {
        // Both dimensions must match exactly. For example, a matching width with any other height
        // returns false.
        return width == NotificationWidgetExtension.getSupportedWidgetWidth(mContext)
                && height == NotificationWidgetExtension.getSupportedWidgetHeight(mContext);
    }

}
