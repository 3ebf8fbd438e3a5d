/*
 * Names one Intent extra, so that the sender and the reader use the same key.
 */
package app.alerts.transfer;

public final class ExtraKeys {
    /** the _id of the popup style that PopupEditorActivity edits, as a String */
    public static final String ID = "id";
}
