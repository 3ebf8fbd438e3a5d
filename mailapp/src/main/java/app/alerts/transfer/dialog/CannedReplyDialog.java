/*
 * Reads the preset replies once, when the dialog is built, and keeps two parallel arrays: plain
 * text from Jsoup for display, and the stored HTML handed to onSelect for the same index. With no
 * replies, the dialog shows a message and only the cancel button. Both the cancel button and a
 * cancel by the back key or an outside touch reach onCancel, which reports to the listener.
 */
package app.alerts.transfer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

/**
 * Lists the preset replies (AlertContract.cannedUri) by their text and hands the chosen one, as
 * stored (HTML), to the listener.
 */
public class CannedReplyDialog extends DialogFragment {

    public interface Listener {
        void onCancel(DialogFragment dialog);

        void onSelect(DialogFragment dialog, String replyText);
    }

    private Listener listener;

    public static DialogFragment newInstance(Listener listener) {
        CannedReplyDialog dialog = new CannedReplyDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> replies = new ArrayList<>();
        // Sorted by _id so the list order stays the same between openings.
        try (Cursor cursor = getActivity().getContentResolver().query(AlertContract.cannedUri,
                new String[] { "message" }, null, null, "_id")) {
            while (cursor != null && cursor.moveToNext()) {
                replies.add(cursor.getString(0));
            }
        }
        String[] texts = new String[replies.size()];
        for (int i = 0; i < texts.length; i++) {
            // Jsoup parses the stored HTML and text() drops the tags, so a reply stored as
            // "<b>Thanks</b>" shows as Thanks.
            texts[i] = Jsoup.parse(replies.get(i)).text();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.choose_reply)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button only dismisses the dialog, so onCancel is called to
                        // notify the listener as a cancel would.
                        onCancel(dialog);
                    }
                });
        // With no replies, a message takes the place of the list.
        if (replies.isEmpty()) {
            builder.setMessage(StringIds.preset_replies_empty);
        } else {
            builder.setItems(texts, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        // Reads from replies rather than texts, so the listener gets the stored
                        // HTML.
                        listener.onSelect(CannedReplyDialog.this, replies.get(which));
                    }
                }
            });
        }
        return builder.create();
    }

    /** The owners set no listener again after a recreation: the dialog then only closes. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
