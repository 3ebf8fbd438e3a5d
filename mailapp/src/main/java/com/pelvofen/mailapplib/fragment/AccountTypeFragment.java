/*
 * Shows a list of account options between two spacer rows and turns the user's pick into a launch
 * of AccountEditActivity with a bundle holding "type" and "server_type". Some types open the
 * editor directly. Type 1 first passes a GET_ACCOUNTS permission check and the system account
 * chooser. Types 0, 5 and 7 first open a server-type dialog whose listener builds the bundle. The
 * field activeDialog tracks the dialog on screen so a newly shown one can dismiss it, and each
 * listener clears it when its dialog closes; after recreation, dialogs found by fragment tag are
 * re-attached to the matching listener.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.activity.AccountEditActivity;
import android.accounts.AccountManager;

import app.widget.list.section.SectionAdapter;
import app.common.util.ActivityLauncher;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.data.account.option.AccountOption;
import app.alerts.transfer.data.account.option.AccountOptions;
import app.alerts.transfer.data.account.option.AccountTypes;
import app.alerts.transfer.dialog.ExchangeDialog;
import app.alerts.transfer.dialog.GoogleAccountDialog;
import app.alerts.transfer.dialog.ServerTypeDialog;
import app.alerts.transfer.log.Logger;

import java.util.Objects;
import java.util.Vector;

public class AccountTypeFragment extends ListFragment
{
    /**
     * Log tag built from the full class name.
     */
    private static final String TAG = AccountTypeFragment.class.getName();

    /**
     * Puts the option adapter between spacer views; this is the adapter the list actually shows,
     * which is why clicks read the option index from the row tag rather than the list position.
     */
    private final SectionAdapter headerListAdapter;
    /**
     * Created in onCreate; onListItemClick looks options up in it by the index stored in each
     * row's tag.
     */
    private AccountTypeAdapter accountTypeAdapter;

    /**
     * The dialog currently shown, or null; set by each show method and by restoreDialogListeners,
     * cleared by the listeners on cancel or selection.
     */
    private DialogFragment activeDialog;
    /**
     * Listeners are created once per fragment instance so the same objects can be given to new
     * dialogs and to dialogs restored after recreation.
     */
    private final ExchangeDialogListener exchangeListener;
    private final OtherDialogListener otherListener;
    private final HotmailDialogListener hotmailListener;

    public AccountTypeFragment() {
        super();
        headerListAdapter = new SectionAdapter();
        exchangeListener = new ExchangeDialogListener();
        otherListener = new OtherDialogListener();
        hotmailListener = new HotmailDialogListener();
    }

    /**
     * Listener for a dialog found under the "dialog_folder" tag; here it is only attached in
     * restoreDialogListeners, and on selection it opens the editor with type 1 and server type 1.
     */
    private final GoogleAccountDialog.Listener emailFolderListener = new GoogleAccountDialog.Listener()
    {
        @Override
        public void onDialogCanceled(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onAccountSelected(DialogFragment dialog, String accountName) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            bundle.putInt("server_type", 1);
            if (!TextUtils.isEmpty(accountName) && accountName.contains("@")) {
                bundle.putString("email_address", accountName);
            }
            ActivityLauncher.start(getActivity(), AccountEditActivity.class, bundle);
            dialog.dismiss();
            activeDialog = null;
        }
    };

    /**
     * The field is not cleared here, so callers overwrite or reset activeDialog afterwards; a
     * failing dismiss, for example after state was saved, is printed and ignored.
     */
    private void dismissActiveDialog()
    {
        final DialogFragment dialog = activeDialog;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void finishActivity()
    {
        // Throws NullPointerException if the fragment is no longer attached to an activity.
        Objects.requireNonNull(getActivity()).finish();
    }

    /**
     * Only the first result is read, matching the single permission requested in
     * checkAccountsPermission; an empty array, as when the request is interrupted, counts as
     * denied and shows the disabled toast.
     */
    private void handlePermissionResult(final int[] grantResults)
    {
        if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            launchAccountPicker();
        } else {
            ActivityLauncher.showToast(getActivity(), getString(StringIds.disabled),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * If GET_ACCOUNTS is already granted the chooser opens at once; otherwise request code 128 is
     * answered in onRequestPermissionsResult, which routes back to handlePermissionResult.
     */
    private void checkAccountsPermission()
    {
        if (androidx.core.content.ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                Manifest.permission.GET_ACCOUNTS) ==
                PackageManager.PERMISSION_GRANTED) {
            launchAccountPicker();
        } else {
            requestPermissions( new String[]{Manifest.permission.GET_ACCOUNTS},
                    128);
        }
    }

    private void launchAccountPicker()
    {
        // Chooser limited to accounts of type "com.google"; the true argument makes it prompt even
        // when only one such account exists.
        Intent intent = AccountManager.newChooseAccountIntent(null,
                null, new String[] { "com.google" }, true,
                null, null, null, null);
        try {
            // The pick comes back in onActivityResult under request code 32.
            startActivityForResult(intent, 32);
        } catch (android.content.ActivityNotFoundException ex) {
            // With no activity to handle the chooser, the editor opens with the same type and
            // server type but no email address.
            Bundle bundle = new Bundle();
            bundle.putInt("type",
                          1);
            bundle.putInt("server_type",
                          1);
            ActivityLauncher.start(getActivity(), AccountEditActivity.class, bundle);
        }
    }

    /**
     * Row adapter for account options; resource id 0 is passed because getView inflates its own
     * row layout.
     */
    class AccountTypeAdapter extends ArrayAdapter<AccountOption>
    {
        AccountTypeAdapter(final Context context,
                           final Vector<AccountOption> list)
        {
            super(context, 0, list);
        }

        @Override
        public View getView(final int position,
                            final View convertView,
                            final ViewGroup parent)
        {
            View rowView = convertView;
            if (rowView == null) {
                final LayoutInflater inflater =
                        (LayoutInflater)getContext().
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so layout attributes on the row XML's root are not
                // applied.
                rowView = Objects.requireNonNull(inflater).inflate(LayoutIds.row_text_icon, null);
            }
            // Converts 10 dp to pixels, rounded to nearest: at density 2.0, 10*2.0+0.5 = 20.5
            // truncates to 20; at 1.5 it gives 15.5, so 15. It runs for recycled rows too, so the
            // padding is always reset.
            final int padStart = (int)(10 * Objects.
                    requireNonNull(getActivity()).getResources()
                    .getDisplayMetrics().density + 0.5f);
            rowView.setPadding(padStart, 0, 0, 0);
            // If getItem returns null, a recycled row keeps the text and icon it last showed.
            AccountOption item = getItem(position);
            if (item != null) {
                final TextView tv_text = rowView.findViewById(IdIds.txt);
                tv_text.setText(item.label);
                final ImageView img_icon = rowView.findViewById(IdIds.img_icon);
                img_icon.setImageResource(item.iconRes);
                img_icon.setVisibility(View.VISIBLE);
            }

            // The tag is this adapter's own index; onListItemClick relies on it because the list
            // position also counts the spacer views around the options.
            rowView.setTag(position);

            return rowView;
        }
    }

    /**
     * Dialogs recreated by the fragment manager come back without a listener, so each one found by
     * its tag gets its listener again and becomes activeDialog; if several are found, the last one
     * checked stays in activeDialog.
     */
    private void restoreDialogListeners()
    {
        final FragmentManager mgr =
                Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        androidx.fragment.app.Fragment frag =
                mgr.findFragmentByTag("exchange_dialog_tag");
        if (frag != null) {
            activeDialog = (DialogFragment)frag;
            ((ExchangeDialog)activeDialog).setListener(exchangeListener);
        }
        frag = mgr.findFragmentByTag("other_dialog_tag");
        if (frag != null) {
            activeDialog = (DialogFragment)frag;
            ((ServerTypeDialog)activeDialog).setListener(otherListener);
        }
        frag = mgr.findFragmentByTag("hotmail_dialog_tag");
        if (frag != null) {
            activeDialog = (DialogFragment)frag;
            ((ServerTypeDialog)activeDialog).setListener(hotmailListener);
        }
        frag = mgr.findFragmentByTag("dialog_folder");
        if (frag != null) {
            activeDialog = (DialogFragment)frag;
            ((GoogleAccountDialog)activeDialog).setListener(emailFolderListener);
        }
    }

    @SuppressLint("CommitTransaction")
    private void showExchangeDialog()
    {
        // Closes any tracked dialog first so these show methods leave only one of them open.
        dismissActiveDialog();
        final FragmentManager fm =
                Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        // show() adds the dialog to this transaction and commits it, which is why the lint warning
        // about an uncommitted transaction is suppressed.
        final FragmentTransaction ft = fm.beginTransaction();
        activeDialog = ExchangeDialog.newInstance(exchangeListener);
        try {
            // show() can throw once the activity's state has been saved; the error is only logged
            // and activeDialog still refers to the dialog that was not shown.
            activeDialog.show(ft, "exchange_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showOtherDialog()
    {
        dismissActiveDialog();
        final FragmentManager fm =
                Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        activeDialog = ServerTypeDialog.newInstance(otherListener);
        try {
            activeDialog.show(ft, "other_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Same flow as showOtherDialog but with hotmailListener and its own tag, so
     * restoreDialogListeners can tell the two ServerTypeDialog instances apart.
     */
    private void showHotmailDialog()
    {
        dismissActiveDialog();
        final FragmentManager fm =
                Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        activeDialog = ServerTypeDialog.newInstance(hotmailListener);
        try {
            activeDialog.show(ft, "hotmail_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        // The cast assumes the host is an AppCompatActivity; getSupportActionBar() returns null
        // when the host has no action bar.
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity)Objects.
                requireNonNull(getActivity())).getSupportActionBar()
                .setTitle(StringIds.select_account_type);
        // A transparent selector removes the pressed highlight from rows.
        getListView().setSelector(android.R.color.transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView()");
        // Inflated with no parent; ListFragment needs this layout to contain a ListView with the
        // android list id for getListView to work.
        return inflater.inflate(LayoutIds.list, null);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the fragment is being recreated, the only case where dialogs may
        // already exist under their tags.
        if (savedInstanceState != null) {
            restoreDialogListeners();
        }
        headerListAdapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()), false);
        accountTypeAdapter = new AccountTypeAdapter(getActivity(), AccountOptions.list());
        headerListAdapter.addAdapter(accountTypeAdapter);
        headerListAdapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()), false);
        setListAdapter(headerListAdapter);
        // Needed so the fragment receives onOptionsItemSelected for the home button, even though
        // the menu hooks below add nothing.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy()
    {
        // Closes any tracked dialog before teardown; failures from dismissing are swallowed in
        // dismissActiveDialog.
        dismissActiveDialog();
        super.onDestroy();
    }

    @Override
    public void onListItemClick(final ListView list, final View v, final int position, final long id)
    {
        // The tag holds the option index set in getView, not the list position.
        final int optionIndex = (int)v.getTag();
        int serverType;
        AccountOption item = accountTypeAdapter.getItem(optionIndex);
        // A missing item is treated as type 1, which leads to the account permission flow.
        final int type = (item != null) ? item.type : 1;
        // Types 1, 7, 0 and 5 return after starting a dialog or the permission flow; the listed
        // types break to the direct launch below, and any other type is logged and then also
        // reaches that launch.
        switch (type) {
            case 1: {
                checkAccountsPermission();
                return;
            }
            case 7: {
                showOtherDialog();
                return;
            }
            case 0: {
                Log.d(TAG, "show exchange dialog");
                showExchangeDialog();
                return;
            }
            case 5: {
                showHotmailDialog();
                return;
            }
            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
            case 9: {
                break;
            }
            default: {
                Logger.info(TAG, "Unsupported account option: " + optionIndex);
            }
        }
        // The server type is looked up for the option's type, so an option of type 3 opens the
        // editor with type 3 and AccountTypes.getServerType(3).
        serverType = AccountTypes.getServerType(type);
        final Bundle bundle = new Bundle();
        bundle.putInt("type",
                type);
        bundle.putInt("server_type",
                serverType);
        ActivityLauncher.start(Objects.requireNonNull(getActivity()), AccountEditActivity.class,
                bundle);
    }

    /**
     * "accountType" and "authAccount" are the extra keys the account chooser uses for the picked
     * account's type and name; the bundle matches the one built in emailFolderListener.
     */
    private void handleAccountPickResultOK(final Intent data)
    {
        final String accountType = data.getStringExtra("accountType");
        System.out.println(accountType);
        final String accountName = data.getStringExtra("authAccount");
        System.out.println(accountName);
        final Bundle bundle = new Bundle();
        bundle.putInt("type",
                1);
        bundle.putInt("server_type",
                1);
        if (!TextUtils.isEmpty(accountName) &&
                accountName.contains("@")) {
            bundle.putString("email_address",
                    accountName);
        }
        ActivityLauncher.start(getActivity(), AccountEditActivity.class, bundle);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only the chooser's code 32 is handled; result codes other than OK and CANCELED do
        // nothing.
        if (requestCode == 32) {
            if (resultCode == Activity.RESULT_OK) {
                handleAccountPickResultOK(data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), StringIds.cancel, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions,
            final int[] grantResults)
    {
        // Only code 128, the GET_ACCOUNTS request, is handled; other codes are ignored.
        switch (requestCode) {
            case 128: {
                handlePermissionResult(grantResults);
                return;
            }
        }
    }

    /**
     * Both menu hooks are left empty, so the fragment adds no menu items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up/home closes the host activity; any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) { // android.R.id.home
            finishActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Selected server option becomes server_type with type 0.
     */
    private class ExchangeDialogListener implements ExchangeDialog.Listener
    {
        @Override
        public void onDialogCanceled(final DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onServerTypeSelected(final DialogFragment dialog,
                      final int serverOption) {
            final Bundle bundle = new Bundle();
            bundle.putInt("type",
                    0);
            bundle.putInt("server_type",
                    serverOption);
            ActivityLauncher.start(getActivity(), AccountEditActivity.class,
                    bundle);
            // activeDialog is cleared after dismissing so a later dismissActiveDialog does not act
            // on the closed dialog.
            dialog.dismiss();
            activeDialog = null;
        }
    }

    private class OtherDialogListener implements ServerTypeDialog.Listener
    {
        @Override
        public void onDialogCanceled(final DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onServerTypeSelected(final DialogFragment dialog,
                      final int serverOption)
        {
            final Bundle bundle = new Bundle();
            bundle.putInt("type",
                        7);
            bundle.putInt("server_type",
                        serverOption);
            // the spam filter build warns before setting up a POP account
            final boolean specialApk = "com.pelnozo.emailspamfilter".equals(getActivity().getPackageName());
            // In the matching package with option 2, the editor waits for the warning's OK; the
            // server-type dialog stays open and stays in activeDialog until then. In all other
            // cases the editor opens and the dialog closes at once.
            if (specialApk && (serverOption == 2)) {
                showSpamWarningDialog(getActivity(), getString(StringIds.title_pop_spam_not_supported),
                        getString(StringIds.message_pop_spam_not_supported), bundle);
            } else {
                ActivityLauncher.start(getActivity(), AccountEditActivity.class,
                        bundle);
                dialog.dismiss();
                activeDialog = null;
            }
        }

        /**
         * Builds and shows an alert with a single OK button; only OK starts the editor with the
         * prepared bundle, so closing the alert any other way starts nothing and leaves the
         * server-type dialog open.
         */
        public AlertDialog showSpamWarningDialog(final Activity context, final String title, final String message, final Bundle bundle) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            ActivityLauncher.start(getActivity(), AccountEditActivity.class,
                                    bundle);
                            dialog.dismiss();
                            // the server-type dialog under the warning closes too
                            dismissActiveDialog();
                            activeDialog = null;
                        }
                    });
            alertDialog.show();
            return alertDialog;
        }
    }

    /**
     * Unlike OtherDialogListener, option 2 in the matching package only shows a message with no
     * way to continue, and the dialog closes in both branches.
     */
    private class HotmailDialogListener implements ServerTypeDialog.Listener
    {
        @Override
        public void onDialogCanceled(final DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onServerTypeSelected(final DialogFragment dialog,
                      final int serverOption)
        {
            final Bundle bundle = new Bundle();
            bundle.putInt("type",
                        5);
            bundle.putInt("server_type",
                        serverOption);
            // Same package-name check as in OtherDialogListener, but without an explanatory
            // comment here.
            final boolean specialApk = "com.pelnozo.emailspamfilter".equals(getActivity().getPackageName());
            if (specialApk && (serverOption == 2)) {
                AppUtils.showMessage(getActivity(), getString(StringIds.title_pop_spam_not_supported),
                        getString(StringIds.message_pop_spam_not_supported));
            } else {
                ActivityLauncher.start(getActivity(), AccountEditActivity.class,
                        bundle);
            }
            dialog.dismiss();
            activeDialog = null;
        }
    }
}
