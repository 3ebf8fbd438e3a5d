/*
 * Shows alert settings as one scrolling list: rows are built once into a SectionAdapter, each row
 * gets a view id, and onListItemClick routes a click by that id to a toggle, a dialog or another
 * activity. Values are kept in the default SharedPreferences, and each dialog listener saves its
 * key and then updates the row it owns. Three cursor loaders fill the rows that come from a
 * content provider: the popup description, the default alert row and its vibration. The vibration
 * loader starts only after the alert row supplies its id. One DialogFragment at a time is tracked,
 * and restoreDialogListeners reattaches listeners to dialogs after recreation.
 */
package com.pelvofen.mailapplib.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.activity.CannedActivity;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.PopupBlockerActivity;
import com.pelvofen.mailapplib.activity.PopupListActivity;
import com.pelvofen.mailapplib.activity.PreviewActivity;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.BillingManager;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.FeatureFlags;
import app.alerts.transfer.IconResolver;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.alert.NotificationFactory;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;
import app.alerts.transfer.command.CommandLabels;
import app.alerts.transfer.list.BaseRowAdapter;
import app.alerts.transfer.dialog.AnimationDialogFragment;
import app.alerts.transfer.dialog.CommandDialogFragment;
import app.alerts.transfer.dialog.HeightDialogFragment;
import app.alerts.transfer.dialog.IconDialogFragment;
import app.alerts.transfer.dialog.LedDialogFragment;
import app.alerts.transfer.dialog.NumberDialogFragment;
import app.alerts.transfer.dialog.OverflowDialogFragment;
import app.alerts.transfer.dialog.PositionDialogFragment;
import app.alerts.transfer.dialog.PriorityDialogFragment;
import app.alerts.transfer.dialog.VisibilityDialogFragment;
import app.widget.list.section.SectionAdapter;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * This list manages notification settings.
 */
//============================================================================================
public class NotificationSettingsFragment extends ListFragment
	implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Builds the rows, installs the adapter and starts the loaders once the host activity exists,
	 * because every row builder and loader call goes through getActivity(). The selector is set to
	 * transparent so a tapped row shows no list highlight.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null)
		{
			// With saved state present, dialogs found by tag get this instance's listeners again;
			// onCreate performs the same step.
			restoreDialogListeners();
		}
	    getListView().setSelector(android.R.color.transparent);
	    buildPreferences();
	    // buildPreferences must run first so that listAdapter already holds every row before setListAdapter
	    // receives it. Relies on listAdapter and prefs being set in onCreate.
	    setListAdapter(listAdapter);
	    // forceLayout only marks the list for layout on the next layout pass; it does not run a
	    // layout itself.
	    getListView().forceLayout();
		// Loaders belong to the activity's LoaderManager, not the fragment's, so the ids defined
		// at the bottom of the class share one id space with any other loader that activity uses.
		LoaderManager loaderMgr = getActivity().getSupportLoaderManager();
	    // Only the popup and default loaders start here. The vibrate loader is requested from onLoadFinished
	    // once the default row supplies a vibrateId.
	    loaderMgr.initLoader(popupLoaderId, null, this);
	    loaderMgr.initLoader(defaultLoaderId, null, this);
	}

	/**
	 * Runs before onActivityCreated and sets up prefs, activePopupId and listAdapter, which
	 * buildPreferences and onCreateLoader read later. Field initializers create the listener
	 * fields when the fragment is constructed, so restoreDialogListeners can hand them to restored
	 * dialogs even here, before the rest of onCreate runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			restoreDialogListeners();
		}
		
		// prefs is static, so every instance of this fragment shares it, and each onCreate assigns
		// it again from the application context rather than from the activity.
		prefs = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext());
		// active_popup_id falls back to AppConfig.defaultPopupId when nothing has been stored yet,
		// and the popup loader binds this value as its _id argument.
		activePopupId = prefs.getInt("active_popup_id", AppConfig.defaultPopupId);
		
		// Set the preference change listener.
	    preferenceListener = new PreferenceChangeListener();
	    // SharedPreferences holds registered listeners only through weak references, so the
	    // listener is kept in a field. onDestroy unregisters this same instance.
	    prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

	    // Each fragment instance gets a fresh SectionAdapter. buildPreferences fills it and is
	    // guarded by initialized, so rows are appended only once.
	    listAdapter = new SectionAdapter();
	    
	    // Needed for onOptionsItemSelected to receive the home item, even though both menu
	    // callbacks below leave the menu unchanged.
	    setHasOptionsMenu(true);
	}

	/**
	 * Inflates the list layout. Because onCreateView is overridden, ListFragment expects a
	 * ListView with the id android.R.id.list inside the returned view. The rows are added later,
	 * from onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(logTag, "onCreateView()");

		return inflater.inflate(LayoutIds.list,
				container, false);
	}
	
    /**
     * The home (up) item finishes the whole host activity instead of popping a fragment. Every
     * other item goes to the default handling, which returns false when nothing consumes it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if (item.getItemId() == android.R.id.home)
    	{
    		finishActivity();
    		return true;
    	}
    	else
    	{
    		return super.onOptionsItemSelected(item);
    	}
	}
    
    /**
     * Only writes a log line when the fragment becomes visible; it changes no state, so no other
     * code depends on it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
    	super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
        	Log.i(logTag, "settings fragment visible");
        }
	}
    
    /**
     * Runs on every return to the screen. On the first pass it runs after onActivityCreated, so
     * the popup loader is restarted right after its first initLoader.
     */
    @Override
    public void onResume()
    {
    	super.onResume();

		// Re-reads active_popup_id every time onResume runs, so a popup chosen elsewhere appears in the
		// style row.
		loadActivePopup();
	}

	/**
	 * Both menu callbacks leave the menu as it is, and this fragment adds no items of its own; the
	 * up button still reaches onOptionsItemSelected.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}

	/**
	 * Dispatches on the id each row builder set with setId, not on list position, so rows can be
	 * hidden or reordered without changing this method. A clicked row whose id matches none of
	 * these branches reaches the final branch, which throws a NullPointerException, so every new
	 * clickable row needs its own branch here.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		int itemId = v.getId();
		if (itemId == IdIds.icon)
		{
			onIconClick();
		}
		else if (itemId == IdIds.sound)
		{
			chooseSound();
		}
		else if (itemId == IdIds.vibrate)
		{
			chooseVibration();
		}
		else if (itemId == IdIds.priority)
		{
			onPriorityClick();
		}
		else if (itemId == IdIds.visibility)
		{
			onVisibilityClick();
		}
		else if (itemId == IdIds.number_of_notifications)
		{
			onNumberClick();
		}
		else if (itemId == IdIds.summary)
		{
			toggleNotificationSummary();
		}
		else if (itemId == IdIds.notification_message_body)
		{
			toggleMessageBody();
		}
		else if (itemId == IdIds.preview)
		{
			openPreview();
		}
		else if (itemId == IdIds.led)
		{
			toggleLed();
		}
		else if (itemId == IdIds.led_color)
		{
			showLedColorPicker();
		}
		else if (itemId == IdIds.led_flash)
		{
			toggleLedFlash();
		}
		else if (itemId == IdIds.led_on)
		{
			showLedOnDialog();
		}
		else if (itemId == IdIds.led_off)
		{
			showLedOffDialog();
		}
		else if (itemId == IdIds.command_1)
		{
			showStatusCommand1Dialog();
		}
		else if (itemId == IdIds.command_2)
		{
			showStatusCommand2Dialog();
		}
		else if (itemId == IdIds.command_3)
		{
			showStatusCommand3Dialog();
		}
		else if (itemId == IdIds.popup_style)
		{
			openPopupStyleActivity();
		}
		else if (itemId == IdIds.popup_position)
		{
			choosePopupPosition();
		}
		else if (itemId == IdIds.popup_animation_open)
		{
			onAnimationClick();
		}
		else if (itemId == IdIds.popup_height)
		{
			onHeightClick();
		}
		else if (itemId == IdIds.close_after_open)
		{
			toggleCloseAfterOpen();
		}
		else if (itemId == IdIds.remove_after_reply)
		{
			toggleRemoveAfterReply();
		}
		else if (itemId == IdIds.show_email_body)
		{
			toggleShowEmailBody();
		}
		else if (itemId == IdIds.popup_blocker)
		{
			openPopupBlocker();
		}
		else if (itemId == IdIds.popup_left_command)
		{
			showLeftCommandDialog();
		}
		else if (itemId == IdIds.popup_middle_command)
		{
			showMiddleCommandDialog();
		}
		else if (itemId == IdIds.popup_right_command)
		{
			showRightCommandDialog();
		}
		else if (itemId == IdIds.popup_overflow_commands)
		{
			onOverflowClick();
		}
		else if (itemId == IdIds.summary_commands)
		{
			toggleSummaryCommands();
		}
		else if (itemId == IdIds.canned)
		{
			openCannedActivity();
		}
		else
		{
			throw new NullPointerException();
		}
	}
	
	/**
	 * Each delivery is matched to a branch by loader id, which decides which cursor field is
	 * replaced and which row is redrawn. A null or empty cursor still replaces the stored field
	 * but leaves the row text unchanged. Each branch moves to the first row because every query
	 * here selects a single row by _id.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		int loaderId = loader.getId();
		if (loaderId == popupLoaderId)
		{
			// descriptionCursor is replaced on every delivery, null included, and
			// updatePopupStyleText checks it again before reading.
			descriptionCursor = data;
			if (descriptionCursor != null 
					&& descriptionCursor.getCount() > 0)
			{
				descriptionCursor.moveToFirst();
				updatePopupStyleText();
			}
		}
		else if (loaderId == defaultLoaderId)
		{
			// notificationCursor is kept after this method returns, because chooseSound and
			// chooseVibration read it again at click time, each moving it back to its first row.
			notificationCursor = data;
			if (notificationCursor != null 
					&& notificationCursor.getCount() > 0)
			{
				notificationCursor.moveToFirst();
				
				// soundRow is null when FeatureFlags.soundEnabled is off, so the display name is
				// written only when that row was built.
				if (soundRow != null)
				{
					TextView soundTextView = 
							(TextView) soundRow.findViewById(IdIds.txt_preview);
					String name = notificationCursor.getString(
							notificationCursor.getColumnIndex("displayName"));
					soundTextView.setText(name);
				}
				
				// The vibration loader depends on this branch. Without a vibrate row it is never
				// started, and vibrateCursor stays null.
				if (vibrateRow != null)
				{
					// Load the appropriate vibration cursor
					
					vibrateId = notificationCursor.getInt(
							notificationCursor.getColumnIndex("vibrateId"));
					LoaderManager lm = getActivity().getSupportLoaderManager();
					if (vibrateCursor == null)
					{
						// vibrateId is assigned just above, before the vibrate loader is
						// requested, because onCreateLoader builds the vibrate query from it. On the first
						// delivery vibrateCursor is still null and initLoader is used; on later deliveries
						// restartLoader is used so the query runs again with the current id.
						lm.initLoader(vibrateLoaderId, null, this);
					}
					else
					{
						lm.restartLoader(vibrateLoaderId, null, this);
					}
				}
			}
		}
		else if (loaderId == vibrateLoaderId)
		{
			// This branch runs only after the default branch started the loader, so vibrateRow is
			// non-null and notificationCursor already holds the default alert row.
			vibrateCursor = data;
			if (vibrateCursor != null 
					&& vibrateCursor.getCount() > 0)
			{
				vibrateCursor.moveToFirst();
				TextView vibrationTextView = 
						(TextView) vibrateRow.findViewById(IdIds.txt_preview);
				
				// The vibration name is shown only when vibrate on sound is set,
				// otherwise the row shows "None".
				
				boolean vibrateOnSound = 
						notificationCursor.getInt(notificationCursor.getColumnIndex(
								"vibrateOnSound")) == 1;
				// vibrateOnSound is stored as an integer flag. Only the exact value 1 counts as
				// on, so 0 or any other number makes the row show None.
				if (vibrateOnSound)
				{
					String name = vibrateCursor.getString(
							vibrateCursor.getColumnIndex("name"));
					vibrationTextView.setText(name);
				}
				else
				{
					vibrationTextView.setText(StringIds.none);
				}
			}
		}
	}
	
	/**
	 * Nothing is released here: the cursor fields keep their last references, and CursorLoader
	 * closes the cursors it created.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}
	
	/**
	 * Each branch selects one row by _id with a single bound argument. It passes null for both the
	 * projection and the sort order, so all columns come back.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		if (id == popupLoaderId)
		{
			String activePopupWhere = "_id=?";
			// Selection arguments are strings, so the id is converted by concatenation; for
			// example, an id of 7 is bound as "7".
			String[] activePopupArgs = new String[] { "" + activePopupId };

			return new CursorLoader(
					getActivity(),
					AlertContract.POPUP_URI,
					null,
					activePopupWhere,
					activePopupArgs,
					null);
		}
		else if (id == defaultLoaderId)
		{
			String defaultWhere = "_id=?";
			// The default alert settings are always the row with _id 1 in the alerts table, and no
			// field changes this argument.
			String[] defaultArgs = new String[] { "1" };
			
			return new CursorLoader(	
					getActivity(), 
					AlertContract.ALERTS_URI,
					null, 
					defaultWhere, 
					defaultArgs, 
					null);					
		}
		else if (id == vibrateLoaderId)
		{
			String vibrateWhere = "_id=?";
			String[] vibrateArgs = new String[] {
					Integer.toString(vibrateId) };
			
			return new CursorLoader(
					getActivity(), 
					AlertContract.VIBRATIONS_URI,
					null, 
					vibrateWhere, 
					vibrateArgs, 
					null);					
		}
		else
		{
			// Returning null gives LoaderManager no loader for that id; this class only ever
			// requests the three ids above.
			return null;
		}
	}
	
	//==========================================================================================
	private class PreferenceChangeListener 
		implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		/**
		 * Registered in onCreate and unregistered in onDestroy, but it reacts to no key. Rows are
		 * updated directly by the dialog listeners and the toggle methods instead.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// Nothing to do here.
		}
	}

	//==========================================================================================
	class PopupAnimationListener implements AnimationDialogFragment.Listener
	{
		/**
		 * Each listener's onCancel follows the same pattern: it dismisses the dialog it was given
		 * and clears activeDialogFragment, so a later dismissDialogs has nothing left to close.
		 */
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}

		/**
		 * Saves the chosen animation index and labels the row through animationNameRes. It then
		 * dismisses through activeDialogFragment rather than through the dialog argument; for a
		 * restored dialog, restoreDialogListeners set that field to the dialog it reattached.
		 */
		@Override
		public void onSelected(DialogFragment dialog, int animation)
		{
			prefs.edit().putInt("popup_animation_open", animation).apply();

			int labelRes = animationNameRes(animation);
			((TextView)popupAnimationRow.findViewById(IdIds.txt_preview)).setText(labelRes);

			activeDialogFragment.dismiss();
			activeDialogFragment = null;
		}
	}

	//==========================================================================================
	class PopupPositionListener implements PositionDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}

		/**
		 * Stores the position index from 0 to 8 under popup_position, then relabels the row with
		 * positionNameRes so the label matches the stored value.
		 */
		@Override
		public void onSelected(DialogFragment dialog, int position)
		{
			prefs.edit().putInt("popup_position", position).apply();

			int labelRes = positionNameRes(position);
			((TextView)popupPositionRow.findViewById(IdIds.txt_preview)).setText(labelRes);

			activeDialogFragment.dismiss();
			activeDialogFragment = null;
		}
	}

	/**
	 * Maps a 3x3 grid index, read row by row, to its label: index = row * 3 + column. So 0 is top
	 * left, 4 is center (the default in addPopupPositionRow), and 5 is row 1, column 2, which is
	 * center right. Any index outside 0 to 8 yields -1.
	 */
	private static int positionNameRes(int position)
	{
		int result = -1;
		switch (position)
		{
			case 0: result = StringIds.top_left; break;
			case 1: result = StringIds.top_center; break;
			case 2: result = StringIds.top_right; break;
			case 3: result = StringIds.center_left; break;
			case 4: result = StringIds.center; break;
			case 5: result = StringIds.center_right; break;
			case 6: result = StringIds.bottom_left; break;
			case 7: result = StringIds.bottom_center; break;
			case 8: result = StringIds.bottom_right; break;
		}
		return result;
	}

	/**
	 * Maps the stored open-animation index, 0 to 8, to its label resource; 0 is fade in, the
	 * default in addPopupAnimationRow. Indexes outside that range return -1, which callers pass on
	 * unchanged to setText or getString.
	 */
	private static int animationNameRes(int position)
	{
		int result = -1;
		switch (position)
		{
			case 0: result = StringIds.fade_in; break;
			case 1: result = StringIds.slide_left; break;
			case 2: result = StringIds.slide_right; break;
			case 3: result = StringIds.slide_down; break;
			case 4: result = StringIds.slide_up; break;
			case 5: result = StringIds.bounce; break;
			case 6: result = StringIds.zoom; break;
			case 7: result = StringIds.rotate; break;
			case 8: result = StringIds.el_loco; break;
		}
		return result;
	}

	//==========================================================================================
	class PopupHeightListener implements HeightDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}
		
		/**
		 * Stores the height exactly as the dialog returns it and relabels the row. heightNameRes
		 * knows only -1 and -1000, so any other value maps to -1.
		 */
		@Override
		public void onSelected(DialogFragment dialog, int height)
		{
			prefs.edit().putInt("popup_height", height).apply();

			int labelRes = heightNameRes(height);
			((TextView)popupHeightRow.findViewById(IdIds.txt_preview)).setText(labelRes);

			activeDialogFragment.dismiss();
			activeDialogFragment = null;
		}
	}

	/**
	 * Only two height values have labels: -1 shows fill screen, and -1000, the default in
	 * addPopupHeightRow, shows normal. Every other value returns -1.
	 */
	private static int heightNameRes(int height)
	{
		int result = -1;
		switch (height)
		{
			case -1: result = StringIds.fill_screen; break;
			case -1000: result = StringIds.normal; break;
		}
		return result;
	}

	//==========================================================================================
	class StatusCommand3Listener implements CommandDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}
		
		/**
		 * The three status command listeners differ only in the preference key and the row field
		 * they update. Each one saves the command id, replaces the row's icon and label using
		 * CommandLabels, then clears activeDialogFragment.
		 */
		@Override
		public void onSelected(DialogFragment dialog, int command)
		{
			prefs.edit().putInt("status_command3", command).apply();
			
			int iconRes = CommandLabels.iconRes(command);
			((ImageView)statusCommand3Row.findViewById(IdIds.img_icon))
				.setImageResource(iconRes);

			((TextView)statusCommand3Row.findViewById(IdIds.txt_preview))
				.setText(CommandLabels.label(command));

			dialog.dismiss();
			activeDialogFragment = null;
		}
	}
	
	//==========================================================================================
	class StatusCommand2Listener implements CommandDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}
		
		@Override
		public void onSelected(DialogFragment dialog, int command)
		{
			prefs.edit().putInt("status_command2", command).apply();
			
			int iconRes = CommandLabels.iconRes(command);
			((ImageView)statusCommand2Row.findViewById(IdIds.img_icon))
				.setImageResource(iconRes);

			((TextView)statusCommand2Row.findViewById(IdIds.txt_preview))
				.setText(CommandLabels.label(command));

			dialog.dismiss();
			activeDialogFragment = null;
		}
	}
	
	//==========================================================================================
	class StatusCommand1Listener implements CommandDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}
		
		@Override
		public void onSelected(DialogFragment dialog, int command)
		{
			prefs.edit().putInt("status_command1", command).apply();
			
			int iconRes = CommandLabels.iconRes(command);
			((ImageView)statusCommand1Row.findViewById(IdIds.img_icon))
				.setImageResource(iconRes);
			
			((TextView)statusCommand1Row.findViewById(IdIds.txt_preview))
				.setText(CommandLabels.label(command));
			
			dialog.dismiss();
			activeDialogFragment = null;
		}
	}

	//==========================================================================================
	class PopupCommand3Listener implements CommandDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}
		
		/**
		 * The popup command listeners also refresh the hint line, because CommandLabels.hintRes
		 * gives each command its own hint. This one writes popup_command3 and updates the
		 * right-hand row, matching showRightCommandDialog.
		 */
		@Override
		public void onSelected(DialogFragment dialog, int command)
		{
			prefs.edit().putInt("popup_command3", command).apply();
			
			int iconRes = CommandLabels.iconRes(command);
			((ImageView)popupRightCommandRow.findViewById(IdIds.img_icon))
				.setImageResource(iconRes);

			((TextView)popupRightCommandRow.findViewById(IdIds.txt_preview))
				.setText(CommandLabels.label(command));

			int hintRes = CommandLabels.hintRes(command);
			((TextView)popupRightCommandRow.findViewById(IdIds.txt_hint))
				.setText(hintRes);

			dialog.dismiss();
			activeDialogFragment = null;
		}
	}
	
	//==========================================================================================
	class PopupCommand2Listener implements CommandDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}
		
		/**
		 * Writes popup_command2 and redraws the middle row. showMiddleCommandDialog passes this
		 * listener to the dialog tagged dialog_middle_cmd.
		 */
		@Override
		public void onSelected(DialogFragment dialog, int command)
		{
			prefs.edit().putInt("popup_command2", command).apply();
			
			int iconRes = CommandLabels.iconRes(command);
			((ImageView)popupMiddleCommandRow.findViewById(IdIds.img_icon))
				.setImageResource(iconRes);
			
			((TextView)popupMiddleCommandRow.findViewById(IdIds.txt_preview))
				.setText(CommandLabels.label(command));

			int hintRes = CommandLabels.hintRes(command);
			((TextView)popupMiddleCommandRow.findViewById(IdIds.txt_hint))
				.setText(hintRes);

			dialog.dismiss();
			activeDialogFragment = null;
		}
	}

	//==========================================================================================
	class PopupCommand1Listener implements CommandDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}
		
		/**
		 * Writes popup_command1 and redraws the left row. showLeftCommandDialog and
		 * restoreDialogListeners both pair it with the tag dialog_left_cmd.
		 */
		@Override
		public void onSelected(DialogFragment dialog, int command)
		{
			prefs.edit().putInt("popup_command1", command).apply();
			
			int iconRes = CommandLabels.iconRes(command);
			((ImageView)popupLeftCommandRow.findViewById(IdIds.img_icon))
				.setImageResource(iconRes);
			
			((TextView)popupLeftCommandRow.findViewById(IdIds.txt_preview))
				.setText(CommandLabels.label(command));
			
			int hintRes = CommandLabels.hintRes(command);
			((TextView)popupLeftCommandRow.findViewById(IdIds.txt_hint))
				.setText(hintRes);
			
			dialog.dismiss();
			activeDialogFragment = null;
		}
	}

	//==========================================================================================
	class OverflowCommandsListener
		implements OverflowDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}

		/**
		 * The overflow choice arrives as a string and is saved as given. No row displays it, so
		 * nothing on screen changes after the save.
		 */
		@Override
		public void onSelected(DialogFragment dialog, String value)
		{
			prefs.edit().putString("popup_overflow_commands", value).apply();
			
			dialog.dismiss();
			activeDialogFragment = null;
		}
	}
	
	//==========================================================================================
	class NotificationCountListener 
		implements NumberDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}

		/**
		 * Turns the dialog text into the number_of_notifications value. When unlimited is checked,
		 * the text is replaced by Integer.MAX_VALUE (2147483647), which is stored and shown back
		 * as the unlimited label. Text that fails parseInt, such as an empty string or "abc",
		 * lands in the catch and shows a toast. Text that parses but carries a sign, such as "-3",
		 * fails isDigitsOnly and shows the same toast. The dialog is dismissed in every case.
		 */
		@Override
		public void onValueEntered(DialogFragment dialog, String totalString, boolean unlimitedChecked)
		{
			if (unlimitedChecked)
			{
				totalString = Integer.MAX_VALUE + "";
			}
			
			try
			{
				int total = Integer.parseInt(totalString);
				if (!TextUtils.isEmpty(totalString) && TextUtils.isDigitsOnly(totalString))
				{
					// After the save, the summary rows are shown only for a count of exactly 1,
					// the same rule buildRows applies at first build. For example, 1 shows them,
					// while 3 or unlimited hides them.
					prefs.edit().putInt("number_of_notifications", total).apply();

					TextView previewText = (TextView)notificationCountRow.findViewById(IdIds.txt_preview);
					String unlimited = getString(StringIds.unlimited);
					previewText.setText((total == Integer.MAX_VALUE) ? unlimited
							: (total + ""));
					
					// Refresh list
					
					notificationSummaryAdapter.setRowsVisible(total == 1, true);
				}
				else
				{
					ActivityLauncher.showToast(getActivity(), getString(StringIds.invalid_number), Toast.LENGTH_SHORT);
				}
			}
			catch (Exception e)
			{
				ActivityLauncher.showToast(getActivity(), getString(StringIds.invalid_number), Toast.LENGTH_SHORT);
			}

			dialog.dismiss();
			activeDialogFragment = null;
		}

		/**
		 * NumberDialogFragment can also report free text, but this listener only handles the
		 * count, so that callback is left empty.
		 */
		@Override
		public void onTextEntered(DialogFragment dialog, String text)
		{
			// not used here
		}
	}
	
	//==========================================================================================
	class IconListener 
		implements IconDialogFragment.Listener
	{
		/**
		 * Stores the chosen icon id under not_icon_id, the same key addIconRow reads, and shows
		 * the image that IconResolver maps it to.
		 */
		@Override
		public void onSelected(DialogFragment dialog, int iconId)
		{
			prefs.edit().putInt("not_icon_id", iconId).apply();
			int iconRes = IconResolver.iconRes(iconId);
			((ImageView)iconRow.findViewById(IdIds.img_icon)).setImageResource(iconRes);
			activeDialogFragment.dismiss();
			activeDialogFragment = null;
		}
	}

	//==========================================================================================
	class PriorityListener 
		implements PriorityDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}
		
		/**
		 * Priority is stored as an int. IconResolver.Priority.labelRes turns it into a label
		 * resource, which setText takes directly.
		 */
		@Override
		public void onSelected(DialogFragment dialog, int priority)
		{
			prefs.edit().putInt("notification_priority", priority).apply();

			int labelRes = IconResolver.Priority.labelRes(priority);
			((TextView)priorityRow.findViewById(IdIds.txt_preview)).setText(labelRes);
			dialog.dismiss();
			activeDialogFragment = null;
		}
	}

	//==========================================================================================
	class VisibilityListener 
		implements VisibilityDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}
		
		/**
		 * Follows the same flow as the priority listener, but resolves the label to a String with
		 * getString before setting it.
		 */
		@Override
		public void onSelected(DialogFragment dialog, int visibility)
		{
			prefs.edit().putInt("notification_visibility", visibility).apply();

			int labelRes = IconResolver.Visibility.labelRes(visibility);
			String label = getString(labelRes);
			((TextView)visibilityRow.findViewById(IdIds.txt_preview)).setText(label);
			
			dialog.dismiss();
			activeDialogFragment = null;
		}
	}

	//==========================================================================================
	// LedOff
	//==========================================================================================
	private class LedOffListener 
		implements LedDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}
		
		/**
		 * The slider reports tenths of a second. Progress 7 gives 0.7 s, which is saved as 700 ms
		 * under led_off and shown as 0.7 through the delay_format string. showLedOffDialog
		 * converts the stored milliseconds back to this scale when the dialog is opened again.
		 */
		@Override
		public void onSelected(DialogFragment dialog, int progress)
		{
			double seconds = ((double) progress / 10);
			int millis = (int) (1000 * seconds);
			
			// Save to preferences
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("led_off", millis);
			editor.apply();
			
			// Update row
			
			String duration = getString(StringIds.delay_format);		
			String text = String.format(duration, seconds);		
			((TextView)ledOffRow.findViewById(IdIds.txt_preview)).setText(text);
			
			dialog.dismiss();
			activeDialogFragment = null;
		}
	}
	
	//==========================================================================================
	// LedOn
	//==========================================================================================
	private class LedOnListener 
		implements LedDialogFragment.Listener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialogFragment = null;
		}

		/**
		 * Uses the same conversion as LedOffListener but for led_on. Progress 15 becomes 1.5 s and
		 * is stored as 1500 ms.
		 */
		@Override
		public void onSelected(DialogFragment dialog, int progress)
		{
			double seconds = ((double) progress / 10);
			int millis = (int) (1000 * seconds);
			
			// Save to preferences
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("led_on", millis);
			editor.apply();
			
			// Update row
			
			String duration = getString(StringIds.delay_format);		
			String text = String.format(duration, seconds);		
			((TextView)ledOnRow.findViewById(IdIds.txt_preview)).setText(text);
			
			dialog.dismiss();
			activeDialogFragment = null;
		}
	}
	
	//==========================================================================================
	@Override
	public void onDestroy()
	{
		// Any open dialog is dismissed first so none outlives this fragment. Then the same
		// preferenceListener instance registered in onCreate is removed; SharedPreferences matches
		// listeners by reference.
		dismissDialogs();
		prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		
		super.onDestroy();
	}
	
	//==========================================================================================
	private class LedColorAdapter extends BaseRowAdapter<Integer>
	{
		/**
		 * The data list passed in is empty with a capacity of 2. The rows are built from
		 * preferences inside getView, not from that list: position 0 is the colour row and
		 * position 1 the flash switch.
		 */
		LedColorAdapter(Context context, List<Integer> data)
		{
			super(context, data, 2);
		}

		/**
		 * Builds a new row on every call and ignores convertView, so ledColorRow and ledFlashRow
		 * always point at the view most recently handed to the list, which is the one the click
		 * handlers change. Positions other than 0 and 1 produce a null view. super.getView is
		 * called with the new view, and its return value is discarded.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View resultView = null;

			if (position == 0)
			{
				resultView = buildLedColorView();
			}
			else if (position == 1)
			{
				resultView = buildLedFlashView();
			}

			super.getView(position, resultView, parent);

			return resultView;
		}
		
		private View buildLedColorView()
		{
			// An unset led_color falls back to the same fixed default used by showLedColorPicker,
			// so the swatch and the picker agree before anything is saved.
			int ledColor = prefs.getInt("led_color", -16777012);
			ledColorRow = AppUtils.FooterViewBuilder.colorRow(getActivity(), StringIds.led_color);
			ledColorRow.setId(IdIds.led_color);
			// lyt_preview is cast to TextView but serves only as a colour swatch through its
			// background colour.
			TextView preview = (TextView) ledColorRow.findViewById(IdIds.lyt_preview);
			TextView hint = (TextView) ledColorRow.findViewById(IdIds.txt_hint);
			hint.setText(StringIds.hint_led_color);
			hint.setVisibility(View.VISIBLE);
			preview.setBackgroundColor(ledColor);
			return ledColorRow;
		}
		
		private View buildLedFlashView()
		{
			ledFlashRow = AppUtils.FooterViewBuilder.switchRow(getActivity(), StringIds.led_flash);
			ledFlashRow.setId(IdIds.led_flash);

			TextView hint = (TextView) ledFlashRow.findViewById(IdIds.txt_hint);
			hint.setText(StringIds.hint_led_flash);			
			// led_flash defaults to true here, in buildRows and in toggleLed. So with nothing
			// stored, the switch shows on and the duration rows appear whenever the LED is on.
			boolean ledFlash = prefs.getBoolean("led_flash", true);
			CompoundButton chk = (CompoundButton) ledFlashRow.findViewById(IdIds.chk);
			chk.setChecked(ledFlash);
			
			return ledFlashRow;
		}
	}
	
	/**
	 * Same structure as LedColorAdapter: position 0 builds the on-duration row and position 1 the
	 * off-duration row, each rebuilt from preferences on every getView call.
	 */
	private class LedDurationAdapter extends BaseRowAdapter<Integer>
	{
		LedDurationAdapter(Context context, List<Integer> data)
		{
			super(context, data, 2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View resultView = null;

			if (position == 0)
			{
				resultView = buildLedOnView();
			}
			else if (position == 1)
			{
				resultView = buildLedOffView();
			}

			super.getView(position, resultView, parent);

			return resultView;
		}

		private View buildLedOnView()
		{
			// Stored milliseconds are shown as seconds: the default 1000 ms becomes 1.0 through
			// format_secs, and 1500 ms becomes 1.5.
			int ledOnMillis = prefs.getInt("led_on", 1000);
			double seconds = (double) ledOnMillis / 1000;
			
			String duration = getString(StringIds.format_secs);
			String durationString = String.format(duration, seconds);
			ledOnRow = AppUtils.FooterViewBuilder.textRow(getActivity(), StringIds.led_on, durationString);
			ledOnRow.setId(IdIds.led_on);
			TextView hint = (TextView) ledOnRow.findViewById(IdIds.txt_hint);
			hint.setText(StringIds.hint_led_on);
			hint.setVisibility(View.VISIBLE);
			return ledOnRow;
		}

		private View buildLedOffView()
		{
			// led_off defaults to 300 ms, shown as 0.3 s. showLedOffDialog uses the same default,
			// so the slider opens at the value the row shows.
			int ledOffMillis = prefs.getInt("led_off", 300);
			double seconds = (double) ledOffMillis / 1000;
			
			String duration = getString(StringIds.format_secs);
			String durationString = String.format(duration, seconds);
			ledOffRow = AppUtils.FooterViewBuilder.textRow(getActivity(), StringIds.led_off, durationString);
			ledOffRow.setId(IdIds.led_off);
			TextView hint = (TextView) ledOffRow.findViewById(IdIds.txt_hint);
			hint.setText(StringIds.hint_led_off);
			hint.setVisibility(View.VISIBLE);
			return ledOffRow;
		}
	}

	/**
	 * Wraps the single notification summary switch so that buildRows and NotificationCountListener
	 * can show or hide it through setRowsVisible as the count changes.
	 */
	private class SummaryAdapter extends BaseRowAdapter<Integer>
	{
		SummaryAdapter(Context context, List<Integer> data)
		{
			super(context, data, 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The row is rebuilt from notification_summary on every call and
			// notificationSummaryRow is reassigned, so toggleNotificationSummary flips the switch
			// in the latest view.
			View view = buildSummaryView();
			super.getView(position, view, parent);
			return view;
		}

		private View buildSummaryView()
		{
			boolean summary = prefs.getBoolean(
					"notification_summary", false);
			notificationSummaryRow = AppUtils.FooterViewBuilder.switchRow(getActivity(), StringIds.notification_summary);
			CompoundButton chk = (CompoundButton) notificationSummaryRow.findViewById(IdIds.chk);
			chk.setChecked(summary);
			notificationSummaryRow.setId(IdIds.summary);
			TextView hint = (TextView) notificationSummaryRow.findViewById(IdIds.txt_hint);
			hint.setText(StringIds.hint_notification_summary);
			hint.setVisibility(View.VISIBLE);
			return notificationSummaryRow;
		}
	}

	//==========================================================================================
	private void restoreDialogListeners()
	{
		// Each tag searched here is the tag its show method passes to show(). Changing a tag in
		// only one of the two places leaves the restored dialog without this fragment's listener.
		// If several dialogs are found, activeDialogFragment ends up pointing at the last one
		// checked.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		
		Fragment fragment = fm.findFragmentByTag("tag_icon");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((IconDialogFragment)activeDialogFragment).setListener(iconListener);
		}

		fragment = fm.findFragmentByTag("tag_priority");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((PriorityDialogFragment)activeDialogFragment).setListener(priorityListener);
		}
		
		fragment = fm.findFragmentByTag("tag_visibility");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((VisibilityDialogFragment)activeDialogFragment).setListener(visibilityListener);
		}
		
		fragment = fm.findFragmentByTag("dialog_tag_led_on");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((LedDialogFragment)activeDialogFragment).setListener(ledOnListener);
		}

		fragment = fm.findFragmentByTag("dialog_tag_led_off");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((LedDialogFragment)activeDialogFragment).setListener(ledOffListener);
		}

		fragment = fm.findFragmentByTag("dialog_status_cmd1");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((CommandDialogFragment)activeDialogFragment).setListener(statusCommand1Listener);
		}

		fragment = fm.findFragmentByTag("dialog_status_cmd2");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((CommandDialogFragment)activeDialogFragment).setListener(statusCommand2Listener);
		}

		fragment = fm.findFragmentByTag("dialog_status_cmd3");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((CommandDialogFragment)activeDialogFragment).setListener(statusCommand3Listener);
		}
		
		fragment = fm.findFragmentByTag("dialog_left_cmd");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((CommandDialogFragment)activeDialogFragment).setListener(popupCommand1Listener);
		}

		fragment = fm.findFragmentByTag("dialog_middle_cmd");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((CommandDialogFragment)activeDialogFragment).setListener(popupCommand2Listener);
		}

		fragment = fm.findFragmentByTag("dialog_right_cmd");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((CommandDialogFragment)activeDialogFragment).setListener(popupCommand3Listener);
		}

		fragment = fm.findFragmentByTag("dialog_overflow_commands");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((OverflowDialogFragment)activeDialogFragment).setListener(overflowCommandsListener);
		}

		fragment = fm.findFragmentByTag("tag_popup_position");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((PositionDialogFragment)activeDialogFragment).setListener(popupPositionListener);
		}

		fragment = fm.findFragmentByTag("tag_popup_animation_open");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((AnimationDialogFragment)activeDialogFragment).setListener(popupAnimationListener);
		}

		fragment = fm.findFragmentByTag("tag_popup_height");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((HeightDialogFragment)activeDialogFragment).setListener(popupHeightListener);
		}

		fragment = fm.findFragmentByTag("dialog_tag_number_of_notifications");
		if (fragment != null)
		{
			activeDialogFragment = (DialogFragment) fragment;
			((NumberDialogFragment)activeDialogFragment).setListener(notificationCountListener);
		}
		
	}
	
	//==========================================================================================
	private void buildPreferences()
	{
		// initialized belongs to the instance and is never reset. A second onActivityCreated on
		// the same fragment therefore keeps the rows already in listAdapter instead of appending
		// duplicates.
		if (initialized) return;
		else
			initialized = true;

		// The list order is exactly this call order: status bar rows first, then the optional
		// popup sections, then a divider with an optional shared header, and the preset messages
		// row last.
		buildRows();
		if (FeatureFlags.popupEnabled)
		{
			addPopupRows();
		}
		
		// Both branches add a divider; only the header flag adds the extra section header above
		// the preset row.
		if (FeatureFlags.popupHeaderEnabled)
		{
			listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()));
			listAdapter.addView(AppUtils.FooterViewBuilder.createHeader(getActivity(), StringIds.both));
		}
		else
		{
			listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()));
		}
		addPresetRow();
		listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()));
	}

	//==========================================================================================
	private void addIconRow()
	{
		// Inflated against the list view with attachToRoot set to false. The list's layout params
		// apply to the row, but the row is not added to the ListView directly; listAdapter
		// supplies it.
		iconRow = getActivity().getLayoutInflater().inflate(LayoutIds.row_text_icon, 
				getListView(),
				false);
		((TextView)iconRow.findViewById(IdIds.txt)).setText(StringIds.icon);

		// not_icon_id holds an icon id, not a drawable resource. The launcher drawable id serves
		// as the default id and still goes through IconResolver.iconRes.
		int iconId = prefs.getInt("not_icon_id", DrawableIds.ic_launcher);
		int iconRes = IconResolver.iconRes(iconId);
		ImageView iconImage = (ImageView)iconRow.findViewById(IdIds.img_icon);
		iconImage.setBackgroundResource(DrawableIds.bg_image);
		iconImage.setImageResource(iconRes);
		iconImage.setVisibility(View.VISIBLE);
		iconRow.setId(IdIds.icon);
		// The row is added before its hint is filled in. The adapter holds the same view object,
		// so the hint set below still appears.
		listAdapter.addView(iconRow, true);
		TextView hint = (TextView) iconRow.findViewById(IdIds.txt_hint);
		hint.setText(StringIds.hint_global_icon);
		hint.setVisibility(View.VISIBLE);
	}

	//==========================================================================================
	private void addSoundRow()
	{
		// The sound row starts with an empty value. onLoadFinished writes the display name into it
		// once the default alert row is loaded.
		soundRow = AppUtils.FooterViewBuilder.valueRow(getActivity(), StringIds.sound, "", StringIds.hint_sound);
		soundRow.setId(IdIds.sound);
		listAdapter.addView(soundRow, true);
	}

	//==========================================================================================
	private void addVibrationRow()
	{
		// Starts empty like the sound row; the vibration loader later fills in the vibration name
		// or None.
		vibrateRow = AppUtils.FooterViewBuilder.valueRow(getActivity(), StringIds.vibration, "", StringIds.hint_vibration);
		vibrateRow.setId(IdIds.vibrate);
		listAdapter.addView(vibrateRow, true);
	}

	//==========================================================================================
	private void addVisibilityRow()
	{
		// Visibility defaults to 1 when unset. The value selects both the label and the hint, so
		// each visibility choice shows its own explanation.
		int visibility = prefs.getInt("notification_visibility", 1);
		int labelRes = IconResolver.Visibility.labelRes(visibility);
		String label = getString(labelRes);
		visibilityRow = AppUtils.FooterViewBuilder.textRow(getActivity(), StringIds.notification_visibility, label);
		TextView hint = (TextView) visibilityRow.findViewById(IdIds.txt_hint);
		int hintRes = IconResolver.Visibility.hintRes(visibility);
		hint.setText(hintRes);
		hint.setVisibility(View.VISIBLE);
		visibilityRow.setId(IdIds.visibility);
		listAdapter.addView(visibilityRow, true);
	}
	
	//==========================================================================================
	private void addPriorityRow()
	{
		// Priority defaults to 0. Only the label depends on it; the hint text is the same for
		// every priority.
		int priority = prefs.getInt("notification_priority", 0);
		String priorityLabel = getString(IconResolver.Priority.labelRes(priority));
		priorityRow = AppUtils.FooterViewBuilder.textRow(getActivity(), StringIds.notification_priority, priorityLabel);
		TextView hint = (TextView) priorityRow.findViewById(IdIds.txt_hint);
		hint.setText(StringIds.hint_notification_priority);
		hint.setVisibility(View.VISIBLE);
		priorityRow.setId(IdIds.priority);
		listAdapter.addView(priorityRow, true);
	}
	
	//==========================================================================================
	private void addNotificationCountRow()
	{
		// A stored Integer.MAX_VALUE means unlimited and is shown as that label; any other count
		// is shown as its digits, so 3 shows 3.
		int total = prefs.getInt("number_of_notifications", 1);
		String unlimited = getString(StringIds.unlimited);
		String count = (total != Integer.MAX_VALUE) ? (total + "") : unlimited;
		notificationCountRow = AppUtils.FooterViewBuilder.textRow(getActivity(), StringIds.number_of_notifications, count);
		TextView hint = (TextView) notificationCountRow.findViewById(IdIds.txt_hint);
		hint.setText(StringIds.hint_number_of_notifications);
		hint.setVisibility(View.VISIBLE);
		notificationCountRow.setId(IdIds.number_of_notifications);
		listAdapter.addView(notificationCountRow, true);
	}
	
	//==========================================================================================
	private void addMessageBodyRow()
	{
		// notification_message_body defaults to false, so the switch starts off until the user
		// turns it on.
		boolean showMessageBody = prefs.getBoolean("notification_message_body", false);
		messageBodyRow = AppUtils.FooterViewBuilder.switchRow(getActivity(), StringIds.show_message_body);
		CompoundButton chk = (CompoundButton) messageBodyRow.findViewById(IdIds.chk);
		chk.setChecked(showMessageBody);
		TextView hint = (TextView) messageBodyRow.findViewById(IdIds.txt_hint);
		hint.setText(StringIds.hint_message_body);
		hint.setVisibility(View.VISIBLE);
		messageBodyRow.setId(IdIds.notification_message_body);
		listAdapter.addView(messageBodyRow, true);
	}

	//==========================================================================================
	private void addLedRow()
	{
		// The LED switch only sets its checkbox here. The visibility it passes to
		// ledDurationAdapter is replaced later in buildRows, which also takes led_flash into
		// account. ledDurationAdapter must already exist, which buildRows guarantees by creating
		// both LED adapters first.
		ledRow = AppUtils.FooterViewBuilder.switchRow(getActivity(), StringIds.led);
		ledRow.setId(IdIds.led);
		listAdapter.addView(ledRow, true);
		TextView ledHint = (TextView) ledRow.findViewById(IdIds.txt_hint);
		ledHint.setText(StringIds.hint_led);
		ledHint.setVisibility(View.VISIBLE);
		boolean led = prefs.getBoolean("led", false);
		CompoundButton chk = (CompoundButton) ledRow.findViewById(IdIds.chk);
		chk.setChecked(led);
		ledDurationAdapter.setRowsVisible(led, false);
	}

	//==========================================================================================
	private void addPreviewRow()
	{
		// The preview row opens PreviewActivity when clicked and is not kept in a field, because
		// nothing updates it later.
		View previewHeaderRow = 
				AppUtils.FooterViewBuilder.previewRow(getActivity(), StringIds.preview);
		TextView hint = (TextView) previewHeaderRow.findViewById(IdIds.txt_hint);
		hint.setText(StringIds.hint_preview);
		hint.setVisibility(View.VISIBLE);
		previewHeaderRow.setId(IdIds.preview);
		listAdapter.addView(previewHeaderRow, true);
	}

	//==========================================================================================
	private void addPresetRow()
	{
		// Added last by buildPreferences; its canned id makes a click open CannedActivity.
		View presetMessagesRow = AppUtils.FooterViewBuilder.createRow(getActivity(), 
				StringIds.add_preset_messages, StringIds.hint_add_preset_messages);
		presetMessagesRow.setId(IdIds.canned);
		listAdapter.addView(presetMessagesRow, true);
	}

	//==========================================================================================
	private void addPopupRightCommandRow()
	{
		// Each popup command row is built the same way: read the stored command with its own
		// default, then fill in the label, hint and icon from CommandLabels. The defaults are 0
		// for the right row, 10 for the middle row and 8 for the left row.
		int command = prefs.getInt("popup_command3", 0);
		String commandLabel = getString(CommandLabels.label(command));
		popupRightCommandRow = 
				getActivity().getLayoutInflater().inflate(LayoutIds.row_text_preview_icon, getListView(), false);
		popupRightCommandRow.setId(IdIds.popup_right_command);
		((TextView)popupRightCommandRow.findViewById(IdIds.txt)).setText(StringIds.popup_right_command);
		((TextView)popupRightCommandRow.findViewById(IdIds.txt_preview)).setText(commandLabel);
		TextView hint = (TextView) popupRightCommandRow.findViewById(IdIds.txt_hint);
		hint.setVisibility(View.VISIBLE);
		hint.setText(CommandLabels.hintRes(command));
			
		int iconRes = CommandLabels.iconRes(command);
		ImageView iconImage = (ImageView)popupRightCommandRow.findViewById(IdIds.img_icon);
		iconImage.setBackgroundResource(DrawableIds.bg_image);
		iconImage.setImageResource(iconRes);
		iconImage.setVisibility(View.VISIBLE);

		listAdapter.addView(popupRightCommandRow, true);
	}

	//==========================================================================================
	private void addPopupMiddleCommandRow()
	{
		int command = prefs.getInt("popup_command2", 10);
		String commandLabel = getString(CommandLabels.label(command));
		popupMiddleCommandRow = 
				getActivity().getLayoutInflater().inflate(LayoutIds.row_text_preview_icon, getListView(), false);
		popupMiddleCommandRow.setId(IdIds.popup_middle_command);

		((TextView)popupMiddleCommandRow.findViewById(IdIds.txt)).setText(StringIds.popup_middle_command);
		((TextView)popupMiddleCommandRow.findViewById(IdIds.txt_preview)).setText(commandLabel);
		TextView hint = (TextView) popupMiddleCommandRow.findViewById(IdIds.txt_hint);
		hint.setVisibility(View.VISIBLE);
		hint.setText(CommandLabels.hintRes(command));
			
		int iconRes = CommandLabels.iconRes(command);
		ImageView iconImage = (ImageView)popupMiddleCommandRow.findViewById(IdIds.img_icon);
		iconImage.setBackgroundResource(DrawableIds.bg_image);
		iconImage.setImageResource(iconRes);
		iconImage.setVisibility(View.VISIBLE);

		listAdapter.addView(popupMiddleCommandRow, true);
	}

	//==========================================================================================
	private void addPopupLeftCommandRow()
	{
		int command = prefs.getInt("popup_command1", 8);
		String commandLabel = getString(CommandLabels.label(command));
		popupLeftCommandRow = 
				getActivity().getLayoutInflater().inflate(LayoutIds.row_text_preview_icon, getListView(), false);
		popupLeftCommandRow.setId(IdIds.popup_left_command);

		((TextView)popupLeftCommandRow.findViewById(IdIds.txt)).setText(StringIds.popup_left_command);
		((TextView)popupLeftCommandRow.findViewById(IdIds.txt_preview)).setText(commandLabel);
		TextView hint = (TextView) popupLeftCommandRow.findViewById(IdIds.txt_hint);
		hint.setVisibility(View.VISIBLE);
		hint.setText(CommandLabels.hintRes(command));
			
		int iconRes = CommandLabels.iconRes(command);
		ImageView iconImage = (ImageView)popupLeftCommandRow.findViewById(IdIds.img_icon);
		iconImage.setBackgroundResource(DrawableIds.bg_image);
		iconImage.setImageResource(iconRes);
		iconImage.setVisibility(View.VISIBLE);

		listAdapter.addView(popupLeftCommandRow, true);
	}

	//==========================================================================================
	private void addStatusCommand3Row()
	{
		// The status command rows follow the same pattern as the popup command rows. Their
		// defaults are 0, 9 and 8 for commands 1, 2 and 3.
		int command = prefs.getInt("status_command3", 8);
		int iconRes = CommandLabels.iconRes(command);
		statusCommand3Row = getActivity().getLayoutInflater().inflate(LayoutIds.row_text_preview_icon, getListView(), false);
		((TextView)statusCommand3Row.findViewById(IdIds.txt)).setText(StringIds.command_3);
		((TextView)statusCommand3Row.findViewById(IdIds.txt_preview)).setText(
				CommandLabels.label(command));
		TextView hint = (TextView)statusCommand3Row.findViewById(IdIds.txt_hint);
		hint.setVisibility(View.VISIBLE);
		hint.setText(CommandLabels.hintRes(command));
		ImageView iconImage = (ImageView)statusCommand3Row.findViewById(IdIds.img_icon);
		iconImage.setBackgroundResource(DrawableIds.bg_image);
		iconImage.setImageResource(iconRes);
		iconImage.setVisibility(View.VISIBLE);
		statusCommand3Row.setId(IdIds.command_3);
		listAdapter.addView(statusCommand3Row, true);
	}

	//==========================================================================================
	private void addStatusCommand2Row()
	{
		int command = prefs.getInt("status_command2", 9);
		int iconRes = CommandLabels.iconRes(command);
		statusCommand2Row = getActivity().getLayoutInflater().inflate(LayoutIds.row_text_preview_icon, getListView(), false);
		((TextView)statusCommand2Row.findViewById(IdIds.txt)).setText(StringIds.command_2);
		((TextView)statusCommand2Row.findViewById(IdIds.txt_preview)).setText(
				CommandLabels.label(command));
		TextView hint = (TextView)statusCommand2Row.findViewById(IdIds.txt_hint);
		hint.setVisibility(View.VISIBLE);
		hint.setText(CommandLabels.hintRes(command));
		ImageView iconImage = (ImageView)statusCommand2Row.findViewById(IdIds.img_icon);
		iconImage.setBackgroundResource(DrawableIds.bg_image);
		iconImage.setImageResource(iconRes);
		iconImage.setVisibility(View.VISIBLE);
		statusCommand2Row.setId(IdIds.command_2);
		listAdapter.addView(statusCommand2Row, true);
	}

	//==========================================================================================
	private void addStatusCommand1Row()
	{
		int command = prefs.getInt("status_command1", 0);
		int iconRes = CommandLabels.iconRes(command);
		statusCommand1Row = getActivity().getLayoutInflater().inflate(LayoutIds.row_text_preview_icon, getListView(), false);
		((TextView)statusCommand1Row.findViewById(IdIds.txt)).setText(StringIds.command_1);
		((TextView)statusCommand1Row.findViewById(IdIds.txt_preview)).setText(
				CommandLabels.label(command)); 
		TextView hint = (TextView)statusCommand1Row.findViewById(IdIds.txt_hint);
		hint.setVisibility(View.VISIBLE);
		hint.setText(CommandLabels.hintRes(command));
		ImageView iconImage = (ImageView)statusCommand1Row.findViewById(IdIds.img_icon);
		iconImage.setBackgroundResource(DrawableIds.bg_image);
		iconImage.setImageResource(iconRes);
		iconImage.setVisibility(View.VISIBLE);
		statusCommand1Row.setId(IdIds.command_1);
		listAdapter.addView(statusCommand1Row, true);
	}

	//==========================================================================================
	private void addPopupStyleRow()
	{
		// The style value starts empty and is filled in by updatePopupStyleText once the popup
		// description loader delivers.
		popupStyleRow = AppUtils.FooterViewBuilder.valueRow(getActivity(), 
				StringIds.popup_style, "", StringIds.hint_popup_style);
		popupStyleRow.setId(IdIds.popup_style);
		listAdapter.addView(popupStyleRow, true);
	}

	//==========================================================================================
	private void addPopupPositionRow()
	{
		// popup_position defaults to 4, which positionNameRes labels as center.
		int position = prefs.getInt("popup_position", 4);
		int labelRes = positionNameRes(position);
		popupPositionRow = AppUtils.FooterViewBuilder.valueRow(getActivity(), 
				StringIds.popup_position,
				getString(labelRes), 
				StringIds.hint_popup_position);
		popupPositionRow.setId(IdIds.popup_position);
		listAdapter.addView(popupPositionRow, true);
	}

	//==========================================================================================
	private void addPopupAnimationRow()
	{
		// popup_animation_open defaults to 0, which animationNameRes labels as fade in.
		int animationOpen = prefs.getInt("popup_animation_open", 0);
		int animationOpenRes = animationNameRes(animationOpen);
		popupAnimationRow = AppUtils.FooterViewBuilder.valueRow(getActivity(), 
				StringIds.popup_animation_open,
				getString(animationOpenRes), 
				StringIds.hint_popup_animation_open);
		popupAnimationRow.setId(IdIds.popup_animation_open);
		listAdapter.addView(popupAnimationRow, true);
	}

	//==========================================================================================
	private void addPopupHeightRow()
	{
		// popup_height defaults to -1000, which heightNameRes labels as normal.
		int height = prefs.getInt("popup_height", -1000);
		int labelRes = heightNameRes(height);
		popupHeightRow = AppUtils.FooterViewBuilder.valueRow(getActivity(), 
				StringIds.popup_height,
				getString(labelRes), 
				StringIds.hint_popup_height);
		popupHeightRow.setId(IdIds.popup_height);
		listAdapter.addView(popupHeightRow, true);
	}

	//==========================================================================================
	private void addPopupBlockerRow()
	{
		View blockerRow = AppUtils.FooterViewBuilder.createRow(getActivity(), 
				StringIds.popup_blocker,
				StringIds.hint_popup_blocker);
		blockerRow.setId(IdIds.popup_blocker);
		listAdapter.addView(blockerRow, true);
	}

	//==========================================================================================
	private void addCloseAfterOpenRow()
	{
		closeAfterOpenRow = AppUtils.FooterViewBuilder.createCheckRow(getActivity(), 
				StringIds.close_after_open,
				StringIds.hint_close_after_notification_action);
		closeAfterOpenRow.setId(IdIds.close_after_open);
		CompoundButton chk = (CompoundButton) closeAfterOpenRow.findViewById(IdIds.chk);
		// popup_close_after_open defaults to true, and toggleCloseAfterOpen writes the same key.
		boolean closeAfterOpen = prefs.getBoolean("popup_close_after_open", true);
		chk.setChecked(closeAfterOpen);
		listAdapter.addView(closeAfterOpenRow, true);
	}

	//==========================================================================================
	private void addRemoveAfterReplyRow()
	{
		removeAfterReplyRow = AppUtils.FooterViewBuilder.createCheckRow(getActivity(), 
				StringIds.remove_after_reply,
				StringIds.hint_remove_after_reply);
		removeAfterReplyRow.setId(IdIds.remove_after_reply);
		CompoundButton chk = (CompoundButton) removeAfterReplyRow.findViewById(IdIds.chk);
		// This row is stored under popup_close_after_reply, which toggleRemoveAfterReply also
		// uses; it defaults to true.
		boolean removeAfterReply = prefs.getBoolean("popup_close_after_reply", true);
		chk.setChecked(removeAfterReply);
		listAdapter.addView(removeAfterReplyRow, true);
	}

	//==========================================================================================
	private void addShowEmailBodyRow()
	{
		showEmailBodyRow = AppUtils.FooterViewBuilder.createCheckRow(getActivity(), 
				StringIds.show_email_body,
				StringIds.hint_popup_show_email_body);
		showEmailBodyRow.setId(IdIds.show_email_body);
		CompoundButton chk = (CompoundButton) showEmailBodyRow.findViewById(IdIds.chk);
		// popup_show_email_body defaults to false, and toggleShowEmailBody writes the same key.
		boolean showBody = prefs.getBoolean("popup_show_email_body", false);
		chk.setChecked(showBody);
		listAdapter.addView(showEmailBodyRow, true);
	}

	//==========================================================================================
	private void addPopupOverflowRow()
	{
		// The overflow row shows no current value. Clicking it opens the overflow dialog, whose
		// listener only saves a string.
		View blockerRow = AppUtils.FooterViewBuilder.createRow(getActivity(), 
				StringIds.popup_overflow_commands,
				StringIds.hint_popup_overflow_commands);
		blockerRow.setId(IdIds.popup_overflow_commands);
		listAdapter.addView(blockerRow, true);
	}

	//==========================================================================================
	private void addSummaryCommandsRow()
	{
		summaryCommandsRow = AppUtils.FooterViewBuilder.createCheckRow(getActivity(), 
				StringIds.summary_commands,
				StringIds.hint_summary_commands);
		summaryCommandsRow.setId(IdIds.summary_commands);
		CompoundButton chk = (CompoundButton) summaryCommandsRow.findViewById(IdIds.chk);
		// summary_commands defaults to false, and toggleSummaryCommands writes the same key.
		boolean commands = prefs.getBoolean("summary_commands", false);
		chk.setChecked(commands);
		listAdapter.addView(summaryCommandsRow, true);
	}

	//==========================================================================================
	private void addPopupRows()
	{
		// The header and divider depend on popupNotifications, but the popup rows below are always
		// added once this method runs; buildPreferences calls it only when popupEnabled is set.
		if (FeatureFlags.popupNotifications)
		{
			listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()));
			listAdapter.addView(AppUtils.FooterViewBuilder.createHeader(getActivity(), StringIds.popup_notifications));
		}
		addPopupStyleRow();
		addPopupPositionRow();
		addPopupAnimationRow();
		addPopupHeightRow();
		addCloseAfterOpenRow();
		addRemoveAfterReplyRow();
		addShowEmailBodyRow();
		addPopupBlockerRow();
		// The command rows always get their own divider and header, whatever popupNotifications
		// holds.
		listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()));
		listAdapter.addView(AppUtils.FooterViewBuilder.createHeader(getActivity(), StringIds.popup_commands));
		addPopupLeftCommandRow();
		addPopupMiddleCommandRow();
		addPopupRightCommandRow();
		addPopupOverflowRow();
	}

	//==========================================================================================
	// Description cursor
	//==========================================================================================
	private void updatePopupStyleText()
	{
		// Called from onLoadFinished after the cursor has moved to its first row. The row check covers builds
		// where the popup rows are never added.
		if (popupStyleRow != null && descriptionCursor != null && descriptionCursor.getCount() > 0)
		{
			String description = descriptionCursor.getString(
					descriptionCursor.getColumnIndex("desc"));
			((TextView)popupStyleRow.findViewById(IdIds.txt_preview)).setText(description);
		}
	}
	
	//==========================================================================================
	private void buildRows()
	{
		// Both LED adapters are created before anything else. addLedRow and the LED block further
		// down call setRowsVisible on them, even when their rows are never added to listAdapter.
		ledColorAdapter = new LedColorAdapter(getActivity(), new ArrayList<Integer>(2));
		ledDurationAdapter = new LedDurationAdapter(getActivity(), new ArrayList<Integer>(2));

		if (FeatureFlags.statusBarEnabled)
		{
			listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()));
			listAdapter.addView(AppUtils.FooterViewBuilder.createHeader(getActivity(), StringIds.status_bar));
		}
		//=======================================
		// Status bar control rows
		//=======================================
		if (FeatureFlags.headerIconEnabled)
		{
			addIconRow();
		}
		if (FeatureFlags.soundEnabled)
		{
			addSoundRow();
		}
		if (FeatureFlags.vibrationEnabled)
		{
			addVibrationRow();
		}
		if (FeatureFlags.numberOfNotificationsEnabled)
		{
			addNotificationCountRow();
		}
		// The summary adapter exists only when notificationCountEnabled is set. Its row starts
		// visible only when the stored count is 1, the same rule NotificationCountListener applies
		// after each change.
		if (FeatureFlags.notificationCountEnabled)
		{
			notificationSummaryAdapter = new SummaryAdapter(getActivity(), new ArrayList<Integer>(1));
			int count = prefs.getInt("number_of_notifications", 1);
			notificationSummaryAdapter.setRowsVisible(count == 1, false);
			listAdapter.addAdapter(notificationSummaryAdapter);
		}
		if (FeatureFlags.messageBodyEnabled)
		{
			addMessageBodyRow();
		}
		if (FeatureFlags.priorityEnabled)
		{
			addPriorityRow();
		}
		if (FeatureFlags.visibilityEnabled)
		{
			addVisibilityRow();
		}
		if (FeatureFlags.previewEnabled)
		{
			addPreviewRow();
		}
		
		listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()));

		// The LED switch, the colour rows, the duration rows and the instructions footer are added
		// in this order, so the two adapters' rows sit directly under the switch.
		if (FeatureFlags.ledEnabled)
		{
			addLedRow();
			listAdapter.addAdapter(ledColorAdapter);
			listAdapter.addAdapter(ledDurationAdapter);
			listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()));
			listAdapter.addView(AppUtils.FooterViewBuilder.createFooter(getActivity(), StringIds.led_instructions));
		}
		
		// Sets the starting visibility from stored values. With the LED off, all LED detail rows
		// are hidden. With the LED on, the colour rows are shown, and the duration rows are shown
		// only when led_flash is set (default true). This replaces the visibility addLedRow set.
		boolean led = prefs.getBoolean("led", false);
		if (led == false)
		{
			ledColorAdapter.setRowsVisible(false, false);
			ledDurationAdapter.setRowsVisible(false, false);
		}
		else
		{
			ledColorAdapter.setRowsVisible(true, false);
			boolean enableLedFlash = prefs.getBoolean("led_flash", true);
			ledDurationAdapter.setRowsVisible(enableLedFlash, false);
		}
			
		// The status command section is framed by a header above and a divider, footer and divider
		// below, whichever sections come before it.
		if (FeatureFlags.statusCommandsEnabled)
		{
			listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()));
			listAdapter.addView(AppUtils.FooterViewBuilder.createHeader(getActivity(), StringIds.status_bar_commands));
			addStatusCommand1Row();
			addStatusCommand2Row();
			addStatusCommand3Row();
			listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()));
			listAdapter.addView(AppUtils.FooterViewBuilder.createFooter(getActivity(), StringIds.status_commands_footer));
			listAdapter.addView(AppUtils.FooterViewBuilder.divider(getActivity()));
		}

		// The summary commands row is appended with no header or divider of its own, directly
		// after whichever section was added last.
		if (FeatureFlags.summaryCommandsEnabled) 
		{
			addSummaryCommandsRow();
		}
	}
	
	/**
	 * Closes the tracked DialogFragment and then any AlertDialog. Each field is cleared only when
	 * dismiss returns normally; on an exception the stack trace is printed and the reference stays
	 * set.
	 */
	private void dismissDialogs()
	{
		if (activeDialogFragment != null)
		{
			try
			{
				activeDialogFragment.dismiss();
				activeDialogFragment = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if (alertDialog != null)
		{
			try
			{
				alertDialog.dismiss();
				alertDialog = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	//==========================================================================================
	private void loadActivePopup()
	{
		// activePopupId must be updated before the loader is asked again, because onCreateLoader reads it to
		// build the popup query. The popup loader was first requested with initLoader in onActivityCreated, so restartLoader is used
		// here.
		activePopupId = prefs.getInt("active_popup_id", 
				AppConfig.defaultPopupId);
		
		LoaderManager loaderMgr = getActivity().getSupportLoaderManager();
	    loaderMgr.restartLoader(popupLoaderId, null, this);
	}

	//==========================================================================================
	private void finishActivity()
	{
		// Closes the whole host activity, not just this fragment.
		getActivity().finish();
	}
	
	//==========================================================================================
	private void onIconClick()
	{
		showIconDialog();
	}
	
	//==========================================================================================
	@SuppressLint("CommitTransaction")
	private void showIconDialog()
	{
		// Most show methods start by dismissing the current dialog so that at most one is tracked.
		// DialogFragment.show(transaction, tag) adds the fragment and commits the transaction
		// itself, which is why the lint warning about an uncommitted transaction is suppressed.
		dismissDialogs();

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		activeDialogFragment = IconDialogFragment.newInstance(iconListener);
		try
		{
			// restoreDialogListeners searches for the tag tag_icon. show can throw, for example
			// after the activity's state has been saved; the error is only logged, and
			// activeDialogFragment keeps pointing at the dialog that was never shown.
			activeDialogFragment.show(transaction, "tag_icon");
		}
		catch (Exception e)
		{
			Log.e(logTag, e.toString());
		}
	}
	
	//==========================================================================================
	private void chooseSound()
	{
		// Send ringtone info
		
		notificationCursor.moveToFirst();
		// notificationCursor must already hold the default row delivered to onLoadFinished. Its columns are
		// copied into the extras for ChooseSoundActivity under the keys set below.
		Intent i = new Intent();
		Activity activity = getActivity();
		ComponentName name = new ComponentName(activity.getApplicationContext(), 
				ChooseSoundActivity.class);
		i.setComponent(name);

		Bundle b = new Bundle();
		
		String id = 
				notificationCursor.getString(notificationCursor.getColumnIndex("_id"));
		int alertType = notificationCursor.getInt(notificationCursor.getColumnIndex(
						"messageType"));
		String displayName = 
				notificationCursor.getString(notificationCursor.getColumnIndex(
						"displayName"));
		int type = 
				notificationCursor.getInt(notificationCursor.getColumnIndex(
						"soundType"));
		String ttsAfter = 
				notificationCursor.getString(notificationCursor.getColumnIndex(
						"ttsAfter"));
		String ttsPreSender = 
				notificationCursor.getString(notificationCursor.getColumnIndex(
						"ttsPreSender"));
		String ttsPreSubject = 
				notificationCursor.getString(notificationCursor.getColumnIndex(
						"ttsPreSubjecct"));
		int ttsReadSubject = 
				notificationCursor.getInt(notificationCursor.getColumnIndex(
						"ttsReadSubject"));
		String vibrateId =
				notificationCursor.getString(notificationCursor.getColumnIndex(
						"vibrateId"));
		int vibrateOnSound =
				notificationCursor.getInt(notificationCursor.getColumnIndex(
						"vibrateOnSound"));
		
		// The extras use their own key names rather than the column names: messageType goes out as
		// alert_type, displayName as name and soundType as type. ChooseSoundActivity must read
		// these keys.
		b.putString("id", id);
		b.putInt("alert_type", alertType);
		b.putString("name", displayName);
		b.putInt("type", type);
		b.putString("tts_after", ttsAfter);
		b.putString("tts_pre_sender", ttsPreSender);
		b.putString("tts_pre_subject", ttsPreSubject);
		b.putInt("tts_read_subject", ttsReadSubject);
		b.putString("vibrate_id", vibrateId);
		b.putInt("vibrate_on_sound", vibrateOnSound);
		i.putExtras(b);

        try
        {
        	// Any failure to start the chooser is caught and shown as a generic problem toast, and
        	// the fragment stays as it is.
        	startActivityForResult(i, -1);
        }
    	catch (Exception e)
    	{
    		Toast.makeText(getActivity(), getString(StringIds.generic_problem), Toast.LENGTH_SHORT).show();
    		Log.e(logTag, e.toString());
	    }
	}
		
	//==========================================================================================
	private void chooseVibration()
	{
		// A new BillingManager is created on each click. When isFeatureLockedFor(3) returns true,
		// the chooser opens with the default row's ids; otherwise the upgrade dialog for
		// vibrateSku is shown.
		BillingManager bm = new BillingManager(getActivity().getApplicationContext());
		if (bm.isFeatureLockedFor(3))
		{
			// Reads notificationCursor the same way chooseSound does, so the default alert row
			// must already have been delivered to onLoadFinished.
			notificationCursor.moveToFirst();
			Intent i = new Intent();
			Activity activity = getActivity();
			ComponentName name = new ComponentName(activity.getApplicationContext(), 
					ChooseVibrationActivity.class);
			i.setComponent(name);

			Bundle b = new Bundle();
			
			String id = 
					notificationCursor.getString(notificationCursor.getColumnIndex("_id"));
			String vibrateId =
					notificationCursor.getString(notificationCursor.getColumnIndex(
							"vibrateId"));
			int vibrateOnSound =
					notificationCursor.getInt(notificationCursor.getColumnIndex(
							"vibrateOnSound"));
			int alertType = notificationCursor.getInt(notificationCursor.getColumnIndex(
					"messageType"));
			
			b.putString("id", id);
			b.putString("vibrate_id", vibrateId);
			b.putInt("vibrate_on_sound", vibrateOnSound);
			b.putInt("alert_type", alertType);
			i.putExtras(b);

			startActivityForResult(i, -1);
		}
		else
		{
			bm.showUpgradeDialog(getActivity(), BillingManager.vibrateSku);
		}
	}
	
	//==========================================================================================
	private void choosePopupPosition()
	{
		// The same billing gate as chooseVibration, with argument 10 and repositionSku: true shows
		// the position dialog, false shows the upgrade dialog.
		BillingManager bm = new BillingManager(getActivity().getApplicationContext());
		if (bm.isFeatureLockedFor(10))
		{
			showPositionDialog();
		}
		else
		{
			bm.showUpgradeDialog(getActivity(), BillingManager.repositionSku);
		}
	}
	
	//==========================================================================================
	@SuppressLint("CommitTransaction")
	private void showPriorityDialog()
	{
		// The tag tag_priority pairs with priorityListener in restoreDialogListeners.
		dismissDialogs();

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		activeDialogFragment = PriorityDialogFragment.newInstance(priorityListener);
		try
		{
			activeDialogFragment.show(transaction, "tag_priority");
		}
		catch (Exception e)
		{
			Log.e(logTag, e.toString());
		}
	}
	
	//==========================================================================================
	@SuppressLint("CommitTransaction")
	private void showVisibilityDialog()
	{
		dismissDialogs();

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		activeDialogFragment = VisibilityDialogFragment.newInstance(visibilityListener);
		try
		{
			activeDialogFragment.show(transaction, "tag_visibility");
		}
		catch (Exception e)
		{
			Log.e(logTag, e.toString());
		}
	}
	
	//==========================================================================================
	private void showStatusCommand3Dialog()
	{
		// The six command rows share showCommandDialog and differ only in tag and listener. Each
		// tag pairs with the listener restoreDialogListeners gives back, for example
		// dialog_status_cmd3 with statusCommand3Listener.
		showCommandDialog("dialog_status_cmd3", statusCommand3Listener);
	}
	
	//==========================================================================================
	private void showStatusCommand2Dialog()
	{
		showCommandDialog("dialog_status_cmd2", statusCommand2Listener);
	}

	//==========================================================================================
	private void showStatusCommand1Dialog()
	{
		showCommandDialog("dialog_status_cmd1", statusCommand1Listener);
	}

	//==========================================================================================
	private void showRightCommandDialog()
	{
		// The right popup row maps to popupCommand3Listener and popup_command3; the left and
		// middle rows map to 1 and 2 the same way.
		showCommandDialog("dialog_right_cmd", popupCommand3Listener);
	}
	
	//==========================================================================================
	private void showMiddleCommandDialog()
	{
		showCommandDialog("dialog_middle_cmd", popupCommand2Listener);
	}
	
	//==========================================================================================
	private void showLeftCommandDialog()
	{
		showCommandDialog("dialog_left_cmd", popupCommand1Listener);
	}
	
	//==========================================================================================
	@SuppressLint("CommitTransaction")
	private void showCommandDialog(String tag, CommandDialogFragment.Listener listener)
	{
		// Shared by all six command rows. The dialog class is the same each time; only the
		// listener decides which key and which row receive the result.
		dismissDialogs();

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		activeDialogFragment = CommandDialogFragment.newInstance(listener);
		try
		{
			activeDialogFragment.show(transaction, tag);
		}
		catch (Exception e)
		{
			Log.e(logTag, e.toString());
		}
	}

	//==========================================================================================
	@SuppressLint("CommitTransaction")
	private void showOverflowDialog(OverflowDialogFragment.Listener listener)
	{
		dismissDialogs();

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		activeDialogFragment = OverflowDialogFragment.newInstance(listener);
		try
		{
			activeDialogFragment.show(transaction, "dialog_overflow_commands");
		}
		catch (Exception e)
		{
			Log.e(logTag, e.toString());
		}
	}

	//==========================================================================================
	private void showNumberDialog(String title, String text, String totalHint, boolean unlimitedChecked, 
			NumberDialogFragment.BaseListener listener)
	{
		// The arguments bundle is set before show, so once created the dialog can read the title,
		// the empty text and hint, numeric-only input and the starting state of the unlimited
		// checkbox.
		dismissDialogs();
		
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		activeDialogFragment = NumberDialogFragment.newInstance(listener);
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("text", text);
		b.putString("hint", totalHint);
		b.putInt("type", InputType.TYPE_CLASS_NUMBER);
		b.putBoolean("checked", unlimitedChecked);
		b.putInt("check_string_id", StringIds.unlimited);
		activeDialogFragment.setArguments(b);
		try
		{
			activeDialogFragment.show(transaction, "dialog_tag_number_of_notifications");
		}
		catch (Exception e)
		{
			Log.e(logTag, e.toString());
		}
	}
	
	//==========================================================================================
	@SuppressLint("CommitTransaction")
	private void showPositionDialog()
	{
		dismissDialogs();

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		activeDialogFragment = PositionDialogFragment.newInstance(popupPositionListener);
		try
		{
			activeDialogFragment.show(transaction, "tag_popup_position");
		}
		catch (Exception e)
		{
			Log.e(logTag, e.toString());
		}
	}

	//==========================================================================================
	@SuppressLint("CommitTransaction")
	private void showHeightDialog()
	{
		dismissDialogs();

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		activeDialogFragment = HeightDialogFragment.newInstance(popupHeightListener);
		// Only a title is passed; heightNameRes interprets the height values the dialog returns.
		Bundle b = new Bundle();
		b.putString("title", getString(StringIds.popup_height));
		activeDialogFragment.setArguments(b);
		try
		{
			activeDialogFragment.show(transaction, "tag_popup_height");
		}
		catch (Exception e)
		{
			Log.e(logTag, e.toString());
		}
	}

	//==========================================================================================
	@SuppressLint("CommitTransaction")
	private void showAnimationDialog()
	{
		dismissDialogs();

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		
		activeDialogFragment = AnimationDialogFragment.newInstance(popupAnimationListener);
		try
		{
			activeDialogFragment.show(transaction, "tag_popup_animation_open");
		}
		catch (Exception e)
		{
			Log.e(logTag, e.toString());
		}
	}

	//==========================================================================================
	private void toggleNotificationSummary()
	{
		// Each toggle treats the checkbox as the current state: it inverts that state, saves the
		// new value, then sets the checkbox, so the view and the preference end up equal. If the
		// view was built from an older preference value, the saved value follows the view.
		CompoundButton chk = (CompoundButton) notificationSummaryRow.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		prefs.edit().putBoolean("notification_summary", checked).apply();
		chk.setChecked(checked);
	}
	
	//==========================================================================================
	private void toggleMessageBody()
	{
		CompoundButton chk = (CompoundButton) messageBodyRow.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		prefs.edit().putBoolean("notification_message_body", checked).apply();
		chk.setChecked(checked);
	}

	//==========================================================================================
	private void toggleShowEmailBody()
	{
		CompoundButton chk = (CompoundButton) showEmailBodyRow.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		prefs.edit().putBoolean("popup_show_email_body", checked).apply();
		chk.setChecked(checked);
	}

	//==========================================================================================
	private void toggleCloseAfterOpen()
	{
		CompoundButton chk = (CompoundButton) closeAfterOpenRow.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		prefs.edit().putBoolean("popup_close_after_open", checked).apply();
		chk.setChecked(checked);
	}

	//==========================================================================================
	private void toggleRemoveAfterReply()
	{
		CompoundButton chk = (CompoundButton) removeAfterReplyRow.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		prefs.edit().putBoolean("popup_close_after_reply", checked).apply();
		chk.setChecked(checked);
	}

	//==========================================================================================
	private void toggleSummaryCommands()
	{
		CompoundButton chk = (CompoundButton) summaryCommandsRow.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		prefs.edit().putBoolean("summary_commands", checked).apply();
		chk.setChecked(checked);
	}
	
	//==========================================================================================
	private void onPriorityClick()
	{
		showPriorityDialog();
	}

	//==========================================================================================
	private void onVisibilityClick()
	{
		showVisibilityDialog();
	}

	private void onAnimationClick()
	{
		showAnimationDialog();
	}

	private void onHeightClick()
	{
		showHeightDialog();
	}

	private void onOverflowClick()
	{
		showOverflowDialog(overflowCommandsListener);
	}

	private void onNumberClick()
	{
		// The dialog opens with unlimited checked only when the stored count is exactly
		// Integer.MAX_VALUE. Its text fields start empty rather than showing the current count.
		boolean unlimitedChecked 
			= (prefs.getInt("number_of_notifications", 1) == Integer.MAX_VALUE);
		showNumberDialog(getString(StringIds.number_of_notifications), "", "", unlimitedChecked,
				notificationCountListener);
	}

	//==========================================================================================
	private void openPreview()
	{
		ActivityLauncher.start(getActivity(), PreviewActivity.class);
	}

	//==========================================================================================
	private void openPopupStyleActivity()
	{
		// When the user comes back, onResume restarts the popup loader, so the style row shows
		// whatever active_popup_id holds at that point.
		ActivityLauncher.start(getActivity(), PopupListActivity.class);
	}

	//==========================================================================================
	private void openPopupBlocker()
	{
		// The popup blocker opens for every package name except the one compared here, which gets
		// a toast instead.
		if (AppConfig.packageName.equals("com.hermes.enotifylite"))
		{
			ActivityLauncher.showToast(getActivity(), "Only available in the full version", Toast.LENGTH_LONG);
		}
		else
		{
			ActivityLauncher.start(getActivity(), PopupBlockerActivity.class);
		}
	}

	//==========================================================================================
	private void openCannedActivity()
	{
		ActivityLauncher.start(getActivity(), CannedActivity.class);
	}

	//==========================================================================================
	private void toggleLedFlash()
	{
		// The flash switch decides whether the on/off duration rows are visible. It can only be
		// clicked while its row is visible, and ledColorAdapter shows that row only while the LED
		// is on.
		CompoundButton chk = (CompoundButton) ledFlashRow.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		prefs.edit().putBoolean("led_flash", checked).apply();
		ledDurationAdapter.setRowsVisible(checked, true);
		chk.setChecked(checked);
	}

	//==========================================================================================
	private void showLedOnDialog()
	{
		// Converts the stored milliseconds to the slider's tenths of a second, truncating. The
		// default 1000 ms gives 10, while 1250 ms gives 12.5, cut to 12, so confirming without
		// moving the slider would save 1200 ms.
		int progress = prefs.getInt("led_on", 1000);
		double seconds = (double) progress / 1000;
		progress = (int) (seconds * 10);
		showDelayDialog("dialog_tag_led_on", getString(StringIds.led_on_length), 100, progress,
				ledOnListener);
	}

	//==========================================================================================
	private void showLedOffDialog()
	{
		// Same conversion for led_off; the default 300 ms opens the slider at 3.
		int progress = prefs.getInt("led_off", 300);
		double seconds = (double) progress / 1000;
		progress = (int) (seconds * 10);
		showDelayDialog("dialog_tag_led_off", getString(StringIds.led_off_length), 100, progress,
				ledOffListener);
	}

	//==========================================================================================
	private void showDelayDialog(String tag, String title, int max, int progress, 
			LedDialogFragment.Listener listener)
	{
		// With a maximum of 100 tenths, the slider covers 0 to 10 s once the listeners divide by
		// 10. The starting value is passed under the key Slider and the maximum under
		// totalProgress.
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		activeDialogFragment = LedDialogFragment.newInstance(listener);
		try
		{
			Bundle b = new Bundle();
			b.putString("title", title);
			b.putInt("Slider", progress);
			b.putInt("totalProgress", max);
			activeDialogFragment.setArguments(b);
			activeDialogFragment.show(transaction, tag);
		}
		catch (Exception e)
		{
			Log.e(logTag, e.toString());
		}
	}

	//==========================================================================================
	private void showLedColorPicker()
	{
		dismissDialogs();
	
		// Uses the same fixed default as buildLedColorView, so the picker opens on the colour the
		// swatch shows.
		int color = prefs.getInt("led_color", -16777012);
		
		ColorPickerDialog picker =
				new ColorPickerDialog(getActivity(), color);
		// The picker is a plain dialog, not a DialogFragment. It is not tracked in
		// activeDialogFragment, not closed by dismissDialogs and not restored by the
		// FragmentManager after recreation.
		picker.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener()
			{
				@Override
				public void onColorChanged(int color)
				{
					// Force the color to be fully opaque
					color = color | 0xff000000;
					// The OR on the previous line sets the top byte, the alpha channel, to ff
					// before the colour is saved and drawn on the swatch; for example, 0x00336699
					// becomes 0xff336699.
					prefs.edit().putInt("led_color", color).apply();
					ledColorRow.findViewById(IdIds.lyt_preview).setBackgroundColor(color);
					
					// On Android 8 and later, notification lights are tied to notification
					// channels, so NotificationFactory.refreshChannels is called after each colour
					// change here and after each LED toggle.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						NotificationFactory.refreshChannels(
								getActivity().getApplicationContext());
					}
				}
			});
		picker.show();
	}

	//==========================================================================================
	private void toggleLed()
	{
		// Saves the new LED state, then shows or hides the detail rows: the colour rows follow the
		// switch, while the duration rows need both the switch and led_flash. Turning the LED on
		// also shows the led_notes message.
		CompoundButton chk = (CompoundButton) ledRow.findViewById(IdIds.chk);
		boolean checked = !chk.isChecked();
		prefs.edit().putBoolean("led", checked).apply();
		chk.setChecked(checked);
		ledColorAdapter.setRowsVisible(checked, true);
		
		boolean ledFlash = prefs.getBoolean("led_flash", true);
		if (checked)
		{
			ledDurationAdapter.setRowsVisible(ledFlash, true);
			AppUtils.showMessageDialog(getActivity(), getString(StringIds.information), getString(StringIds.led_notes));
		}
		else
		{
			ledDurationAdapter.setRowsVisible(false, true);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationFactory.refreshChannels(
					getActivity().getApplicationContext());
		}
	}
	
	//==========================================================================================
	private boolean initialized;
	/**
	 * The full class name, used as the tag for every log call in this class.
	 */
	private final static String logTag = NotificationSettingsFragment.class.getName();
	/**
	 * The three loader ids are consecutive values derived from the class hash, so they never equal
	 * one another; if the addition overflows it wraps and they still differ. onLoadFinished and onCreateLoader tell loaders
	 * apart only by these ids.
	 */
	private final static int popupLoaderId = NotificationSettingsFragment.class.hashCode();
	private final static int defaultLoaderId = NotificationSettingsFragment.class.hashCode() + 1;
	private final static int vibrateLoaderId = NotificationSettingsFragment.class.hashCode() + 2;
	/**
	 * Holds every row and section in display order; created in onCreate and filled once by
	 * buildPreferences.
	 */
	private SectionAdapter listAdapter;
	/**
	 * Read from active_popup_id in onCreate and loadActivePopup; onCreateLoader binds it into the
	 * popup query.
	 */
	private int activePopupId;
	/**
	 * Static, so one reference is shared by all instances and reassigned in each onCreate. The
	 * listener classes, the adapters and the row builders all read it.
	 */
	private static SharedPreferences prefs;
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	private AlertDialog alertDialog;
	/**
	 * The default alert row from the latest delivery of the default loader. It stays null until
	 * the first load, and the sound and vibration choosers read it at click time.
	 */
	private Cursor notificationCursor;
	/**
	 * The single active popup row, whose desc column labels the style row.
	 */
	private Cursor descriptionCursor;
	private Cursor vibrateCursor;
	/**
	 * Stays null when notificationCountEnabled is off, because then no summary section is built.
	 */
	private SummaryAdapter notificationSummaryAdapter;
	private LedColorAdapter ledColorAdapter;
	private LedDurationAdapter ledDurationAdapter;
	
	//==========================================================================================
	private View iconRow;
	/**
	 * Row fields stay null when their feature flag or section was off during buildRows. The LED
	 * and summary row fields are reassigned each time their adapters build a row.
	 */
	private View soundRow;
	private View vibrateRow;
	private View priorityRow;
	private View visibilityRow;
	private View ledRow;
	private View ledColorRow;
	private View ledFlashRow;
	private View ledOnRow;
	private View ledOffRow;
	private View notificationSummaryRow;
	private View notificationCountRow;
	private View messageBodyRow;
	private View popupStyleRow;
	private View popupPositionRow;
	private View popupAnimationRow;
	private View popupHeightRow;
	private View popupLeftCommandRow;
	private View popupMiddleCommandRow;
	private View popupRightCommandRow;
	private View closeAfterOpenRow;
	private View removeAfterReplyRow;
	private View showEmailBodyRow;
	private View summaryCommandsRow;
	private View statusCommand1Row;
	private View statusCommand2Row;
	private View statusCommand3Row;
	
	//==========================================================================================
	private int vibrateId;
	
	//==========================================================================================
	private final NotificationCountListener notificationCountListener 
		= new NotificationCountListener();
	/**
	 * Listeners are created with the fragment and never replaced, so a new dialog and a restored
	 * dialog receive the same instance.
	 */
	private final IconListener iconListener = new IconListener();
	private final PriorityListener priorityListener = new PriorityListener();
	private final VisibilityListener visibilityListener = new VisibilityListener();
	private final StatusCommand1Listener statusCommand1Listener 
		= new StatusCommand1Listener();
	private final StatusCommand2Listener statusCommand2Listener 
		= new StatusCommand2Listener();
	private final StatusCommand3Listener statusCommand3Listener 
		= new StatusCommand3Listener();
	private final LedOnListener ledOnListener = new LedOnListener();
	private final LedOffListener ledOffListener = new LedOffListener();
	private final PopupPositionListener popupPositionListener = new PopupPositionListener();
	private final PopupAnimationListener popupAnimationListener = new PopupAnimationListener();
	private final PopupHeightListener popupHeightListener = new PopupHeightListener();
	private final PopupCommand1Listener popupCommand1Listener = new PopupCommand1Listener();
	private final PopupCommand2Listener popupCommand2Listener = new PopupCommand2Listener();
	private final PopupCommand3Listener popupCommand3Listener = new PopupCommand3Listener();
	private final OverflowCommandsListener overflowCommandsListener 
		= new OverflowCommandsListener();
	/**
	 * The one dialog currently shown through a show method or found by restoreDialogListeners; the
	 * listeners and dismissDialogs set it back to null.
	 */
	private DialogFragment activeDialogFragment;
}
//============================================================================================
