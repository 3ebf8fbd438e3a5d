// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alert;

import android.content.Context;

public class SmsScanner {
    public SmsScanner() {}
    public void scan(Context context, String number, String text) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isScanning() { throw new UnsupportedOperationException("skeleton"); }
}
