/*
 * Checks the widget images that GmailService sends to the host and what a touch on the widget
 * opens. setUp registers the extension, creates a single GmailService, runs the services started
 * so far, and sends the widget start intent. Every later host action is passed through deliver to
 * that same service with a rising start id. images() empties the broadcast log on each call, so a
 * result counts only images sent since the last call. addChannel and addMail change the feed and
 * event tables, which should trigger redraws.
 */
package com.sonyericsson.extras.liveware.extension.gmail.liveware;

import static com.sonyericsson.extras.liveware.extension.gmail.TestSupport.*;
import static com.sonyericsson.extras.liveware.extension.gmail.liveware.RegistrationTest.deliver;
import static com.sonyericsson.extras.liveware.extension.gmail.liveware.RegistrationTest.forwarded;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.aef.widget.Widget;
import com.sonyericsson.extras.liveware.extension.gmail.GmailFeedProvider;
import com.sonyericsson.extras.liveware.extension.gmail.preference.GmailPreferenceActivity;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.stubs.StartExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/** The watch widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Shared by every host() call in a test; mStartId gives each start command a new id.
     */
    private ServiceController<GmailService> mService;
    private int mStartId;

    @Before
    public void setUp() throws Exception {
        register();
        // One long-lived GmailService, as on a phone while the widget shows; the host's widget
        // intents reach it as ExtensionReceiver forwards them.
        mService = Robolectric.buildService(GmailService.class).create();
        // Runs the starts left by register and create, so the next forwarded() call finds the
        // receiver's forward at the head of the started-service queue instead of a leftover.
        StartExample.runStartedServices(app());
        host(Widget.Intents.WIDGET_START_REFRESH_IMAGE_INTENT);
    }

    private void host(String action) {
        // Every host intent names the host package, and images() asserts that images are sent back
        // to that package.
        mService.withIntent(deliver(new Intent(action).putExtra(
                Registration.Intents.EXTRA_HOST_APP_PACKAGE_NAME, StartExample.HOST_APP)))
                .startCommand(0, ++mStartId);
    }

    /** The images sent to the host since the last call, as PNG bytes. */
    private static List<byte[]> images() {
        // Idle first so broadcasts posted on the main looper are in the log; clearing it
        // afterwards makes the next call start from empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<byte[]> images = new ArrayList<byte[]>();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (Widget.Intents.WIDGET_IMAGE_UPDATE_INTENT.equals(sent.getAction())) {
                assertEquals(StartExample.HOST_APP, sent.getPackage());
                images.add(sent.getByteArrayExtra(Widget.Intents.EXTRA_WIDGET_IMAGE_DATA));
            }
        }
        shadowOf(app()).clearBroadcastIntents();
        return images;
    }

    private static void addChannel() {
        ContentValues channel = new ContentValues();
        // A channel row whose key is the account; the first test shows this changes the widget
        // from the no-feeds image to an event image.
        channel.put("key", ACCOUNT);
        app().getContentResolver().insert(GmailFeedProvider.CHANNEL_CONTENT_URI, channel);
    }

    private static void addMail() {
        // The mail is put on the Gmail source id as the host resolved it during registration.
        NotificationUtil.addEvent(app(), RegistrationTest.mail(
                NotificationUtil.getSourceId(app(), GmailExtension.SOURCE_ID_GMAILS)));
    }

    /**
     * NATIVE graphics mode draws real pixels, so the PNG can be decoded and its pixels sampled.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startSendsAnImageAndTheAccountListRedrawsIt() {
        List<byte[]> noFeeds = images();
        assertEquals(1, noFeeds.size());
        byte[] png = noFeeds.get(0);
        assertArrayEquals(new byte[] {(byte)0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals("128x110", image.getWidth() + "x" + image.getHeight());
        // The "No account selected" text, white along the bottom, below the icon.
        int textPixels = 0;
        // Rows 94 to 109 are the bottom 16 rows of the 110-pixel-high image. A pixel counts as
        // text when it is mostly opaque with red and blue above 200, that is near white, and more
        // than 20 such pixels means text was drawn.
        for (int y = 94; y < 110; y++) {
            for (int x = 0; x < 128; x++) {
                int pixel = image.getPixel(x, y);
                if (Color.alpha(pixel) > 128 && Color.red(pixel) > 200 && Color.blue(pixel) > 200) {
                    textPixels++;
                }
            }
        }
        assertTrue("no text in the image's bottom band", textPixels > 20);
        // With an account on, the widget shows the newest event instead of the no-feeds text.
        addChannel();
        List<byte[]> event = images();
        assertEquals(1, event.size());
        // The redraw after addChannel must differ byte for byte from the no-feeds image.
        assertFalse(Arrays.equals(png, event.get(0)));
    }

    @Test
    public void anEventAddedRedraws() {
        // Drains the start image from setUp, so only the redraw caused by the new event is
        // counted.
        images();
        addMail();
        assertEquals(1, images().size());
    }

    @Test
    public void touchWithoutAccountOpensTheSettings() {
        // No channel has been added, so a touch falls back to the settings screen.
        host(Widget.Intents.WIDGET_ONTOUCH_INTENT);
        assertEquals(GmailPreferenceActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void touchOnAShownMailOpensGmail() {
        addChannel();
        addMail();
        // Draining the images makes sure the widget has drawn the mail before the touch, so it has
        // an event to open.
        images();
        host(Widget.Intents.WIDGET_ONTOUCH_INTENT);
        // The widget sends the watch's view action to the app.
        mService.withIntent(forwarded()).startCommand(0, ++mStartId);
        assertEquals("com.google.android.gm/.ConversationListActivityGmail",
                shadowOf(app()).getNextStartedActivity().getComponent().flattenToShortString());
    }

    @Test
    public void afterStopChangesSendNoImages() {
        // The images() call after the stop intent clears anything sent up to then, so the final
        // count covers only the channel and mail changes.
        host(Widget.Intents.WIDGET_STOP_REFRESH_IMAGE_INTENT);
        images();
        addChannel();
        addMail();
        assertEquals(0, images().size());
    }
}
