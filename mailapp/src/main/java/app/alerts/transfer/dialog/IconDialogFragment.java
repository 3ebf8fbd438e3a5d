/*
 * Shows a fixed set of drawable ids as a list of padded images and reports the tapped icon's id. A
 * custom ArrayAdapter turns each Integer in ICONS into an ImageView, and the click handler maps
 * the list position back into the same array. Only a selection reaches the listener; Back or an
 * outside tap just closes the dialog.
 */
package app.alerts.transfer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.StringIds;

/**
 * Shows the status bar icons to choose from and hands the chosen one's drawable id to the
 * listener. Cancelling only closes the dialog: the listener has no cancel.
 */
public class IconDialogFragment extends DialogFragment {

    public interface Listener {
        void onSelected(DialogFragment dialog, int iconId);
    }

    /**
     * Integer rather than int so ArrayAdapter can hold them; list position i both shows and
     * reports ICONS[i].
     */
    private static final Integer[] ICONS = { DrawableIds.ic_launcher_small_icon, DrawableIds.ic_not_blue,
            DrawableIds.ic_not_green, DrawableIds.ic_not_orange, DrawableIds.ic_not_pink, DrawableIds.ic_not_purple,
            DrawableIds.ic_not_red, DrawableIds.ic_not_teal, DrawableIds.ic_not_yellow };

    /**
     * Used without a null check when an icon is tapped, so it must be set before the dialog is
     * shown.
     */
    private Listener listener;

    public static IconDialogFragment newInstance(Listener listener) {
        IconDialogFragment dialog = new IconDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 12 dp in pixels; on a screen with density 2.0 this is 24 px.
        final int padding = (int) (12 * getResources().getDisplayMetrics().density);
        // Resource id 0 is passed because getView below builds every row itself, so no layout is
        // inflated.
        ArrayAdapter<Integer> icons = new ArrayAdapter<Integer>(getActivity(), 0, ICONS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored, so each call makes a fresh view.
                ImageView image = new ImageView(getContext());
                image.setPadding(padding, padding, padding, padding);
                // getItem gives the Integer drawable id at this position, unboxed for
                // setImageResource.
                image.setImageResource(getItem(position));
                return image;
            }
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.choose_icon)
                .setAdapter(icons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the adapter position, so ICONS[which] is the id of the image
                        // tapped.
                        listener.onSelected(IconDialogFragment.this, ICONS[which]);
                    }
                })
                .create();
    }
}
