package com.sonyericsson.extras.liveware.extension.gmail.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sonyericsson.extras.liveware.extension.util.Dbg;

/**
 * Utility class for handling data related to connected gmail accounts.
 */
public class GmailAuthUtils {

    /** Google account type */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** Authentication key */
    public static final String AUTH_TOKEN_TYPE = "oauth2:https://mail.google.com/";

    /** Name of the inbox folder. */
    public static final String INBOX = "Inbox";

    /** URL to the gmail inbox. */
    public static final String GMAIL_LINK = "http://mail.google.com/mail";

    /** Hostname for the gmail imap server */
    public static final String GMAIL_IMAP = "imap.gmail.com";

    /** Port number for the gmail imap server */
    public static final int GMAIL_IMAP_PORT = 993;

    /** A prefix used for the access token. */
    private static final String PREFERENCE_KEY_ACCESS_TOKEN_PREFIX = "accessToken:";

    /**
     * Store the access token for an account.
     * 
     * @param context The context.
     * @param accountName the short name of the gmail account
     * @param accessToken the accessToken to store.
     */
    public static void setAccessToken(Context context, String accountName, String accessToken) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Each account gets its own preference key, so account "x" is stored under "accessToken:x"
        // in the default shared preferences.
        editor.putString(PREFERENCE_KEY_ACCESS_TOKEN_PREFIX + accountName, accessToken);
        // commit() writes synchronously before returning. A null accessToken removes the entry, so
        // getAccessToken returns null again.
        editor.commit();
    }

    /**
     * Retrieve the access token for an account. Null if there is no stored token.
     * 
     * @param context The context.
     * @param accountName the short name of the gmail account
     * @return The access token or null if no token is set.
     */
    public static String getAccessToken(Context context, String accountName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null is the default when no token was ever stored for this account name.
        return prefs.getString(PREFERENCE_KEY_ACCESS_TOKEN_PREFIX + accountName, null);
    }

    /**
     * Returns the <code>Account</code> with a specified name.
     * 
     * @param context A context.
     * @param accountManager the <code>AccountManager</code> to use for the lookup.
     * @param accountName the name of account to return, may <code>null</code>.
     * @return The <code>Account</code> of the specified name or <code>null</code> if not found.
     */
    public static Account getAccountByName(Context context,
            final AccountManager accountManager, final String accountName) {

        // Null arguments are logged and answered with null rather than an exception, so callers
        // must check the result.
        if (context == null) {
            Dbg.e("getAccountByName: context == null");
            return null;
        }

        if (accountManager == null) {
            Dbg.e("getAccountByName: accountManager == null");
            return null;
        }

        // A null or empty name never matches, and the account manager is not queried.
        if (!TextUtils.isEmpty(accountName)) {
            // Only accounts of type "com.google" are searched.
            for (Account account : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {

                // The comparison is exact and case-sensitive, and the first matching account is
                // returned.
                if (account.name.equals(accountName)) {
                    return account;
                }
            }
        } else {
            Dbg.e("getAccountByName: TextUtils.isEmpty(accountName)");
        }

        return null;
    }

}
