/*
 * Base of a host app's widget. Its start, stop and touch hooks do nothing until a subclass
 * overrides them. showBitmap is the one way an image reaches the host: it PNG-encodes the bitmap
 * and broadcasts it to the host package, tagged with the extension key.
 */
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.aef.widget.Widget;

import java.io.ByteArrayOutputStream;

/**
 * The widget of one watch host app. The extension service forwards the host's widget intents to
 * it, and it sends the host the widget's images.
 */
public class WidgetExtension {

    /**
     * Used to send the broadcasts.
     */
    protected final Context mContext;

    /**
     * Receives every image broadcast, so one instance serves exactly one host app.
     */
    protected final String mHostAppPackageName;

    /**
     * Sent with each image so the host can tell which extension the widget belongs to.
     */
    protected final String mExtensionKey;

    /**
     * @param context The context.
     * @param hostAppPackageName The package of the host app that shows the widget.
     * @param extensionKey The extension's key.
     */
    public WidgetExtension(Context context, String hostAppPackageName, String extensionKey) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
        mExtensionKey = extensionKey;
    }

    /**
     * Called when the host starts showing the widget.
     */
    public void onStartRefresh() {
    }

    /**
     * Called when the host stops showing the widget.
     */
    public void onStopRefresh() {
    }

    /**
     * Called when the user touches the widget.
     *
     * @param type The touch type.
     * @param x The x position.
     * @param y The y position.
     */
    public void onTouch(int type, int x, int y) {
    }

    /**
     * Send an image to the host as the widget.
     *
     * @param bitmap The image.
     */
    protected void showBitmap(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent(Widget.Intents.WIDGET_IMAGE_UPDATE_INTENT);
        // Restricted to the host's package so no other app receives the image.
        intent.setPackage(mHostAppPackageName);
        intent.putExtra(Registration.Intents.EXTRA_EXTENSION_KEY, mExtensionKey);
        intent.putExtra(Widget.Intents.EXTRA_WIDGET_IMAGE_DATA, png.toByteArray());
        mContext.sendBroadcast(intent);
    }
}
