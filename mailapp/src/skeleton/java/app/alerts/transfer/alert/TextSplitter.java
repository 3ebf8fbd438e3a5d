// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer.alert;

import android.content.Context;

public class TextSplitter {
    public TextSplitter(Context context) {}
    public Iterable<String> split(String text) { throw new UnsupportedOperationException("skeleton"); }
}
