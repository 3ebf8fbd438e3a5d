// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer;

import com.google.android.vending.licensing.LicenseChecker;

import java.util.List;

import app.alerts.transfer.model.Contact;

public class LicenseManager {
    public static final ContactStore contactStore = new ContactStore();

    public static LicenseChecker getChecker() { throw new UnsupportedOperationException("skeleton"); }
    public static LicenseChecker getLicenseChecker() { throw new UnsupportedOperationException("skeleton"); }
    public static void addListener(Listener listener) { throw new UnsupportedOperationException("skeleton"); }
    public static void removeListener(Listener listener) { throw new UnsupportedOperationException("skeleton"); }

    public interface Listener {
        void onCheckerReady(LicenseChecker checker);
    }

    public static class ContactStore {
        public void load() { throw new UnsupportedOperationException("skeleton"); }
        public List<Contact> getAll() { throw new UnsupportedOperationException("skeleton"); }
    }
}
