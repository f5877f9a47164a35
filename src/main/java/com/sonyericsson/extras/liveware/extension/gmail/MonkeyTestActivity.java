/*
 * Shows a single full-size button that launches this package's preference activity. The activity's
 * class name is built by joining the package name and a suffix. Clicking the button calls
 * startApp, which sends an explicit Intent to that component.
 */
package com.sonyericsson.extras.liveware.extension.gmail;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class MonkeyTestActivity extends Activity {

    private static final String APP_PACKAGE =
            "com.sonyericsson.extras.liveware.extension.gmail";
    private static final String PREFERENCE_ACTIVITY_SUFFIX = ".preference.GmailPreferenceActivity";
    private static final String BUTTON_TEXT = "GmailPreferenceActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(BUTTON_TEXT);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The suffix, not a full class name, is passed in; startApp adds the package name in front
        // of it when the button is clicked.
        layout.addView(createButton(PREFERENCE_ACTIVITY_SUFFIX, BUTTON_TEXT));
        setContentView(layout);
    }

    private View createButton(final String appToStart, String buttonLabel) {
        Button button = new Button(this);

        button.setText(buttonLabel);
        // Sets the text size in density-independent units, so the label keeps the same physical
        // size on different screens.
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startApp(APP_PACKAGE, appToStart);
            }
        });
        button.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        // Sets a fixed height in pixels after the fill-parent layout params have been applied.
        button.setHeight(150);
        return button;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startApp(String packageName, String appName) {
        Intent i = new Intent();
        // Joins package and suffix into the full class name, for example
        // "com.sonyericsson.extras.liveware.extension.gmail" plus
        // ".preference.GmailPreferenceActivity".
        i.setComponent(new ComponentName(packageName, packageName + appName));
        this.startActivity(i);
    }
}
