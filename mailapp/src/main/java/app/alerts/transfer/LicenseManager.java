/*
 * A process-wide holder. init builds one LicenseChecker from the application context under the
 * class lock, then calls the registered listeners outside it. addListener covers the other order
 * by calling a late listener at once. ContactStore uses the context that init stores, so contacts
 * can only be loaded after init. All of this state lasts for the process, and listeners stay
 * registered until removeListener.
 */
package app.alerts.transfer;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.google.android.vending.licensing.LicenseChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.alerts.transfer.model.Contact;

/**
 * Holds the app's licence checker, made once per process by init, and tells its listeners when it
 * is there. Until init has run the getters return null. Also keeps the contacts that have an e-mail
 * address, for the address fields of the e-mail composer.
 */
public final class LicenseManager {

    /**
     * A copy-on-write list lets init walk the listeners while other threads add or remove them,
     * without a ConcurrentModificationException.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Being volatile lets getChecker and addListener read this field without taking the class
     * lock.
     */
    private static volatile LicenseChecker checker;
    private static Context appContext;

    public static final ContactStore contactStore = new ContactStore();

    public interface Listener {
        void onCheckerReady(LicenseChecker checker);
    }

    private LicenseManager() {
    }

    /** Makes the checker, once, and hands it to the listeners that wait for it. */
    public static void init(Context context) {
        // The check and the creation happen under the same lock, so two racing init calls build
        // only one checker. The second call returns without notifying anyone.
        synchronized (LicenseManager.class) {
            if (checker != null) {
                return;
            }
            appContext = context.getApplicationContext();
            checker = new LicenseChecker(appContext);
        }
        // Listeners run after the lock is released, so a slow listener does not hold it.
        for (Listener listener : listeners) {
            listener.onCheckerReady(checker);
        }
    }

    public static LicenseChecker getChecker() {
        return checker;
    }

    public static LicenseChecker getLicenseChecker() {
        return getChecker();
    }

    /** The listener hears of the checker at once if it is already made, else when init makes it. */
    public static void addListener(Listener listener) {
        listeners.add(listener);
        // The volatile field is read once into a local, so the null check and the call see the
        // same checker.
        LicenseChecker ready = checker;
        if (ready != null) {
            listener.onCheckerReady(ready);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The device's contacts with an e-mail address, one entry per address. */
    public static final class ContactStore {

        private final List<Contact> contacts = new ArrayList<>();

        /** Reads the contacts again (none before init, or without the contacts permission). */
        public synchronized void load() {
            // The list is cleared first, so a skipped or failed read leaves it empty rather than
            // holding old contacts.
            contacts.clear();
            if (appContext == null) {
                return;
            }
            String[] projection = { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS };
            // try-with-resources closes the cursor even if reading throws, and skips the close
            // when query returns null. Rows come back sorted by display name.
            try (Cursor cursor = appContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    projection, null, null, ContactsContract.Contacts.DISPLAY_NAME)) {
                while (cursor != null && cursor.moveToNext()) {
                    // Following the projection, column 0 is the name and column 1 the address. A
                    // contact with two addresses gives two entries.
                    contacts.add(new Contact(cursor.getString(0), cursor.getString(1)));
                }
            } catch (SecurityException e) {
                // A missing contacts permission is only printed, and the list stays empty.
                e.printStackTrace();
            }
        }

        public synchronized List<Contact> getAll() {
            // Returns a copy, so callers can iterate while load clears and refills the list.
            return new ArrayList<>(contacts);
        }
    }
}
