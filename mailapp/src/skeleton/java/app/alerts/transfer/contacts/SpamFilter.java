// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.contacts;

import android.content.Context;

public class SpamFilter {
    public SpamFilter(Context context) {}
    public boolean isWhitelisted(String sender) { throw new UnsupportedOperationException("skeleton"); }
    public int matchSpamPhrase(String text) { throw new UnsupportedOperationException("skeleton"); }
    public void refreshModel() { throw new UnsupportedOperationException("skeleton"); }
    public double classify(String text) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean containsHan(String text) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean containsCyrillic(String text) { throw new UnsupportedOperationException("skeleton"); }
    public static boolean containsArabic(String text) { throw new UnsupportedOperationException("skeleton"); }
}
