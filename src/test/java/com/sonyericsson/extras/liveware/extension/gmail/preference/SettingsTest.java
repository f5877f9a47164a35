/*
 * Opens GmailPreferenceActivity the way the host does, with the history-support extra. It checks
 * the account list, sign-in, account removal and the two history actions, along with the
 * attributions menu and MonkeyTestActivity's button. setUp registers the extension, removes the
 * active network and makes AsyncTasks run inline, so a task started by a tap has finished once
 * that tap returns. Accounts and tokens come from addAccount, and results are read back from the
 * channel and event tables, the shared preferences, and the dialogs and activities Robolectric
 * records.
 */
package com.sonyericsson.extras.liveware.extension.gmail.preference;

import static com.sonyericsson.extras.liveware.extension.gmail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.gmail.MonkeyTestActivity;
import com.sonyericsson.extras.liveware.extension.gmail.R;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.stubs.StartExample;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, as the host (or MonkeyTestActivity) opens it, and what it starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        register();
        // The refresh that follows a sign-in stays off the network.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With Runnable::run as the executor, a paused AsyncTask runs on the calling thread at
        // once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static GmailPreferenceActivity open(boolean history) {
        // The history extra decides whether the clear and mark-read preferences are shown:
        // listsTheGoogleAccountsAsCheckboxes finds the clear preference missing when it is false
        // and present when it is true.
        Intent intent = new Intent(app(), GmailPreferenceActivity.class)
                .putExtra(Notification.Intents.EXTRA_SUPPORTS_HISTORY, history);
        // setup() takes the activity through create, start, resume and visible, so its list view
        // exists.
        return Robolectric.buildActivity(GmailPreferenceActivity.class, intent).setup().get();
    }

    /** Tap a preference in the settings list. */
    private static void tap(GmailPreferenceActivity activity, Preference preference) {
        // The preference's row is found by identity among the list items and clicked there, as a
        // user would; if it is not listed, nothing is clicked. Idling afterwards runs whatever the
        // click posted.
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CheckBoxPreference box(GmailPreferenceActivity activity, String account) {
        // Account checkboxes are looked up by the account name as key.
        return (CheckBoxPreference) activity.findPreference(account);
    }

    private static void addMail(String account, long time) {
        ContentValues values = new ContentValues();
        // Written straight into the host event table. friend_key starts with the account and a
        // space, which the untick test uses to tell the accounts' mails apart.
        values.put("sourceId", NotificationUtil.getSourceId(app(), "SOURCE_ID_GMAILS"));
        values.put("friend_key", account + " <" + time + "@mail>");
        values.put("publishedTime", time);
        values.put("readStatus", false);
        app().getContentResolver().insert(Notification.Event.URI, values);
    }

    /** Tap a history preference, check its question, answer OK and let the task finish. */
    private static void confirm(int key, int question) {
        // Always opens with history support, since only then do the two confirmation preferences
        // exist.
        GmailPreferenceActivity activity = open(true);
        tap(activity, activity.findPreference(activity.getString(key)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(question), shadowOf(dialog).getMessage().toString());
        // OK starts the task, which has run inline by the time the looper idles; the last dialog
        // shown must be closed by then.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void listsTheGoogleAccountsAsCheckboxes() throws Exception {
        // With no accounts, a toast says so and neither history preference is present.
        GmailPreferenceActivity activity = open(false);
        assertEquals(activity.getString(R.string.add_google_account_no_accounts),
                ShadowToast.getTextOfLatestToast());
        assertNull(activity.findPreference(activity.getString(R.string.preference_key_clear)));
        assertNull(activity.findPreference(activity.getString(R.string.preference_key_set_as_read)));

        addAccount("a@gmail.com", null);
        addAccount("b@gmail.com", null);
        // The account of type com.example is not listed; the two added through addAccount appear
        // in that order, unticked.
        shadowOf(AccountManager.get(app())).addAccount(
                new android.accounts.Account("c@example.com", "com.example"));
        activity = open(true);
        PreferenceCategory category = (PreferenceCategory) activity.findPreference(
                activity.getString(R.string.preference_key_select_google_account));
        assertEquals(2, category.getPreferenceCount());
        assertEquals("a@gmail.com", category.getPreference(0).getKey());
        assertEquals("b@gmail.com", category.getPreference(1).getKey());
        assertFalse(((CheckBoxPreference) category.getPreference(0)).isChecked());
        assertNotNull(activity.findPreference(activity.getString(R.string.preference_key_clear)));
    }

    @Test
    public void tickingAnAccountWithATokenStoresItsChannel() throws Exception {
        addAccount(ACCOUNT, TOKEN);
        GmailPreferenceActivity activity = open(true);
        // Another app's word that the sign-in went well doesn't reach the screen.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app().getPackageManager()).installPackage(other);
        app().createPackageContext(other.packageName, 0).sendBroadcast(new Intent(
                "com.sonyericsson.extras.liveware.extension.gmail.action.ACTION_AUTHENTICATION_FINISHED")
                .putExtra(EXTRA_KEY, ACCOUNT)
                .putExtra("com.sonyericsson.extras.liveware.extension.gmail.extra.EXTRA_SUCCESS", true));
        // Even after the looper runs, the box is still unticked, so only the tap below can store
        // the channel.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box(activity, ACCOUNT).isChecked());
        tap(activity, box(activity, ACCOUNT));
        // The tap starts a service, and running it stores the account's channel using the token
        // that is already there.
        StartExample.runStartedServices(app());
        assertEquals(List.of(ACCOUNT), channels());
        assertTrue(box(activity, ACCOUNT).isChecked());
        // Only the progress dialog, no error.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void tickingAnAccountThatNeedsConsentOpensItsSignIn() throws Exception {
        addAccount(ACCOUNT, null);
        // With no token and an authenticator for com.google, the tap asks for consent. A sign-in
        // activity is started for result, and no channel is stored until that result comes back.
        shadowOf(AccountManager.get(app())).addAuthenticator("com.google");
        GmailPreferenceActivity activity = open(true);
        ComponentName signIn = new ComponentName("com.google.android.gsf.login", "SignIn");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(signIn);
        // The sign-in component is registered with an ACTION_VIEW filter so the package manager
        // can resolve it.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(signIn,
                new IntentFilter(Intent.ACTION_VIEW));
        tap(activity, box(activity, ACCOUNT));
        StartExample.runStartedServices(app());
        ShadowActivity.IntentForResult signInRequest =
                shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(signInRequest);
        assertEquals(List.of(), channels());

        // Returning RESULT_OK and running the services finishes the sign-in, which stores the
        // channel and ticks the box.
        shadowOf(activity).receiveResult(signInRequest.intent, Activity.RESULT_OK, new Intent());
        StartExample.runStartedServices(app());
        assertEquals(List.of(ACCOUNT), channels());
        assertTrue(box(activity, ACCOUNT).isChecked());
    }

    @Test
    public void aFailedSignInShowsTheErrorAndClearsTheBox() throws Exception {
        // With no token and no authenticator, the sign-in fails: an error dialog shows the auth
        // error text, the box goes back to unticked and no channel is stored.
        addAccount(ACCOUNT, null);
        GmailPreferenceActivity activity = open(true);
        tap(activity, box(activity, ACCOUNT));
        StartExample.runStartedServices(app());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.auth_error_message),
                shadowOf(dialog).getMessage().toString());
        assertFalse(box(activity, ACCOUNT).isChecked());
        assertEquals(List.of(), channels());
    }

    @Test
    public void untickingAnAccountRemovesItsChannelAndEvents() throws Exception {
        for (String account : List.of("a@gmail.com", "b@gmail.com")) {
            addAccount(account, TOKEN);
            enableAccount(account);
            // Both names are 11 characters long, so both mails get the time 11000 ms; they differ
            // only in the account part of friend_key.
            addMail(account, account.length() * 1000L);
        }
        GmailPreferenceActivity activity = open(true);
        tap(activity, box(activity, "a@gmail.com"));
        StartExample.runStartedServices(app());
        assertEquals(List.of("b@gmail.com"), channels());
        assertEquals(1, events().size());
        assertTrue(events().get(0).getAsString("friend_key").startsWith("b@gmail.com "));

        tap(activity, box(activity, "b@gmail.com"));
        StartExample.runStartedServices(app());
        assertEquals(List.of(), channels());
        List<ContentValues> events = events();
        assertEquals(1, events.size());
        assertEquals(activity.getString(R.string.event_title_not_logged_in),
                events.get(0).getAsString("display_name"));
    }

    @Test
    public void clearHistoryDeletesTheEventsAndKeepsTheTime() throws Exception {
        // The mail is published a minute ahead. The time stored under last_clear_events must equal
        // the publishedTime of the last event returned, not the moment of clearing.
        addMail(ACCOUNT, System.currentTimeMillis() + 60000);
        long latest = events().get(events().size() - 1).getAsLong("publishedTime");
        confirm(R.string.preference_key_clear, R.string.preferences_clear_history_confirm_txt);
        assertEquals(List.of(), events());
        assertEquals(latest, PreferenceManager.getDefaultSharedPreferences(app()).getLong(
                app().getString(R.string.preference_key_last_clear_events), 0));
    }

    @Test
    public void markAllAsReadMarksEveryEvent() throws Exception {
        // The two mails plus the placeholder from register() make three events, and all of them
        // must be read after the confirmation.
        addMail(ACCOUNT, 1000);
        addMail(ACCOUNT, 2000);
        confirm(R.string.preference_key_set_as_read, R.string.preferences_set_as_read_confirm_txt);
        List<ContentValues> events = events();
        assertEquals(3, events.size());
        for (ContentValues event : events) {
            assertEquals(1, (int) event.getAsInteger("readStatus"));
        }
    }

    @Test
    public void menuShowsTheOpenSourceAttributions() throws Exception {
        GmailPreferenceActivity activity = open(true);
        // Menu item id 1 opens the attributions dialog. Its text must equal the raw licensetext
        // resource once both are trimmed, and OK closes the dialog.
        shadowOf(activity).clickMenuItem(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        InputStream raw = app().getResources().openRawResource(R.raw.licensetext);
        String license = new String(raw.readAllBytes(), StandardCharsets.UTF_8);
        TextView text = dialog.findViewById(R.id.openSourceAttributions_text);
        assertEquals(license.trim(), text.getText().toString().trim());
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void monkeyTestButtonOpensTheSettings() {
        MonkeyTestActivity monkey = Robolectric.buildActivity(MonkeyTestActivity.class).setup().get();
        // The button is the first child of the content view's root layout. Its intent must target
        // GmailPreferenceActivity and resolve through the package manager.
        ViewGroup content = monkey.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        Intent started = shadowOf(monkey).getNextStartedActivity();
        assertEquals(new ComponentName(app(), GmailPreferenceActivity.class), started.getComponent());
        assertNotNull(app().getPackageManager().resolveActivity(started, 0));
    }
}
