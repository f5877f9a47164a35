/*
 * Looks up contacts in the Android contacts provider: it maps an email address, ignoring case, to
 * a contact URI or to that contact's photo directory URI, and checks whether a contact URI has a
 * photo. Each method runs one content resolver query, reads only the first row, and closes its
 * cursor before returning. The methods share no state, and the URI from getContactUri can be
 * passed to isPhotoAvailable.
 */
package com.sonyericsson.extras.liveware.extension.gmail.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;

import com.sonyericsson.extras.liveware.extension.util.Dbg;

/**
 * Utilities for looking up contacts and contact photos.
 */
public class ContactUtil {

    /**
     * Is a photo available for a given contact?
     * 
     * @param context A context.
     * @param contactUri The {@link android.provider.ContactsContract.Contacts#CONTENT_URI} for a
     *            contact.
     * @return True if photo is available.
     */
    public static boolean isPhotoAvailable(Context context, Uri contactUri) {
        // A null argument throws instead of returning false, so callers must handle the exception.
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        if (contactUri == null) {
            throw new IllegalArgumentException("contactUri == null");
        }

        // Points at the contact's photo sub-directory, for example contacts/42 becomes
        // contacts/42/photo.
        Uri photoUri = Uri.withAppendedPath(contactUri,
                Contacts.Photo.CONTENT_DIRECTORY);

        final Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] {
                    Photo.PHOTO
                }, null, null, null);

        boolean available = false;

        // A null or empty cursor means no photo; the else branch closes it, since the try/finally
        // below covers only the non-empty case.
        if (cursor != null && cursor.getCount() != 0) {
            try {
                if (cursor.moveToFirst()) {
                    // A photo row that exists but holds a null blob still counts as no photo.
                    available = !cursor.isNull(cursor.getColumnIndexOrThrow(Photo.PHOTO));
                    if (available) {
                        Dbg.d("Photo found for " + contactUri);
                    } else {
                        Dbg.d("No photo found for: " + contactUri);
                    }
                }
            } finally {
                cursor.close();
            }

        } else {
            if (cursor != null) {
                cursor.close();
            }
            Dbg.d("No photo found for " + contactUri);
        }

        return available;

    }
    /**
     * Get contactUri for a given email address
     * 
     * @param context A context.
     * @param emailAddress for the contact.
     * @return Uri to the Contact data.
     */
    public static Uri getContactUri(Context context, final String emailAddress) {
        Uri uri = null;
        Cursor cursor = null;

        // A null address returns null without querying the provider.
        if (emailAddress != null) {
            try {
                final String[] projection = new String[] {
                        Email.DATA, Email.CONTACT_ID
                };
                final String selection = "lower(" + Email.DATA + ") = ?";

                cursor = context.getContentResolver().query(Email.CONTENT_URI, projection,
                        selection,
                        new String[] {
                            emailAddress.toLowerCase()
                        }, null);

                if (cursor == null || cursor.getCount() == 0) {
                    Dbg.d(emailAddress + " not found in contacts");
                } else {
                    // If several contacts share the address, the first row wins; no sort order is
                    // given, so which one is not fixed.
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(Email.CONTACT_ID);
                        int contactId = cursor.getInt(index);
                        // The contact ID from the email row becomes a contact URI, for example ID
                        // 42 gives Contacts.CONTENT_URI/42.
                        uri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                                contactId);
                        Dbg.d(emailAddress + " found in contacts");
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return uri;
    }

    /**
     * Get photoUri for a given email address
     * 
     * @param context A context.
     * @param emailAddress for the contact.
     * @return Uri to the PhotoUri.
     */
    public static Uri getPhotoUri(Context context, final String emailAddress) {
        Uri uri = null;
        Cursor cursor = null;

        // emailAddress must be non-null here, because toLowerCase is called on it with no prior
        // check.
        try {
            final String[] projection = new String[] {
                    Email.CONTACT_ID, Contacts.Data.DATA1
            };
            // Email.DATA1 is the same column as Email.DATA, so the match works the same way as in
            // getContactUri.
            final String selection = "lower(" + Email.DATA1 + ") = ?";

            cursor = context.getContentResolver().query(
                    Email.CONTENT_URI, projection,
                    selection,
                    new String[] {
                        emailAddress.toLowerCase()
                    }, null);

            if (cursor == null || cursor.getCount() == 0) {
                Dbg.d("No contact found");
            } else {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(Email.CONTACT_ID);
                    int contactId = cursor.getInt(index);
                    // The photo URI is built without checking that a photo exists;
                    // isPhotoAvailable does that check on a contact URI.
                    uri = Uri.withAppendedPath(ContentUris.withAppendedId(
                            Contacts.CONTENT_URI, contactId),
                            Contacts.Photo.CONTENT_DIRECTORY);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri;
    }
}
