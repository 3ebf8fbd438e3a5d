/*
 * Shows the user's alert profiles, the e-mail alerts of the active profile and, when
 * AppConfig.isSmsOffered, its SMS alerts, followed by battery and data rows. onCreate reads
 * active_profile_id from the default shared preferences and builds the profile adapter.
 * onActivityCreated then fills one SectionAdapter with headers, footers and cursor adapters before
 * starting CursorLoaders, whose cursors onLoadFinished swaps into those adapters. Menu items and
 * row clicks open chains of dialog fragments, tracked one at a time in the dialog field, whose
 * listeners insert profiles and alerts through the AlertContract provider. A long press starts an
 * ActionMode that collects ids in the adapters' checkedIds tables and deletes them. Contact picks
 * pass through permission requests and onActivityResult, and their follow-up dialog is shown later
 * in onResume.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.activity.AlertEditActivity;
import com.pelvofen.mailapplib.activity.AlertOrderActivity;
import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.DataActivity;
import com.pelvofen.mailapplib.customviews.ProfileRow;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.CommonIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.adapter.AlertAdapter;
import app.alerts.transfer.adapter.RowTag;
import app.ui.base.BaseActivity;
import app.alerts.transfer.dialog.AccountDialog;
import app.alerts.transfer.dialog.BulkAddDialog;
import app.alerts.transfer.dialog.EmailAddressDialog;
import app.alerts.transfer.dialog.ProfileDialog;
import app.alerts.transfer.dialog.SenderDialog;
import app.alerts.transfer.dialog.SmsTriggerDialog;
import app.alerts.transfer.dialog.TagPhoneDialog;
import app.alerts.transfer.dialog.TextDialog;
import app.alerts.transfer.dialog.TriggerDialog;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.log.Logger;
import app.common.util.ActivityLauncher;
import app.widget.list.section.SectionAdapter;
import support.check.Unreachable;

import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class AlertProfileFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AlertProfileFragment.class.getName();

    // Define unique ID for each loader. Value is not important. It should just be unique within
    // this class.
    private static final int PROFILE_LOADER_ID = AlertProfileFragment.class.hashCode();
    /**
     * These ids are used with the activity's LoaderManager, so they share its id space with any
     * loaders the activity itself runs. Each one is matched against these constants in
     * onCreateLoader, onLoadFinished and onLoaderReset.
     */
    private static final int EMAIL_LOADER_ID = AlertProfileFragment.class.hashCode() + 1;
    private static final int SMS_LOADER_ID = AlertProfileFragment.class.hashCode() + 2;
    /**
     * The battery and data ids are offsets from SettingsFragment's hash rather than this class's
     * hash, unlike the three ids above.
     */
    private static final int BATTERY_LOADER_ID = SettingsFragment.class.hashCode() + 3;
    private static final int DATA_LOADER_ID = SettingsFragment.class.hashCode() + 4;

    // Define projection for each type of query (alert types, profiles)

    private static final String[] PROFILE_PROJECTION = new String[] {
            "_id",
            "name",
    };

    /**
     * Only _id is read because the battery and data cursors are used for nothing but getCount() in
     * their rows' summary text.
     */
    private static final String[] BATTERY_PROJECTION = new String[] {
            "_id",
    };

    private static final String[] DATA_PROJECTION = new String[] {
            "_id",
    };

    /**
     * Non-null while the multi-select ActionMode is open. onListItemClick uses it to decide
     * between opening a row and toggling that row's selection.
     */
    private ActionMode actionMode;
    /**
     * Cached copy of the active_profile_id preference, with fallback 1. It is the selection
     * argument of the e-mail and SMS loaders and the profile that new alerts are created in.
     */
    private int activeProfileId;
    private final SenderSmsListener senderSmsListener = new SenderSmsListener();
    private final SmsTextListener smsTextListener = new SmsTextListener();
    private final TextListener textDialogListener = new TextListener();
    private final AccountListener mAccountListener = new AccountListener();
    private final EmailAddressListener emailAddressListener = new EmailAddressListener();
    private final BulkAddListener mBulkAddListener = new BulkAddListener();
    private final TagPhoneListener mTagListener = new TagPhoneListener();
    /**
     * Set when onCreateOptionsMenu runs before the action bar is known. onActivityCreated then
     * applies the title and clears the flag.
     */
    private boolean titlePending;
    private ActionBar actionBar;
    private final SmsTriggerListener mSmsTriggerListener = new SmsTriggerListener();
    /**
     * Held only so the battery and data rows can build their summaries from getCount().
     * onLoaderReset sets these to null.
     */
    private Cursor batteryCursor;
    private Cursor dataCursor;
    /**
     * Records which flow launched the contact picker: true for the e-mail sender flow, false for
     * the SMS sender flow. onResume uses it to choose between the email address dialog and the tag
     * phone dialog. It is kept across recreation through the saved instance state.
     */
    private boolean pickingEmail;
    /**
     * Static, so it is shared by every instance and outlives recreation. The contact dialog
     * helpers set it, and the listeners create an alert only while it is set and clear it after a
     * non-null result.
     */
    private static boolean awaitingContact = false;
    private final SenderEmailListener senderEmailListener = new SenderEmailListener();
    private final TriggerListener mTriggerListener = new TriggerListener();
    private final RenameProfileListener renameProfileListener = new RenameProfileListener();
    private final CreateProfileListener createProfileListener = new CreateProfileListener();
    /**
     * Trigger id chosen in TriggerListener or SmsTriggerListener. The text, account and contact
     * listeners read it later when they create the alert, and onSaveInstanceState keeps it under
     * the key mTrigger.
     */
    private int triggerType;
    private final CopyProfileListener copyProfileListener = new CopyProfileListener();
    /**
     * Nothing in this class sets it to true, so the battery and data rows are built with hint
     * value -1.
     */
    private boolean showHints = false;
    /**
     * Info dialog created by showInfoDialog. It is held apart from the dialog field, so
     * dismissDialog never closes it.
     */
    private AlertDialog messageDialog;
    private SharedPreferences prefs;
    private AlertAdapter smsAdapter;
    private ProfileAdapter profileAdapter;
    private AlertAdapter emailAdapter;
    /**
     * The single adapter behind the ListView. buildPreferenceList fills it with views and with the
     * three cursor adapters in display order.
     */
    private SectionAdapter listAdapter = new SectionAdapter();
    private final ProfileDialogListener profileDialogListener = new ProfileDialogListener();
    /**
     * Instance-state bundle handed to onCreate. While it is non-null, setUserVisibleHint does not
     * show the profiles hint again.
     */
    private Bundle savedState;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the fragment's whole
     * life. activeProfileListener, by contrast, is registered only while resumed.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new PrefsChangeListener();


    /**
     * While resumed, every change of active_profile_id sends a broadcast with action
     * AppConfig.ACTION_CHECK_MAIL. Nothing is sent if the fragment is detached.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener activeProfileListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            // A null key is delivered when the preferences are cleared on newer Android releases.
            // The isEmpty check keeps equals from throwing on it.
            if (!TextUtils.isEmpty(key)) {
                if (key.equals("active_profile_id")) {
                    Logger.warn(TAG, "New profile set");
                    Intent intent = new Intent();
                    intent.setAction(AppConfig.ACTION_CHECK_MAIL);
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Manifest receivers get a custom broadcast only when it names the package.
                        intent.setPackage(activity.getPackageName());
                        activity.sendBroadcast(intent);
                    }
                }
            }
        }
    };

    /**
     * Contact _id from the last picker result, or -1 when none is pending. loadContactId writes
     * it, and onResume consumes it once.
     */
    private int pendingContactId = -1;
    /**
     * The one dialog fragment this screen currently tracks. Every show helper dismisses the
     * previous dialog before storing the new one here. Listeners set it to null when their dialog
     * closes, and restoreState reattaches it after recreation.
     */
    private DialogFragment dialog;

    /**
     * Handles the SMS sender choice. Id 1 asks for a number typed on a numeric keyboard, id 2
     * opens the contact picker for the SMS flow, and any other id only closes the dialog.
     */
    private final class SenderSmsListener implements SenderDialog.Listener {
        @Override
        public void onCancel(DialogFragment dialog)
        {
            // dismiss can throw once the host's state has been saved, because it commits a
            // fragment transaction. The error is printed and the field is cleared anyway, so the
            // listener still finishes.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onSelect(DialogFragment dialog, int id)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertProfileFragment.this.dialog = null;

            if (id == 1) {
                showSmsTextDialog(StringIds.sender_phone_number, StringIds.sender_phone_number, InputType.TYPE_CLASS_NUMBER);
            } else if (id == 2) {
                // contact
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Cleared before the picker launches, so onResume shows the tag phone dialog for
                // the picked contact rather than the email address dialog.
                pickingEmail = false;
                // The picked contact returns in onActivityResult under PICK_CONTACT_REQUEST_CODE.
                // Its _id is stored there and the next dialog waits for onResume.
                startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE);
            }
        }
    }

    /**
     * Receives the text typed for an SMS alert and creates the alert with the trigger stored in
     * triggerType.
     */
    private final class SmsTextListener implements TextDialog.Listener  {
        @Override
        public void onCancel(DialogFragment dialog)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onInput(DialogFragment dialog, String text)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertProfileFragment.this.dialog = null;
            // On the typed-number path triggerType is 7, because SmsTriggerListener stored it
            // before opening the sender dialog. For ids 8, 9 and 11 it is the id picked in the SMS
            // trigger dialog.
            createSmsAlert(triggerType, text);
        }
    }

    /**
     * Finishes the picked-contact SMS flow. With a non-null name while awaitingContact is set, it
     * creates an SMS alert with trigger 7 and then clears the flag.
     */
    private final class TagPhoneListener implements TagPhoneDialog.Listener {
        @Override
        public void onCancel(DialogFragment dialog)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onInput(DialogFragment dialog, String name)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertProfileFragment.this.dialog = null;

            // A null name, or a cleared flag, only closes the dialog; awaitingContact then stays
            // as it was.
            if (name != null && awaitingContact) {
                createSmsAlert(7, name);
                awaitingContact = false;
            }
        }
    }

    /**
     * E-mail counterpart of TagPhoneListener. It creates an e-mail alert with trigger 2, the id
     * that TriggerListener routes to the sender dialog.
     */
    private final class EmailAddressListener implements EmailAddressDialog.Listener {
        @Override
        public void onCancel(DialogFragment dialog)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onInput(DialogFragment dialog, String name)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertProfileFragment.this.dialog = null;

            if (name != null && awaitingContact) {
                createEmailAlert(2, name);
                awaitingContact = false;
            }
        }
    }

    /**
     * Takes text typed for an e-mail alert: a domain, body, keyword, recipient, alert name or
     * sender address, depending on the trigger. It creates the alert under the stored triggerType.
     */
    private final class TextListener implements TextDialog.Listener {
        @Override
        public void onCancel(DialogFragment dialog)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onInput(DialogFragment dialog, String text)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertProfileFragment.this.dialog = null;
            createEmailAlert(triggerType, text);
        }
    }


    /**
     * Renames the profile stored in active_profile_id. An empty name keeps the dialog open and
     * shows a toast, so the dialog is dismissed only after a non-empty name.
     */
    private final class RenameProfileListener implements TextDialog.Listener {
        @Override
        public void onCancel(DialogFragment dialog)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onInput(DialogFragment dialog, String name)
        {
            // requireNonNull fails fast with a NullPointerException if the fragment has been
            // detached when the input arrives.
            ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();

            if (!TextUtils.isEmpty(name)) {
                ContentValues values = new ContentValues();
                values.put("name", name);

                int id = prefs.getInt("active_profile_id", 1);
                // The update matches one row by _id. Any count other than 1 is logged, but the
                // dialog still closes.
                int updated = resolver.update(AlertContract.PROFILES_URI, values, "_id=?", new String[] { ""+id });
                if (updated != 1) {
                    Log.e(TAG, "update failed");
                }
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlertProfileFragment.this.dialog = null;
            } else {
                ActivityLauncher.showToast(getActivity(), getString(StringIds.enter_profile_name), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Copies the active profile under a new name. Unlike rename and create, it dismisses the
     * dialog whether or not a name was given; an empty name only adds a toast.
     */
    private final class CopyProfileListener implements TextDialog.Listener {
        @Override
        public void onCancel(DialogFragment dialog)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onInput(DialogFragment dialog, String input)
        {
            if (!TextUtils.isEmpty(input)) {
                // copyProfile runs on the main thread and copies every alert of the active profile
                // together with its triggers and schedules.
                copyProfile(input);
            } else {
                ActivityLauncher.showToast(getActivity(), getString(StringIds.enter_profile_name), Toast.LENGTH_SHORT);
            }

            dialog.dismiss();
            AlertProfileFragment.this.dialog = null;
        }

    }

    /**
     * Creates a new, empty profile from a non-empty name. An empty name leaves the dialog open and
     * shows a toast.
     */
    private final class CreateProfileListener implements TextDialog.Listener {
        @Override
        public void onCancel(DialogFragment dialog)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onInput(DialogFragment dialog, String name)
        {
            ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();

            if (!TextUtils.isEmpty(name)) {
                ContentValues values = new ContentValues();
                values.put("name", name);

                // The provider returns the new row's URI, and its last path segment is the new
                // profile id. The id stays -1 if insert returns null.
                Uri uri = resolver.insert(AlertContract.PROFILES_URI, values);
                int profileId = -1;

                if (uri != null) {
                    profileId = Integer.parseInt(uri.getLastPathSegment());
                }

                // Seeds the new profile with default alerts of message type 0 and 1. These are the
                // messageType values the e-mail and SMS loaders filter on.
                AlertContract.AlertCreator.ensureDefaultAlert(getActivity().getApplicationContext(), profileId, 0);
                AlertContract.AlertCreator.ensureDefaultAlert(getActivity().getApplicationContext(), profileId, 1);

                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlertProfileFragment.this.dialog = null;
            } else {
                ActivityLauncher.showToast(getActivity(), getString(StringIds.enter_profile_name), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Used for trigger id 1: the chosen account name becomes the name argument of the new e-mail
     * alert. The alert is created before the dialog is dismissed.
     */
    private final class AccountListener implements AccountDialog.Listener {

        @Override
        public void onCancel(DialogFragment dialog)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onInput(DialogFragment dialog, String name)
        {
            createEmailAlert(triggerType, name);
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertProfileFragment.this.dialog = null;
        }
    }

    /**
     * Routes the e-mail trigger choice. Id 1 opens the account dialog and id 2 the sender dialog.
     * Ids 9 and 11 need READ_CONTACTS before the alert name dialog. Every other id opens a text
     * dialog whose title and hint depend on the id.
     */
    private final class TriggerListener implements TriggerDialog.Listener {
        @Override
        public void onCancel(DialogFragment dialog)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onSelect(DialogFragment dialog, int id)
        {
            // Stored first, because the listeners of the follow-up dialogs read it when they
            // create the alert.
            triggerType = id;

            if (id == 1) {
                showAccountDialog(mAccountListener);
            } else if (id == 2) {
                showSenderEmailDialog(senderEmailListener);
            } else if (id != 9 && id != 11) {
                // Example: id 3 gets the title subject_keyword_or_phrase with the shorter hint
                // keyword_or_phrase. Ids 0 and 10 use one string for both title and hint.
                int title = 0;
                int hint;
                if (id == 0) {
                    title = StringIds.email_domain;
                    hint = title;
                } else if (id == 10) {
                    title = StringIds.email_body;
                    hint = title;
                } else if (id == 3) {
                    title = StringIds.subject_keyword_or_phrase;
                    hint = StringIds.keyword_or_phrase;
                } else if (id == 4) {
                    title = StringIds.recipient_email_address;
                    hint = StringIds.email_address;
                } else if (id == 5 || id == 6) {
                    title = StringIds.new_alert_name;
                    hint = StringIds.name;
                } else {
                    hint = 0;
                }
                // showTextDialog dismisses the tracked trigger dialog and replaces the dialog
                // field, which the identity check below relies on.
                showTextDialog(title, hint);
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                /** Manifest.permission.READ_CONTACTS granted. */
                showEmailNameDialog(); // Continue to email dialog
            } else {
                /** Requesting Manifest.permission.READ_CONTACTS. */
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                MY_PERMISSIONS_REQUEST_CREATE_EMAIL_ALERT);
            }

            // The dialog passed in is the trigger dialog, so this closes it after the follow-up
            // dialog has already been shown. The field is cleared only while it still holds the
            // trigger dialog, not the follow-up.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (AlertProfileFragment.this.dialog == dialog) {
                AlertProfileFragment.this.dialog = null;
            }
        }
    }

    /**
     * Routes the SMS trigger choice. Id 7 opens the phone sender dialog and id 8 asks for message
     * text. Ids 9 and 11 ask for an alert name once READ_CONTACTS is granted, and any other id
     * opens a text dialog built from resource ids 0.
     */
    private final class SmsTriggerListener implements SmsTriggerDialog.Listener {
        @Override
        public void onCancel(DialogFragment dialog)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onSelect(DialogFragment dialog, int id)
        {
            // Stored before any follow-up so SmsTextListener and TagPhoneListener see it when they
            // create the alert.
            triggerType = id;

            if (id == 7) {
                showSenderDialog("sender_sms_dialog_tag", getString(StringIds.enter_sender_phone_number), senderSmsListener);
            } else {
                int title;
                int hint;
                if (id == 8) {
                    title = StringIds.message_text;
                    hint = title;
                } else if (id == 9 || id == 11) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        /** Requesting Manifest.permission.READ_CONTACTS . */
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                MY_PERMISSIONS_REQUEST_CREATE_SMS_ALERT);
                        // Returning here skips the dismiss below. After a grant,
                        // onSmsPermissionResult shows the name dialog, whose show helper dismisses
                        // the still-tracked trigger dialog first.
                        return;
                    }
                    // Continue to name/profile dialog
                    title = StringIds.new_alert_name;
                    hint = StringIds.name;
                } else {
                    title = 0;
                    hint = 0;
                }
                // Input type 0 is passed as the dialog's type argument, unlike the numeric input
                // type used when a phone number is typed.
                showSmsTextDialog(title, hint, 0);
            }

            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared only while it still holds this dialog, not the follow-up just shown.
            if (AlertProfileFragment.this.dialog == dialog) {
                AlertProfileFragment.this.dialog = null;
            }
        }

    }

    /**
     * Handles the e-mail sender choice. Id 1 asks for the address as text. Id 2 picks a contact if
     * READ_CONTACTS is granted, and otherwise requests it under
     * MY_PERMISSIONS_REQUEST_PICK_CONTACT.
     */
    private final class SenderEmailListener implements SenderDialog.Listener {
        @Override
        public void onCancel(DialogFragment dialog)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onSelect(DialogFragment dialog, int id)
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertProfileFragment.this.dialog = null;

            if (id == 1) {
                showTextDialog(StringIds.sender_email_address, StringIds.sender_email_address);
            } else if (id == 2) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    /** Manifest.permission.READ_CONTACTS granted. */
                    pickContact();
                } else {
                    /** Requesting Manifest.permission.READ_CONTACTS . */
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                            MY_PERMISSIONS_REQUEST_PICK_CONTACT);
                }
            }
        }
    }

    /**
     * Permission request codes are matched in onRequestPermissionsResult.
     * PICK_CONTACT_REQUEST_CODE is matched in onActivityResult instead.
     */
    private static final int MY_PERMISSIONS_REQUEST_PICK_CONTACT = 129;
    private static final int MY_PERMISSIONS_REQUEST_CREATE_EMAIL_ALERT = 131;
    private static final int MY_PERMISSIONS_REQUEST_CREATE_SMS_ALERT = 133;
    private static final int MY_PERMISSIONS_REQUEST_BULK_ADD = 135;
    private static final int PICK_CONTACT_REQUEST_CODE = 49152;

    /**
     * Any selection in the bulk add dialog starts the contact import with option 0; the selected
     * id is not passed on.
     */
    private final class BulkAddListener implements BulkAddDialog.Listener {

        @Override
        public void onCancel(DialogFragment dialog)
        {
            dialog.dismiss();
            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onSelect(DialogFragment dialog, int id)
        {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    createAlertsFromContacts(0);
                }
            };

            // The import runs a provider query per contact, so it runs on its own thread rather
            // than the main thread. The thread is neither kept nor joined, and importContactEmails
            // reads getActivity() once when it starts.
            Thread thread = new Thread(runnable);
            thread.start();
            dialog.dismiss();
            AlertProfileFragment.this.dialog = null;
        }
    }

    private final ReorderListener reorderListener = new ReorderListener();
    /**
     * Chooses which alert list to reorder. Each branch opens AlertOrderActivity with the active
     * profile id as a string, and message_type 0 for e-mail or 1 for SMS.
     */
    class ReorderListener implements ProfileDialog.Listener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertProfileFragment.this.dialog = null;
        }

        @Override public void onSelect(DialogFragment dialog, int id) {
            dialog.dismiss();
            AlertProfileFragment.this.dialog = null;

            if (id == IdIds.email_alerts) {
                reorderEmailAlerts();
            } else if (id == IdIds.sms_alerts) {
                reorderSmsAlerts();
            }
        }

        private void reorderEmailAlerts() {

            Cursor cursor = emailAdapter.getCursor();

            // At least three rows are needed. With no cursor yet, or with two rows or fewer, an
            // info dialog is shown instead. Example: a count of 2 shows the dialog, while 3 opens
            // the ordering screen.
            if (cursor != null && cursor.getCount() > 2) {
                Bundle extras = new Bundle();
                extras.putString("profile_id", Integer.toString(activeProfileId));
                extras.putInt("message_type", 0);
                ActivityLauncher.start(Objects.requireNonNull(getActivity()), AlertOrderActivity.class, extras);
            } else {
                showInfoDialog(StringIds.reorder_alerts, StringIds.dialog_no_reorder_message);
            }
        }

        private void reorderSmsAlerts() {

            Cursor cursor = smsAdapter.getCursor();

            if (cursor != null && cursor.getCount() > 2) {
                Bundle extras = new Bundle();
                extras.putString("profile_id", Integer.toString(activeProfileId));
                extras.putInt("message_type", 1);
                ActivityLauncher.start(Objects.requireNonNull(getActivity()), AlertOrderActivity.class, extras);
            } else {
                showInfoDialog(StringIds.reorder_alerts, StringIds.dialog_no_reorder_message);
            }
        }
    }

    /**
     * Handles the add menu's choice of a new profile, a new e-mail alert or a new SMS alert. Each
     * choice opens its own next dialog after this one closes.
     */
    class  ProfileDialogListener implements ProfileDialog.Listener {


        @Override
        public void onCancel(DialogFragment dialog)
        {
            dialog.dismiss();
            AlertProfileFragment.this.dialog = null;
        }

        @Override
        public void onSelect(DialogFragment dialog, int id)
        {
            dialog.dismiss();
            AlertProfileFragment.this.dialog = null;

            if (id == IdIds.profile) {
                showAddProfileDialog();
            } else if (id == IdIds.email_alerts) {
                showTriggerDialog(mTriggerListener);
            } else if (id == IdIds.sms_alerts) {
                showSmsTriggerDialog(mSmsTriggerListener);
            }
        }
    }

    // Profile Adapter
    class ProfileAdapter extends CursorAdapter {

        /**
         * Ids of profiles selected in action mode. Only the keys matter: every value stored is 1,
         * so the table acts as a set.
         */
        final Hashtable<Integer, Integer> checkedIds = new Hashtable<>();

        ProfileAdapter(Context context)
        {
            // Starts with no cursor; the profile loader supplies one through swapCursor. Flags 0
            // turn off the adapter's own requery, so updates come only from the loader.
            super(context, null, 0);
        }

        /**
         * Adds the id if it is absent and removes it if present, then redraws so each ProfileRow's
         * checked state follows.
         */
        void toggleSelection(int id)
        {
            if (!checkedIds.containsKey(id)) {
                checkedIds.put(id, 1);
            } else {
                checkedIds.remove(id);
            }
            notifyDataSetChanged();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            // The radio button marks the active profile, with fallback 1 as everywhere.
            boolean checked = (prefs.getInt("active_profile_id", 1) == id);

            RadioButton radioButton = view.findViewById(IdIds.rbn);
            radioButton.setChecked(checked);
            radioButton.setTag(id);

            TextView nameView = view.findViewById(IdIds.txt);
            // profile_x is a format string that receives the profile name.
            String nameFormat = getString(StringIds.profile_x);
            nameView.setText(String.format(nameFormat, cursor.getString(cursor.getColumnIndex("name"))));

            // Reflect selection state
            boolean isSelected = checkedIds.containsKey(id);
            // The cast relies on newView inflating row_profile_layout with a ProfileRow as its
            // root.
            ProfileRow profileRow = (ProfileRow) view;
            profileRow.setChecked(isSelected);
            view.refreshDrawableState();

            // Each tag records the cursor position, type 0 for a real profile, and viewId profile.
            // onListItemClick and the long-click handler use it to route the row.
            RowTag tag = new RowTag();
            tag.position = cursor.getPosition();
            tag.type = 0;
            tag.viewId = IdIds.profile;
            view.setTag(tag);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View retView = inflater.inflate(LayoutIds.row_profile_layout, parent, false);

            return retView;
        }
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // Delete acts on the selections of all three lists at once. Any other item just
            // finishes the mode.
            if (item.getItemId() == IdIds.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelectedItems();
                return true;
            } else {
                mode.finish();
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(ResourceIds.context_history, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // The field is cleared only when this mode is the tracked one, so a newer mode is not
            // lost. Finishing the mode then clears every selection.
            if (actionMode == mode) {
                actionMode = null;
            }
            profileAdapter.checkedIds.clear();
            emailAdapter.checkedIds.clear();
            // smsAdapter is created only when SMS is offered, so it is skipped otherwise.
            if (AppConfig.isSmsOffered) {
                smsAdapter.checkedIds.clear();
            }
            profileAdapter.notifyDataSetChanged();
            emailAdapter.notifyDataSetChanged();
            if (AppConfig.isSmsOffered) {
                smsAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            profileAdapter.notifyDataSetChanged();
            // Returns false because the menu needs no update; only the profile rows are redrawn.
            return false;
        }

        // Profiles are deleted before alerts, and a toast follows. Calling finish on the mode runs
        // onDestroyActionMode, which empties every checkedIds table.
        private void deleteSelectedItems()
        {
            deleteSelectedProfiles();
            deleteSelectedEmailAlerts();
            if (AppConfig.isSmsOffered) {
                deleteSelectedSmsAlerts();
            }
            ActivityLauncher.showToast(getActivity(), getString(StringIds.deleted), Toast.LENGTH_SHORT);
            actionMode.finish();
        }

        private void deleteSelectedProfiles()
        {
            // selectNextProfile only reads checkedIds, so iterating this live keySet while
            // profiles are deleted does not disturb the loop.
            Set<Integer> checked = profileAdapter.checkedIds.keySet();

            if (checked.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }

            boolean success = false;
            for (Integer id : checked) {
                // success keeps only the result of the last delete. Example: deleting ids 4 and 5,
                // where 4 fails and 5 succeeds, shows the deleted toast.
                success = deleteProfile(id);
            }

            if (success) {
                ActivityLauncher.showToast(getActivity(), getString(StringIds.deleted), Toast.LENGTH_SHORT);
            } else {
                ActivityLauncher.showError(getActivity());
            }
        }

        private void deleteSelectedEmailAlerts() {

            Set<Integer> checked = emailAdapter.checkedIds.keySet();

            if (checked.isEmpty()) {
                return;
            }

            // For each selected alert, the alert row is deleted first, then its triggers and
            // schedules by alert_id. A missing trigger or schedule is logged only at info level.
            for (Integer id : checked) {
                ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
                int deleted = resolver.delete(
                        AlertContract.ALERTS_URI,
                        "_id=?",
                        new String[]{Integer.toString(id)});
                if (deleted <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }

                deleted = resolver.delete(
                        AlertContract.TRIGGERS_URI,
                        "alert_id=?",
                        new String[]{Integer.toString(id)});

                if (deleted <= 0) {
                    Log.i(TAG, "no triggers deleted: " + id);
                }

                deleted = resolver.delete(
                        AlertContract.SCHEDULES_URI,
                        "alert_id=?",
                        new String[]{Integer.toString(id)});

                if (deleted <= 0) {
                    Log.i(TAG, "no schedules deleted: " + id);
                }
            }
        }

        // Runs the same three deletes as for e-mail alerts, once for each selected SMS alert id.
        private void deleteSelectedSmsAlerts() {
            Set<Integer> checked = smsAdapter.checkedIds.keySet();

            if (checked.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
            } else {
                for (Integer id : checked) {
                    ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
                    int deleted = resolver.delete(
                            AlertContract.ALERTS_URI,
                            "_id=?",
                            new String[]{Integer.toString(id)});
                    if (deleted <= 0) {
                        Log.e(TAG, "delete failed: " + id);
                    }

                    deleted = resolver.delete(
                            AlertContract.TRIGGERS_URI,
                            "alert_id=?",
                            new String[]{Integer.toString(id)});

                    if (deleted <= 0) {
                        Log.i(TAG, "no triggers deleted: " + id);
                    }

                    deleted = resolver.delete(
                            AlertContract.SCHEDULES_URI,
                            "alert_id=?",
                            new String[]{Integer.toString(id)});

                    if (deleted <= 0) {
                        Log.i(TAG, "no schedules deleted: " + id);
                    }
                }
            }
        }
    };

    /**
     * Keeps activeProfileId in step with the preference and reloads the lists that depend on it.
     * The profile loader is not restarted because its query has no profile filter.
     */
    private final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Comparing from the literal avoids a NullPointerException when the key is null.
            if ("active_profile_id".equals(key)) {
                activeProfileId = prefs.getInt("active_profile_id", 1);
                restartLoaders();
            }
        }
    }

    /**
     * initLoader reuses an existing loader with the same id and delivers its last cursor again, so
     * recreation does not query again. The SMS loader starts only when SMS is offered, matching
     * whether smsAdapter exists.
     */
    private void initLoaders()
    {
        LoaderManager manager = Objects.requireNonNull(getActivity()).getSupportLoaderManager();

        // Kick off the loaders
        manager.initLoader(PROFILE_LOADER_ID, null, this);
        manager.initLoader(EMAIL_LOADER_ID, null, this);
        if (AppConfig.isSmsOffered) {
            manager.initLoader(SMS_LOADER_ID, null, this);
        }
        manager.initLoader(BATTERY_LOADER_ID, null, this);
        manager.initLoader(DATA_LOADER_ID, null, this);
    }

    /**
     * restartLoader drops the old loader and queries again, so the e-mail and SMS lists pick up
     * the new activeProfileId.
     */
    private void restartLoaders()
    {
        LoaderManager manager = getActivity().getSupportLoaderManager();
        manager.restartLoader(EMAIL_LOADER_ID, null, this);
        if (AppConfig.isSmsOffered) {
            manager.restartLoader(SMS_LOADER_ID, null, this);
        }
        manager.restartLoader(BATTERY_LOADER_ID, null, this);
        manager.restartLoader(DATA_LOADER_ID, null, this);
    }

    public static AlertProfileFragment newInstance()
    {
        return new AlertProfileFragment();
    }


    /**
     * Home finishes the hosting activity. Every other item handled here starts its dialog or flow
     * and returns true; unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home) {

            finishActivity();
            return true;
        }

        if (id == IdIds.menu_add) {
            showNewProfileDialog();
            return true;
        }

        if (id == IdIds.menu_rename) {
            showRenameProfileDialog();
            return true;
        }

        if (id == IdIds.menu_copy_profile) {
            showCopyProfileDialog();
            return true;
        }

        if (id == IdIds.menu_reorder) {
            showReorderDialog();
            return true;
        }

        if (id == IdIds.menu_bulk_add) {
            onBulkAddClicked();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void finishActivity()
    {
        Objects.requireNonNull(getActivity()).finish();
    }

    private void onBulkAddClicked()
    {
        // Bulk add reads every contact, so it asks for the contacts permission first.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // After a grant, onRequestPermissionsResult calls this method again, which then finds
            // the permission and shows the dialog.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_BULK_ADD);
            return;
        }
        showBulkAddDialog(mBulkAddListener);
    }

    /**
     * Passes type 1 here, while the add menu passes type 0. The same ProfileDialog serves both,
     * each with its own listener and tag.
     */
    private void showReorderDialog()
    {
        showProfileDialog(
                "dialog_reorder",
                getString(StringIds.reorder_alerts),
                1,
                reorderListener);
    }

    private void showNewProfileDialog()
    {
        showProfileDialog("dialog_profile",
                getString(StringIds.add_new), 0,
                profileDialogListener);
    }

    /**
     * The copy dialog opens with empty text and an empty hint.
     */
    private void showCopyProfileDialog() {
        showEditTextDialog("dialog_copy_profile",
                getString(StringIds.copy_profile), "", "", copyProfileListener);
    }



    /**
     * Profile id 1 cannot be renamed; 1 is also the fallback for active_profile_id in this class.
     */
    private void showRenameProfileDialog()
    {
        int profileId = prefs.getInt("active_profile_id", 1);

        if (profileId == 1) {
            ActivityLauncher.showToast(getActivity(), getString(StringIds.cannot_rename_default), Toast.LENGTH_SHORT);
        } else {
            Context context = Objects.requireNonNull(getActivity()).getApplicationContext();
            // The dialog is filled with the current name, looked up by the profile id passed as a
            // string.
            String name = AlertContract.Profiles.getProfileName(context, "" + profileId);

            showEditTextDialog("dialog_rename",
                    getString(StringIds.new_profile_name), name, getString(StringIds.name), renameProfileListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister for pref changes.
        prefs.unregisterOnSharedPreferenceChangeListener(activeProfileListener);
    }

    /**
     * Runs when a pager shows or hides this page. On becoming visible, the profiles hint appears
     * only if hints are enabled and there was no saved state. In both directions any open action
     * mode is finished.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Log.i(TAG, "settings fragment visible");

            // The cast requires the host activity to be a BaseActivity.
            final BaseActivity activity = (BaseActivity)getActivity();
            if (activity != null && activity.areHintsEnabled()) {
                if (savedState == null) {
                    activity.showHintDialog(
                            getString(StringIds.profiles),
                            getString(StringIds.profiles_hint));
                }
            }
        }

        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        Log.i(TAG, "settings fragment not visible");
    }

    /**
     * Each request code resumes the flow that asked: picking a sender contact, naming a
     * contact-based e-mail or SMS alert, or bulk add. An empty grantResults array, as after an
     * interrupted request, counts as a denial.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                  @NonNull String[] permissions,
                                                  @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_PICK_CONTACT:
                onContactsPermissionResult(grantResults);
                break;

            case MY_PERMISSIONS_REQUEST_CREATE_EMAIL_ALERT:
                onEmailPermissionResult(grantResults);
                break;

            case MY_PERMISSIONS_REQUEST_CREATE_SMS_ALERT:
                onSmsPermissionResult(grantResults);
                break;

            case MY_PERMISSIONS_REQUEST_BULK_ADD:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onBulkAddClicked();
                } else {
                    ActivityLauncher.showToast(getActivity(), getString(StringIds.permission_denied), Toast.LENGTH_SHORT);
                }
                break;

            default:
                Logger.warn(TAG, "Unknown case:" + requestCode);
                break;
        }
    }

    /**
     * Shows the SMS alert name dialog after a grant; a denial only shows a toast.
     */
    private void onSmsPermissionResult(@NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            /** Continue to SMS name/profile dialog */
            showSmsNameDialog();
        } else {
            /** Permission Denied */
            ActivityLauncher.showToast(getActivity(), getString(StringIds.permission_denied), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shows the e-mail alert name dialog after a grant; a denial only shows a toast.
     */
    private void onEmailPermissionResult(@NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            /** Continue to email name/profile dialog */
            showEmailNameDialog();
        } else {
            /** Permission Denied */
            ActivityLauncher.showToast(getActivity(), getString(StringIds.permission_denied), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Only the first result is checked because each request asks for READ_CONTACTS alone.
     */
    private void onContactsPermissionResult(@NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            /** Permission is granted. */
            pickContact();
        } else {
            ActivityLauncher.showToast(getActivity(), getString(StringIds.permission_denied), Toast.LENGTH_SHORT);
        }
    }

    /**
     * pendingContactId is set in onActivityResult, which runs before onResume. The contact dialog
     * is opened here, once the fragment is resumed and transactions can be committed. Resetting to
     * -1 shows the dialog once only; pickingEmail picks the email flow or the phone flow.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (pendingContactId > 0) {
            if (pickingEmail) {
                showEmailAddressDialog(pendingContactId, emailAddressListener);
                pendingContactId = -1;
            } else {
                showTagPhoneDialog(pendingContactId, mTagListener);
                pendingContactId = -1;
            }
        }

        // check when the default prefs change
        prefs.registerOnSharedPreferenceChangeListener(activeProfileListener);
    }

    /**
     * Checks the permission again and does nothing without it. It sets pickingEmail, so onResume
     * shows the email address dialog for the picked contact.
     */
    private void pickContact()
    {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            pickingEmail = true;
            startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE);
        }
    }

    /**
     * Queries the picked contact's URI and stores its _id in pendingContactId. A null or empty
     * cursor leaves the earlier value in place, and the cursor is closed in finally.
     */
    private void loadContactId(Uri contactUri) {
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(contactUri,
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                pendingContactId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the request code and non-null data are checked; resultCode is not.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_CONTACT_REQUEST_CODE && data != null) {
            loadContactId(data.getData());
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // restoreState reads these same two keys back in onCreate.
        outState.putInt("mTrigger", triggerType);
        outState.putBoolean("mEmailContact", pickingEmail);
    }

    /**
     * Rows are routed by the RowTag viewId set when the row was built or bound. Outside action
     * mode a click opens or adds; inside it, the click toggles selection. Battery and data rows
     * open their screens in either mode.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        RowTag tag = (RowTag)v.getTag();

        // Headers, spacers and other views without a RowTag only log an error.
        if (tag == null) {
            Logger.error(TAG, "Error: Row tag is null");
            return;
        }

        if (tag.viewId == IdIds.profile) {
            if (actionMode == null) {
                onProfileRowClick(tag);
            } else {
                selectProfile(tag);
            }
        } else if (tag.viewId == IdIds.email_alerts) {
            if (actionMode == null) {
                onEmailRowClick(tag);
            } else {
                selectEmailAlert(tag);
            }
        } else if (tag.viewId == IdIds.sms_alerts) {
            if (actionMode == null) {
                editSmsAlert(tag);
            } else {
                selectSmsAlert(tag);
            }
        } else if (tag.viewId == IdIds.battery_alerts) {
            openBatteryActivity();
        } else if (tag.viewId == IdIds.data_alerts) {
            openDataActivity();
        } else {
            // Any other viewId is treated as impossible. throw null raises a NullPointerException
            // if fail() ever returns.
            Unreachable.fail();
            throw null;
        }
    }

    /**
     * Toggles one SMS alert in the selection and starts action mode on first use. Position 0 is
     * refused with a toast and still returns true, so the long press counts as handled.
     */
    private boolean selectSmsAlert(RowTag tag) {

        // Postion 0 is always the default alert
        if (tag.position == 0) {
            ActivityLauncher.showToast(
                    getActivity(),
                    getString(StringIds.cannot_delete_default_alert),
                    Toast.LENGTH_LONG);
            return true;
        }
        // CursorAdapter.getItem moves the adapter's cursor to the position and returns that same
        // cursor, or null when it has no valid cursor.
        Cursor cursor = (Cursor) smsAdapter.getItem(tag.position);
        if (cursor == null || cursor.getCount() == 0) {
            return false;
        }

        cursor.moveToPosition(tag.position);

        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        smsAdapter.toggleSelection(id);

        if (actionMode == null) {
            actionMode = Objects.requireNonNull(getActivity()).startActionMode(actionModeCallback);
        }

        // The action mode title counts selections across all three lists. Example: 2 SMS alerts, 1
        // e-mail alert and no profiles give 3 for the num_selected plural.
        int selectionCount = smsAdapter.checkedIds.keySet().size() +
                             emailAdapter.checkedIds.keySet().size() +
                             profileAdapter.checkedIds.keySet().size();
        String selection = getResources().getQuantityString(CommonIds.num_selected, selectionCount, selectionCount);
        actionMode.setTitle(selection);
        return true;
    }


    /**
     * Same steps as selectSmsAlert, applied to the e-mail list.
     */
    private boolean selectEmailAlert(RowTag tag) {

        // Postion 0 is always the default alert
        if (tag.position == 0) {
            ActivityLauncher.showToast(
                    getActivity(),
                    getString(StringIds.cannot_delete_default_alert),
                    Toast.LENGTH_LONG);
            return true;
        }

        Cursor cursor = (Cursor) emailAdapter.getItem(tag.position);
        if (cursor == null || cursor.getCount() == 0) {
            return false;
        }
        cursor.moveToPosition(tag.position);

        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        emailAdapter.toggleSelection(id);

        if (actionMode == null) {
            actionMode = Objects.requireNonNull(getActivity()).startActionMode(actionModeCallback);
        }

        int selectionCount = 0;
        // smsAdapter is left out when SMS is not offered, since it is then null.
        if (AppConfig.isSmsOffered) {
            selectionCount = smsAdapter.checkedIds.keySet().size() +
                                              emailAdapter.checkedIds.keySet().size() +
                                              profileAdapter.checkedIds.keySet().size();
        } else {
            selectionCount = emailAdapter.checkedIds.keySet().size() +
                    profileAdapter.checkedIds.keySet().size();
        }

        String selection = getResources().getQuantityString(CommonIds.num_selected, selectionCount, selectionCount);
        actionMode.setTitle(selection);
        return true;
    }


    /**
     * At least one profile must stay unselected. If adding this id would select every row, a toast
     * is shown instead. Example: with 3 profiles and 2 checked, the third is refused, but
     * unchecking one of the 2 is allowed.
     */
    private boolean selectProfile(RowTag tag) {
        Cursor cursor = (Cursor) profileAdapter.getItem(tag.position);
        if (cursor == null || cursor.getCount() == 0) {
            return false;
        }
        cursor.moveToPosition(tag.position);

        int profileId = cursor.getInt(cursor.getColumnIndex("_id"));

        if (profileAdapter.checkedIds.keySet().size() + 1 == cursor.getCount() &&
                !profileAdapter.checkedIds.containsKey(profileId)){
            ActivityLauncher.showToast(
                    getActivity(),
                    getString(StringIds.cannot_delete_profile),
                    Toast.LENGTH_LONG);
            return true;
        }

        profileAdapter.toggleSelection(profileId);

        if (actionMode == null) {
            actionMode = Objects.requireNonNull(getActivity()).startActionMode(actionModeCallback);
        }

        // Unlike the alert selectors, this title counts only the profile selections.
        int selectionCount = profileAdapter.checkedIds.keySet().size();
        String selection = getResources().getQuantityString(CommonIds.num_selected, selectionCount, selectionCount);
        actionMode.setTitle(selection);
        return true;
    }

    private void openDataActivity()
    {
        ActivityLauncher.start(getActivity(), DataActivity.class);
    }

    private void openBatteryActivity()
    {
        ActivityLauncher.start(getActivity(), BatteryActivity.class);
    }

    private void onProfileRowClick(RowTag tag)
    {
        // Tag type 1 marks the add profile footer row; type 0 rows are real profiles.
        if (tag.type == 1) {
            showAddProfileDialog();
        } else {
            activateProfile(tag);
        }
    }

    /**
     * Writes the chosen id to active_profile_id and restarts the e-mail and SMS loaders directly.
     * When the value changes, the write also fires prefsListener, which restarts them again along
     * with battery and data, and activeProfileListener, which broadcasts while resumed.
     */
    private void activateProfile(RowTag tag)
    {
        Cursor cursor = (Cursor) profileAdapter.getItem(tag.position);
        cursor.moveToPosition(tag.position);
        activeProfileId = cursor.getInt(cursor.getColumnIndex("_id"));
        prefs.edit().putInt("active_profile_id", activeProfileId).apply();
        // Redraws the radio buttons, which read the preference in bindView.
        profileAdapter.notifyDataSetChanged();
        LoaderManager manager = getActivity().getSupportLoaderManager();
        manager.restartLoader(EMAIL_LOADER_ID, null, this);
        if (AppConfig.isSmsOffered) {
            manager.restartLoader(SMS_LOADER_ID, null, this);
        }
    }

    private void editSmsAlert(RowTag tag)
    {
        // Tag type 1 is the add SMS alert footer. Otherwise the row's id, profile_id, type and
        // messageType go to AlertEditActivity, with type sent as is_default_alert.
        if (tag.type == 1) {
            showSmsTriggerDialog(mSmsTriggerListener);
        } else {
            Cursor cursor = smsAdapter.getCursor();
            cursor.moveToPosition(tag.position);
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int active = cursor.getInt(cursor.getColumnIndex("profile_id"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));

            int messageType = cursor.getInt(cursor.getColumnIndex("messageType"));
            Bundle extras = new Bundle();
            extras.putInt("alert_id", id);
            extras.putInt("profile_id", active);
            extras.putInt("is_default_alert", type);
            extras.putInt("alert_type", messageType);
            ActivityLauncher.start(getActivity(), AlertEditActivity.class, extras);
        }
    }

    private void onEmailRowClick(RowTag tag)
    {
        // Tag type 1 is the add e-mail alert footer. For real rows, a type column of 1 shows a
        // hint dialog until the user turns it off; other rows open the editor directly.
        if (tag.type == 1) {
            showTriggerDialog(mTriggerListener);
        } else {
            Cursor cursor = emailAdapter.getCursor();
            cursor.moveToPosition(tag.position);
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            if (type == 1 && prefs.getBoolean("show_email_default_alert_hint_dialog", true)) {
                showEmailHintDialog(cursor);
            } else {
                openAlertEditor(cursor);
            }
        }
    }

    /**
     * The button listeners read the captured cursor when clicked, so it must still sit on the same
     * row then. The dialog cannot be cancelled by back or an outside touch; Open and Don't show
     * again both open the editor.
     */
    private void showEmailHintDialog(Cursor cursor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Hint");
        builder.setMessage(getString(StringIds.hello_email_default_alert))
                .setCancelable(false)
                .setPositiveButton(StringIds.open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openAlertEditor(cursor);
                        dialog.cancel();
                    }
                })
                .setNeutralButton(StringIds.dont_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.edit()
                                .putBoolean("show_email_default_alert_hint_dialog", false)
                                .apply();
                        openAlertEditor(cursor);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Reads the current row of the given cursor, so callers move it to the wanted position first.
     */
    private void openAlertEditor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int active = cursor.getInt(cursor.getColumnIndex("profile_id"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));

        int messageType = cursor.getInt(cursor.getColumnIndex("messageType"));
        Bundle extras = new Bundle();
        extras.putInt("alert_id", id);
        extras.putInt("profile_id", active);
        extras.putInt("is_default_alert", type);
        extras.putInt("alert_type", messageType);
        ActivityLauncher.start(getActivity(), AlertEditActivity.class, extras);
    }

    /**
     * Builds one CursorLoader per id. The e-mail and SMS queries filter by activeProfileId and by
     * messageType 0 or 1, sorted by fireOrder ascending. Profiles, battery and data are read
     * unfiltered, and an unknown id yields null.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Log.i(TAG, "onCreateLoader: Loading");
        Loader<Cursor> loader = null;

        if (id == PROFILE_LOADER_ID) {
            loader = new CursorLoader(
                    getActivity(),
                    AlertContract.PROFILES_URI,
                    PROFILE_PROJECTION,
                    null,
                    null,
                    null
            );
        } else if (id == EMAIL_LOADER_ID) {
            Log.i(TAG, "onCreateLoader: Loading");
            // A null projection returns every column; openAlertEditor and editSmsAlert read
            // profile_id, type and messageType from these rows.
            loader = new CursorLoader(
                    getActivity(),
                    AlertContract.ALERTS_URI,
                    null,
                    "profile_id=? AND messageType=0",
                    new String[]{Integer.toString(activeProfileId)},
                    "fireOrder ASC");
        } else if (id == SMS_LOADER_ID) {
            Log.i(TAG, "onCreateLoader: Loading");
            loader = new CursorLoader(
                    getActivity(),
                    AlertContract.ALERTS_URI,
                    null,
                    "profile_id=? AND messageType=1",
                    new String[]{Integer.toString(activeProfileId)},
                    "fireOrder ASC");
        } else if (id == BATTERY_LOADER_ID) {

            loader = new CursorLoader(
                    getActivity(),
                    AlertContract.BATTERY_URI,
                    BATTERY_PROJECTION,
                    null,
                    null,
                    null
            );
        } else if (id == DATA_LOADER_ID) {

            loader = new CursorLoader(
                    getActivity(),
                    AlertContract.DATA_URI,
                    DATA_PROJECTION,
                    null,
                    null,
                    null
            );
        }

        return loader;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The action bar is captured here so onCreateOptionsMenu can set the title once it exists.
        actionBar = ((AppCompatActivity)Objects.requireNonNull(getActivity())).getSupportActionBar();

        if (titlePending && actionBar != null) {
            actionBar.setTitle(StringIds.alerts);
            titlePending = false;
        }

        // The list must be built before initLoaders. onLoadFinished swaps cursors into adapters
        // created here and looks up the battery and data rows by id.
        buildPreferenceList();

        // Disable ListView selector.
        getListView().setSelector(android.R.color.transparent);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int pos, long id) {
                RowTag tag = (RowTag) v.getTag();
                // Only tag type 0 rows can be selected. Footers with type 1, and the battery and
                // data rows, return false, leaving the long press unhandled.
                if (tag.type == 0) {
                    if (tag.viewId == IdIds.email_alerts) {
                        return selectEmailAlert(tag);
                    } else if (tag.viewId == IdIds.sms_alerts) {
                        return selectSmsAlert(tag);
                    } else if (tag.viewId == IdIds.profile) {
                        return selectProfile(tag);
                    }
                }

                return false;
            }
        });

        setListAdapter(listAdapter);
        initLoaders();
    }

    /**
     * Drops references to cursors the loader is about to close, so no adapter or field keeps using
     * them.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
        Log.i(TAG, "onLoadFinished(): reset");

        int id = loader.getId();

        if (id == PROFILE_LOADER_ID && profileAdapter != null) {
            profileAdapter.swapCursor(null);
        } else if (id == EMAIL_LOADER_ID) {
            emailAdapter.swapCursor(null);
        } else if (id == SMS_LOADER_ID) {
            smsAdapter.swapCursor(null);
        } else if (id == BATTERY_LOADER_ID) {
            batteryCursor = null;
        } else if (id == DATA_LOADER_ID) {
            dataCursor = null;
        } else {
            Log.e(TAG, "bad reset");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // restoreState runs before prefs are read because it needs only the fragment manager. It
        // reattaches listeners to dialogs the framework restored.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        savedState = savedInstanceState;

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered for the fragment's whole life and unregistered in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // Show the options menu.
        setHasOptionsMenu(true);

        // Created here, before onActivityCreated adds it to the list and the profile loader fills
        // it.
        profileAdapter = new ProfileAdapter(getActivity());

        activeProfileId = prefs.getInt("active_profile_id", 1);
    }

    /**
     * Every show helper follows the same steps: dismiss the tracked dialog, create the new one
     * with its listener, store it in dialog, and show it under a fixed tag that restoreState looks
     * up. A failing show, for example after state is saved, is only logged.
     */
    @SuppressLint("CommitTransaction")
    private void showAccountDialog(AccountDialog.Listener listener)
    {
        dismissDialog();

        FragmentManager manager = getActivity().getSupportFragmentManager();
        // DialogFragment.show commits this transaction, which is why the CommitTransaction lint
        // warning is suppressed.
        FragmentTransaction transaction = manager.beginTransaction();
        dialog = AccountDialog.newInstance(listener);
        Bundle args = new Bundle();
        dialog.setArguments(args);

        try {
            dialog.show(transaction, "account_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Uses the tag sender_dialog_tag, which restoreState pairs with senderEmailListener; the SMS
     * sender uses sender_sms_dialog_tag.
     */
    @SuppressLint("CommitTransaction")
    private void showSenderEmailDialog(SenderDialog.Listener listener)
    {
        showSenderDialog("sender_dialog_tag",
                getString(StringIds.enter_sender_email_address), listener);
    }


    /**
     * title and type go into the dialog's arguments. The caller's tag decides which listener
     * restoreState attaches after recreation.
     */
    @SuppressLint("CommitTransaction")
    private void showProfileDialog(String tag, String title, int type,
                                   ProfileDialog.Listener listener)
    {
        dismissDialog();

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        dialog = ProfileDialog.newInstance(listener);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("type", type);
        dialog.setArguments(args);
        try {
            dialog.show(transaction, tag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Shown under bulk_add_dialog_tag, which restoreState pairs with mBulkAddListener.
     */
    @SuppressLint("CommitTransaction")
    private void showBulkAddDialog(BulkAddDialog.Listener listener)
    {
        dismissDialog();

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        dialog = BulkAddDialog.newInstance(listener);
        Bundle args = new Bundle();

        dialog.setArguments(args);
        try {
            dialog.show(transaction, "bulk_add_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Sets the static awaitingContact flag that TagPhoneListener requires, and passes the picked
     * contact's id as the contact_id argument.
     */
    @SuppressLint("CommitTransaction")
    private void showTagPhoneDialog(int contactId, TagPhoneDialog.Listener listener)
    {
        dismissDialog();
        awaitingContact = true;
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        dialog = TagPhoneDialog.newInstance(listener);
        Bundle args = new Bundle();

        args.putInt("contact_id", contactId);
        dialog.setArguments(args);
        try {
            dialog.show(transaction, "tag_phone_number");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Same steps as showTagPhoneDialog for the e-mail flow, under the tag
     * email_address_dialog_tag.
     */
    @SuppressLint("CommitTransaction")
    private void showEmailAddressDialog(int contactId, EmailAddressDialog.Listener listener)
    {
        dismissDialog();
        awaitingContact = true;
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        dialog = EmailAddressDialog.newInstance(listener);
        Bundle args = new Bundle();
        args.putInt("contact_id", contactId);
        dialog.setArguments(args);
        try {
            dialog.show(transaction, "email_address_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showSmsTriggerDialog(SmsTriggerDialog.Listener listener)
    {
        dismissDialog();

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        dialog = SmsTriggerDialog.newInstance(listener);
        Bundle args = new Bundle();

        dialog.setArguments(args);
        try {
            dialog.show(transaction, "sms_trigger_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showTriggerDialog(TriggerDialog.Listener listener)
    {
        dismissDialog();

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        dialog = TriggerDialog.newInstance(listener);
        Bundle args = new Bundle();
        dialog.setArguments(args);
        try {
            dialog.show(transaction, "trigger_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The tag dialog_add is the one restoreState pairs with createProfileListener.
     */
    private void showAddProfileDialog()
    {
        showEditTextDialog("dialog_add",
                getString(StringIds.new_profile_name), "", getString(StringIds.name), createProfileListener);
    }

    /**
     * Unlike showTextResDialog, the title, text and hint arrive as strings, and the caller chooses
     * the tag.
     */
    @SuppressLint("CommitTransaction")
    private void showEditTextDialog(String tag, String title, String text, String hint,
                                    TextDialog.Listener listener)
    {
        dismissDialog();

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        dialog = TextDialog.newInstance(listener);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        args.putString("hint", hint);
        dialog.setArguments(args);
        try {
            dialog.show(transaction, tag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void showTextDialog(int titleRes, int hintRes)
    {
        showTextResDialog(titleRes, hintRes, textDialogListener);
    }

    /**
     * Uses the fixed tag TEXT, which restoreState pairs with textDialogListener, the listener that
     * creates e-mail alerts.
     */
    @SuppressLint("CommitTransaction")
    private void showTextResDialog(int titleRes, int hintRes, TextDialog.Listener listener)
    {
        dismissDialog();

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        dialog = TextDialog.newInstance(listener);
        Bundle args = new Bundle();
        args.putString("title", getString(titleRes));
        args.putString("hint", getString(hintRes));
        dialog.setArguments(args);
        try {
            dialog.show(transaction, "TEXT");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * A null title is left out of the arguments.
     */
    @SuppressLint("CommitTransaction")
    private void showSenderDialog(String tag, String title, SenderDialog.Listener listener)
    {
        dismissDialog();

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        dialog = SenderDialog.newInstance(listener);
        Bundle args = new Bundle();

        if (title != null) {
            args.putString("title", title);
        }
        dialog.setArguments(args);
        try {
            dialog.show(transaction, tag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * SMS text input with tag "sms_text_tag". inputType goes to the dialog as "type".
     */
    private void showSmsTextDialog(int titleRes, int hintRes, int inputType)
    {
        showSmsTextInput(titleRes, hintRes, inputType, smsTextListener);
    }

    /**
     * The tag sms_text_tag is the one restoreState pairs with smsTextListener.
     */
    @SuppressLint("CommitTransaction")
    private void showSmsTextInput(int titleRes, int hintRes, int inputType, TextDialog.Listener listener)
    {
        dismissDialog();

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        dialog = TextDialog.newInstance(listener);
        Bundle args = new Bundle();
        args.putString("title", getString(titleRes));
        args.putString("hint", getString(hintRes));
        args.putInt("type", inputType);
        dialog.setArguments(args);
        try {
            dialog.show(transaction, "sms_text_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Name prompt shown once READ_CONTACTS is granted for SMS trigger 9 or 11.
     */
    private void showSmsNameDialog()
    {
        showSmsTextDialog(StringIds.new_alert_name, StringIds.name, 0);
    }

    /**
     * Name prompt shown once READ_CONTACTS is granted for e-mail trigger 9 or 11.
     */
    private void showEmailNameDialog()
    {
        showTextDialog(StringIds.new_alert_name, StringIds.name);
    }

    /**
     * Does not clear the field; the next show helper overwrites it, and the listeners set it to
     * null themselves.
     */
    private void dismissDialog()
    {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void createAlertsFromContacts(int which)
    {
        // Option 0 imports e-mail contacts and option 1 does nothing. Any other value is treated
        // as impossible.
        if (which == 0) {
            // Email contacts
            importContactEmails();
        } else if (which != 1) {
            Unreachable.fail();
            throw null;
        }
    }

    /**
     * titleRes and messageRes are string resource ids. messageDialog is cleared when OK is
     * tapped.
     */
    private void showInfoDialog(int titleRes, int messageRes)
    {
        // Closes any tracked dialog fragment before the info dialog opens.
        dismissDialog();

        messageDialog = new AlertDialog.Builder(getActivity()).create();
        // The int overload of setTitle takes a string resource id.
        messageDialog.setTitle(titleRes);
        messageDialog.setMessage(getString(messageRes));
        messageDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        messageDialog = null;
                    }
                });
        messageDialog.show();
    }

    private void importContactEmails()
    {
        // Taken once at the start: the user may leave the screen while the import runs, and the
        // fragment then has no activity.
        final Activity activity = getActivity();
        ContentResolver cr = activity.getContentResolver();
        // Runs on the worker thread started by BulkAddListener. Each contact with at least one
        // e-mail row gets one alert with trigger type 5, named after the display name on its first
        // e-mail row.
        try (Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {

            // fireOrder for imported alerts starts one past the e-mail alerts' count and increases
            // per created alert. Example: if getCount() is 10, the first imported alert gets 11
            // and the next gets 12.
            int nextFireOrder = emailAdapter.getCount() + 1;
            int activeProfileId = prefs.getInt("active_profile_id", 1);

            // A null or empty contacts cursor creates nothing, but the finishing toast below is
            // still shown.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    try (Cursor emailCursor = cr.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null)) {

                        if (emailCursor != null && emailCursor.getCount() > 0) {
                            String alertId = null;
                            boolean alertCreated = false;

                            while (emailCursor.moveToNext()) {

                                String name = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                                Log.i("Name :", name);
                                String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                                Log.i("Email", email);

                                if (!alertCreated) {
                                    Context context = activity.getApplicationContext();
                                    Uri uri = AlertContract.AlertCreator.createAlert(context, activeProfileId, 5, name, nextFireOrder++, 0);
                                    // Path segment 1 of the returned alert URI is taken as the new
                                    // alert's id. Later rows of the same contact reuse it.
                                    alertId = uri.getPathSegments().get(1);
                                    alertCreated = true;
                                }

                                // Every address of the contact, the first included, is added to
                                // that one alert with type argument 2.
                                AlertContract.AlertEmails.addAddress(activity, alertId, 2, email);
                            }

                            // Example: a contact with 3 addresses gives one alert holding 3
                            // addresses, with trigger_mode set to 1.
                            if (emailCursor.getCount() > 1) {
                                // Enable if all recipients mode
                                ContentValues values = new ContentValues();
                                values.put("trigger_mode", 1);
                                activity.getContentResolver().update(AlertContract.ALERTS_URI, values, "_id=?",
                                        new String[]{alertId});
                            }
                        }
                    }
                }
            }
        }

        // Toasts must be shown on the UI thread, so the worker posts this one through
        // runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityLauncher.showToast(activity, activity.getString(StringIds.alerts_created), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * fireOrder is the count of the profile's e-mail alerts. At 0, the default email alert is
     * ensured first, and the new alert is created even if that fails.
     */
    private void createEmailAlert(int triggerType, String name)
    {
        int fireOrder = emailAdapter.getCount();

        if (fireOrder == 0) {
            // Create default alert
            if (!AlertContract.AlertCreator.ensureDefaultAlert(getActivity().getApplicationContext(), activeProfileId, 0)) {
                Logger.warn(TAG, "Cannot create default alert -- Allowing user to create");
            }
        }

        Context context = getActivity().getApplicationContext();
        // Uses the activeProfileId field rather than the preference, and message type 0. Example:
        // with 4 e-mail rows loaded, the new alert gets fireOrder 4.
        Uri alert = AlertContract.AlertCreator.createAlert(context, activeProfileId, triggerType, name, fireOrder, 0);

        if (alert != null) {
            ActivityLauncher.showToast(getActivity(), getActivity().getString(StringIds.alert_created), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Same as createEmailAlert for the SMS list. fireOrder is the current SMS row count, a default
     * SMS alert is ensured at 0, and message type 1 is used.
     */
    private void createSmsAlert(int triggerType, String name)
    {
        int fireOrder = smsAdapter.getCount();

        if (fireOrder == 0) {
            // Create default alert
            if (!AlertContract.AlertCreator.ensureDefaultAlert(getActivity().getApplicationContext(), activeProfileId, 1)) {
                Logger.warn(TAG, "Cannot create default alert -- Allowing user to create");
            }
        }

        Uri alert = AlertContract.AlertCreator.createAlert(
                getActivity().getApplicationContext(),
                activeProfileId, triggerType, name,
                fireOrder,
                1);

        if (alert != null) {
            ActivityLauncher.showToast(getActivity(), getActivity().getString(StringIds.alert_created), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Inserts a profile with the given name, then copies each alert row of the active profile into
     * it. Each copy has profile_id set to the new profile and _id removed, so the provider assigns
     * a fresh id.
     */
    private void copyProfile(String name)
    {
        ContentValues values = new ContentValues();
        values.put("name", name);

        ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
        Uri uri = resolver.insert(AlertContract.PROFILES_URI, values);
        // -1 is used as the new profile id if the insert returns null.
        int profileId = uri != null ? Integer.parseInt(uri.getLastPathSegment()) : -1;
        int sourceProfileId = prefs.getInt("active_profile_id", 1);

        // Copy the active profile's alerts, with their triggers and schedules, into the new profile
        try (Cursor cursor = resolver.query(AlertContract.ALERTS_URI, null, "profile_id=?",
                new String[]{Integer.toString(sourceProfileId)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues alertValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, alertValues);
                alertValues.put("profile_id", profileId);
                // The source id is kept before removal, so triggers and schedules can be looked up
                // by the old alert.
                String sourceAlertId = alertValues.getAsString("_id");
                alertValues.remove("_id");

                Uri alertUri = resolver.insert(AlertContract.ALERTS_URI, alertValues);
                int alertId;
                if (alertUri != null) {
                    alertId = Integer.parseInt(alertUri.getLastPathSegment());
                } else {
                    alertId = -1;
                }

                // Triggers are read by the source alert id and inserted again with alert_id set to
                // the new alert's id. Empty value sets are skipped.
                List<ContentValues> triggers = AppUtils.getTriggers(getActivity(), "" + sourceAlertId);
                if (triggers != null) {
                    for (ContentValues trigger : triggers) {
                        if (trigger.keySet().size() != 0) {
                            trigger.remove("_id");
                            trigger.remove("alert_id");
                            trigger.put("alert_id", alertId);
                            resolver.insert(AlertContract.TRIGGERS_URI, trigger);
                        }
                    }
                }

                List<ContentValues> schedules = AppUtils.getSchedules(getActivity(), "" + sourceAlertId);
                // Schedules are copied the same way, on the condition that the copied alert's own
                // values are not empty.
                if (schedules != null && alertValues.keySet().size() != 0) {
                    for (ContentValues schedule : schedules) {
                        schedule.remove("_id");
                        schedule.remove("alert_id");
                        schedule.put("alert_id", alertId);
                        resolver.insert(AlertContract.SCHEDULES_URI, schedule);
                    }
                }
            }
        }
    }

    /**
     * Reattaches the matching listener to each dialog fragment the framework recreated, found by
     * the tags the show helpers used. These tag and listener pairs must match the show helpers; a
     * new dialog type needs an entry here too. If several are found, the last one checked stays in
     * dialog.
     */
    private void restoreState(Bundle savedInstanceState)
    {
        pickingEmail = savedInstanceState.getBoolean("mEmailContact");
        triggerType = savedInstanceState.getInt("mTrigger");

        FragmentManager manager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("dialog_add");

        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((TextDialog) dialog).setListener(createProfileListener);
        }

        fragment = manager.findFragmentByTag("dialog_profile");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((ProfileDialog) dialog).setListener(profileDialogListener);
        }

        fragment = manager.findFragmentByTag("dialog_reorder");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((ProfileDialog) dialog).setListener(reorderListener);
        }

        fragment = manager.findFragmentByTag("dialog_copy_profile");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((TextDialog) dialog).setListener(copyProfileListener);
        }

        fragment = manager.findFragmentByTag("dialog_rename");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((TextDialog) dialog).setListener(renameProfileListener);
        }

        fragment = manager.findFragmentByTag("account_dialog_tag");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((AccountDialog) dialog).setListener(mAccountListener);
        }

        fragment = manager.findFragmentByTag("trigger_dialog_tag");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((TriggerDialog) dialog).setListener(mTriggerListener);
        }

        fragment = manager.findFragmentByTag("sender_dialog_tag");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((SenderDialog) dialog).setListener(senderEmailListener);
        }

        fragment = manager.findFragmentByTag("sms_trigger_dialog_tag");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((SmsTriggerDialog) dialog).setListener(mSmsTriggerListener);
        }

        fragment = manager.findFragmentByTag("bulk_add_dialog_tag");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((BulkAddDialog) dialog).setListener(mBulkAddListener);
        }

        fragment = manager.findFragmentByTag("tag_phone_number");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((TagPhoneDialog) dialog).setListener(mTagListener);
        }

        fragment = manager.findFragmentByTag("TEXT");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((TextDialog) dialog).setListener(textDialogListener);
        }

        fragment = manager.findFragmentByTag("email_address_dialog_tag");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((EmailAddressDialog) dialog).setListener(emailAddressListener);
        }

        fragment = manager.findFragmentByTag("sms_text_tag");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((TextDialog) dialog).setListener(smsTextListener);
        }

        fragment = manager.findFragmentByTag("sender_sms_dialog_tag");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((SenderDialog) dialog).setListener(senderSmsListener);
        }
    }

    /**
     * Deletes one profile row by id and returns whether any row went away. If it was the active
     * profile, selectNextProfile picks another one.
     */
    private boolean deleteProfile(int profileId)
    {
        ContentResolver resolver = getActivity().getContentResolver();
        int deleted = resolver.delete(
                AlertContract.PROFILES_URI,
                "_id=?",
                new String[]{Integer.toString(profileId)});
        if (deleted == 1) {
            Log.i(TAG, "successful delete: " + profileId);

            if (prefs.getInt("active_profile_id", 1) == profileId) {
                prefs.edit().putInt("active_profile_id", 0);

                selectNextProfile(profileId);
            }
        } else {
            Log.i(TAG, "delete failed: " + profileId);
        }
        return deleted > 0;
    }

    /**
     * The adapter's cursor still holds the deleted rows until the profile loader reloads, so the
     * selected ids are skipped explicitly. The first other profile in cursor order becomes active. If
     * no other row exists, the preference is not rewritten here.
     */
    private void selectNextProfile(int profileId)
    {
        Cursor cursor = profileAdapter.getCursor();

        // Go back to the start of the cursor
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            int nextProfileId = cursor.getInt(cursor.getColumnIndex("_id"));
            if (nextProfileId != profileId && !profileAdapter.checkedIds.containsKey(nextProfileId)) {
                prefs.edit()
                        .putInt("active_profile_id", nextProfileId)
                        .apply();
                profileAdapter.notifyDataSetChanged();
                break;
            }
        }
    }


    /**
     * Battery and data rows are plain views in listAdapter rather than cursor adapters; their
     * summaries show their cursor's row count.
     */
    private void addBatteryRows()
    {
        // Add battery alert row
        addBatteryRow();
    }

    private void addBatteryRow()
    {
        int hint = showHints ? StringIds.hint_battery_alerts : -1;
        String summary = "";
        if (batteryCursor != null) {
            summary = getBatterySummary(batteryCursor.getCount());
        }

        View footer = AppUtils.FooterViewBuilder.valueRow(
                getActivity(), StringIds.battery_alerts, summary, hint);
        // The view id lets onLoadFinished find this row with listAdapter.findRow and refresh its
        // txt_preview text.
        footer.setId(IdIds.battery_alerts);
        listAdapter.addView(footer, true);

        // No position is set because the row opens BatteryActivity whatever is clicked.
        RowTag tag = new RowTag();
        tag.type = 0;
        tag.viewId = IdIds.battery_alerts;
        footer.setTag(tag);
    }

    private void addDataRow()
    {
        int hint = showHints ? StringIds.hint_cellular_data_alerts : -1;
        String summary = "";
        if (dataCursor != null) {
            summary = getDataSummary(dataCursor.getCount());
        }

        View footer = AppUtils.FooterViewBuilder.valueRow(
                getActivity(), StringIds.cellular_data_alerts, summary, hint);
        footer.setId(IdIds.data_alerts);
        listAdapter.addView(footer, true);

        RowTag tag = new RowTag();
        tag.type = 0;
        tag.viewId = IdIds.data_alerts;
        // Like the battery row, the data row's tag only routes clicks to DataActivity.
        footer.setTag(tag);
    }

    /**
     * Adds a header, the SMS AlertAdapter and an add SMS alert footer. The footer's tag type 1 and
     * position -1 mark it as an action row, not an alert.
     */
    private void addSmsSection()
    {
        View header = AppUtils.FooterViewBuilder.createHeader(getActivity(), StringIds.sms_alerts);
        listAdapter.addView(header, false);

        smsAdapter = new AlertAdapter(getActivity(), IdIds.sms_alerts);
        listAdapter.addAdapter(smsAdapter);

        View footer = AppUtils.FooterViewBuilder.createTextRow(getActivity(), StringIds.add_sms_alert);
        RowTag tag = new RowTag();
        tag.type = 1;
        tag.viewId = IdIds.sms_alerts;
        tag.position = -1;
        footer.setTag(tag);
        listAdapter.addView(footer, true);
    }

    /**
     * Same layout as the SMS section for e-mail alerts. emailAdapter is created here, so it exists
     * before any e-mail loader result arrives.
     */
    private void addEmailSection()
    {
        View header = AppUtils.FooterViewBuilder.createHeader(getActivity(), StringIds.email_alerts);
        listAdapter.addView(header, false);

        emailAdapter = new AlertAdapter(getActivity(), IdIds.email_alerts);
        listAdapter.addAdapter(emailAdapter);

        View footer = AppUtils.FooterViewBuilder.createTextRow(getActivity(), StringIds.add_email_alert);
        RowTag tag = new RowTag();
        tag.type = 1;
        tag.viewId = IdIds.email_alerts;
        tag.position = -1;
        footer.setTag(tag);
        listAdapter.addView(footer, true);
    }

    /**
     * The profile section reuses the adapter made in onCreate rather than creating a new one.
     */
    private void addProfileSection()
    {
        View header = AppUtils.FooterViewBuilder.createHeader(getActivity(), StringIds.profile_header);
        listAdapter.addView(header, false);
        listAdapter.addAdapter(profileAdapter);

        View footer = AppUtils.FooterViewBuilder.createTextRow(getActivity(), StringIds.add_profile);
        RowTag tag = new RowTag();
        tag.type = 1;
        tag.viewId = IdIds.profile;
        tag.position = -1;
        footer.setTag(tag);
        listAdapter.addView(footer, true);
    }

    /**
     * Picks the plural form of CommonIds.alerts for the count and passes the count as its format
     * argument. Example: 1 uses the one form and 3 the other form.
     */
    private String getDataSummary(int count)
    {
        Resources res = getResources();
        int resId = CommonIds.alerts;
        String summary = res.getQuantityString(resId, count, count);
        return summary;
    }

    private String getBatterySummary(int count)
    {
        Resources res = getResources();
        int resId = CommonIds.alerts;
        String summary = res.getQuantityString(resId, count, count);
        return summary;
    }

    private void buildPreferenceList()
    {
        // Profiles first, then email alerts, then SMS alerts, then the global battery and data rows
        listAdapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()), false);
        addProfileSection();
        listAdapter.addFooter(AppUtils.FooterViewBuilder.createFooter(getActivity(), StringIds.long_press_profiles));

        listAdapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()), false);
        addEmailSection();
        listAdapter.addFooter(AppUtils.FooterViewBuilder.createFooter(getActivity(), StringIds.alerts_instructions));

        if (AppConfig.isSmsOffered) {
            listAdapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()), false);
            addSmsSection();
            listAdapter.addFooter(AppUtils.FooterViewBuilder.createFooter(getActivity(), StringIds.alerts_instructions));
        }

        // The battery and data rows sit between two dividers under a global header, apart from the
        // per-profile sections.
        listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()), false);
        listAdapter.addView(AppUtils.FooterViewBuilder.createHeader(getActivity(), StringIds.global_header), false);
        addBatteryRows();
        addDataRow();
        listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()), false);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor)
    {
        Log.i(TAG, "onLoadFinished(): Finishing");

        int id = loader.getId();

        // swapCursor returns the old cursor without closing it, leaving the loader to close it.
        if (id == PROFILE_LOADER_ID) {
            profileAdapter.swapCursor(cursor);
        } else if (id == EMAIL_LOADER_ID) {
            emailAdapter.swapCursor(cursor);
        } else if (id == SMS_LOADER_ID) {
            // smsAdapter is null when SMS is not offered.
            if (smsAdapter != null) {
                smsAdapter.swapCursor(cursor);
            }
        } else if (id == BATTERY_LOADER_ID) {
            batteryCursor = cursor;
            // findRow relies on buildPreferenceList having added a view with this id; a cursor
            // that is still null leaves the summary as it is.
            View footer = listAdapter.findRow(IdIds.battery_alerts);
            TextView txtPreview = footer.findViewById(IdIds.txt_preview);
            if (txtPreview != null && cursor != null) {
                txtPreview.setText(getBatterySummary(cursor.getCount()));
            }
        } else if (id == DATA_LOADER_ID) {
            dataCursor = cursor;
            View footer = listAdapter.findRow(IdIds.data_alerts);
            TextView txtPreview = footer.findViewById(IdIds.txt_preview);
            if (txtPreview != null && cursor != null) {
                txtPreview.setText(getDataSummary(cursor.getCount()));
            }
        } else {
            Log.w(TAG, "bad loader ID");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The title is set on every menu creation so the host's action bar shows alerts while this
        // fragment is active.
        inflater.inflate(ResourceIds.fragment_profile, menu);

        if (actionBar != null) {
            actionBar.setTitle(StringIds.alerts);
        } else {
            // Action bar not available yet; the title is applied in onActivityCreated.
            titlePending = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView()");
        // The layout is inflated without a parent. It must contain a ListView with id
        // android.R.id.list for ListFragment's getListView to find.
        View view = inflater.inflate(LayoutIds.fragment_profile, null, false);
        return view;
    }

    @Override
    public void onDestroy() {
        // Closes the tracked dialog and stops reloading on profile changes before the fragment is
        // destroyed.
        dismissDialog();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onDestroy();
    }
}
