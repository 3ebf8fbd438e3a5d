/*
 * Decides whether a mail address, or any address in a list, matches query text. When the text
 * parses and validates as an InternetAddress, the addresses are compared by personal-name
 * containment or by equal address; otherwise the text is looked for as a substring of the name or
 * address. Every comparison first lower-cases with the default locale and trims.
 */
package com.pelvofen.mailapplib.mail;

import android.text.TextUtils;
import android.util.Log;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import java.util.Locale;

public class MailUtil {
    private static final String TAG = MailUtil.class.getCanonicalName();

    /**
     * Returns null instead of throwing when the text fails to parse or fails validate(); callers
     * treat null as the signal to fall back to substring matching.
     */
    private static InternetAddress getAddress (String text) {
        try
        {
            InternetAddress address = new InternetAddress(text);
            address.validate();
            return address;
        } catch (AddressException ex) {
            return null;
        }
    }

    /**
     * Empty text or a null address never matches. The query smith, for example, does not validate
     * as an address, so it goes to matchString and matches a personal name of John Smith.
     */
    public static boolean matchAddress(InternetAddress address, String text) {
        if (TextUtils.isEmpty(text)) return false;

        if (address == null) return false;
        InternetAddress otherAddress = getAddress(text);

        if (otherAddress == null)
        {
            return matchString(address, text);
        }
        else {
            return matchAddress(address, otherAddress);
        }
    }

    public static boolean matchAddressList (Address[] addressList, String text) {
        boolean matchFound = false;

        if ((addressList == null) || TextUtils.isEmpty(text)) return matchFound;

        // Parsed once before the loop. If parsing fails, each entry goes through the public
        // matchAddress, which parses the text again and then uses substring matching.
        InternetAddress queryAddress = getAddress(text);

        for (Address entry : addressList) {
            // Entries of other Address types are skipped rather than failing the search.
            if (!(entry instanceof InternetAddress)) {
                continue;
            }

            InternetAddress address = (InternetAddress) entry;

            if (queryAddress == null) {
                if (matchAddress(address, text)) {
                    // Returns on the first matching entry; a null list, empty text or no match
                    // gives false.
                    return true;
                }
            } else {
                if (matchAddress(address, queryAddress)) {
                    return true;
                }
            }

        }
        return matchFound;
    }

    private static boolean matchString (InternetAddress address, String text) {

        if (TextUtils.isEmpty(text)) return false;

        if (address == null) return false;

        String name = prepareString(address.getPersonal());
        String mailAddress = prepareString(address.getAddress());
        // Prepared the same way as the address parts, so the query SMI still finds a name
        // containing smith.
        String queryString = text.toLowerCase(Locale.getDefault()).trim();

        if (name != null && name.contains(queryString)) {
            return true;
        }

        if (mailAddress != null && mailAddress.contains(queryString)) {
            return true;
        }

        return false;
    }

    /**
     * Returning null for null or empty input lets callers skip a missing name or address with a
     * single null check.
     */
    private static String prepareString (String text) {
        if (TextUtils.isEmpty(text)) return null;

        return text.toLowerCase(Locale.getDefault()).trim();
    }

    private static boolean matchAddress (InternetAddress address1, InternetAddress address2) {
        String name1, mailAddress1, name2, mailAddress2;

        if (address1 == null) return false;
        if (address2 == null) return false;

        name1 = prepareString (address1.getPersonal());
        mailAddress1 = prepareString (address1.getAddress());
        name2 = prepareString (address2.getPersonal());
        mailAddress2 = prepareString (address2.getAddress());

        // Names match when the first contains the second, so order matters: a stored name of John
        // Smith matches a query name of smith, but not the reverse.
        if ((name1 != null) && (name2 != null) && name1.contains(name2)) {
            Log.i(TAG, "name matches");
            return true;
        }

        // Addresses must be equal after lower-casing, not merely contain one another.
        if (mailAddress1 != null && mailAddress2 != null && mailAddress1.equals(mailAddress2)) {
            Log.i(TAG, "address matches");
            return true;
        }

        return false;
    }
}
