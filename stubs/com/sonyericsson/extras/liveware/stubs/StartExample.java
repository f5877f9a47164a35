/*
 * The start example: it does the watch host's part in starting the extension, and no more. It
 * installs the host stand-in, lists one watch host app, sends the host's registration request,
 * runs the services that this starts (Robolectric only records them), opens the settings as the
 * host does and prints what the host then holds. Run: mvn test -Dtest=StartExample
 */
package com.sonyericsson.extras.liveware.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** The watch host app's package. */
    public static final String HOST_APP = "com.example.watchhost";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        register(app);

        Cursor extension = app.getContentResolver().query(Registration.Extension.URI, null, null,
                null, null);
        extension.moveToFirst();
        Intent settings = new Intent().setClassName(app.getPackageName(),
                extension.getString(extension.getColumnIndexOrThrow("configurationActivity")));
        settings.putExtra(Notification.Intents.EXTRA_SUPPORTS_HISTORY, true);
        Robolectric.buildActivity(Class.forName(settings.getComponent().getClassName())
                .asSubclass(Activity.class), settings).setup();
        extension.close();

        print(app, "Extension", Registration.Extension.URI);
        print(app, "API registrations", Registration.ApiRegistration.URI);
        print(app, "Sources", Notification.Source.URI);
        print(app, "Events", Notification.Event.URI);
    }

    /** Install the host with one watch host app, and let it ask the extension to register. */
    public static void register(Application app) throws Exception {
        HostProvider.install();
        addHostApp(app, 128, 110);
        Intent request = new Intent(Registration.Intents.EXTENSION_REGISTER_REQUEST_INTENT);
        request.setPackage(app.getPackageName());
        app.sendBroadcast(request);
        runStartedServices(app);
    }

    /** List a watch host app with its watch's widget size, as the host does. */
    public static void addHostApp(Application app, int widgetWidth, int widgetHeight) {
        ContentValues hostApp = new ContentValues();
        hostApp.put("packageName", HOST_APP);
        hostApp.put("widgetWidth", widgetWidth);
        hostApp.put("widgetHeight", widgetHeight);
        hostApp.put("notificationApiVersion", 1);
        hostApp.put("widgetApiVersion", 1);
        hostApp.put("controlApiVersion", 1);
        hostApp.put("sensorApiVersion", 1);
        app.getContentResolver().insert(Registration.HostApp.URI, hostApp);
    }

    /**
     * Run each service that has been started, and those they start, after the main looper has
     * delivered the broadcasts and delayed calls of the next few seconds. An IntentService works
     * on a thread of its own, as on a phone, while the main looper runs its callbacks, and then
     * stops.
     */
    public static void runStartedServices(Application app) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                // Each started intent gets a newly created service instance, whereas Android hands
                // a further start to an instance that is still running.
                IntentServiceController<? extends IntentService> controller = Robolectric
                        .buildIntentService(service.asSubclass(IntentService.class), intent).create();
                IntentService created = controller.get();
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent",
                        Intent.class);
                onHandleIntent.setAccessible(true);
                Intent work = intent;
                Thread worker = new Thread(() -> {
                    try {
                        // The work goes to onHandleIntent directly, so an override of
                        // onStartCommand or onStart in the service never runs here, unlike on
                        // Android, where IntentService reaches onHandleIntent through them on its
                        // own worker thread.
                        onHandleIntent.invoke(created, work);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                });
                worker.start();
                while (worker.isAlive()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    worker.join(10);
                }
                controller.destroy();
            } else {
                // The flags are always 0 and the startId always 1 here, while Android gives each
                // start of a running service the next startId.
                Robolectric.buildService(service.asSubclass(Service.class), intent).create()
                        .startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    private static void print(Application app, String title, android.net.Uri uri) {
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        System.out.println(title + ": " + DatabaseUtils.dumpCursorToString(cursor));
        cursor.close();
    }
}
