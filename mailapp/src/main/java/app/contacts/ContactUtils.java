package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.mail.MailUtil;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/**
 * Collection of contacts-related utilities such as matching
 */
public class ContactUtils {

    private static final String TAG = "e.d.a.e1.a";

    /**
     * Iterate over all address, contact combinations and return the first match.
     * WARNING: When you are done with the Cursor from the caller, you must
     * close it or you will have a memory leak!
     * @param addresses target addresses from message header
     * @param cursor Cursor of available contacts
     * @return position of match in cursor; -1 if no match
     */
    public static int findMatchingPosition(Context context, Address[] addresses, Cursor cursor)  {
        int result = -1;
        // A null or empty array returns -1 without moving the cursor. Otherwise the cursor must be
        // non-null.
        if ((addresses == null) || (addresses.length == 0)) return result;
        // Addresses are tried in array order and contacts in cursor order. The first address that
        // matches any contact decides the result, even if a later address matches an earlier row.
        for (Address address : addresses) {
            // An element that is not an InternetAddress throws ClassCastException here. The visible and
            // starred wrappers catch it and report false.
            InternetAddress internetAddress = (InternetAddress) address;

            // Rewind before each address, because the inner loop leaves the cursor past the last
            // row. Without this, every address after the first would scan nothing.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String id = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.Contacts._ID));
                // One Email query runs per contact row per address, so the cost grows with the
                // number of addresses times the number of contacts.
                try (Cursor emailCur = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " =?", new String[]{id},
                        null)) {
                    while (emailCur != null && emailCur.moveToNext()) {
                        String existingAddressText = emailCur.getString(
                            emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        boolean isMatch = MailUtil.matchAddress(internetAddress, existingAddressText);
                        if (isMatch) {
                            // The caller's cursor is left on the matching row, so the caller can
                            // read that contact directly.
                            result = cursor.getPosition();
                            return result;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns false both for no match and for any exception while building the address or
     * querying. Errors are only printed.
     */
    public static boolean isVisibleContact(Context context, String address) {
        boolean result = false;
        try {
            Address[] addresses = new Address[]{new InternetAddress(address)};
            result = hasVisibleMatch(context, addresses);
        } catch (Exception ae) {
            ae.printStackTrace();
        }
        return result;
    }

    private static boolean hasVisibleMatch(Context context, Address[] addresses) {
        boolean result = false;
        try (Cursor cur = context.getContentResolver().query(
            ContactsContract.Contacts.CONTENT_URI,
            null,
            ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?",
            new String[]{"1"},
            null)) {
                result = ContactUtils.findMatchingPosition(context, addresses, cur) >= 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Checks if the phone number has a contact name.
     * @param phoneNumber phone number to check.
     */
    public static boolean hasContactName(Context context, String phoneNumber) {
        String name = getDisplayName(context, phoneNumber);
        // getDisplayName returns "" when there is no lookup row, so unknown numbers give false.
        return !TextUtils.isEmpty(name);
    }

    public static String getDisplayName(Context context, String phoneNumber) {
        String contactName = "";
        // The number is URI-encoded so characters such as '+' or '#' stay in the single path
        // segment.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        final String[] projection = new String[]{ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME};
        try (Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null)) {
            // When several contacts share the number, only the first lookup row is used.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
        }
        return contactName;
    }

    private static Cursor queryPhonesByName(Context context, String name) {
        // LIKE with % on both sides matches substrings, so "Ann" also matches "Joanna". Any % or _
        // inside the name acts as a wildcard.
        String select = ContactsContract.Contacts.DISPLAY_NAME +
            " like ?";
        return context.getContentResolver().query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            new String[]{ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER},
            select,
            new String[]{"%" + name + "%"},
            null);
    }

    public static boolean isStarredContact(Context context, String address) {
        boolean result = false;
        try {
            Address[] addresses = new Address[]{new InternetAddress(address)};
            result = hasStarredMatch(context, addresses);
        } catch (Exception ae) {
            ae.printStackTrace();
        }
        return result;
    }

    public static boolean hasStarredMatch(Context context, Address[] addresses) {
        boolean result = false;
        try (Cursor cur = context.getContentResolver().query(
            ContactsContract.Contacts.CONTENT_URI,
            null,
            ContactsContract.Contacts.IN_VISIBLE_GROUP + "=? AND " + ContactsContract.Contacts.STARRED + "=?",
            new String[]{"1", "1"},
            null)) {
                result = ContactUtils.findMatchingPosition(context, addresses, cur) >= 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static boolean isStarredNumber(Context context, String number) {
        boolean result = false;
        Uri uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
        uri = Uri.withAppendedPath(uri, Uri.encode(number));
        final String[] projection = new String[] {ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.STARRED};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                Log.i(TAG, "name = " + name);
                // The contact counts as starred only when STARRED equals 1.
                result = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.STARRED)) == 1;
            }
        }
        return result;
    }

    /**
     * Given a name, find a phone number. The behavior is probably undefined
     * should multiple contacts match.
     * @param context Context
     * @param name contact name
     * @return phone number
     */
    public static String lookupPhoneByName(Context context, String name) {
        String result = null;
        try (Cursor cursor = queryPhonesByName(context, name)) {
            // Each row overwrites the result, and the scan stops at the first mobile or
            // work-mobile number. If there is none, the last row's number is returned. If there
            // are no rows, null is returned.
            while (cursor != null && cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.
                    CommonDataKinds.Phone.TYPE));
                result = cursor.getString(cursor.getColumnIndex(ContactsContract.
                    CommonDataKinds.Phone.NUMBER));
                if ((type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    || (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)) {
                    break;
                }
            }
        }
        return result;
    }

    /*
     * Returns the mobile number of the contact at the given cursor position, or null.
     */
    public static String getPhoneNumberAt(Context context, Cursor contactCursor, int position) {
        // A negative position, such as -1 from findMatchingPosition, means no match. It returns
        // null without moving the cursor.
        if (position < 0) {
            return null;
        }
        // This moves the caller's cursor, so its previous position is lost.
        contactCursor.moveToPosition(position);
        String id = contactCursor.getString(
            contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
        String name = contactCursor.getString(contactCursor.getColumnIndex(
            ContactsContract.Contacts.DISPLAY_NAME));
        Log.i(TAG, "" + name);
        try (Cursor phones = context.getContentResolver().query(ContactsContract.
            CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.
            Phone.CONTACT_ID + "=?", new String[]{id}, null)) {
            while (phones != null && phones.moveToNext()) {
                int type = phones.getInt(phones.getColumnIndex(ContactsContract.
                    CommonDataKinds.Phone.TYPE));
                // Only TYPE_MOBILE counts here. Work-mobile numbers are skipped, unlike in
                // lookupPhoneByName.
                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                    return phones.getString(phones.getColumnIndex(ContactsContract.
                        CommonDataKinds.Phone.NUMBER));
                }
            }
        }
        return null;
    }
}
