/*
 * Builds a settings screen as one scrolling list and applies each change the user makes there.
 * populateRows runs once, from onActivityCreated. It appends headers, spacers and rows to a
 * SectionAdapter, and checkbox rows take their initial state from the shared preferences. A click
 * reaches onListItemClick, which matches the row's view id and calls a handler. A typical toggle
 * inverts the checkbox, writes the preference and updates the row; other handlers start activities
 * or show dialogs. Dialog fragments are tracked in currentDialog and alert dialogs in alertDialog,
 * so they can be closed together. A cursor loader, started after the rows exist, fills in the
 * account count.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.activity.AccountActivity;
import com.pelvofen.mailapplib.activity.AdvancedActivity;
import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity;
import com.pelvofen.mailapplib.activity.ConfigureNotificationsActivity;
import com.pelvofen.mailapplib.activity.LogActivity;
import com.pelvofen.mailapplib.activity.OldSmartwatchesActivity;
import com.pelvofen.mailapplib.activity.TransferActivity;
import com.pelvofen.mailapplib.activity.WebActivity;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.AppUtils.FooterViewBuilder;
import app.alerts.transfer.BillingManager;
import app.alerts.transfer.CommonIds;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.MissedMessagesGate;
import app.alerts.transfer.adapter.HideableAdapter;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.data.DaysFormatter;
import app.alerts.transfer.dialog.DoNotDisturbTimeDialog;
import app.alerts.transfer.dialog.NoticeActionDialog;
import app.alerts.transfer.dialog.SmsAppDialog;
import app.common.util.ActivityLauncher;
import app.widget.list.section.SectionAdapter;
import support.check.Unreachable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

/**
 * Settings screen built as one sectioned list. Every row gets a view id, and onListItemClick dispatches clicks
 * on that id, so a new row needs both a setId call and a branch in onListItemClick. A preference listener keeps
 * checkboxes in step with writes made elsewhere, and a loader fills in the account count.
 */
public class SettingsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
		
	protected final static String TAG = SettingsFragment.class.getName();

	/**
	 * The same id is used to start the loader in onActivityCreated, to create it in onCreateLoader and to filter results in onLoadFinished.
	 * Any other id gets a null loader and its results are ignored.
	 */
	private static final int LOADER_ID = SettingsFragment.class.hashCode();
    
    /**
     * Checked as a group before SMS is turned on: if any one is missing, all four are requested
     * together under request code 128.
     */
    private final String[] smsPermissions = {Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_MMS, Manifest.permission.READ_CONTACTS};
    /**
     * After the permission prompt only this one permission is re-checked, so SMS can turn on even
     * when sending or contacts access was refused.
     */
    private final String[] receiveSmsPermission = {Manifest.permission.RECEIVE_SMS};
    
	/**
	 * Static, so it is shared by every instance and read directly by the inner adapters and by
	 * showPopupLiteWarning. It is assigned in onCreate, and every row builder reads it, so it must be
	 * set before populateRows runs.
	 */
	protected static SharedPreferences preferences;

	// views
	private ActionBar actionBar;
	/**
	 * Points at the dialog fragment currently shown from this screen. dismissDialogs closes it
	 * before a new one opens, and the notice-action and SMS picker listeners set it back to null
	 * when they close their dialog.
	 */
	protected DialogFragment currentDialog;
	/**
	 * Holds the last AlertDialog shown from here, so dismissDialogs and onDestroy can close it;
	 * each newly shown dialog replaces the reference.
	 */
	private AlertDialog alertDialog;

	// adapters
	protected SectionAdapter sectionAdapter;
	/**
	 * Created by setupDoNotDisturbAdapter during populateRows; TimeDialogListener and
	 * setDoNotDisturbChecked use it directly, so they expect the rows to have been built.
	 */
	private DoNotDisturbAdapter doNotDisturbAdapter = null;
	/**
	 * Stays null unless MissedMessagesGate.enabled was true when the alerts row was built, which
	 * is why toggleAlertsEnabled checks it before use.
	 */
	private MissedMessagesAdapter missedMessagesAdapter;
	private SmsAppPickerListener smsAppListener;
	private NoticeActionListener noticeActionListener;
	private TimeDialogListener timeDialogListener;

	// prefs
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

	// rows
	private View alertsEnabledRow;
	/**
	 * Filled by the matching add...Row builders; the preference listener and the toggles that take
	 * no row argument read these directly, so they are only usable after populateRows.
	 */
	private View systemTrayRow;
	private View popupRow;
	private View wakeupScreenRow;
	private View noticeActionRow;
	private View doNotDisturbRow;
	/**
	 * toggleWatchApp checks this for null before unchecking it, since it is set only once
	 * addWearOnlyRow has run.
	 */
	private View wearOnlyRow;
	private View alertEveryMessageRow;
	private View watchAppRow;
	private View smsRow;
	/**
	 * onLoadFinished writes the non-hidden account count into this row's preview text.
	 */
	private View emailAccountsRow;

	/**
	 * Set on the first populateRows call; if onActivityCreated runs again on the same instance,
	 * the existing rows in sectionAdapter are reused rather than appended a second time.
	 */
	protected boolean built;
	/**
	 * Set when the title is requested before actionBar exists; onActivityCreated applies it and clears the flag.
	 */
	private boolean titlePending;

	/**
	 * The three dialog listeners are made here, before onCreate, because restoreDialogs runs from
	 * onCreate and hands them to dialog fragments the fragment manager has recreated.
	 */
	public SettingsFragment() {
		noticeActionListener = new NoticeActionListener();
		timeDialogListener = new TimeDialogListener();
		smsAppListener = new SmsAppPickerListener();
	}
	
	/**
	 * Mirrors preference writes into the visible rows, so values changed by dialogs or other
	 * screens appear without rebuilding the list. Any exception thrown while updating a row is
	 * printed and swallowed, so a write that arrives while a row is missing does not crash the
	 * screen.
	 */
	private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			try {
				// Handled outside the switch; the key must match exactly the one
				// togglePopupNotifications writes, or the popup checkbox will not follow outside
				// changes.
				if (key.equals("show_popup_nofications")) {
					boolean shouldPopup = sharedPreferences.getBoolean("show_popup_nofications", false);
					((CompoundButton) popupRow.findViewById(IdIds.chk)).setChecked(shouldPopup);
				}
				switch (key) {
					case "enable_do_not_disturb":
						// Also shows or hides the time row and refreshes alerts. When the write
						// came from toggleDoNotDisturb, setDoNotDisturbChecked runs a second time
						// here with the same value.
						setDoNotDisturbChecked(sharedPreferences.getBoolean(key, false));
						AppUtils.refreshAlerts(getActivity().getApplicationContext());
						break;
					case "show_system_tray_notifications":
						boolean shouldShow = sharedPreferences.getBoolean("show_system_tray_notifications", false);
						((CompoundButton) systemTrayRow.findViewById(IdIds.chk)).setChecked(shouldShow);
						break;
					// SmsAppPickerListener sets the same preview after a pick, so a choice made on
					// this screen writes identical text twice.
					case "sms_package_name":

						// update summary text
						String smsPackageName = sharedPreferences.getString("sms_package_name", "");
						View row = sectionAdapter.findRow(IdIds.sms_app);
						TextView preview = row.findViewById(IdIds.txt_preview);
						preview.setText(resolveSmsAppName(smsPackageName));
						break;
					// openAccessorySettings writes this key just before launching its activity. A
					// value of -1, the default, leaves the preview empty instead of looking up a
					// title.
					case "current_accessory":

						// update summary text
						row = sectionAdapter.findRow(IdIds.configure_accessories);
						int currentAccessory = sharedPreferences.getInt("current_accessory", -1);
						String accessoryDescription = "";
						if (currentAccessory != -1) {
							accessoryDescription = getString(AlertContract.Accessories.Types.getTitleRes(currentAccessory));
						}
						preview = (TextView) row.findViewById(IdIds.txt_preview);
						preview.setText(accessoryDescription);
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	/**
	 * Maps a stored notice_action value to a label resource. 1 and 2 have their own labels, while
	 * 0 and any unknown value fall through default into case 0; for example, a stored 5 shows the
	 * same label as 0.
	 */
	private int noticeActionLabel(int action) {
		switch (action) {
			default:				
			case 0:
				return StringIds.none;
			case 1:
				return StringIds.app;
			case 2:
				return StringIds.mail_sms;
		}
	}
	
	/**
	 * Both callbacks dismiss the dialog and clear currentDialog. A selection also stores the
	 * action and relabels the row in place, since the row's preview is otherwise only set when the
	 * row is built.
	 */
	protected class NoticeActionListener implements NoticeActionDialog.Listener {
		@Override
		public void onCancel(DialogFragment dialog) {
			dialog.dismiss();
			currentDialog = null;
		}
		
		@Override
		public void onActionSelected(DialogFragment dialog, int action) {
			preferences.edit().putInt("notice_action", action).apply();
			TextView preview = noticeActionRow.findViewById(IdIds.txt_preview);
			preview.setText(getString(noticeActionLabel(action)));
			dialog.dismiss();
			currentDialog = null;
		}
	}
	
	/**
	 * Supplies the time row shown under the do-not-disturb checkbox. getView builds a fresh row on
	 * every call instead of reusing convertView, so notifyDataSetChanged is enough to show newly
	 * saved times and days.
	 */
	protected class DoNotDisturbAdapter extends HideableAdapter<Integer> {
		DoNotDisturbAdapter(Context context, List<Integer> items) {
			super(context, items, 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// calc days
			int daysOfWeek = SettingsFragment.preferences.getInt("do_not_disturb_days", 127);
			String days = DaysFormatter.format(getContext(), daysOfWeek);

			// render view
			View view = FooterViewBuilder.createDetailRow(
					SettingsFragment.this.getActivity(),
				StringIds.time,
				SettingsFragment.this.getString(StringIds.hint_time),
				SettingsFragment.this.formatDndTimeRange(),
				days);
			// This id routes a click on the time row to openTimeDialog in onListItemClick.
			view.setId(IdIds.time);
			// The freshly built view is passed to super as its convertView and the super result is
			// not used; the view built here is what the list shows.
			super.getView(position, view, parent);
			return view;
		}
	}

	/**
	 * Supplies the missed-messages checkbox row, which is visible only while alerts are turned
	 * off. Each getView call rebuilds the row and reads its checked state from the preference
	 * again.
	 */
	protected class MissedMessagesAdapter extends HideableAdapter<Integer> {
		MissedMessagesAdapter(Context context, List<Integer> items) {
			super(context, items, 1);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Log.i(TAG, "count = " + getCount());

			// calculate checked
			boolean checked = preferences.getBoolean("alerts_disabled_show_missed_messages", false);

			// construct view
			view = FooterViewBuilder.createCheckRow(
				SettingsFragment.this.getActivity(), StringIds.show_missed_messages, StringIds.hint_show_missed_messages);
			CompoundButton chk = view.findViewById(IdIds.chk);
			// This id routes a click to toggleMissedMessages.
			view.setId(IdIds.show_missed_messages);
			chk.setChecked(checked);
			super.getView(position, view, parent);
			return view;
		}
	}
	
	/**
	 * onCancel only dismisses and does not clear currentDialog. onTimeSet saves all five values in
	 * one editor before redrawing the time row.
	 */
	protected class TimeDialogListener implements DoNotDisturbTimeDialog.Listener {
		@Override
		public void onCancel(DialogFragment dialog) {
			dialog.dismiss();
		}

		@Override
		public void onTimeSet(DialogFragment dialog, int startHour, int startMin, int endHour, int endMin, int days) {

			// update settings
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			ed.putInt("do_not_disturb_start_hour", startHour);
			ed.putInt("do_not_disturb_start_min", startMin);
			ed.putInt("do_not_disturb_end_hour", endHour);
			ed.putInt("do_not_disturb_end_min", endMin);
			ed.putInt("do_not_disturb_days", days);
			ed.apply();

			// update prefs row
			doNotDisturbAdapter.notifyDataSetChanged();

			// close dialog
			dialog.dismiss();
		}

	}

	/**
	 * Both callbacks dismiss through currentDialog rather than the dialog argument, so they rely
	 * on currentDialog still pointing at the picker; showSmsAppPicker and restoreDialogs both set
	 * it.
	 */
	protected class SmsAppPickerListener implements SmsAppDialog.Listener {		
		@Override
		public void onCancel(DialogFragment dialog) {
			currentDialog.dismiss();
			currentDialog = null;
		}

		@Override
		public void onAppSelected(DialogFragment dialog, String packageName) {
			currentDialog.dismiss();
			currentDialog = null;
			SettingsFragment.preferences.edit().putString("sms_package_name", packageName).apply();
			View row = sectionAdapter.findRow(IdIds.sms_app);
			TextView preview = row.findViewById(IdIds.txt_preview);
			preview.setText(resolveSmsAppName(packageName));
		}
	}

	/**
	 * Keeps the checkbox and the time row in step: the time row is visible exactly when
	 * do-not-disturb is checked. Build-time calls in setupDoNotDisturbAdapter pass false as the
	 * second argument, while this path passes true.
	 */
	private void setDoNotDisturbChecked(boolean checked) {
		CompoundButton chk = doNotDisturbRow.findViewById(IdIds.chk);
		chk.setChecked(checked);
		if (checked) {
			doNotDisturbAdapter.setVisible(true, true);
		} else {
			doNotDisturbAdapter.setVisible(false, true);
		}
	}

	/**
	 * Unlike most checkbox rows here, this preference reads as true when it has never been
	 * written.
	 */
	private void addShowDisconnectsRow() {
		final int hint = StringIds.hint_show_disconnects;
		View row = FooterViewBuilder.createCheckRow(getActivity(), StringIds.show_disconnects, hint);
		row.setId(IdIds.show_disconnects);
		sectionAdapter.addView(row, true);
		CompoundButton chk = row.findViewById(IdIds.chk);
		chk.setChecked(preferences.getBoolean("show_disconnects", true));
	}

	protected void addOpenToHistoryRow() {

		// prefs chk row
		final int hint = StringIds.hint_open_to_history;
		View row = FooterViewBuilder.createCheckRow(getActivity(), StringIds.open_to_history, hint);
		row.setId(IdIds.open_to_history);
		sectionAdapter.addView(row, true);
		CompoundButton chk = row.findViewById(IdIds.chk);
		chk.setChecked(preferences.getBoolean("open_to_history", false));
		// With these flags cleared on the row view, a tap reaches the list, so onListItemClick
		// still runs toggleOpenToHistory.
		row.setFocusableInTouchMode(false);
		row.setFocusable(false);
		row.setClickable(false);		
	}

	/**
	 * The preference is written with apply, whose in-memory update is already visible to the
	 * activity started afterwards. That activity is launched with the current activity's own
	 * intent.
	 */
	private void toggleOpenToHistory(View row) {

		// update pref and row
		CompoundButton chk = row.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		preferences.edit().putBoolean("open_to_history", checked).apply();
		chk.setChecked(checked);

		// restart the activity so the new start page applies
		Intent intent = getActivity().getIntent();
		getActivity().finish();
		startActivity(intent);
	}

	private void toggleShowDisconnects(View row) {
		CompoundButton chk = row.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		preferences.edit().putBoolean("show_disconnects", checked).apply();
		chk.setChecked(checked);
	}

	/**
	 * The time row lands directly below this checkbox because addGlobalSettingsRows calls
	 * setupDoNotDisturbAdapter immediately after this method.
	 */
	private View addDoNotDisturbRow() {
		final int hint = StringIds.hint_enable_do_not_disturb;
		doNotDisturbRow = FooterViewBuilder.createCheckRow(getActivity(), StringIds.enable_do_not_disturb, hint);
		CompoundButton chk = doNotDisturbRow.findViewById(IdIds.chk);
		chk.setChecked(preferences.getBoolean("enable_do_not_disturb", false));
		doNotDisturbRow.setId(IdIds.enable_do_not_disturb);
		sectionAdapter.addView(doNotDisturbRow, true);
		return doNotDisturbRow;
	}

	/**
	 * The new value comes from inverting the checkbox, not from reading the preference, so the row
	 * view is treated as the current state. The preference listener then also handles this key and
	 * refreshes alerts.
	 */
	private void toggleDoNotDisturb(View row) {
		CompoundButton chk = row.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		preferences.edit().putBoolean("enable_do_not_disturb", checked).apply();
		setDoNotDisturbChecked(checked);
	}

	/**
	 * Reads as true when never written, the same default toggleVibrateOnSilent inverts from on the
	 * first click.
	 */
	private void addVibrateOnSilentRow() {
		final int hint = StringIds.hint_vibrate_on_silent;
		View row = FooterViewBuilder.createCheckRow(getActivity(), StringIds.vibrate_on_silent, hint);
		row.setId(IdIds.vibrate_on_silent);
		sectionAdapter.addView(row, true);
		CompoundButton chk = row.findViewById(IdIds.chk);
		chk.setChecked(preferences.getBoolean("vibrate_on_silent", true));
	}
	
	private void toggleVibrateOnSilent(View row) {
		CompoundButton chk = row.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		preferences.edit().putBoolean("vibrate_on_silent", checked).apply();
		chk.setChecked(checked);
	}

	/**
	 * Built from a raw layout instead of FooterViewBuilder so it can show an icon. requireNonNull
	 * makes a missing inflater fail at once with an exception.
	 */
	private void addVolumeRow() {
		final int hint = StringIds.hint_volume;
		final LayoutInflater inflater = Objects.requireNonNull((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// The list view is passed only as the parent for layout parameters; attach is false
		// because sectionAdapter adds the row itself.
		final View row = inflater.inflate(LayoutIds.row_text_icon, getListView(), false);
		row.setId(IdIds.volume);
		sectionAdapter.addView(row, true);
		TextView txt = row.findViewById(IdIds.txt);
		txt.setText(StringIds.volume);
		TextView txt_hint = row.findViewById(IdIds.txt_hint);
		// setText with a resource id throws if the resource cannot be found; that case is printed,
		// and the hint view is still made visible afterwards.
		try {
			txt_hint.setText(hint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		txt_hint.setVisibility(View.VISIBLE);
		ImageView img = row.findViewById(IdIds.img_icon);
		img.setImageResource(DrawableIds.ic_volume);
		img.setVisibility(View.VISIBLE);
	}

	/**
	 * Falls back to the general settings screen when no activity handles the sound settings
	 * intent. The result for request code 0 reaches onActivityResult, which only logs it.
	 */
	private void openSoundSettings() {
		try {
			startActivityForResult(new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS), 0);
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
		}
	}
	
	protected void addConfigureRow() {
		final int hint = StringIds.hint_configure_notifications;
		View row = FooterViewBuilder.createRow(getActivity(), StringIds.configure, hint);
		row.setId(IdIds.configure_notifications);
		sectionAdapter.addView(row, true);
	}
	
	private void openNotificationSettings() {
		ActivityLauncher.start(getActivity(), ConfigureNotificationsActivity.class);
	}
	
	/**
	 * Reads false when never written, matching the default the preference listener uses for this
	 * key.
	 */
	private void addPopupRow() {
		final int hint = StringIds.hint_popup;
		popupRow = FooterViewBuilder.createCheckRow(getActivity(), StringIds.popup_notifications, hint);
		popupRow.setId(IdIds.popup_notifications);
		sectionAdapter.addView(popupRow, true);
		CompoundButton chk = popupRow.findViewById(IdIds.chk);
		chk.setChecked(preferences.getBoolean("show_popup_nofications", false));
	}
	
	/**
	 * On Android 10 and later, turning popups on shows a warning about drawing over other apps. On
	 * a first run, turning them off shows the lite warning unless its don't-show-again button was
	 * pressed earlier. The two cases are exclusive because one needs checked and the other needs
	 * unchecked.
	 */
	private void togglePopupNotifications(View row) {
		CompoundButton chk = row.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			alertDialog = showWarningDialog(getActivity(), getString(StringIds.warning), getString(StringIds.allow_display_over_other_apps));
		}
		if (AppConfig.isFirstRun) {
			if (!checked && preferences.getBoolean("show_popup_lite_warning", true)) {
				// Closes any tracked dialog first, so the lite warning is the only one left for
				// alertDialog to track.
				dismissDialogs();
				alertDialog = showPopupLiteWarning(getActivity(), getString(StringIds.warning), getString(StringIds.lite_popup_disabled));
			}
		}
		// The time is saved before the flag, so when the listener for the popup key runs, the time
		// value is already in memory. elapsedRealtime counts from device boot, not from the wall
		// clock.
		preferences.edit().putLong("show_popup_nofications_time", SystemClock.elapsedRealtime()).apply();
		preferences.edit().putBoolean("show_popup_nofications", checked).apply();
		chk.setChecked(checked);
	}

	/**
	 * Static, so it takes the activity explicitly. The OK handler is empty because an AlertDialog
	 * button closes the dialog by itself after its click.
	 */
	private static AlertDialog showWarningDialog(final Activity act, final String title, final String message) {
		AlertDialog ad = new AlertDialog.Builder(act).create();
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setButton(DialogInterface.BUTTON_POSITIVE, act.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		ad.show();
		return ad;
	}
	
	/**
	 * Adds a neutral button that stores show_popup_lite_warning as false, which
	 * togglePopupNotifications checks before showing this dialog again. It writes through the
	 * static preferences field, so it needs no fragment instance.
	 */
	private static AlertDialog showPopupLiteWarning(final Activity act, final String title, final String message) {
		AlertDialog ad = new AlertDialog.Builder(act).create();
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setButton(DialogInterface.BUTTON_POSITIVE, act.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
			});
		ad.setButton(DialogInterface.BUTTON_NEUTRAL, act.getString(StringIds.dont_show_again),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putBoolean("show_popup_lite_warning", false).apply();
					}
			});
		ad.show();
		return ad;
	}

	/**
	 * Reads true when never written, matching the default the preference listener uses for this
	 * key.
	 */
	protected void addSystemTrayRow() {
		final int hint = StringIds.hint_system_tray;
		systemTrayRow = FooterViewBuilder.createCheckRow(getActivity(), StringIds.system_tray, hint);
		systemTrayRow.setId(IdIds.system_tray_notifications);
		sectionAdapter.addView(systemTrayRow, true);
		CompoundButton chk = systemTrayRow.findViewById(IdIds.chk);
		chk.setChecked(preferences.getBoolean("show_system_tray_notifications", true));
	}

	/**
	 * Uses the stored systemTrayRow rather than the clicked view; they are the same view, because
	 * only that row carries this id.
	 */
	private void toggleSystemTrayNotifications() {
		CompoundButton chk = systemTrayRow.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		preferences.edit().putBoolean("show_system_tray_notifications", checked).apply();
		chk.setChecked(checked);
	}

	private void addWakeupScreenRow() {
		final int hint = StringIds.hint_wakeup_screen;
		wakeupScreenRow = FooterViewBuilder.createCheckRow(getActivity(), StringIds.wakeup_screen, hint);
		wakeupScreenRow.setId(IdIds.wakeup_screen);
		sectionAdapter.addView(wakeupScreenRow, true);
		CompoundButton chk = wakeupScreenRow.findViewById(IdIds.chk);
		chk.setChecked(preferences.getBoolean("wakeup_screen", false));
	}
	
	/**
	 * One checkbox drives both wakeup_screen and remove_screen_lock, which always receive the same
	 * value here. The warning appears only when the option is being turned on.
	 */
	private void toggleWakeupScreen() {
		CompoundButton chk = wakeupScreenRow.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		if (checked) {
			alertDialog = AppUtils.showMessageDialog(
				getActivity(),
				getString(StringIds.warning),
				getString(StringIds.wakeup_warning)
			);
		}
		preferences.edit().putBoolean("wakeup_screen", checked).apply();
		preferences.edit().putBoolean("remove_screen_lock", checked).apply();
		chk.setChecked(checked);
	}

	/**
	 * The missed-messages adapter is added right after this row, so its row sits directly beneath
	 * it. It starts visible only when alerts are off: a stored alerts_enabled of false gives
	 * setVisible(true, false).
	 */
	protected void addAlertsEnabledRow() {
		final int hint = StringIds.hint_alerts_enabled;
		alertsEnabledRow = FooterViewBuilder.createCheckRow(getActivity(), StringIds.alerts_enabled, hint);
		alertsEnabledRow.setId(IdIds.alerts_enabled);
		sectionAdapter.addView(alertsEnabledRow, true);
		CompoundButton chk = alertsEnabledRow.findViewById(IdIds.chk);
		boolean checked = preferences.getBoolean("alerts_enabled", true);
		chk.setChecked(checked);

		// disable clicks on the row
		alertsEnabledRow.setFocusableInTouchMode(false);
		alertsEnabledRow.setFocusable(false);
		alertsEnabledRow.setClickable(false);

		// add missed messages row
		if (MissedMessagesGate.enabled) {
			missedMessagesAdapter = new MissedMessagesAdapter(getActivity(), new ArrayList<>());
			missedMessagesAdapter.setVisible(!checked, false);
			sectionAdapter.addAdapter(missedMessagesAdapter);
		}
	}
	
	private void setAlertsEnabledChecked(boolean checked) {
		CompoundButton chk = alertsEnabledRow.findViewById(IdIds.chk);
		chk.setChecked(checked);
	}
	
	/**
	 * Turning alerts on refreshes them and turning them off cancels them, both through the
	 * application context. The missed-messages row is shown exactly while alerts are off.
	 */
	private void toggleAlertsEnabled(View row) {
		CompoundButton chk = row.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		preferences.edit().putBoolean("alerts_enabled", checked).apply();
		setAlertsEnabledChecked(checked);
		if (missedMessagesAdapter != null) {
			missedMessagesAdapter.setVisible(!checked, true);
		}
		if (checked) {
			AppUtils.refreshAlerts(getActivity().getApplicationContext());
		} else {
			AppUtils.cancelAlerts(getActivity().getApplicationContext());
		}
	}

	/**
	 * Refreshes alerts right away so the new missed-messages choice is applied without waiting for
	 * another change.
	 */
	private void toggleMissedMessages(View row) {
		CompoundButton chk = row.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		preferences.edit().putBoolean("alerts_disabled_show_missed_messages", checked).apply();
		chk.setChecked(checked);
		AppUtils.refreshAlerts(getActivity().getApplicationContext());
	}

	/**
	 * The preview shows the label of the stored action, reading 0 when unset; NoticeActionListener
	 * rewrites it after each pick.
	 */
	private void addNoticeActionRow() {
		final int hint = StringIds.hint_action;
		String action = getString(noticeActionLabel(preferences.getInt("notice_action", 0)));
		noticeActionRow = FooterViewBuilder.valueRow(getActivity(), StringIds.notice_action, action, hint);
		noticeActionRow.setId(IdIds.notice_action);
		sectionAdapter.addView(noticeActionRow, true);
	}
	
	private void openNoticeActionPicker() {
		showNoticeActionDialog();
	}

	/**
	 * The preview starts empty and is filled when the account loader finishes.
	 */
	protected void addEmailAccountsRow() {
		final int hint = StringIds.hint_email_accounts;
		emailAccountsRow = FooterViewBuilder.valueRow(getActivity(), StringIds.email_accounts, "", hint);
		emailAccountsRow.setId(IdIds.email_accounts);
		sectionAdapter.addView(emailAccountsRow, true);
	}

	private void openAccountSettings() {
		ActivityLauncher.start(getActivity(), AccountActivity.class);
	}

	/**
	 * The watch app must be enabled first; otherwise a message is shown and nothing is written.
	 * When that check passes, isFeatureLockedFor(2) returning true flips the checkbox and
	 * master_switch. When it returns false, the upgrade dialog for the wear-only SKU is shown
	 * instead. A new BillingManager is made on each click.
	 */
	private void toggleMasterSwitch() {
		final Context context = getActivity().getApplicationContext();
		BillingManager billingManager = new BillingManager(context);
		if (!preferences.getBoolean("enable_watch_app", false)) {
			alertDialog = AppUtils.showMessageDialog(getActivity(), "", getString(StringIds.watch_only_warning));
			return;
		}
		if (billingManager.isFeatureLockedFor(2)) {
			if (!preferences.getBoolean("enable_watch_app", false)) {
				ActivityLauncher.showToast(getActivity(), "Requires watch app", 0);
			} else {
				CompoundButton chk = wearOnlyRow.findViewById(IdIds.chk);
				boolean checked = !chk.isChecked();
				preferences.edit().putBoolean("master_switch", checked).apply();
				chk.setChecked(checked);
			}
		} else {
			billingManager.showUpgradeDialog(getActivity(), BillingManager.wearOnlySku);
		}
	}

	/**
	 * A click on this row goes to openAccessorySettings through its id.
	 */
	protected void addPersonalizeRow() {
		final int hint = StringIds.hint_personalize_cards;
		final View row = FooterViewBuilder.createRow(getActivity(), StringIds.personalize_cards, hint);
		row.setId(IdIds.personalize_cards);
		sectionAdapter.addView(row, true);
	}

	/**
	 * Writing current_accessory before the launch also fires the preference listener's
	 * current_accessory branch.
	 */
	private void openAccessorySettings() {
		preferences.edit().putInt("current_accessory", 7).apply();
		ActivityLauncher.start(getActivity(), ConfigureAccessoriesActivity.class);
	}

	private void addWearOnlyAndCards() {
		addWearOnlyRow();
		addPersonalizeRow();
	}
	
	/**
	 * Both branches show the same kind of one-button dialog with a different title and message;
	 * the dialog replaces alertDialog so it is closed along with the fragment.
	 */
	private void showWatchAppDialog(boolean enabling) {
		if (enabling) {
			AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
			ad.setTitle(StringIds.title_enable_watch_app);
			ad.setMessage(getString(StringIds.message_enable_watch_app));
			ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			ad.show();
			alertDialog = ad;
		} else {
			AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
			ad.setTitle(StringIds.title_disable_watch_app);
			ad.setMessage(getString(StringIds.message_disable_watch_app));
			ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			ad.show();			
			alertDialog = ad;
		}
	}

	private void downloadWatchApp() {
		openUrl("https://apps.example/wearMailWearApp-2.25.apk");
	}

	/**
	 * Turning the watch app off also forces master_switch to false and unchecks the wear-only row,
	 * because toggleMasterSwitch will not change that switch while the watch app is off.
	 */
	private void toggleWatchApp() {
		CompoundButton chk = watchAppRow.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		preferences.edit().putBoolean("enable_watch_app", checked).apply();
		chk.setChecked(checked);
		if (!checked) {
			showWatchAppDialog(false);
		} else {
			showWatchAppDialog(true);
		}
		if (!checked) {
			preferences.edit().putBoolean("master_switch", false).apply();
			if (wearOnlyRow != null) {
				chk = wearOnlyRow.findViewById(IdIds.chk);
				chk.setChecked(false);
			}
		}
	}

	private void openTimeDialog() {
		showTimeDialog();
	}

	/**
	 * Adds the SMS checkbox and, under it, the app picker row, whose preview is the stored
	 * package's app name or the prompt label when no name is found.
	 */
	private void addSmsRows() {
		final int hintSms = StringIds.hint_sms;
		smsRow = FooterViewBuilder.createCheckRow(getActivity(), StringIds.sms, hintSms);
		smsRow.setId(IdIds.sms);
		sectionAdapter.addView(smsRow, true);
		CompoundButton chk = smsRow.findViewById(IdIds.chk);
		chk.setChecked(preferences.getBoolean("sms", false));
		final int hintApp = StringIds.hint_sms_app;
		final String packageName = preferences.getString("sms_package_name", "");
		View row = FooterViewBuilder.valueRow(getActivity(), StringIds.sms_app, resolveSmsAppName(packageName), hintApp);
		row.setId(IdIds.sms_app);
		sectionAdapter.addView(row, true);
	}

	/**
	 * Flips only the checkbox and writes nothing; toggleSms and onSmsPermissionResult handle the
	 * preference themselves.
	 */
	private void toggleSmsChecked() {
		CompoundButton chk = smsRow.findViewById(IdIds.chk);
		chk.setChecked(!chk.isChecked());
	}
	
	/**
	 * The sms preference is written up front, before permissions are known. The checkbox flips
	 * right away only when all four permissions are already held. Otherwise it flips later in
	 * onSmsPermissionResult, and only if RECEIVE_SMS was granted; if not, the preference is
	 * turned off again.
	 */
	private void toggleSms() {
		// When SMS is not offered, a message is shown and neither the checkbox nor the preference
		// changes.
		if (!AppConfig.isSmsOffered) {
			alertDialog = AppUtils.showMessageDialog(getActivity(), getString(StringIds.sorry), getString(StringIds.sms_removed));
			return;
		}
		
		// toggle checked state
		CompoundButton chk = smsRow.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		preferences.edit().putBoolean("sms", checked).apply();
		if (checked) {
			
			// check for permissions and open dialog
			if (!hasPermissions(getActivity(), smsPermissions)) {
				// Request code 1<<7 = 128 must match the case in onRequestPermissionsResult, or the result is ignored.
				requestPermissions(smsPermissions, 1<<7);
			} else {
				alertDialog = AppUtils.showMessageDialog(getActivity(), getString(StringIds.sms_warning_title), getString(StringIds.sms_warning_message));	
				toggleSmsChecked();
			}	
		} else {
			toggleSmsChecked();
		}
	}

	/**
	 * The result arrays are not read; onSmsPermissionResult checks the permission itself, so a
	 * refusal and a cancelled request take the same path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1<<7:
				onSmsPermissionResult();
				break;
			default:
				break;
		}
	}
	
	/**
	 * On success, toggleSmsChecked moves the box from off to on, matching the true value toggleSms
	 * already saved before asking.
	 */
	private void onSmsPermissionResult() {
		if (hasPermissions(getActivity(), receiveSmsPermission)) {
			toggleSmsChecked();
			alertDialog = AppUtils.showMessageDialog(getActivity(), getString(StringIds.sms_warning_title), getString(StringIds.sms_warning_message));
		} else {
			preferences.edit().putBoolean("sms", false).apply();
			ActivityLauncher.showToast(getActivity(), getString(StringIds.disabled), 0);
		}		
	}
	
	/**
	 * Before API 23 permissions are granted at install, so this returns true; a null context, a
	 * null array or an empty array also give true. Otherwise it stops at the first permission not
	 * granted. For example, with RECEIVE_SMS granted and SEND_SMS denied it returns false after
	 * two checks.
	 */
	private static boolean hasPermissions(Context context, String... permissions) {
		if (Build.VERSION.SDK_INT < 23 || context == null || permissions == null) {
			return true;
		}
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the picker with a type argument of 1. Its tag, client_dialog_tag, is what
	 * restoreDialogs looks up to reattach smsAppListener after recreation.
	 */
	private void showSmsAppPicker() {
		if (!AppConfig.isSmsOffered) {
			alertDialog = AppUtils.showMessageDialog(getActivity(), getString(StringIds.sorry), getString(StringIds.sms_removed));
			return;
		}
		dismissDialogs();
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		currentDialog = SmsAppDialog.newInstance(smsAppListener);
		try {
			final Bundle bundle = new Bundle();
			bundle.putInt("type", 1);
			currentDialog.setArguments(bundle);
			currentDialog.show(ft, "client_dialog_tag");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	/**
	 * Falls back to the prompt label whenever getAppName yields null or an empty string.
	 */
	private String resolveSmsAppName(String packageName) {
		String name = AppUtils.getAppName(getActivity(), packageName);
		if (TextUtils.isEmpty(name)) {
			name = getString(StringIds.prompt_me);
		}
		return name;
	}
	
	private void addAccountSections() {
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
		addEmailAccountsRow();
		addSmsRows();
		addTransferRow();
	}

	private void addTransferRow() {
		int hint = StringIds.hint_transfer_settings_and_data;
		View row = FooterViewBuilder.createRow(
			getActivity(), StringIds.transfer_settings_and_data, hint
		);
		row.setId(IdIds.transfer_settings_and_data);
		sectionAdapter.addView(row, true);
	}

	private void openTransferSettings() {
		ActivityLauncher.start(getActivity(), TransferActivity.class);
	}

	private void addWidgetRow() {
		final int hint = StringIds.hint_widget;
		final View row = FooterViewBuilder.createRow(getActivity(), StringIds.widget, hint);
		row.setId(IdIds.widget);
		sectionAdapter.addView(row, true);
	}

	private void openWidgetHelp() {
		Bundle args = new Bundle();
		args.putString("url", "file:///android_asset/widget.html");
		ActivityLauncher.start(requireActivity(), WebActivity.class, args);
	}

	private void openAdvancedSettings() {
		ActivityLauncher.start(getActivity(), AdvancedActivity.class);
	}
	
	protected void addViewLogRow() {
		final int hint = StringIds.hint_view_log;
		final View row = FooterViewBuilder.createRow(getActivity(), StringIds.view_log, hint);
		row.setId(IdIds.view_log);
		sectionAdapter.addView(row, true);
	}

	private void addOldSmartwatchesRow() {
		final int hint = StringIds.hint_accessories;
		final View row = FooterViewBuilder.createRow(getActivity(), StringIds.smartwatch_or_accessory, hint);
		row.setId(IdIds.old_smartwatches);
		sectionAdapter.addView(row, true);
	}

	private void openOldSmartwatches() {
		ActivityLauncher.start(getActivity(), OldSmartwatchesActivity.class);
	}

	/**
	 * startActivity throws ActivityNotFoundException when no installed app handles ACTION_VIEW for
	 * the address, and this method does not catch it.
	 */
	private void openUrl(String url) {
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Order matters: each builder appends to sectionAdapter, and the two hideable adapters sit
	 * directly under their controlling checkbox only because each is added right after it.
	 */
	private void addGlobalSettingsRows() {
		sectionAdapter.addView(FooterViewBuilder.createHeader(getActivity(), StringIds.global_settings));
		addAlertsEnabledRow();
		addAlertEveryMessageRow();
		addVolumeRow();
		addVibrateOnSilentRow();
		addShowDisconnectsRow();
		addDoNotDisturbRow();
		setupDoNotDisturbAdapter();
		addOpenToHistoryRow();
	}

	protected void addNotificationsSections() {
		addNoticeActionRow();
		addSystemTrayRow();
		addPopupRow();
		addWakeupScreenRow();
		addConfigureRow();
	}

	private void addAdvancedSection() {
		sectionAdapter.addView(FooterViewBuilder.createHeader(getActivity(), StringIds.diagnostics));
		addAdvancedSettingsRow();
		addViewLogRow();
	}

	private void openLog() {
		ActivityLauncher.start(getActivity(), LogActivity.class);
	}

	/**
	 * The empty OK handler is enough, because the button closes the dialog by itself; the caller
	 * stores the returned dialog in alertDialog.
	 */
	private AlertDialog showEveryMessageDialog() {
		AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		ad.setTitle(StringIds.dialog_title__alert_every_message);
		ad.setMessage(getString(StringIds.dialog_message_alert_every_message));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		ad.show();
		return ad;
	}

	/**
	 * Uses the accounts plural resource with count as both the quantity and the format argument;
	 * for example, 3 picks the plural form with 3 filled in. Returns an empty string when the
	 * fragment is detached.
	 */
	protected String formatAccountCount(int count) {
		Activity activity = getActivity();
		return activity != null ? activity.getResources().getQuantityString(CommonIds.accounts, count, count) : "";
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			Log.i(TAG, "settings fragment visible");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

	/**
	 * Dispatches on the clicked row's view id, and each branch returns, so at most one handler
	 * runs per click. A click on a view whose id matches none of these ends at Unreachable.fail.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		long vid = v.getId();
		if (vid == IdIds.alerts_enabled) {
			toggleAlertsEnabled(v);
			return;
		}
		if (vid == IdIds.show_missed_messages) {
			toggleMissedMessages(v);
			return;
		}
		if (vid == IdIds.alert_every_message) {
			toggleAlertEveryMessage(v);
			return;
		}
		if (vid == IdIds.volume) {
			openSoundSettings();
			return;
		}
		if (vid == IdIds.vibrate_on_silent) {
			toggleVibrateOnSilent(v);
			return;
		}
		if (vid == IdIds.show_disconnects) {
			toggleShowDisconnects(v);
			return;
		}
		if (vid == IdIds.enable_do_not_disturb) {
			toggleDoNotDisturb(v);
			return;
		}
		if (vid == IdIds.time) {
			openTimeDialog();
			return;
		}
		if (vid == IdIds.open_to_history) {
			toggleOpenToHistory(v);
			return;
		}
		if (vid == IdIds.notice_action) {
			openNoticeActionPicker();
			return;
		}
		if (vid == IdIds.system_tray_notifications) {
			toggleSystemTrayNotifications();
			return;
		}
		if (vid == IdIds.popup_notifications) {
			togglePopupNotifications(v);
			return;
		}
		if (vid == IdIds.configure_notifications) {
			openNotificationSettings();
			return;
		}
		if (vid == IdIds.old_smartwatches) {
			openOldSmartwatches();
			return;
		}
		if (vid == IdIds.wear_only) {
			toggleMasterSwitch();
			return;
		}
		if (vid == IdIds.personalize_cards) {
			openAccessorySettings();
			return;
		}
		if (vid == IdIds.enable_watch_app) {
			toggleWatchApp();
			return;
		}
		if (vid == IdIds.download_watch_app) {
			downloadWatchApp();
			return;
		}
		if (vid == IdIds.email_accounts) {
			openAccountSettings();
			return;
		}
		if (vid == IdIds.sms) {
			toggleSms();
			return;
		}
		if (vid == IdIds.sms_app) {
			showSmsAppPicker();
			return;
		}
		if (vid == IdIds.transfer_settings_and_data) {
			openTransferSettings();
			return;
		}
		if (vid == IdIds.contacts_only) {
			toggleContactsOnly(v);
			return;
		}
		if (vid == IdIds.starred_contacts_only) {
			toggleStarredContactsOnly(v);
			return;
		}
		if (vid == IdIds.widget) {
			openWidgetHelp();
			return;
		}
		if (vid == IdIds.advanced_settings) {
			openAdvancedSettings();
			return;
		}
		if (vid == IdIds.wakeup_screen) {
			toggleWakeupScreen();
			return;
		}
		if (vid == IdIds.view_log) {
			openLog();
			return;
		}
		// always fail on invalid row clicked
		Unreachable.fail();
		// throw null raises a NullPointerException, so control cannot leave the method normally
		// even if fail returns.
		throw null;
	}

	/**
	 * The explanation dialog appears only when the option is being turned on.
	 */
	private void toggleAlertEveryMessage(View row) {
		CompoundButton chk = row.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		preferences.edit().putBoolean("alert_every_message", checked).apply();
		chk.setChecked(checked);
		if (checked) {
			alertDialog = showEveryMessageDialog();
		}
	}

	/**
	 * When isFeatureLockedFor(4) returns true, the checkbox and contacts_only flip. Otherwise the
	 * contacts upgrade dialog is shown and nothing is written. toggleStarredContactsOnly follows
	 * the same pattern.
	 */
	private void toggleContactsOnly(View row) {
		final Context context = getActivity().getApplicationContext();
		BillingManager billingManager = new BillingManager(context);
		if (billingManager.isFeatureLockedFor(4)) {
			CompoundButton chk = row.findViewById(IdIds.chk);
			boolean checked = !chk.isChecked();
			preferences.edit().putBoolean("contacts_only", checked).apply();
			chk.setChecked(checked);
		} else {
			billingManager.showUpgradeDialog(getActivity(), BillingManager.contactsSku);
		}
	}

	private void toggleStarredContactsOnly(View row) {
		final Context context = getActivity().getApplicationContext();
		BillingManager billingManager = new BillingManager(context);
		if (billingManager.isFeatureLockedFor(4)) {
			CompoundButton chk = row.findViewById(IdIds.chk);
			boolean checked = !chk.isChecked();
			preferences.edit().putBoolean("starred_contacts_only", checked).apply();
			chk.setChecked(checked);
		} else {
			billingManager.showUpgradeDialog(getActivity(), BillingManager.contactsSku);
		}
	}

	/**
	 * Reads false when never written, the value toggleAlertEveryMessage inverts on the first
	 * click.
	 */
	protected void addAlertEveryMessageRow() {
		final int hint = StringIds.hint_alert_every_message;
		alertEveryMessageRow = FooterViewBuilder.createCheckRow(getActivity(), StringIds.alert_every_message, hint);
		alertEveryMessageRow.setId(IdIds.alert_every_message);
		sectionAdapter.addView(alertEveryMessageRow, true);
		CompoundButton chk = alertEveryMessageRow.findViewById(IdIds.chk);
		chk.setChecked(preferences.getBoolean("alert_every_message", false));
	}

	/**
	 * Queries only _id with the selection hidden=0, so the cursor's row count is the number of
	 * accounts not marked hidden; only that count is used.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		Log.i(TAG, "onCreateLoader: Loading");
        if (id == LOADER_ID) {
        	loader = new CursorLoader(
				getActivity(),
				AlertContract.ACCOUNTS_URI,
				new String[]{ "_id" },
				"hidden=0",
				null,
				null
			);
        } else {
            Log.e(TAG, "error no loader support");
        }
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        int id = loader.getId();
        // A null cursor, or a loader with another id, leaves the preview unchanged.
        if (data != null && id == LOADER_ID) {

			// update email accounts detail
        	View row = emailAccountsRow;
			TextView textView = (TextView) row.findViewById(IdIds.txt_preview);
			if (textView != null) {
				textView.setText(formatAccountCount(data.getCount()));
			}
        }
	}

	/**
	 * No cursor is kept by this fragment, so there is nothing to release, and the preview keeps
	 * its last count.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
	}
	
	/**
	 * The checkbox reflects master_switch, which toggleMasterSwitch and toggleWatchApp both write.
	 */
	protected void addWearOnlyRow() {
		final int hint = StringIds.hint_wear_only;
		wearOnlyRow = FooterViewBuilder.createCheckRow(getActivity(), StringIds.wear_only, hint);
		wearOnlyRow.setId(IdIds.wear_only);
		sectionAdapter.addView(wearOnlyRow, true);
		CompoundButton chk = wearOnlyRow.findViewById(IdIds.chk);
		chk.setChecked(preferences.getBoolean("master_switch", false));
	}

	protected void addAdvancedSettingsRow() {
		final int hint = StringIds.hint_advanced_settings;
		final View row = FooterViewBuilder.createRow(getActivity(), StringIds.advanced_settings, hint);
		row.setId(IdIds.advanced_settings);
		sectionAdapter.addView(row, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// restoreDialogs runs only when the fragment is being recreated, and it needs only the
		// listener fields the constructor already set.
		if (savedInstanceState != null) {
			restoreDialogs();
		}
		// The listener is kept in a field and unregistered in onDestroy. SharedPreferences holds
		// registered listeners weakly, so a listener without a field reference could stop firing.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		preferenceListener = new PreferenceChangeListener();
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		// Each instance gets its own adapter; populateRows fills it later in onActivityCreated.
		sectionAdapter = new SectionAdapter();	
		// Needed so onCreateOptionsMenu is called, which is where the title is set.
		setHasOptionsMenu(true);
		// The broadcast is sent on every creation, including recreation after a configuration
		// change.
		getActivity().sendBroadcast(new Intent("migration.hermes.com.myapplication.SHOW_NOTIFICATION"));
	}

	/**
	 * Before onActivityCreated, actionBar is still null, so the title is deferred through
	 * titlePending.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (actionBar != null) {
			actionBar.setTitle(StringIds.settings);
		} else {
			titlePending = true;
		}
	}

	/**
	 * ListFragment expects a custom layout to hold a ListView with id android.R.id.list;
	 * getListView and setListAdapter depend on it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		return inflater.inflate(LayoutIds.list, container, false);
	}

	/**
	 * Rows appear in call order: global settings, accounts and SMS, device notifications, wear
	 * options, first-generation smartwatches, widget, then diagnostics, with spacers between
	 * groups.
	 */
	protected void populateRows() {
		if (built) {
			return;
		}
		built = true;
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
		addGlobalSettingsRows();
		addAccountSections();
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
		sectionAdapter.addView(FooterViewBuilder.createHeader(getActivity(), StringIds.device_notifications));
		addNotificationsSections();
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
		sectionAdapter.addView(FooterViewBuilder.createHeader(getActivity(), StringIds.advanced_wear_notifications));
		addWearOnlyAndCards();
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
		sectionAdapter.addView(FooterViewBuilder.createHeader(getActivity(), StringIds.first_generation_smartwatches));
		addOldSmartwatchesRow();
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
		addWidgetRow();
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
		addAdvancedSection();
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires an AppCompatActivity host. When a title is pending, the host must also
		// have a support action bar.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (titlePending) {
			actionBar.setTitle(StringIds.settings);
			titlePending = false;
		}
		// A transparent selector stops the list from drawing its own highlight over tapped rows.
		getListView().setSelector(android.R.color.transparent);
		// Rows must exist before the adapter is attached and before the loader starts at the line
		// below, because onLoadFinished writes into emailAccountsRow as soon as results arrive.
		populateRows();
		setListAdapter(sectionAdapter);
		getListView().forceLayout();
		// This uses the activity's loader manager. A later initLoader with the same id reuses the
		// existing loader and delivers its last result again, refreshing the count.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	/**
	 * Results, including the sound settings request code 0, are only logged with an empty tag and
	 * message.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("", "");
	}

	/**
	 * Looks up each dialog by the tag used when it was shown and gives it its listener again,
	 * because a recreated dialog no longer holds the old listener. If several are found,
	 * currentDialog ends up pointing at the last one checked.
	 */
	protected void restoreDialogs() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		DialogFragment dialog;
		dialog = (DialogFragment) fm.findFragmentByTag("tag_notice_action_dialog");
		if (dialog != null) {
			currentDialog = dialog;
			((NoticeActionDialog)currentDialog).setListener(noticeActionListener);
		}
		dialog = (DialogFragment) fm.findFragmentByTag("timeDialog");
		if (dialog != null) {
			currentDialog = dialog;
			((DoNotDisturbTimeDialog)currentDialog).setListener(timeDialogListener);
		}
		dialog = (DialogFragment) fm.findFragmentByTag("client_dialog_tag");
		if (dialog != null) {
			currentDialog = dialog;
			((SmsAppDialog)currentDialog).setListener(smsAppListener);
		}
	}
	
	/**
	 * Dismisses any tracked dialog fragment and alert dialog and unregisters the preference
	 * listener before the super call.
	 */
	@Override
	public void onDestroy() {
		if (currentDialog != null) {
			try {
				currentDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		// Unregistering here matches the registration in onCreate, so the listener stops touching
		// row views once the fragment is destroyed.
		preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		super.onDestroy();
	}

	/**
	 * Each reference is cleared only when its dismiss succeeds; if dismiss throws, the exception
	 * is printed and the reference stays set.
	 */
	protected void dismissDialogs() {
		if (currentDialog != null) {
			try {
				currentDialog.dismiss();
				currentDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (alertDialog != null) {
			try {
				alertDialog.dismiss();
				alertDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Initial visibility follows the stored enable_do_not_disturb value, with false as the second
	 * argument at build time. An exception here is printed, and the time row is then not added to
	 * sectionAdapter.
	 */
	private void setupDoNotDisturbAdapter() {
		boolean checked = preferences.getBoolean("enable_do_not_disturb", false);
		try {
			doNotDisturbAdapter = new DoNotDisturbAdapter(getActivity(), new Vector<>(1));
			if (checked) {
				doNotDisturbAdapter.setVisible(true, false);
			} else {
				doNotDisturbAdapter.setVisible(false, false);
			}
			sectionAdapter.addAdapter(doNotDisturbAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The lint warning is suppressed because the transaction is handed to DialogFragment.show,
	 * which commits it.
	 */
	@SuppressLint("CommitTransaction")
	private void showNoticeActionDialog() {
		dismissDialogs();
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		currentDialog = NoticeActionDialog.newInstance(noticeActionListener);
		try {
			currentDialog.show(ft, "tag_notice_action_dialog");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	/**
	 * Passes the stored start, end and days, using 0 for unset times and 127 for unset days, the
	 * same defaults DoNotDisturbAdapter and formatDndTimeRange read.
	 */
	@SuppressLint("CommitTransaction")
	private void showTimeDialog() {
		dismissDialogs();
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		currentDialog = DoNotDisturbTimeDialog.newInstance(timeDialogListener);
		try {
			int shour = preferences.getInt("do_not_disturb_start_hour", 0);
			int smin = preferences.getInt("do_not_disturb_start_min", 0);
			int ehour = preferences.getInt("do_not_disturb_end_hour", 0);
			int emin = preferences.getInt("do_not_disturb_end_min", 0);
			int days = preferences.getInt("do_not_disturb_days", 127);

			final Bundle bundle = new Bundle();
			bundle.putInt("start_hour", shour);
			bundle.putInt("start_min", smin);
			bundle.putInt("end_hour", ehour);
			bundle.putInt("end_min", emin);
			bundle.putInt("days", days);

			currentDialog.setArguments(bundle);
			currentDialog.show(ft, "timeDialog");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}


	/**
	 * Zero-pads each part to two digits: a start of 22:5 and an end of 7:0 become 22:05 - 07:00.
	 * The default locale is passed, so digits follow the device's locale.
	 */
	@SuppressLint("DefaultLocale")
	private String formatDndTimeRange() {
		int shour = preferences.getInt("do_not_disturb_start_hour", 0);
		int smin = preferences.getInt("do_not_disturb_start_min", 0);
		int ehour = preferences.getInt("do_not_disturb_end_hour", 0);
		int emin = preferences.getInt("do_not_disturb_end_min", 0);
		return String.format(
			Locale.getDefault(), "%02d:%02d - %02d:%02d",
			shour, smin, ehour, emin);
	}
}
