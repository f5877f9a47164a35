package com.sonyericsson.extras.liveware.extension.gmail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.gmail.liveware.GmailExtension;
import com.sonyericsson.extras.liveware.extension.gmail.oauth.OAuth2Authenticator;
import com.sonyericsson.extras.liveware.extension.gmail.parser.GmailParser;
import com.sonyericsson.extras.liveware.extension.gmail.utils.ContactUtil;
import com.sonyericsson.extras.liveware.extension.gmail.utils.GmailAuthUtils;
import com.sonyericsson.extras.liveware.extension.gmail.utils.GmailDataStore;
import com.sonyericsson.extras.liveware.extension.gmail.utils.PluginConstants.ServiceIntentCmd;
import com.sonyericsson.extras.liveware.extension.util.Dbg;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sun.mail.imap.IMAPSSLStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

/**
 * The Gmail plugin service.
 */
public class GmailPluginService extends IntentService {

    /** Timeout in MS for reading data from network. */
    public static final int SOCKET_TIMEOUT = 30000;
    /** Timeout in MS for connecting to the network. */
    public static final int CONNECTION_TIMEOUT = 30000;

    /**
     * Pause in ms before parseChannel retries after an authentication failure.
     */
    private static final long TIME_BETWEEN_REQUESTS = 1000;
    /**
     * Total tries of parseChannel, the first one included.
     */
    private static final int NBR_OF_REQUEST_ATTEMPTS = 3;

    /** Maximum bulks to insert into event stream DB */
    private static final int MAXBULKINSERT = 50;
    /** Delay in MS after each bulk insert into event stream DB. */
    private static final int BULK_INSERT_DELAY = 20;

    /**
     * ADD_ACCOUNT stores the channel and reports the outcome to the UI; UPDATE_INBOX fetches and
     * parses mail.
     */
    private enum AuthReason {
        ADD_ACCOUNT,
        UPDATE_INBOX
    };

    /**
     * Replaced on every connect, so these always refer to the account connected last.
     */
    private IMAPSSLStore mStore;
    private Folder mFolder;

    private GmailParser mGmailParser;
    private PowerManager.WakeLock mWakeLock;
    private AccountManagerFuture<Bundle> mAuthResultFuture;
    /**
     * State of one refresh pass across all channels.
     */
    private List<Channel> mChannelsToParse;
    private ArrayList<Channel> mParsedChannels;
    private int mParseChannelIndex;

    /**
     * Constructor
     */
    public GmailPluginService() {
        super("GmailPluginService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeImapStore();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A new parser is created for each intent.
        mGmailParser = new GmailParser(this);
        if (intent != null) {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running during network work. It is released in
            // finally for every action, even when an exception escapes.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GmailExtension.LOG_TAG);
            try {
                Dbg.d("onHandleIntent, Acquire wake lock");
                mWakeLock.acquire();
                String action = intent.getAction();
                Dbg.d("GmailPluginService: " + action);
                if (ServiceIntentCmd.ACTION_REFRESH_GMAIL_REQUEST
                        .equals(action)) {
                    Dbg.d("Refresh Gmail request.");
                    refreshGmailChannels();
                    checkInformationEvents();
                } else if (ServiceIntentCmd.ACTION_AUTHENTICATE_GMAIL_ACCOUNT
                        .equals(action)) {
                    String key = intent.getExtras().getString(
                            ServiceIntentCmd.EXTRA_SOURCE_FEED_KEY);
                    if (!TextUtils.isEmpty(key)) {
                        authenticateAccount(key);
                    } else {
                        Dbg.w("Invalid key: " + key);
                        sendFailureBroadcast(key);
                    }
                } else if (ServiceIntentCmd.ACTION_ACCOUNT_AUTHENTICATION_OK
                        .equals(action)) {
                    String key = intent.getExtras().getString(
                            ServiceIntentCmd.EXTRA_SOURCE_FEED_KEY);
                    if (!TextUtils.isEmpty(key)) {
                        // The new channel row must exist before checkInformationEvents, so the
                        // placeholder is removed.
                        addChannelToDB(key);
                        checkInformationEvents();
                    } else {
                        Dbg.w("Invalid key: " + key);
                        sendFailureBroadcast(key);
                    }
                } else if (ServiceIntentCmd.ACTION_DELETE_GMAIL_SOURCE_FEED
                        .equals(action)) {
                    String key = intent.getExtras().getString(
                            ServiceIntentCmd.EXTRA_SOURCE_FEED_KEY);
                    if (!TextUtils.isEmpty(key)) {
                        deleteEventsForChannel(key);
                        // The channel row must be gone before checkInformationEvents, which counts
                        // channel rows to decide on the placeholder.
                        deleteChannelFromDb(key);
                        Dbg.d("Deleted " + key);
                        checkInformationEvents();
                    } else {
                        Dbg.w("Invalid source key: " + key);
                    }
                } else if (ServiceIntentCmd.ACTION_ACCOUNTS_CHANGED
                        .equals(action)) {
                    int count = removeDeletedChannels();
                    Dbg.d("Deleted " + count + " accounts not found in AccountManager");
                } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                    updateNoFeedsEventsLocaleChanged();
                }
            } finally {
                try {
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                        Dbg.d("Wake lock released");
                    } else {
                        Dbg.d("Wakelock not held");
                    }
                } catch (RuntimeException e) {
                    Dbg.e("Failed to release wakelock", e);
                }
            }
        }
    }

    /**
     * Authenticate the given account and add if success.
     *
     * @param accountName The account name
     */
    private void authenticateAccount(String accountName) {
        Channel channel = new Channel();
        channel.setKey(accountName);
        Dbg.d("authenticateAccount, accountName: " + accountName);

        AccountManager accountManager = AccountManager.get(this);
        Account account = GmailAuthUtils.getAccountByName(this, accountManager, accountName);
        if (account != null) {
            invalidateToken(accountManager, accountName);
            getAuthenticationToken(accountManager, account, channel,
                    AuthReason.ADD_ACCOUNT, -1);
        } else {
            Dbg.w("Account: " + accountName + " not found, aborting");
        }
    }

    /**
     * Delete all events for the given channel
     *
     * @param key The channel/account to delete events for
     */
    private void deleteEventsForChannel(String key) {
        Dbg.d("clearing events for key " + key);
        // LIKE with key + "%" matches every friend_key that starts with the account name, since
        // friend keys have the form "<account> <link>".
        int eventCount = NotificationUtil.deleteEvents(this, "friend_key LIKE ?", new String[] {
                key + "%"
        });
        Dbg.d("Deleted " + eventCount + " events for " + key);
    }

    /**
     * Check and update information events
     */
    private void checkInformationEvents() {
        Dbg.d("checkInformationEvents");
        long sourceId = NotificationUtil.getSourceId(this,
                GmailExtension.SOURCE_ID_NO_FEEDS);
        String selection = "sourceId = " + sourceId;
        int channelCount = getChannelsFromDb(this, null, null).size();

        // The "no feeds" placeholder lives under its own source. It is removed once any channel
        // exists and added only when none do.
        if (eventExists(selection, null)) {
            if (channelCount > 0) {
                NotificationUtil.deleteAllEvents(this,
                        GmailExtension.SOURCE_ID_NO_FEEDS);
                Dbg.d("Deleted no feeds information event");
            }
        } else {
            if (channelCount == 0) {
                NotificationUtil.deleteAllEvents(this);
                // All events are cleared first. The placeholder is then added with notifyUser
                // false, which stores readStatus true, so it does not show as unread.
                addNoFeedsEvent(false);
            }
        }
    }

    /**
     * Add an "account not configured" event
     *
     * @param notifyUser If true, notify the user
     */
    private void addNoFeedsEvent(boolean notifyUser) {
        long sourceId = NotificationUtil.getSourceId(this,
                GmailExtension.SOURCE_ID_NO_FEEDS);
        String selection = "sourceId = " + sourceId;
        // This guard keeps at most one placeholder event.
        if (!eventExists(selection, null)) {
            ContentValues cv = new ContentValues();
            String message = getString(R.string.event_no_feeds_added);
            cv.put("display_name",
                    getString(R.string.event_title_not_logged_in));
            // True (read) when the user is not to be notified.
            cv.put("readStatus", !notifyUser);
            cv.put("message", message);
            cv.put("personal", 0);
            cv.put("publishedTime", System.currentTimeMillis());
            cv.put("sourceId", sourceId);

            NotificationUtil.addEvent(this, cv);
            Dbg.d("Added no feeds information event");
        }
    }

    /**
     * Update the "account not configured" event
     */
    private void updateNoFeedsEventsLocaleChanged() {
        long sourceId = NotificationUtil.getSourceId(this,
                GmailExtension.SOURCE_ID_NO_FEEDS);
        String selection = "sourceId = " + sourceId;
        int channelCount = getChannelsFromDb(this, null, null).size();
        // Only rewrites the text of an existing placeholder in the new locale, and only while no
        // channel is configured.
        if (eventExists(selection, null)) {
            if (channelCount == 0) {
                ContentValues cv = new ContentValues();
                String message = getString(R.string.event_no_feeds_added);
                cv.put("display_name",
                        getString(R.string.event_title_not_logged_in));
                cv.put("message", message);
                cv.put("readStatus", true);
                NotificationUtil.updateEvents(this, cv, selection, null);
            }
        }
    }

    /**
     * Add current channel to DB.
     *
     * @param key of the channel
     * @return Return The uri of the channel, null otherwise.
     */
    private Uri addChannelToDB(String key) {
        Uri uri = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver()
                    .query(GmailFeedProvider.CHANNEL_CONTENT_URI, null,
                            "key = ?", new String[] {
                                key
                            }, null);

            // Inserts only if no row has this key, so repeated calls do not duplicate the channel.
            // A null cursor inserts nothing and the method returns null.
            if (cursor != null && cursor.getCount() == 0) {
                ContentValues channelValues = new ContentValues();
                channelValues.put("key", key);
                uri = getContentResolver().insert(GmailFeedProvider.CHANNEL_CONTENT_URI,
                        channelValues);
                Dbg.d("Added " + key + " to active accounts");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri;
    }

    /**
     * Remove current channel from DB.
     *
     * @param key The key of the channel
     * @return The number of rows deleted.
     */
    private int deleteChannelFromDb(String key) {
        Cursor cursor = getContentResolver().query(GmailFeedProvider.CHANNEL_CONTENT_URI,
                new String[] {
                    "_id"
                }, "key=?", new String[] {
                    key
                }, null);
        int num = 0;
        // Only the first row with this key is deleted, by its _id.
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            Uri idUri = ContentUris.withAppendedId(GmailFeedProvider.CHANNEL_CONTENT_URI, id);
            num = getContentResolver().delete(idUri, null, null);
            Dbg.d("Deleted " + num + " channel with id " + id);
        }
        if (cursor != null) {
            cursor.close();
        }
        return num;
    }

    /**
     * Refresh all channels
     */
    private void refreshGmailChannels() {
        List<Channel> channelDbList = getAllChannelsFromDb(this);
        refreshChannels(channelDbList);
    }

    /**
     * Refresh the given channels
     *
     * @param channelDbList The list of channels that should be refreshed
     */
    private void refreshChannels(List<Channel> channelDbList) {

        if (!isConnected()) {
            Dbg.d("Could not connect to network.");
            return;
        }

        long sourceId = NotificationUtil.getSourceId(this,
                GmailExtension.SOURCE_ID_GMAILS);
        // -1 means the Gmail source is not registered. The refresh stops before any account is
        // touched.
        if (sourceId == -1) {
            Dbg.w("Gmail source not found in notification db! Cannot insert Gmail events");
            return;
        }

        Dbg.d("Refreshing all gmail accounts");

        // Channels whose account is gone from the phone are left out, so that the chain below
        // reaches the other accounts and the insert at its end.
        AccountManager accountManager = AccountManager.get(this);
        for (int i = channelDbList.size() - 1; i >= 0; i--) {
            if (GmailAuthUtils.getAccountByName(this, accountManager,
                    channelDbList.get(i).getKey()) == null) {
                channelDbList.remove(i);
            }
        }

        // Iteration state shared with handleAuthResult, which advances it as each account's token
        // arrives.
        mChannelsToParse = channelDbList;
        mParsedChannels = new ArrayList<Channel>();
        mParseChannelIndex = 0;
        // An empty channel list refreshes nothing and inserts nothing.
        if (mChannelsToParse.size() > 0) {
            // Start authentication of first channel
            Channel channel = mChannelsToParse.get(0);
            refreshChannel(channel, sourceId);
        }
    }

    /**
     * Refresh the given channel
     *
     * @param channel The channel
     * @param sourceId The source Id
     */
    private void refreshChannel(Channel channel, long sourceId) {
        String accountName = channel.getKey();
        Dbg.d("getAuthToken, accountName: " + accountName);

        AccountManager accountManager = AccountManager.get(this);
        Account account = GmailAuthUtils.getAccountByName(this, accountManager, accountName);
        if (account != null) {
            invalidateToken(accountManager, accountName);
            getAuthenticationToken(accountManager, account, channel,
                    AuthReason.UPDATE_INBOX, sourceId);
        } else {
            // refreshChannels leaves out channels without an account, so this is reached only
            // when the account goes during the refresh; the chain then ends here.
            Dbg.w("Account: " + accountName + " not found, aborting");
        }
    }

    /**
     * Invalidate authentication token
     *
     * @param accountManager The account manager
     * @param accountName The account name
     */
    private void invalidateToken(AccountManager accountManager, String accountName) {
        String accessToken = GmailAuthUtils.getAccessToken(this, accountName);

        Dbg.d("Invalidating auth token for account: " + accountName);
        // The cached token is invalidated and the stored copy cleared, so the getAuthToken call
        // that follows has to obtain a token again.
        accountManager.invalidateAuthToken(GmailAuthUtils.AUTH_TOKEN_TYPE, null);
        accountManager.invalidateAuthToken(GmailAuthUtils.GOOGLE_ACCOUNT_TYPE, accessToken);
        GmailAuthUtils.setAccessToken(this, accountName, null);
    }

    /**
     * Get authentication token from the givent account
     *
     * @param accountManager The account manager
     * @param account The account
     * @param channel The channel
     * @param authReason Why are we connecting
     * @param sourceId The source id
     */
    private void getAuthenticationToken(AccountManager accountManager, Account account,
            Channel channel, AuthReason authReason, long sourceId) {

        Dbg.d("getAuthenticationToken, accountName: " + account.name);

        // The callback is given a null handler, so AccountManager runs it on the main thread while
        // this worker thread blocks on the latch. The latch turns the asynchronous token request
        // into a sequential step.
        final CountDownLatch latch = new CountDownLatch(1);
        accountManager.getAuthToken(account, GmailAuthUtils.AUTH_TOKEN_TYPE, true,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Dbg.d("AccountManagerCallback run()");
                        mAuthResultFuture = future;
                        latch.countDown();
                    }
                }, null);
        Dbg.d("waitForAuthResult waiting");
        try {
            // An interrupt ends the wait early, possibly with mAuthResultFuture still null.
            // handleAuthResult then stops at its null check.
            latch.await();
        } catch (InterruptedException ex) {
            // Ignore
        }
        Dbg.d("waitForAuthResult done");

        handleAuthResult(account, channel, authReason, sourceId);
    }

    /**
     * Handle token result
     *
     * @param account The account
     * @param channel The channel
     * @param authReason Why are we getting the token?
     * @param sourceId The source id
     */
    private void handleAuthResult(Account account, Channel channel,
            AuthReason authReason, long sourceId) {

        if (mAuthResultFuture == null) {
            Dbg.e("mAuthResultFuture is null");
            return;
        }

        boolean exception = false;
        try {
            Bundle bundle = mAuthResultFuture.getResult();
            if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                // No token available, the user must authenticate
                if (authReason == AuthReason.ADD_ACCOUNT) {
                    Dbg.d("AccountManagerCallback: KEY_INTENT");

                    Intent authIntent = bundle.getParcelable(AccountManager.KEY_INTENT);
                    // The intent is not started here. It is broadcast, with FLAG_ACTIVITY_NEW_TASK
                    // removed, to whatever handles ACTION_START_AUTHENTICATION_ACTIVITY.
                    authIntent.setFlags(authIntent.getFlags()
                            & ~Intent.FLAG_ACTIVITY_NEW_TASK);

                    Intent intent = new Intent(
                            ServiceIntentCmd.ACTION_START_AUTHENTICATION_ACTIVITY);
                    intent.putExtra(ServiceIntentCmd.EXTRA_INTENT_BUNDLE,
                            authIntent);
                    intent.putExtra(ServiceIntentCmd.EXTRA_SOURCE_FEED_KEY,
                            account.name);
                    sendBroadcast(intent);
                }

            } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                // We got a token!
                Dbg.d("AccountManagerCallback: KEY_AUTHTOKEN");
                // Store the received token
                String accessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                GmailAuthUtils.setAccessToken(this, account.name, accessToken);

                if (authReason == AuthReason.ADD_ACCOUNT) {
                    // Add the account to internal DB
                    addChannelToDB(channel.getKey());

                    // Send message to UI that authentication is finished
                    Intent intent = new Intent(
                            ServiceIntentCmd.ACTION_AUTHENTICATION_FINISHED);
                    intent.putExtra(ServiceIntentCmd.EXTRA_SOURCE_FEED_KEY,
                            account.name);
                    intent.putExtra(ServiceIntentCmd.EXTRA_SUCCESS, true);
                    sendBroadcast(intent);

                } else if (authReason == AuthReason.UPDATE_INBOX) {
                    Channel parsedChannel = parseChannel(channel,
                            NBR_OF_REQUEST_ATTEMPTS, accessToken);

                    if (parsedChannel != null) {
                        // The parsed title is written only while the stored title is empty.
                        if (TextUtils.isEmpty(channel.getTitle())
                                && !TextUtils.isEmpty(parsedChannel.getTitle())) {
                            Uri idUri = ContentUris.withAppendedId(
                                    GmailFeedProvider.CHANNEL_CONTENT_URI, channel.getId());
                            ContentValues channelValues = new ContentValues();
                            channelValues.put("title", parsedChannel.getTitle());
                            int nbrUpdated = getContentResolver().update(idUri,
                                    channelValues, null, null);
                            Dbg.d("Updated channel " + nbrUpdated
                                    + " channel names");
                        }
                        mParsedChannels.add(parsedChannel);
                    }
                    // The index advances even when parsing returned null, so an account that
                    // failed to parse does not stop the remaining ones.
                    mParseChannelIndex++;
                    if (mParseChannelIndex < mChannelsToParse.size()) {
                        Dbg.d("Parsing next gmail account");
                        Channel nextChannel = mChannelsToParse.get(mParseChannelIndex);
                        // Channels are refreshed one after another by recursion. refreshChannel
                        // leads back into handleAuthResult for the next index, so stack depth
                        // grows with the number of channels, and the final branch below runs only
                        // in the innermost call.
                        refreshChannel(nextChannel, sourceId);
                    } else {
                        Dbg.d("Done parsing all gmail accounts");
                        insertToEventStream(mParsedChannels, sourceId);
                        for (Channel ch : mParsedChannels) {
                            if (ch.getItemList() != null) {
                                ch.getItemList().clear();
                            }
                        }
                        for (Channel ch : mChannelsToParse) {
                            if (ch.getItemList() != null) {
                                ch.getItemList().clear();
                            }
                        }
                        // Order matters here. New events are inserted first, then the table is
                        // trimmed to 30, then the events are reconciled with the server.
                        // updateEventsFromWatch reads mParsedChannels, so the lists may only be
                        // cleared after it.
                        deleteEvents(this);
                        updateEventsFromWatch();
                        mChannelsToParse.clear();
                        mParsedChannels.clear();
                    }
                }
            }

        } catch (OperationCanceledException e) {
            Dbg.e("Authentication was canceled", e);
            exception = true;
            // User canceled the authentication
        } catch (AuthenticatorException e) {
            Dbg.e("Authentication failed", e);
            exception = true;
        } catch (IOException e) {
            Dbg.e("IOException during authentication", e);
            exception = true;
        } finally {
            // Cleared on every path so a later call never consumes this result a second time.
            mAuthResultFuture = null;
        }
        // Only an account being added reports failure to the UI; refresh failures are only logged.
        if (exception && authReason == AuthReason.ADD_ACCOUNT) {
            Dbg.d("Sending failure broadcast");
            sendFailureBroadcast(account.name);
        }

        // Because handleAuthResult nests once per channel, this runs once for every channel
        // refreshed, innermost first.
        checkInformationEvents();
    }

    /**
     * Sends a broadcast indicating that an account could not be added.
     *
     * @param accountName The name of the account
     */
    private void sendFailureBroadcast(String accountName) {
        Intent intent = new Intent(
                ServiceIntentCmd.ACTION_AUTHENTICATION_FINISHED);
        intent.putExtra(ServiceIntentCmd.EXTRA_SOURCE_FEED_KEY, accountName);
        intent.putExtra(ServiceIntentCmd.EXTRA_SUCCESS, false);
        sendBroadcast(intent);
    }

    /**
     * Call to parse the messages of a channel. The function catches and handles most
     * exceptions that is thrown by the parser.
     *
     * @param channel The channel to parse.
     * @param nbrOfAttempts The number of attempts left on authentication failure
     * @param accessToken The access token of the account
     * @return The parsed channel, null otherwise.
     */
    private Channel parseChannel(Channel channel, int nbrOfAttempts, String accessToken) {
        Dbg.d("parseChannel begin");
        Channel parsedChannel = null;

        // A null channel or empty key returns null without connecting.
        if (channel != null && !TextUtils.isEmpty(channel.getKey())) {
            try {
                parsedChannel = mGmailParser.parseMessage(getMessages(channel.getKey(),
                        accessToken));
                if (parsedChannel != null) {
                    parsedChannel.setKey(channel.getKey());
                } else {
                    // A null parse result is reported to the UI as an information message ending
                    // in the account name.
                    sendInformationMessage(getString(R.string.information_unable_to_parse)
                            + channel.getKey());
                }
            } catch (IOException e) {
                Dbg.e("IO in GmailPluginService", e);
            } catch (IllegalStateException e) {
                Dbg.e("IllegalStateException in GmailPluginService", e);
            } catch (AuthenticationFailedException e) {
                Dbg.w("parseChannel:IOException", e);
                // nbrOfAttempts counts the tries left, this one included. With 3 there are up to
                // two retries, each after a one-second pause, all using the same access token.
                if (nbrOfAttempts > 1) {
                    Dbg.e("parseChannel failed, trying again in " + TIME_BETWEEN_REQUESTS
                            + " milliseconds");
                    try {
                        Thread.sleep(TIME_BETWEEN_REQUESTS);
                    } catch (InterruptedException ex) {
                        // An interrupt during the pause gives up without retrying.
                        return null;
                    }
                    parsedChannel = parseChannel(channel, nbrOfAttempts - 1, accessToken);
                } else {
                    Dbg.e("parseChannel failed " + e.getMessage());
                }
            } catch (MessagingException e) {
                Dbg.e("MessagingException in GmailPluginService", e);
            } catch (TimeoutException e) {
                Log.d(GmailExtension.LOG_TAG, "timeout excpetion: " + e.toString());
                e.printStackTrace();
            } finally {
                Dbg.d("parseChannel end");
            }
        }
        return parsedChannel;
    }

    /**
     * Send information as broadcast so that the UI activity can show a toast.
     *
     * @param message The message to send.
     */
    private void sendInformationMessage(String message) {
        Intent intent = new Intent(ServiceIntentCmd.ACTION_INFORMATION);
        intent.putExtra(ServiceIntentCmd.EXTRA_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Insert the list of channels to event stream
     *
     * @param channelList The channels
     * @param sourceId The source id
     */
    private int insertToEventStream(List<Channel> channelList, long sourceId) {
        Dbg.v("insertToEventStream start.");
        ContentResolver contentResolver = getContentResolver();
        ArrayList<ContentValues> eventstreamEventList = new ArrayList<ContentValues>();
        Dbg.d("channelList.size(): " + channelList.size());
        int numAdded = 0;

        long lastClearEventsTime = GmailDataStore.getClearEventsTime(this);

        for (Channel channel : channelList) {
            // The enabled flag is a preference keyed by account name and defaulting to false. A
            // channel with no stored flag is therefore removed from the channel table here, while
            // its events stay.
            if (!isChannelEnabled(channel)) {
                deleteChannelFromDb(channel.getKey());
                continue;
            }
            long lastInsertedEventTime = getLatestEventPublishedTime(this, channel.getKey());
            Dbg.d("Last published event time:" + lastInsertedEventTime + " for account: "
                    + channel.getKey());

            List<Item> itemList = channel.getItemList();
            if (itemList != null) {
                Dbg.d("itemList.size(): " + itemList.size() + " for account " + channel.getKey());
                for (Item item : itemList) {
                    // Items at or before the last clear time are dropped. Items exactly at the
                    // latest published time are kept and rely on the friend_key lookup below to
                    // avoid duplicates.
                    if (item.getTimeOfDate() <= lastClearEventsTime) {
                        Dbg.d("Skipping item since older than last clear: "
                                + item.getTimeOfDate());
                        continue;
                    } else if (item.getTimeOfDate() < lastInsertedEventTime) {
                        Dbg.d("Skipping item since older than last published event:"
                                + item.getTimeOfDate());
                        continue;
                    }

                    Cursor cursor = null;
                    try {
                        cursor = NotificationUtil
                                .queryEvents(this, new String[] {
                                    "friend_key"
                                },
                                        "friend_key = ?", new String[] {
                                            channel.getKey() + " " + item.getLink()
                                        },
                                        null);
                        // friend_key is "<account> <link>", the same form built in
                        // createContentValuesForEventStream. An existing row with that key means
                        // the item was inserted before.
                        if (cursor != null && cursor.getCount() == 0) {
                            // Add
                            eventstreamEventList.add(createContentValuesForEventStream(channel,
                                    item, sourceId));

                            numAdded++;
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // Flushes every 50 events, then pauses 20 ms. For example, 120 new items give
                    // inserts of 50, 50 and a final 20.
                    if (eventstreamEventList.size() >= MAXBULKINSERT) {
                        ContentValues[] bulkContentValues = eventstreamEventList
                                .toArray(new ContentValues[eventstreamEventList.size()]);
                        contentResolver
                                .bulkInsert(Notification.Event.URI, bulkContentValues);

                        Dbg.v("Bulkinsert: " + eventstreamEventList.size() + " events.");
                        eventstreamEventList.clear();
                        try {
                            Thread.sleep(BULK_INSERT_DELAY);
                        } catch (InterruptedException e) {
                            // Should not happen
                        }
                    }
                }

                // The remainder is flushed per channel, so the list is empty before the next
                // channel starts.
                if (eventstreamEventList.size() > 0) {
                    ContentValues[] bulkContentValues = eventstreamEventList
                            .toArray(new ContentValues[eventstreamEventList
                                    .size()]);
                    contentResolver
                            .bulkInsert(Notification.Event.URI, bulkContentValues);

                    Dbg.v("Bulkinsert final: "
                            + eventstreamEventList.size() + " events.");
                    eventstreamEventList.clear();
                }

            }
        }
        Dbg.v("insertToEventStream end.");
        return numAdded;
    }

    /**
     * Check is the given channel is enabled
     *
     * @param channel The channel
     * @return Return true if the channel is enabled, false otherwise.
     */
    private boolean isChannelEnabled(Channel channel) {
        String key = channel.getKey();
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key,
                false);
        Dbg.d("Channel: " + key + ", enabled: " + enabled);
        return enabled;
    }

    /**
     * Create contentValues for eventstream
     *
     * @param channel The channel.
     * @param item The item
     * @param sourceId The source id
     * @return The content values of the event
     */
    private ContentValues createContentValuesForEventStream(
            Channel channel, Item item, long sourceId) {
        ContentValues values = new ContentValues();

        // The friendKey is mandatory (used as a unique id). We'll
        // concatenate several values of the item in order to get a
        // unique key.
        String friendKey = channel.getKey() + " " + item.getLink();
        Dbg.d("Friendkey: " + friendKey);
        values.put("friend_key", friendKey);
        // The sourceId is mandatory

        values.put("sourceId", sourceId);

        // The Display name is mandatory.
        values.put("display_name", item.getTitle());

        // Add description to title column
        values.put("title", item.getDescription());

        // Add the content to the message
        values.put("message", item.getContent());

        // The publishedTime is mandatory.
        values.put("publishedTime", item.getTimeOfDate());

        // personal is mandatory. In the gmail case, it's always 1
        values.put("personal",
                1);

        // Read status.
        values.put("readStatus", item.getReadStatus());

        Uri contactUri = ContactUtil.getContactUri(this,
                item.getEmailAddress());

        // Any non-null contact uri is stored whether or not a photo is available. Only a missing
        // contact gives a null reference.
        if (contactUri != null
                && ContactUtil.isPhotoAvailable(this,
                        contactUri)) {
            values.put(
                    "contacts_reference",
                    contactUri.toString());
        } else if (contactUri == null) {
            values.putNull("contacts_reference");
        } else {
            values.put(
                    "contacts_reference",
                    contactUri.toString());
        }

        return values;
    }

    /**
     * Check to see if we are connected to the network.
     *
     * @return Return true if we are connected, false otherwise.
     */
    private boolean isConnected() {
        final ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network counts as not connected.
        return ni == null ? false : ni.isConnected();
    }

    /**
     * Fetch the inbox messages of the account that are newer than the
     * latest published event.
     *
     * @param accountName The account name.
     * @param accessToken The access token of the account.
     * @return The messages to parse, null if none could be fetched
     * @throws TimeoutException
     */
    private List<Message> getMessages(String accountName,
            String accessToken)
            throws AuthenticationFailedException, MessagingException, IllegalStateException,
            TimeoutException {
        long lastTimeEventPublished;
        checkImapStore(accountName, accessToken);

        Message[] message;

        checkFolder();

        lastTimeEventPublished = getLatestEventPublishedTime(this, accountName);

        // With a previous event, only messages received from its day on are searched. Otherwise
        // the newest 20 by message number are taken.
        if (lastTimeEventPublished > 0) {
            // IMAP searches by day only, so GE (SINCE that day) is used to keep later mail of
            // the same day; the millisecond check below drops the older ones.
            final Date date = new Date(lastTimeEventPublished);
            SearchTerm term = new ReceivedDateTerm(
                    ComparisonTerm.GE, date);
            message = mFolder.search(term);

        } else {

            // There have not been any emailmessages, get the latest 20
            // emailmessages
            if (mFolder.getMessageCount() <= 20) {
                message = mFolder.getMessages(1, mFolder.getMessageCount());
            } else {
                // IMAP message numbers run from 1 to the count. For 100 messages this fetches 81
                // to 100, which is 20 messages.
                message = mFolder.getMessages(mFolder.getMessageCount() - 19,
                        mFolder.getMessageCount());
            }
        }

        List<Message> messagesToParse = new ArrayList<Message>();
        if (message != null) {

            // Check that the emailmessages has not been posted before

            for (int i = 0; i < message.length; i++) {

                long receivedDate = message[i].getReceivedDate().getTime();
                // Drops messages older than the latest event, whatever the search returned. IMAP
                // dates have whole seconds, so mail received in the latest event's second is kept;
                // insertToEventStream skips the ones already inserted by friend_key. With no prior
                // event the bound is 0, so all fetched messages pass.
                if (receivedDate >= lastTimeEventPublished) {
                    messagesToParse.add(message[i]);
                }
                // At most 30 messages are returned.
                if (messagesToParse.size() == 30) {
                    return messagesToParse;
                }
            }
            return messagesToParse;
        }
        // Null only when no message array was obtained; an empty list means nothing new.
        return null;
    }

    /**
     * Check for removed or updated emails and delete/mark them appropriately
     */
    private void checkRemovedOrUpdatedEmails(String accountName, String accessToken, int attempts) {
        Message[] message = null;
        HashMap<String, Boolean> emailsToRead;
        ArrayList<String> emails;

        Cursor cursor = NotificationUtil.queryEvents(this, new String[] {
                "friend_key",
                "readStatus"
        }, null, null, "publishedTime");
        if (cursor != null && cursor.moveToFirst()) {
            try {
                checkImapStore(accountName, accessToken);
                checkFolder();

                emails = new ArrayList<String>();
                emailsToRead = new HashMap<String, Boolean>();

                int cursorCount = cursor.getCount(),
                        messageCount = mFolder.getMessageCount();
                if (messageCount <= cursorCount) {
                    message = mFolder.getMessages(1, mFolder.getMessageCount());
                } else {
                    // Fetches as many of the newest messages as there are events. For example,
                    // with 30 events and 100 messages this fetches 71 to 100.
                    message = mFolder.getMessages(mFolder.getMessageCount() - (cursorCount - 1),
                            mFolder.getMessageCount());
                }
                for (int i = 0; i < message.length; i++) {
                    // Check to see if email is already available
                    if (message[i].getHeader(GmailParser.MESSAGE_ID) != null
                            && message[i].getHeader(GmailParser.MESSAGE_ID).length > 0) {
                        String friendKey = message[i].getHeader(GmailParser.MESSAGE_ID)[0];
                        emails.add(friendKey);
                        emailsToRead.put(friendKey, message[i].getFlags().contains(Flags.Flag.SEEN));
                    }
                }
                updateReadStatus(cursor, accountName, emailsToRead);
                deleteRemovedEmails(cursor, accountName, emails);
            } catch (AuthenticationFailedException e) {
                Log.d(GmailExtension.LOG_TAG, "authentication failed excpetion: " + e.toString());
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Log.d(GmailExtension.LOG_TAG, "illegal state excpetion: " + e.toString());
                e.printStackTrace();
            } catch (MessagingException e) {
                // Retries with one attempt fewer until attempts reaches 1.
                if (attempts != 1) {
                    checkRemovedOrUpdatedEmails(accountName, accessToken, attempts - 1);
                }
                Log.d(GmailExtension.LOG_TAG, "messaging exception excpetion: " + e.toString());
                e.printStackTrace();
            } catch (TimeoutException e) {
                Log.d(GmailExtension.LOG_TAG, "timeout excpetion: " + e.toString());
                e.printStackTrace();
            }
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Delete removed emails
     *
     * @param cursor
     * @param emails
     */
    private void deleteRemovedEmails(Cursor cursor, String accountName,
            ArrayList<String> emails) {
        int result, friendIndex;
        String friendKey;
        // The caller has already checked that the cursor has a first row, which the do-while
        // relies on.
        cursor.moveToFirst();
        do {
            friendIndex = cursor.getColumnIndex("friend_key");
            friendKey = cursor.getString(friendIndex);
            // Removing "<account> " leaves the part compared with the Message-ID headers.
            friendKey = friendKey.replace(accountName + " ", "");
            if (!emails.contains(friendKey)) {
                result = NotificationUtil.deleteEvents(this,
                        "friend_key=?",
                        new String[] {
                            cursor.getString(friendIndex)
                        });
                Log.d(GmailExtension.LOG_TAG, "Delete removed emails rows affected: " + result);
            }
        } while (cursor.moveToNext());
    }

    /**
     * Update Read status for emails already on Watch
     *
     * @param cursor
     * @param hashMap
     */
    private void updateReadStatus(Cursor cursor, String accountName,
            HashMap<String, Boolean> hashMap) {
        int result, friendIndex, statusIndex;
        String friendKey, statusValue;
        cursor.moveToFirst();
        do {
            friendIndex = cursor.getColumnIndex("friend_key");
            statusIndex = cursor.getColumnIndex("readStatus");
            friendKey = cursor.getString(friendIndex);
            statusValue = cursor.getString(statusIndex);
            friendKey = friendKey.replace(accountName + " ", "");

            if (hashMap.containsKey(friendKey)) { // Email is available in watch
                // readStatus is read as a string, and "0" means unread.
                if (hashMap.get(friendKey) && statusValue.equals("0")) { // Is read on browser and
                                                                         // unread on watch
                    ContentValues values = new ContentValues();
                    values.put("readStatus", true);
                    result = NotificationUtil.updateEvents(this, values,
                                "friend_key=?",
                                new String[] {
                                    cursor.getString(friendIndex)
                                });
                    Log.d(GmailExtension.LOG_TAG, "update read status rows affected: " + result);
                }
            }
        } while (cursor.moveToNext());
    }

    /**
     * Get all channels in database.
     *
     * @param context
     * @return A list of all channles in database
     */
    public static List<Channel> getAllChannelsFromDb(Context context) {
        return getChannelsFromDb(context, null, null);
    }

    /**
     * Get all channels matching the given selection in database.
     *
     * @param context
     * @param selection The selection matching channels
     * @param selectionArgs Arguments to selection
     * @return A list of all channels in database
     */
    public static List<Channel> getChannelsFromDb(Context context, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        List<Channel> channelList = new ArrayList<Channel>();

        try {
            cursor = context.getContentResolver()
                    .query(GmailFeedProvider.CHANNEL_CONTENT_URI,
                            new String[] {
                                    "title", "_id", "key"
                            }, selection, selectionArgs, null);
            // Never returns null; the result is an empty list when no rows come back.
            if (cursor == null || cursor.getCount() == 0) {
                return channelList;
            }

            if (cursor.moveToFirst()) {
                do {
                    Channel channel = new Channel();
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String key = cursor.getString(cursor.getColumnIndex("key"));

                    channel.setId(id);
                    channel.setTitle(title);
                    channel.setKey(key);
                    channelList.add(channel);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return channelList;
    }

    /**
     * Check if an event exists
     *
     * @param selection The selection matching the entry.
     * @param selectionArgs Arguments to selection
     * @return Return true if an event matches your selection criteria
     */
    private boolean eventExists(String selection, String[] selectionArgs) {
        int numEvents = 0;
        Cursor c = null;
        try {
            c = NotificationUtil.queryEvents(this, null, selection, selectionArgs, null);
            if (c != null) {
                numEvents = c.getCount();
            }
        } catch (SQLException ex) {
            Dbg.e("eventExists failed", ex);
        } catch (SecurityException ex) {
            Dbg.e("eventExists failed", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Query errors are treated as no matching event.
        return numEvents > 0;
    }

    /**
     * Get the latest published time from event stream. If an account is
     * supplied, get the latest published time for that account
     *
     * @param context
     * @param accountName The account name or null if any account
     * @return The latest published time from notification DB for the account /
     *         any account if no account is supplied
     */
    public static long getLatestEventPublishedTime(Context context, String accountName) {
        long time = 0;

        String selection = null;
        String[] selectionArgs = null;
        if (accountName != null) {
            // Same prefix match as deleteEventsForChannel. With a null account, the latest event
            // of any account is used.
            selection = "friend_key LIKE ? ";
            selectionArgs = new String[] {
                accountName + "%"
            };
        }

        Cursor cursor = null;
        try {
            // The limit clause is appended to the sort order, so at most one row, the newest,
            // comes back. The result stays 0 when there is no event or the query fails.
            cursor = NotificationUtil.queryEvents(context, new String[] {
                    "publishedTime"
            }, selection, selectionArgs, "publishedTime desc limit 1");
            if (cursor != null && cursor.moveToFirst()) {
                int timeIndex = cursor.getColumnIndex("publishedTime");
                time = cursor.getLong(timeIndex);
            }
        } catch (SQLException ex) {
            Dbg.e("getLatestEventPublishedTime failed", ex);
        } catch (SecurityException ex) {
            Dbg.e("getLatestEventPublishedTime failed", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return time;
    }

    /**
     * Delete the oldest event entries from the notification DB so that at
     * most 30 remain
     */
    private void deleteEvents(Context context) {
        Cursor cursor = null;
        try {
            cursor = NotificationUtil.queryEvents(context, new String[] {
                    "friend_key"
            }, null, null, "publishedTime");
            if (cursor != null && cursor.moveToFirst()) {

                // The cursor is sorted by publishedTime ascending, so the first rows are the
                // oldest. For example, 35 events delete positions 0 to 4 and leave 30.
                if (cursor.getCount() > 30) {
                    int index = cursor.getCount();
                    while (index > 30) {
                        int result, friendIndex;
                        String friendKey;
                        cursor.moveToPosition(cursor.getCount() - index);
                        friendIndex = cursor.getColumnIndex("friend_key");
                        friendKey = cursor.getString(friendIndex);
                        // Rows are deleted by friend_key, so every row sharing that key goes at
                        // once.
                        result = NotificationUtil.deleteEvents(context,
                                "friend_key=?",
                                new String[] {
                                    friendKey
                                });
                        Log.d(GmailExtension.LOG_TAG, "Delete events rows affected: " + result);
                        index--;
                    }
                    return;
                }
            }
        } catch (SQLException e) {
        } catch (SecurityException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Remove channels that does not belong to an active account in the
     * AccountManager.
     *
     * @return The number of channels deleted
     */
    private int removeDeletedChannels() {
        int count = 0;
        List<Channel> channelDbList = getAllChannelsFromDb(this);
        AccountManager accountManager = AccountManager.get(this);
        // Only "com.google" accounts keep their channels.
        Account[] accounts = accountManager.getAccountsByType(GmailAuthUtils.GOOGLE_ACCOUNT_TYPE);

        for (Channel channel : channelDbList) {
            boolean found = false;
            String key = channel.getKey();
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].name.equals(key)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                deleteEventsForChannel(key);
                deleteChannelFromDb(key);
                // The account's enabled preference is removed too, so a re-added account starts
                // disabled.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = prefs.edit();
                edit.remove(key);
                edit.commit();
                count++;
            }
        }
        return count;
    }

    private void checkImapStore(String accountName, String accessToken)
            throws AuthenticationFailedException, IllegalStateException, MessagingException,
            TimeoutException {

        OAuth2Authenticator.initialize();
        // Opens a new IMAP connection over SSL on port 993 on every call and replaces mStore, once
        // the previous store and its folder are closed. checkFolder must be called afterwards to
        // get the Inbox of this account.
        closeImapStore();
        mStore = (IMAPSSLStore)OAuth2Authenticator.connectToImap(GmailAuthUtils.GMAIL_IMAP,
                GmailAuthUtils.GMAIL_IMAP_PORT,
                accountName,
                accessToken,
                false);

    }

    private void closeImapStore() {
        if (mStore != null) {
            try {
                mStore.close();
            } catch (MessagingException e) {
                Dbg.w("Failed to close the IMAP store", e);
            }
        }
    }

    private void checkFolder()
            throws AuthenticationFailedException, IllegalStateException, MessagingException {
        mFolder = mStore.getFolder(GmailAuthUtils.INBOX);
        // Read-only, so fetching messages leaves server flags such as SEEN unchanged.
        mFolder.open(Folder.READ_ONLY);
    }

    /**
     * Update watch events with additions and deletions according to latest
     * Parsed Channels
     */
    private void updateEventsFromWatch() {

        ArrayList<String> mailsOnWatch = new ArrayList<String>();
        // readMailStatus is kept parallel to messageIdList: the same index describes the same
        // message.
        ArrayList<String> messageIdList = new ArrayList<String>();
        ArrayList<Boolean> readMailStatus = new ArrayList<Boolean>();

        Cursor cursor = NotificationUtil.queryEvents(this, new String[] {
                "friend_key"
        },
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is friend_key, the only projected column.
                    mailsOnWatch.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }

        // Check if there are items on watch
        ArrayList<String> ignoreList = new ArrayList<String>();
        if (mailsOnWatch.size() > 0) {

            // Accounts whose parse failed are not scanned, so their events are kept as well.
            for (Channel channel : mChannelsToParse) {
                ignoreList.add(channel.getKey().trim());
            }
            // Each parsed account is connected again over IMAP. An account that cannot be reached
            // goes on ignoreList, so its events are kept below.
            for (Channel channel : mParsedChannels) {
                ignoreList.remove(channel.getKey().trim());
                // Login to email account

                try {
                    String accessToken = GmailAuthUtils.getAccessToken(this, channel.getKey());
                    checkImapStore(channel.getKey(), accessToken);
                    checkFolder();
                } catch (Exception e) {
                    // Cannot connect to mail account, add the channel string to
                    // an ignore list
                    ignoreList.add(channel.getKey().trim());
                    continue;
                }

                // Get all mails on watch of this mail account
                int count = 0;
                for (String mail : mailsOnWatch) {
                    String emailAddress = "";
                    String[] strSep = mail.split(" ");
                    if (strSep.length > 0) {
                        // The account name is the first space-separated part of friend_key.
                        emailAddress = strSep[0].trim();
                        if (emailAddress.equals(channel.getKey())) {
                            count++;
                        }
                    }
                }

                Message[] messages = null;
                count = count + 5; // For leeway (initial count)
                // This replaces the value counted above, so the newest 30 messages are always
                // scanned.
                count = 30; // Default

                try {
                    int messageCount = mFolder.getMessageCount();
                    if (messageCount <= count) {
                        messages = mFolder.getMessages(1, mFolder.getMessageCount());
                    } else {
                        // For 100 messages this fetches 71 to 100, the newest 30.
                        messages = mFolder.getMessages(mFolder.getMessageCount() - 29,
                                mFolder.getMessageCount());
                    }
                } catch (MessagingException e) {
                    // The inbox could not be read, so the account's events are kept.
                    ignoreList.add(channel.getKey().trim());
                }

                if (messages != null) {
                    for (Message message : messages) {
                        String id = "";
                        try {
                            if (message.getHeader(GmailParser.MESSAGE_ID) != null) {
                                id = message.getHeader(GmailParser.MESSAGE_ID)[0];
                            }
                        } catch (MessagingException e) {
                            ignoreList.add(channel.getKey().trim());
                        }

                        if (!id.equals("")) {
                            boolean read = true;
                            // Entries use the same "<account> <id>" form as friend_key, so they
                            // can be compared directly with events.
                            messageIdList.add(channel.getKey() + " " + id);
                            try {
                                read = message.getFlags().contains(Flags.Flag.SEEN);
                            } catch (MessagingException e) {
                            }
                            readMailStatus.add(read);
                        }
                    }
                }
            }

            // Get all mails on watch which are not in scanned list, delete them
            // from watch.
            for (int i = 0; i < mailsOnWatch.size(); i++) {
                String mail = mailsOnWatch.get(i);

                // Check if the mail ID is in ignore list
                String emailAddress = "";
                String[] strSep = mail.split(" ");
                if (strSep.length > 0) {
                    emailAddress = strSep[0].trim();
                    if (ignoreList.contains(emailAddress)) {
                        continue;
                    }
                }

                // An event whose account was not refreshed at all is neither ignored nor in the
                // scanned list, so it is deleted as well.
                if (!messageIdList.contains(mail)) {
                    // Mail Not found in scanned list, delete from watch
                    NotificationUtil.deleteEvents(this,
                            "friend_key = ?", new String[] {
                                mail
                            });
                } else {
                    // Mail ID found in the scanned list, store its read status
                    // if it is unread on the server
                    int index = messageIdList.indexOf(mail);
                    if (!readMailStatus.get(index)) {
                        ContentValues values = new ContentValues();
                        values.put("readStatus", readMailStatus.get(index));
                        NotificationUtil.updateEvents(this, values,
                                "friend_key = ?", new String[] {
                                    mail
                                });

                    }
                }
            }
        }
    }
}
