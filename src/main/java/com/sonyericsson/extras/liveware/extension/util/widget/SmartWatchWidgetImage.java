/*
 * Holds one inflated smart_watch_widget layout whose text and icon the setters change in place.
 * getBitmap renders that view. The static draw renders any view at the widget size, and
 * NotificationWidgetExtension also uses it for its own layout.
 */
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.R;

/**
 * A widget-size image with an icon and a line of text.
 */
public class SmartWatchWidgetImage {

    private final Context mContext;

    private final View mView;

    /**
     * @param context The context.
     */
    public SmartWatchWidgetImage(Context context) {
        mContext = context;
        // Inflated once, so every setter call made before getBitmap shows in the image.
        mView = LayoutInflater.from(context).inflate(R.layout.smart_watch_widget, null);
    }

    public void setText(String text) {
        ((TextView)mView.findViewById(R.id.smart_watch_widget_custom_text_view)).setText(text);
    }

    public void setIconByResourceId(int resourceId) {
        ((ImageView)mView.findViewById(R.id.smart_watch_widget_icon)).setImageResource(resourceId);
    }

    public Bitmap getBitmap() {
        return draw(mContext, mView);
    }

    /**
     * Draw a view at the widget's size.
     *
     * @param context The context.
     * @param view The view.
     * @return The image.
     */
    static Bitmap draw(Context context, View view) {
        // Size comes from NotificationWidgetExtension's dimension resources, so every widget image
        // has the same pixel dimensions.
        int width = NotificationWidgetExtension.getSupportedWidgetWidth(context);
        int height = NotificationWidgetExtension.getSupportedWidgetHeight(context);
        // EXACTLY forces the view to the widget size whatever its layout parameters say. Measure
        // and layout must run before draw, or the view has no size to draw into.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // A fresh bitmap for each call. The view is drawn into it through a Canvas and returned to
        // the caller.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
