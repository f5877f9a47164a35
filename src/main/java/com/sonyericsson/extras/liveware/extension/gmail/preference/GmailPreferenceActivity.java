/*
 * Shows a settings screen that lists the device's Google accounts as checkboxes and turns each
 * toggle into a command for GmailPluginService: enabling starts authentication and disabling
 * deletes that account's feed. Authentication runs one account at a time. Keys wait in a queue
 * while mAuthenticationActive is set, and the queue advances when the service broadcasts that
 * authentication finished or an auth activity returns a result. The service talks back through a
 * broadcast receiver that lives from onCreate to onDestroy, so it keeps working while an auth
 * activity covers this screen. Mark-as-read and clear-history run in PerformTask, which is handed
 * over to the new instance across configuration changes.
 */
package com.sonyericsson.extras.liveware.extension.gmail.preference;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.extras.liveware.extension.gmail.GmailPluginService;
import com.sonyericsson.extras.liveware.extension.gmail.R;
import com.sonyericsson.extras.liveware.extension.gmail.utils.GmailAuthUtils;
import com.sonyericsson.extras.liveware.extension.gmail.utils.GmailDataStore;
import com.sonyericsson.extras.liveware.extension.gmail.utils.PluginConstants.ServiceIntentCmd;
import com.sonyericsson.extras.liveware.extension.util.Dbg;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Gmail preference activity.
 */
public class GmailPreferenceActivity extends PreferenceActivity {


    /** Open source attributes menu. */
    private static final int OPEN_SOURCE_ATTRIBUTES_ID = 1;

    /** Request authentication code. */
    private static final int REQUEST_AUTHENTICATE = 1000;

    /** Dialog id. */
    private static final int DIALOG_MARK_AS_READ = 1;
    /** Dialog id. */
    private static final int DIALOG_CLEAR_HISTORY = 2;
    /** Dialog id. */
    private static final int DIALOG_ERROR = 3;
    /** Dialog id. */
    private static final int DIALOG_PROGRESS_WORKING = 4;

    /** Task id. */
    private static final int TASK_MARK_AS_READ = 1;
    /** Task id. */
    private static final int TASK_CLEAR_HISTORY = 2;

    /**
     * At most one background task runs at a time, and null means none. The OK handlers create a
     * task only when this is null, and cancel or finishAsyncTaskTask reset it. It passes through
     * onRetainNonConfigurationInstance so that a recreated activity keeps the running task.
     */
    private PerformTask mPerformTask = null;

    /**
     * Set when an authenticate command is sent and cleared when the finish broadcast or the
     * activity result arrives. While it is set, newly enabled accounts wait in
     * mAuthenticationList.
     */
    private boolean mAuthenticationActive = false;
    /**
     * FIFO queue of account keys waiting for authentication. Duplicates are kept, so toggling the
     * same account on twice queues it twice.
     */
    private ArrayList<String> mAuthenticationList = new ArrayList<String>();
    private AccountManager mAccountManager;
    /**
     * Reloaded on every onResume by updateMailAccountPreferences.
     */
    private Account[] mAccounts;
    /**
     * Account key of the auth activity launched from the broadcast receiver. onActivityResult
     * reads it to know which checkbox and account the result belongs to, then sets it back to
     * null.
     */
    private String mAccountName;

    /**
     * The OnPreferenceChangeListener object, listening to changes of
     * checkbox selections and responding to it.
     */
    private Preference.OnPreferenceChangeListener mAccountPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        // Returning true lets the checkbox store the new value at once, so an enabled box shows as
        // checked before authentication ends. setPreferenceValue later sets it to the real
        // outcome.
        @Override
        public boolean onPreferenceChange(Preference preferences, Object newValue) {
            String key = preferences.getKey();
            // The cast holds because this listener is only attached to the CheckBoxPreference
            // objects built in updateMailAccountPreferences.
            boolean enabled = (Boolean) newValue;
            Dbg.d("clicked preference for account key = " + key + ", enabled: " + enabled);
            if (enabled) {
                sendAuthenticationRequest(key);
            } else {
                // The preference key is the account name, and the service receives it as the
                // source feed key of the feed to delete.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(GmailPreferenceActivity.this, GmailPluginService.class));
                intent.setAction(ServiceIntentCmd.ACTION_DELETE_GMAIL_SOURCE_FEED);
                intent.putExtra(ServiceIntentCmd.EXTRA_SOURCE_FEED_KEY, key);
                startService(intent);
            }
            return true;
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountManager = AccountManager.get(this);

        // Non-null only after a configuration change while a task was running. Pointing the task
        // at this instance lets its onPostExecute reach the live activity instead of the destroyed
        // one.
        final Object data = getLastNonConfigurationInstance();
        if (data != null) {
            mPerformTask = (PerformTask) data;
            mPerformTask.setActivity(this);
        }

        addPreferencesFromResource(R.xml.preferences);
        Preference preference =
                findPreference(getString(R.string.preference_key_clear));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDialog(DIALOG_CLEAR_HISTORY);
                return true;
            }
        });

        preference =
                findPreference(getString(R.string.preference_key_set_as_read));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDialog(DIALOG_MARK_AS_READ);
                return true;
            }
        });

        // When the launching intent shows no history support, both history entries are taken off
        // the screen, so their confirmation dialogs can't be opened.
        if (!ExtensionUtils.supportsHistory(getIntent())) {
            preference = findPreference(getString(R.string.preference_key_clear));
            getPreferenceScreen().removePreference(preference);
            preference = findPreference(getString(R.string.preference_key_set_as_read));
            getPreferenceScreen().removePreference(preference);
        }

        // The receiver is registered here and unregistered in onDestroy rather than tied to resume
        // and pause. This way the finish broadcast still arrives while the auth activity is in
        // front.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceIntentCmd.ACTION_INFORMATION);
        filter.addAction(ServiceIntentCmd.ACTION_START_AUTHENTICATION_ACTIVITY);
        filter.addAction(ServiceIntentCmd.ACTION_AUTHENTICATION_FINISHED);
        // Only senders holding the app's own signature permission reach the receiver.
        registerReceiver(mBroadCastReceiver, filter,
                "com.sonyericsson.extras.liveware.extension.gmail.permission.INTERNAL_BROADCAST", null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on every resume picks up accounts that were added or removed while the screen
        // was away.
        updateMailAccountPreferences();

        Dbg.d("onResume finished in " + toString());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this instance from a running task so the task no longer refers to the destroyed
        // activity.
        unregisterReceiver(mBroadCastReceiver);
        if (mPerformTask != null) {
            mPerformTask.setActivity(null);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Handed to the next instance and read back through getLastNonConfigurationInstance in
        // onCreate. It is null when no task runs.
        return mPerformTask;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_MARK_AS_READ:
                dialog = createMarkAsReadDialog();
                break;
            case DIALOG_CLEAR_HISTORY:
                dialog = createClearHistoryDialog();
                break;
            case DIALOG_ERROR:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.auth_error_title);
                builder.setMessage(R.string.auth_error_message);
                builder.setNeutralButton(android.R.string.ok, null);
                dialog = builder.create();
                break;
            case DIALOG_PROGRESS_WORKING:
                dialog = createProgressDialog();
                break;

            default:
                break;
        }
        return dialog;
    }

    private Dialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(GmailPreferenceActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.working));
        dialog.setCancelable(true);
        // Cancelling, for example with the back key, interrupts any running task and clears
        // mPerformTask so a new one can start. The same dialog is shown during authentication,
        // when mPerformTask is normally null, so cancelling there only closes the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mPerformTask != null) {
                    mPerformTask.cancel(true);
                    mPerformTask = null;
                }
            }
        });
        return dialog;
    }

    /**
     * Create dialog to confirm clearing the history. When user taps OK remove
     * all Gmail events.
     */
    private Dialog createClearHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GmailPreferenceActivity.this);
        builder.setMessage(R.string.preferences_clear_history_confirm_txt)
                .setPositiveButton(R.string.preferences_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The null check stops a second task from starting while one is still
                        // running.
                        if (mPerformTask == null) {
                            mPerformTask = new PerformTask(GmailPreferenceActivity.this);
                            mPerformTask.execute(TASK_CLEAR_HISTORY);
                        }
                    }
                })
                .setNegativeButton(R.string.preferences_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Create dialog to confirm that events read. When user taps OK mark all
     * events as read.
     */
    private Dialog createMarkAsReadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GmailPreferenceActivity.this);
        builder.setMessage(R.string.preferences_set_as_read_confirm_txt)
                .setPositiveButton(R.string.preferences_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Same guard as in the clear-history dialog: only one task runs at a time.
                        if (mPerformTask == null) {
                            mPerformTask = new PerformTask(GmailPreferenceActivity.this);
                            mPerformTask.execute(TASK_MARK_AS_READ);
                        }
                    }
                })
                .setNegativeButton(R.string.preferences_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }


    /**
     * Updates existing mail account preference categories with checkboxes for
     * indicating if feed is enabled or not.
     */
    void updateMailAccountPreferences() {
        // Clearing the category first keeps repeated resumes from adding the same checkbox twice.
        PreferenceCategory mailAccountPreferencesScreen =
                (PreferenceCategory) findPreference(getString(R.string.preference_key_select_google_account));

        mailAccountPreferencesScreen.removeAll();

        // Only accounts of the Google type are listed. An empty array leads to the toast and an
        // empty category.
        mAccounts = this.mAccountManager.getAccountsByType(GmailAuthUtils.GOOGLE_ACCOUNT_TYPE);

        if (mAccounts.length == 0) {
            Dbg.w("There are no Google accounts registered in phone");
            Toast.makeText(this, R.string.add_google_account_no_accounts, Toast.LENGTH_SHORT).show();
        } else {
            for (Account account : mAccounts) {

                String accountName = account.name;
                String accountType = account.type;
                Dbg.d("Got account name " + accountName
                        + ", and type " + accountType);
                CheckBoxPreference mailAccountPreference = new CheckBoxPreference(this);
                // The account name serves as the preference key, the title and the source feed key
                // sent to the service. So each account's checked state is stored under its own
                // name.
                mailAccountPreference.setKey(accountName);
                mailAccountPreference.setTitle(accountName);
                // The default applies only when nothing is stored yet for this key, so a new
                // account starts unchecked.
                mailAccountPreference.setDefaultValue(false);
                mailAccountPreference.setOnPreferenceChangeListener(mAccountPreferenceChangeListener);
                mailAccountPreferencesScreen.setEnabled(true);
                mailAccountPreferencesScreen.addPreference(mailAccountPreference);

            }
        }
    }

    /**
     * Send an intent to authenticate gmail account.
     *
     * @param sourceFeedKey the source feed key to authenticate against
     */
    private void sendAuthenticationRequest(String sourceFeedKey) {
        Dbg.d("sendAuthenticationRequest in  " + this);
        if (sourceFeedKey != null) {
            Dbg.d("Adding " + sourceFeedKey + " to authentication list");
            mAuthenticationList.add(sourceFeedKey);
        }
        if (mAuthenticationActive) {
            Dbg.d("Ongoing authentication request, returning");
        } else if (mAuthenticationList.size() > 0) {
            mAuthenticationActive = true;
            sourceFeedKey = mAuthenticationList.get(0);
            // Removing by value drops the first equal entry, which is the element just taken from
            // index 0.
            mAuthenticationList.remove(sourceFeedKey);
            Dbg.d("Sending authentication request for account: " + sourceFeedKey);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(this, GmailPluginService.class));
            intent.setAction(ServiceIntentCmd.ACTION_AUTHENTICATE_GMAIL_ACCOUNT);
            intent.putExtra(ServiceIntentCmd.EXTRA_SOURCE_FEED_KEY, sourceFeedKey);
            startService(intent);
            // The progress dialog stays up until the finish broadcast or onActivityResult removes
            // it.
            showDialog(DIALOG_PROGRESS_WORKING);
        } else {
            Dbg.d("No pending authentication requests found");
            Dbg.d("Sending refresh intent");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(this, GmailPluginService.class));
            intent.setAction(ServiceIntentCmd.ACTION_REFRESH_GMAIL_REQUEST);
            startService(intent);
        }
    }



    /** Finished AsyncTask task. */
    public void finishAsyncTaskTask() {
        // dismissDialog throws IllegalArgumentException if this activity never showed the progress
        // dialog. onPostExecute catches that.
        mPerformTask = null;
        dismissDialog(DIALOG_PROGRESS_WORKING);
    }


    /**
     * Handles three service actions: show an informational toast, launch an auth activity for
     * result, or record the outcome of an authentication.
     */
    private final BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Dbg.d("mBroadCastReceiver, intent == null");
            } else {
                String action = intent.getAction();
                Dbg.d("onReceive: " + action);
                if (action != null) {
                    if (ServiceIntentCmd.ACTION_INFORMATION.equals(action)) {
                        String message =
                                intent.getStringExtra(ServiceIntentCmd.EXTRA_MESSAGE);
                        if (TextUtils.isEmpty(message)) {
                            Dbg.d("mInformationBroadCastReceiver, TextUtils.isEmpty(message)");
                        } else {
                            showToast(message);
                        }
                    } else if (ServiceIntentCmd.ACTION_START_AUTHENTICATION_ACTIVITY.equals(action)) {
                        // The service supplies a ready intent to start. The account key is saved
                        // before launch because onActivityResult only gets the request code.
                        Intent authIntent =
                                intent.getParcelableExtra(ServiceIntentCmd.EXTRA_INTENT_BUNDLE);
                        mAccountName = intent.getStringExtra(ServiceIntentCmd.EXTRA_SOURCE_FEED_KEY);
                        // The intent is launched only when it points to another package's
                        // activity; anything else is logged and not launched.
                        if (isExternalActivityIntent(authIntent)) {
                            startActivityForResult(authIntent, REQUEST_AUTHENTICATE );
                        } else {
                            Dbg.w("Ignoring authentication intent that does not target an external activity");
                        }
                    } else if (ServiceIntentCmd.ACTION_AUTHENTICATION_FINISHED.equals(action)) {
                        String sourceFeedKey = intent.getExtras().getString(ServiceIntentCmd.EXTRA_SOURCE_FEED_KEY);
                        boolean success = intent.getBooleanExtra(ServiceIntentCmd.EXTRA_SUCCESS, false);
                        Dbg.d("Authentication finished, success: " + success);
                        // removeDialog also drops the cached dialog, so the next showDialog builds
                        // a fresh one.
                        removeDialog(DIALOG_PROGRESS_WORKING);
                        if (!success) {
                            showDialog(DIALOG_ERROR);
                        }
                        // A failed account ends up unchecked, while a successful one stays
                        // checked. Then the flag is cleared and the next queued account is
                        // started.
                        setPreferenceValue(sourceFeedKey, success);
                        mAuthenticationActive = false;
                        sendAuthenticationRequest(null);
                    }
                }
            }
        }
    };

    /**
     * Check that an intent resolves to an activity of another package and
     * drop any URI permission grants it carries.
     */
    private boolean isExternalActivityIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        // Clears the grant-URI flags so that launching the intent does not pass this app's URI
        // access to the target activity.
        intent.setFlags(intent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // Flags of 0 ask for the best matching activity. The result is null when nothing can
        // handle the intent.
        ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
        // True only for an activity in a different package, so an intent that resolves back into
        // this app is refused.
        return info != null && info.activityInfo != null
                && !getPackageName().equals(info.activityInfo.packageName);
    }

    private void showToast(CharSequence toastString) {
        Toast.makeText(GmailPreferenceActivity.this, toastString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Set the value of a preference based on the preference key.
     *
     * @param preferenceKey The preference key.
     * @param value The new value.
     */
    public void setPreferenceValue(String preferenceKey, boolean value) {
        // The key is an account name. A key with no preference, such as a removed account, or one
        // that is not a checkbox, is only logged.
        Preference preference = findPreference(preferenceKey);
        if ((preference != null) && (preference instanceof CheckBoxPreference)) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            Dbg.d("Setting preference with key " + preferenceKey + " to " + value);
            // setChecked stores the value without calling the change listener, so setting it to
            // true here does not start another authentication.
            checkBoxPreference.setChecked(value);
        } else {
            Dbg.d("Could not find checkbox preference with key " + preferenceKey);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Dbg.d("onActivityResult in " + toString());

        // Only REQUEST_AUTHENTICATE is handled and other request codes are ignored. On success the
        // service is told the account authenticated and the box is checked; any other result
        // unchecks it. Both paths then clean up the same way as the finish broadcast.
        switch (requestCode) {
            case REQUEST_AUTHENTICATE:
                if (resultCode == RESULT_OK) {
                    Dbg.d("onActivityResult: RESULT_OK");
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(this, GmailPluginService.class));
                    intent.setAction(ServiceIntentCmd.ACTION_ACCOUNT_AUTHENTICATION_OK);
                    intent.putExtra(ServiceIntentCmd.EXTRA_SOURCE_FEED_KEY, mAccountName);
                    startService(intent);
                    setPreferenceValue(mAccountName, true);
                }
                else {
                    Dbg.d("onActivityResult: result != RESULT_OK");
                    setPreferenceValue(mAccountName, false);
                }
                removeDialog(DIALOG_PROGRESS_WORKING);
                // Cleared before the queue moves on, so the next launch records its own account.
                mAccountName = null;
                mAuthenticationActive = false;
                sendAuthenticationRequest(null);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id set here is the one onMenuItemSelected compares against.
        menu.add(0, OPEN_SOURCE_ATTRIBUTES_ID, 0, R.string.GMA_ABOUT_OPEN_SOURCE_ATTRIBUTES_DIALOG_TITLE);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // The call falls through to super whether or not this item was picked.
        if (item.getItemId() == OPEN_SOURCE_ATTRIBUTES_ID) {
            showOpenSourceAttributions_dialog();
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Shows the open source attributes dialog.
     */
    public void showOpenSourceAttributions_dialog() {
        // Built fresh on each call instead of through onCreateDialog, so the activity neither
        // caches it nor restores it after rotation.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.about_open_source_attributions);
        dialog.setTitle(getApplicationContext().getString(R.string.GMA_ABOUT_OPEN_SOURCE_ATTRIBUTES_DIALOG_TITLE));
        TextView text = dialog.findViewById(R.id.openSourceAttributions_text);
        text.setText(getLicenseText());
        // Turns web addresses in the license text into tappable links.
        Linkify.addLinks(text, Linkify.WEB_URLS);

        Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Get the content of the licensetext as a string
     * @return
     *      The license text as a string
     */
    private String getLicenseText() {
        // Reads the raw license resource as UTF-8, one line at a time, adding a newline after
        // every line including the last. On an IOException reading stops and whatever text was
        // read so far is returned, which may be empty.
        InputStream fin = null;
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();
        String line = null;
        try {
            fin = getResources().openRawResource(R.raw.licensetext);
            reader = new BufferedReader(new InputStreamReader(fin, "utf-8"));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            // Do nothing
        } finally {
            // Closing the reader also closes the stream it wraps, so the later close of fin is a
            // harmless repeat.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) { /* ignore */ }
            }

            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignore) { /* ignore */ }
            }
        }
        return sb.toString();
    }

    /**
     * Class to perform the mark as read and clear history tasks
     * asynchronously.
     */
    private static class PerformTask extends AsyncTask<Integer, Integer, Boolean> {

        /**
         * The activity to report to. setActivity swaps it after a configuration change, and it is
         * set to null once the task has reported back.
         */
        private GmailPreferenceActivity mActivity = null;

        /**
         * AsyncTask to perform various task.
         *
         * @param activity The activity.
         */
        public PerformTask(GmailPreferenceActivity activity) {
            mActivity = activity;
        }

        /**
         * Set the activity associated with this task.
         *
         * @param activity The activity.
         */
        void setActivity(GmailPreferenceActivity activity) {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner shows before any work
            // begins.
            mActivity.showDialog(DIALOG_PROGRESS_WORKING);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Stays false for a missing or extra parameter or an unknown task id. onPostExecute
            // does not look at this status.
            boolean status = false;

            if (params != null && params.length == 1) {
                int task = params[0];
                switch (task) {
                    case TASK_MARK_AS_READ:
                        // Runs on a background thread and uses the activity only as a Context.
                        NotificationUtil.markAllEventsAsRead(mActivity);
                        status = true;
                        break;
                    case TASK_CLEAR_HISTORY:
                        // The clear time is stored before the events are deleted.
                        GmailDataStore.storeClearEventsTime(mActivity);
                        NotificationUtil.deleteAllEvents(mActivity);
                        status = true;
                        break;
                    default:
                        Dbg.d("PerformTask, not a valid task: " + task);
                        break;
                }
            }

            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            try {
                // finishAsyncTaskTask clears the activity's task reference and closes the spinner.
                // The IllegalArgumentException comes from dismissDialog when this activity never
                // showed the progress dialog.
                mActivity.finishAsyncTaskTask();
                // Clear activity after finishAsyncTaskTask() done so that
                // associated activity can remove task reference.
                mActivity = null;
            } catch (IllegalArgumentException e) {
                Dbg.w("onPostExecute Error", e);
                mActivity = null;
            }
        }
    }

}
