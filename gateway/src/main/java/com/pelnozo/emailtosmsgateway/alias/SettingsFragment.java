/*
 * A settings screen for the email-to-SMS gateway, built on a library settings fragment:
 * populateRows adds rows in a fixed order, and onListItemClick dispatches taps by the id each row
 * was given. Simple values such as prefix, maximum message parts, notifications and save-as-draft
 * are read from and written to the inherited preferences. Prefix and maximum parts are edited
 * through dialog fragments, whose listeners save the value and refresh the row's preview text.
 * Three cursor loaders fill previews: an account count, the alert row with _id 1, and a vibration
 * row whose id comes from that alert row, so the vibration loader can only start after the sound
 * loader has delivered.
 */
package com.pelnozo.emailtosmsgateway.alias;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelnozo.emailtosmsgateway.R;
import com.pelnozo.emailtosmsgateway.activity.AliasActivity;
import com.pelnozo.emailtosmsgateway.dialog.MaxPartsDialogFragment;
import com.pelnozo.emailtosmsgateway.dialog.MaxPartsDialogFragment.MaxPartsDialogListener;
import com.pelnozo.emailtosmsgateway.dialog.PrefixDialogFragment;
import com.pelnozo.emailtosmsgateway.dialog.PrefixDialogFragment.PrefixDialogListener;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.AppUtils.FooterViewBuilder;
import app.alerts.transfer.BillingManager;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.provider.AlertContract.AlertCreator;
import app.alerts.transfer.log.Logger;
import app.common.util.ActivityLauncher;

public class SettingsFragment
		extends com.pelvofen.mailapplib.fragment.SettingsFragment
		implements LoaderCallbacks<Cursor>
{
	
	/**
	 * Loader ids come from class hash codes; the sound and vibrate ids share one base and differ
	 * by one, so they never equal each other.
	 */
	private static final int ACCOUNTS_LOADER_ID = com.pelvofen.mailapplib.fragment.SettingsFragment.class.hashCode();
	private static final int SOUND_LOADER_ID = com.pelvofen.mailapplib.fragment.NotificationSettingsFragment.class.hashCode() + 1;
	private static final int VIBRATE_LOADER_ID = com.pelvofen.mailapplib.fragment.NotificationSettingsFragment.class.hashCode() + 2;

	/**
	 * Package-private so the dialog listeners below can update these rows' preview text after a
	 * save.
	 */
	View prefixView;
	View maxPartsView;
	private View emailAccountsView;
	private View notificationsView;
	private View soundView;
	private View vibrationView;
	private View saveAsDraftView;
	/**
	 * Null until the sound loader delivers; shared by both choosers and the vibration preview,
	 * which all read its current row.
	 */
	private Cursor soundCursor;
	/**
	 * Copied from the alert row's vibrateId column and used as the vibrate loader's selection
	 * argument, so it must be set before that loader is created or restarted.
	 */
	private int vibrateId;
	/**
	 * Null until the vibrate loader first delivers; onLoadFinished uses this to choose between
	 * initLoader and restartLoader.
	 */
	private Cursor vibrateCursor;


	private void addAliasPreference()
	{
		View view = AppUtils.FooterViewBuilder.valueRow(getActivity(), R.string.alias, "", R.string.hint_alias);
		view.setId(R.id.alias);
		sectionAdapter.addView(view, true);
	}

	private void addHowtoPreference()
	{
		View view = AppUtils.FooterViewBuilder.valueRow(getActivity(), R.string.howto, "", R.string.hint_howto);
		view.setId(R.id.howto);
		sectionAdapter.addView(view, true);
	}

	private void addMaxPartsPreference()
	{
		// Falls back to 6 when nothing is stored; the int is shown as text in the row preview.
		int maxParts = preferences.getInt("ets_max_message_parts", 6);
		maxPartsView = AppUtils.FooterViewBuilder.valueRow(getActivity(), R.string.max_message_parts, ""+maxParts, R.string.hint_max_message_parts);
		maxPartsView.setId(R.id.max_message_parts);
		sectionAdapter.addView(maxPartsView, true);
	}
	
	private void addPrefixPreference()
	{
		// The preview starts with the stored prefix, or "ets" when none is stored.
		prefixView = AppUtils.FooterViewBuilder.valueRow(getActivity(), R.string.prefix, preferences.getString("prefix", "ets"), R.string.hint_prefix);
		prefixView.setId(R.id.prefix);
		sectionAdapter.addView(prefixView, true);
	}

	private void addSoundPreference()
	{
		// The preview stays empty until the sound loader fills in the alert's display name.
		soundView = AppUtils.FooterViewBuilder.valueRow(getActivity(), R.string.sound, "", R.string.hint_sound);
		soundView.setId(R.id.sound);
		sectionAdapter.addView(soundView, true);
	}

	private void addVibrationPreference()
	{
		vibrationView = AppUtils.FooterViewBuilder.valueRow(getActivity(), R.string.vibration, "", R.string.hint_vibration);
		vibrationView.setId(R.id.vibrate);
		sectionAdapter.addView(vibrationView, true);
	}

	private void openAliasActivity()
	{
		ActivityLauncher.start(getActivity(), AliasActivity.class);
	}

	private void showHowtoDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.howto_title);
		builder.setMessage(R.string.howto_message);
		// The listener does nothing because an AlertDialog button click already dismisses the
		// dialog.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.show();
	}

	private void showMaxPartsPicker()
	{
		int maxParts = preferences.getInt("ets_max_message_parts", 6);
		// The current value presets the dialog; saving happens in maxPartsListener, not here.
		showMaxPartsDialog(maxParts, maxPartsListener);
	}

	private void toggleNotifications()
	{
		CompoundButton chk = notificationsView.findViewById(R.id.chk);
		// The new value is the inverse of the check box, so the check box and the stored flag
		// change together; commit writes synchronously.
		boolean value = !chk.isChecked();
		chk.setChecked(value);
		preferences.edit().putBoolean("show_system_tray_notifications", value).commit();
	}

	private void openPrefixDialog()
	{
		showPrefixDialog(preferences.getString("prefix", "ets"), prefixListener);
	}

	private void toggleSaveAsDraft(View v)
	{
		CompoundButton chk = saveAsDraftView.findViewById(R.id.chk);
		boolean value = !chk.isChecked();

		// Only disabling can be blocked: with the SMS plugin configured but not installed, a
		// checked box (value false) shows the warning and both the check box and the preference
		// stay unchanged. Enabling always goes through.
		if (!value && AppConfig.isSmsPluginUsed && !isPackageInstalled(AppConfig.smsPluginPackage))
		{
			Logger.verbose(TAG, "User attempted to disable drafts but SMS plugin not installed");
			showDraftDisabledWarning();
		}
		else
		{
			chk.setChecked(value);
			// Unlike the notifications toggle, this write uses apply, which saves in the
			// background.
			preferences.edit().putBoolean("save_as_draft", value).apply();
		}
	}

	private void openSoundChooser()
	{
		// Opens nothing until the sound loader has delivered a non-empty cursor. The cursor is moved
		// back to the first row because it is shared with the loader callbacks.
		if (soundCursor == null || !soundCursor.moveToFirst()) return;
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getActivity().getApplicationContext(), ChooseSoundActivity.class));
        Bundle bundle = new Bundle();
        bundle.putString("id", soundCursor.getString(soundCursor.getColumnIndex("_id")));
        // Any message type other than 1 is passed on as 0
        bundle.putInt("alert_type", soundCursor.getInt(soundCursor.getColumnIndex("messageType")) == 1 ? 1 : 0);
        bundle.putString("name", soundCursor.getString(soundCursor.getColumnIndex("displayName")));
        bundle.putInt("type", soundCursor.getInt(soundCursor.getColumnIndex("soundType")));
        bundle.putString("tts_after", soundCursor.getString(soundCursor.getColumnIndex("ttsAfter")));
        bundle.putString("tts_pre_sender", soundCursor.getString(soundCursor.getColumnIndex("ttsPreSender")));
        bundle.putString("tts_pre_subject", soundCursor.getString(soundCursor.getColumnIndex("ttsPreSubjecct")));
        bundle.putInt("tts_read_subject", soundCursor.getInt(soundCursor.getColumnIndex("ttsReadSubject")));
        
        bundle.putString("vibrate_id", soundCursor.getString(soundCursor.getColumnIndex("vibrateId")));
        bundle.putInt("vibrate_on_sound", soundCursor.getInt(soundCursor.getColumnIndex("vibrateOnSound")));
		intent.putExtras(bundle);
		try
		{
			startActivityForResult(intent, -1);
		}
		catch (Exception ex)
		{
			// Any failure to start the chooser shows a generic toast and is logged; the screen
			// stays open.
			Toast.makeText(getActivity(), getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
			Log.e(TAG, ex.toString());
		}
	}

	private void openVibrationChooser()
	{
		// With an empty sound cursor, a default alert is created with arguments 1, 0 instead of
		// opening the chooser. A null cursor skips this check and falls through to the else
		// branch, where the chooser opens nothing until the sound loader has delivered.
		if (soundCursor != null && soundCursor.getCount() == 0)
		{
			AlertCreator.ensureDefaultAlert(getActivity(), 1, 0);
		}
		else
		{
			// When isFeatureLockedFor(3) returns true the chooser opens; when it returns false the
			// upgrade dialog for vibrateSku is shown instead.
			BillingManager billing = new BillingManager(getActivity().getApplicationContext());
			if (billing.isFeatureLockedFor(3))
			{
				// Same guard as the sound chooser: nothing opens until a non-empty sound cursor is
				// present.
				if (soundCursor == null || !soundCursor.moveToFirst()) return;
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(getActivity().getApplicationContext(), ChooseVibrationActivity.class));
		        Bundle bundle = new Bundle();
		        bundle.putString("id", soundCursor.getString(soundCursor.getColumnIndex("_id")));
		        bundle.putString("vibrate_id", soundCursor.getString(soundCursor.getColumnIndex("vibrateId")));
		        bundle.putInt("vibrate_on_sound", soundCursor.getInt(soundCursor.getColumnIndex("vibrateOnSound")));
		        // Here messageType is passed through unchanged, unlike the sound chooser, which
		        // maps it to 1 or 0.
		        bundle.putInt("alert_type", soundCursor.getInt(soundCursor.getColumnIndex("messageType")));
		        intent.putExtras(bundle);
		        startActivityForResult(intent, -1);
			}
			else
			{
				billing.showUpgradeDialog(getActivity(), BillingManager.vibrateSku);
			}
		}
	}

	private void showGooglePlayPolicyWarning()
	{
		// Accepting clears the flag so the warning is not shown again; declining closes the
		// activity and leaves the flag set, so the warning returns on the next visit.
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle("");
		alertDialog.setMessage(getString(R.string.google_play_policy_changes));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						prefs.edit().putBoolean("google_play_policy_warning", false).apply();
						dialog.dismiss();
					}
				}
		);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.decline),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getActivity().finish();
					}
				}
		);
		alertDialog.show();
	}

	private void showMaxPartsDialog(int maxParts, MaxPartsDialogListener listener)
	{
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// Stored in the inherited currentDialog so the listener callbacks can clear it when the
		// dialog closes.
		currentDialog = MaxPartsDialogFragment.newInstance(listener);
		Bundle args = new Bundle();
        args.putInt("max_message_parts", maxParts);
        currentDialog.setArguments(args);
		try
		{
			// This uses the same tag as the prefix dialog; an exception from show is only logged.
			currentDialog.show(ft, "prefix_dialog_tag");
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.toString());
		}
	}

	  private void showDraftDisabledWarning()
	  {
	    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
	    alertDialog.setTitle(R.string.information);
	    alertDialog.setMessage(getString(R.string.disabled_save_as_draft));
	    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.email_us), new DialogInterface.OnClickListener()
	    {
	      public void onClick(DialogInterface dialog, int which)
	      {
	        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, with the
	        // recipient taken from AppConfig.
	        Intent intent = new Intent(Intent.ACTION_SENDTO);
	        intent.setData(Uri.parse("mailto:"));
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {AppConfig.supportEmail});
	        intent.putExtra(Intent.EXTRA_SUBJECT, "Gateway: Auto-Send Help");
	        startActivity(intent);
	        dialog.dismiss();
	      }
	    });
	    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
	    {
	      public void onClick(DialogInterface dialog, int which)
	      {
	        dialog.dismiss();
	      }
	    });
	    alertDialog.show();
	  }

	private void showPrefixDialog(String prefix, PrefixDialogListener listener)
	{
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		currentDialog = PrefixDialogFragment.newInstance(listener);
		Bundle args = new Bundle();
        args.putString("prefix", prefix);
        currentDialog.setArguments(args);
		try
		{
			currentDialog.show(ft, "prefix_dialog_tag");
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.toString());
		}
	}

	private void showSmsWarning()
	{
		// Same accept/decline pattern as the policy warning, controlled by the "sms_warning" flag.
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(R.string.sms_accept_data_warning);
		alertDialog.setMessage(getString(R.string.sms_accept_data_message));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						prefs.edit().putBoolean("sms_warning", false).apply();
						dialog.dismiss();
					}
				}
		);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.decline),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getActivity().finish();
					}
				}
		);
		alertDialog.show();
	}

	protected void addSaveAsDraftPreference()
	{
		    saveAsDraftView = AppUtils.FooterViewBuilder.createCheckRow(getActivity(), R.string.save_as_draft, R.string.hint_save_as_draft);
		    saveAsDraftView.setId(R.id.save_as_draft);
		    sectionAdapter.addView(saveAsDraftView, true);
		    CompoundButton chk = saveAsDraftView.findViewById(R.id.chk);
		    // Save-as-draft is on by default when nothing is stored.
		    boolean checked = preferences.getBoolean("save_as_draft", true);
		    chk.setChecked(checked);
	}

	  public boolean isPackageInstalled(String packageName)
	  {
	    // Linear scan of every installed application, with flags 0, looking for an exact
	    // package-name match.
	    PackageManager pm = getActivity().getPackageManager();
	    List<ApplicationInfo> packages = pm.getInstalledApplications(0);
	    for (ApplicationInfo packageInfo : packages) {
	      if (packageInfo.packageName.equals(packageName)) {
	        return true;
	      }
	    }
	    return false;
	  }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{	
		// Ids match those set in the add methods; any other id, including rows added by inherited
		// helpers, goes to the superclass.
		switch (v.getId())
		{
			case R.id.alias:
			{
				openAliasActivity();
				break;
			}
			case R.id.max_message_parts:
			{
				showMaxPartsPicker();
				break;
			}
			case R.id.howto:
			{
				showHowtoDialog();
				break;
			}
			case R.id.prefix:
			{
				openPrefixDialog();
				break;
			}
			case R.id.notifications:
			{
				toggleNotifications();
				break;
			}
		       case R.id.save_as_draft:
		      {
		        toggleSaveAsDraft(v);
		        break;
		      }
			case R.id.sound:
			{
				openSoundChooser();
				break;
			}
			case R.id.vibrate:
			{
				openVibrationChooser();
				break;
			}
			default:
			{
				super.onListItemClick(l, v, position, id);
			}
		}
	}

	/**
	 * Both callbacks dismiss the dialog and clear currentDialog. A save only stores positive
	 * values: 4 is saved and shown as "4", while 0 or -3 are dropped without a message.
	 */
	private class MaxPartsListener implements MaxPartsDialogListener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			currentDialog = null;
		}

		@Override
		public void onSave(DialogFragment dialog, int maxParts)
		{
			dialog.dismiss();
			currentDialog = null;
			if (maxParts > 0)
			{
				preferences.edit().putInt("ets_max_message_parts", maxParts).commit();
				TextView txtView = maxPartsView.findViewById(R.id.txt_preview);
				txtView.setText("" + maxParts);
			}
		}
	}

	/**
	 * One listener of each kind lives as long as the fragment and is handed to every dialog it
	 * opens.
	 */
	final PrefixListener prefixListener = new PrefixListener();
	final MaxPartsListener maxPartsListener = new MaxPartsListener();
	
	private class PrefixListener implements PrefixDialogListener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			currentDialog = null;
		}

		@Override
		public void onSave(DialogFragment dialog, String prefix)
		{
			dialog.dismiss();
			currentDialog = null;
			// An invalid prefix leaves the stored value and the preview unchanged and only shows a
			// toast.
			if (isValidPrefix(prefix))
			{
				preferences.edit().putString("prefix", prefix).commit();
				TextView txtView = prefixView.findViewById(R.id.txt_preview);
				txtView.setText(prefix);
			}
			else
			{
				ActivityLauncher.showToast(getActivity(), "Simple letters and numbers only", Toast.LENGTH_LONG);
			}
		}
		
		public boolean isValidPrefix(String prefix)
		{
			// The pattern must match the whole string, and * allows zero characters, so "" and
			// "ab12" pass while "a-b" or "é" fail.
			return prefix.matches("[a-zA-Z0-9]*");
		}
	}

	@Override
	protected void populateRows()
	{
		// Guards against adding every row a second time if populateRows runs again.
		if (built) return;
		built = true;
		// The call order here is the on-screen order. soundView and vibrationView are assigned
		// only in this method, so loader results that arrive earlier skip those previews through
		// the null checks in onLoadFinished.
		addAlertsEnabledRow();
		addSaveAsDraftPreference();
		addEmailAccountsRow();

		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
		sectionAdapter.addView(FooterViewBuilder.createHeader(getActivity(), R.string.send_sms));
		addAliasPreference();
		addHowtoPreference();
		addPrefixPreference();
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
		sectionAdapter.addView(FooterViewBuilder.createFooter(getActivity(), R.string.alias_footer));
		addMaxPartsPreference();
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
        sectionAdapter.addView(FooterViewBuilder.createHeader(getActivity(), R.string.notifications));
		addNotificationsSections();
		addSoundPreference();
		addVibrationPreference();
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
		sectionAdapter.addView(FooterViewBuilder.createHeader(getActivity(), R.string.diagnostics));
		addAdvancedSettingsRow();
		addViewLogRow();
		sectionAdapter.addView(FooterViewBuilder.createSpacer(getActivity()));
	}
	
	@Override
	protected void addEmailAccountsRow()
	{
		emailAccountsView = AppUtils.FooterViewBuilder.valueRow(getActivity(), R.string.email_accounts, "", R.string.hint_email_accounts);
		emailAccountsView.setId(R.id.email_accounts);
		sectionAdapter.addView(emailAccountsView, true);
	}

	@Override
	protected void addNotificationsSections()
	{
		notificationsView = AppUtils.FooterViewBuilder.createCheckRow(getActivity(), R.string.enable, R.string.hint_notifications);
		notificationsView.setId(R.id.notifications);
		sectionAdapter.addView(notificationsView, true);
		
		CompoundButton chk = notificationsView.findViewById(R.id.chk);
		boolean checked = preferences.getBoolean("show_system_tray_notifications", true);
		chk.setChecked(checked);
	}


	private static final String[] ACCOUNTS_PROJECTION = {	"_id" };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Start the preview and sound loaders; the sound loader creates a default sound if none exists.
		LoaderManager lm = getActivity().getSupportLoaderManager();
    	// Only the accounts and sound loaders start here; the vibrate loader needs vibrateId from
    	// the sound row. Results may arrive before the rows exist, which is why onLoadFinished
    	// checks the views for null.
    	lm.initLoader(ACCOUNTS_LOADER_ID, null, this);
		lm.initLoader(SOUND_LOADER_ID, null, this);
		
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Both flags default to true, so on a first visit both consent dialogs are shown one after
		// the other; either decline closes the activity.
		boolean showGooglePlayPolicyWarning = prefs.getBoolean("google_play_policy_warning", true);
		if (showGooglePlayPolicyWarning)
		{
			showGooglePlayPolicyWarning();
		}
		
		boolean showSmsWarning = prefs.getBoolean("sms_warning", true);
		if (showSmsWarning)
		{
			showSmsWarning();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		if (id == ACCOUNTS_LOADER_ID)
		{
			// Only _id is projected, because the preview only needs the number of rows with
			// hidden=0.
			return new CursorLoader(
				getActivity(),
				AlertContract.ACCOUNTS_URI,
				ACCOUNTS_PROJECTION,
				"hidden=0",
				null,
				null //sortOrder
			);
		}
		else if (id == SOUND_LOADER_ID)
		{
			// A null projection returns every column, which the choosers read by name from this
			// single alert row.
			return new CursorLoader(
				getActivity(),
				AlertContract.ALERTS_URI,
				null,
				"_id=?",
				new String[] {"1"}, //selectionArgs 
				null //sortOrder
			);
		}
		else if (id == VIBRATE_LOADER_ID)
		{
			// vibrateId is read when the loader is created, so a changed id takes effect only
			// through restartLoader.
			return new CursorLoader(
				getActivity(),
				AlertContract.VIBRATIONS_URI,
				null,
				"_id=?",
				new String[] {Integer.toString(vibrateId)}, //selectionArgs 
				null //sortOrder
			);
		}
		// An unknown id gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
    	// Results that arrive after the activity has gone or is finishing are ignored, because the
    	// views and dialogs below need a live activity.
    	if (getActivity() == null || getActivity().isFinishing()) return;
		int id = loader.getId();
		if (id == ACCOUNTS_LOADER_ID)
		{
			if (emailAccountsView != null)
			{
				TextView txtView = emailAccountsView.findViewById(R.id.txt_preview);
				if (txtView != null)
				{
					// The account preview shows the number of accounts with hidden=0.
					txtView.setText(formatAccountCount(data.getCount()));
				}
			}
		}
		else if (id == SOUND_LOADER_ID)
		{
			// The cursor remains owned by the loader and can be replaced by a later delivery; the
			// choosers always read whichever cursor was delivered last.
			soundCursor = data;
			if (soundCursor != null && soundCursor.getCount() == 0)
			{
				Logger.info(TAG, "Creating default sound in settings");
				// An empty result creates a default alert, with the same arguments the vibration
				// chooser uses for this case.
				AlertCreator.ensureDefaultAlert(getActivity(), 1, 0);
			}
			else if (soundCursor != null && soundCursor.getCount() > 0)
			{
				// Each read below uses the current row, so the cursor is positioned on the first
				// row before any column is read.
				soundCursor.moveToFirst();
				if (soundView != null)
				{
					TextView txtView = soundView.findViewById(R.id.txt_preview);
					txtView.setText(soundCursor.getString(soundCursor.getColumnIndex("displayName")));
				}
				
				if (vibrationView != null)
				{
					// Read only when the vibration row exists, because the vibration preview is
					// its only consumer.
					int pos = soundCursor.getColumnIndex("vibrateId");
					vibrateId = soundCursor.getInt(pos);
					
					LoaderManager lm = getActivity().getSupportLoaderManager();
					// initLoader would reuse an existing loader along with its old selection, so
					// every later delivery restarts it to pick up a possibly changed vibrateId.
					if (vibrateCursor == null)
					{
						lm.initLoader(VIBRATE_LOADER_ID, null, this);
					}
					else
					{
						lm.restartLoader(VIBRATE_LOADER_ID, null, this);
					}
				}
			}
		}
		else if (id == VIBRATE_LOADER_ID)
		{
			vibrateCursor = data;
			if (vibrateCursor != null && vibrateCursor.getCount() > 0)
			{
				vibrateCursor.moveToFirst();
				// vibrationView is not checked here because this loader is only started when that
				// view already exists.
				TextView txtView = vibrationView.findViewById(R.id.txt_preview);
				
				// The preview depends on the sound row: vibrateOnSound 1 shows the vibration's
				// name, and any other value shows the "none" text.
				boolean vibrateOnSound = soundCursor.getInt(soundCursor.getColumnIndex("vibrateOnSound")) == 1;
				if (vibrateOnSound)
				{
					txtView.setText(vibrateCursor.getString(vibrateCursor.getColumnIndex("name")));
				}
				else
				{
					txtView.setText(R.string.none);
				}
			}
		}
	}

	/**
	 * Nothing is released here; the cursor fields keep whatever the loaders last delivered.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}
}
