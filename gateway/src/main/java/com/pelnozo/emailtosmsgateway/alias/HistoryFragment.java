/*
 * Shows history rows from the alerts content provider, newest first, through a CursorLoader whose
 * results go into the adapter and switch between the list and an empty-text view. Long-pressing
 * rows toggles their ids in the adapter's selection table and starts a contextual action mode; its
 * delete action removes each selected row, and ending the mode clears the selection. A plain tap
 * finds the row in the current cursor, then a background task looks up its notification in the
 * messages table to open an email or SMS viewer. The options menu clears all history after
 * confirmation and toggles a stored incognito preference.
 */
package com.pelnozo.emailtosmsgateway.alias;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.customviews.HistoryRow;
import com.pelnozo.emailtosmsgateway.R;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.log.Logger;
import app.ui.base.BaseActivity;

import app.common.util.ActivityLauncher;

import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

import org.ocpsoft.pretty.time.PrettyTime;

public class HistoryFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String LOG_TAG = HistoryFragment.class.getName();
	/**
	 * The same id starts the loader in onActivityCreated and destroys it in onDestroy; both must keep using it.
	 */
	private static final int LOADER_ID = HistoryFragment.class.hashCode();
	/**
	 * Created in onCreate before any view exists, so the selection table is there for the
	 * listeners; it is attached to the list only in onActivityCreated.
	 */
	private HistoryAdapter adapter;
	private TextView emptyView;
	/**
	 * The latest cursor from onLoadFinished; isItemInCursor moves its position and leaves it on
	 * the tapped row for openSelectedItem to read.
	 */
	private Cursor cursor;
	private AlertDialog clearDialog = null;
	/**
	 * Non-null only when the fragment was recreated from saved state, which suppresses the hint
	 * dialog in setUserVisibleHint.
	 */
	private Bundle savedState;
	/**
	 * Null when no contextual mode is active; the long-click listener starts a new mode only while
	 * this is null.
	 */
	private ActionMode actionMode;
	private View rootView;
	private ActionBar actionBar;
	/**
	 * True when onCreateOptionsMenu ran before onActivityCreated had fetched the action bar.
	 */
	private boolean pendingActionBarTitle;
	/**
	 * Non-null while an OpenHistoryItemTask runs; taps are ignored until onPostExecute clears it,
	 * so only one viewer opens per tap.
	 */
	private AsyncTask<Void, Void, Void> loadTask;

	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		// Deletes the selected rows one at a time by _id and sums the counts the provider returns.
		// The toast appears only if at least one row went. Finishing the mode afterwards clears
		// the selection, which must wait until the loop over the key set is done.
		private void deleteSelected() {
			Set<Integer> ids = adapter.selectedIds.keySet();
			if (ids.isEmpty()) {
				Log.i(LOG_TAG, "nothing selected to delete");
				return;
			}
			int deletedTotal = 0;
			for (Integer id : ids) {
				int deleted = getActivity().getContentResolver().delete(
						AlertContract.HISTORY_CONTENT_URI, "_id=?",
						new String[]{Integer.toString(id)});
				// A zero count is only logged; the remaining ids are still deleted.
				if (deleted <= 0) {
					Log.e(LOG_TAG, "delete failed: " + id);
				}
				deletedTotal += deleted;
			}
			if (deletedTotal > 0) {
				ActivityLauncher.showToast(getActivity(), getString(R.string.deleted),
						Toast.LENGTH_SHORT);
			}
			actionMode.finish();
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int itemId = item.getItemId();
			Log.d(LOG_TAG, "onCreateActionMode(): " + item.getItemId());
			if (itemId == R.id.menu_delete) {
				Log.i(LOG_TAG, "delete");
				deleteSelected();
				return true;
			}
			// Any other item ends the mode and reports the click as not handled.
			mode.finish();
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			Log.d(LOG_TAG, "onCreateActionMode()");
			mode.getMenuInflater().inflate(R.menu.context_history, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			Log.d(LOG_TAG, "onDestroyActionMode()");
			// Only clears the field if it still refers to this mode, so a newer mode's reference
			// is not lost.
			if (actionMode == mode) {
				actionMode = null;
			}
			adapter.selectedIds.clear();
			adapter.notifyDataSetChanged();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			Log.d(LOG_TAG, "onCreateActionMode()");
			adapter.notifyDataSetChanged();
			// The menu is unchanged, so this returns false; it only redraws rows so their checked
			// state matches the selection.
			return false;
		}
	};

	private void finishActivity() {
		getActivity().finish();
	}

	/**
	 * The confirmation dialog appears only when the provider returns at least one row; with an
	 * empty history nothing happens.
	 */
	private void clearHistoryIfNotEmpty() {
		int count = countHistory();
		if (count > 0) {
			showClearHistoryDialog();
		}
	}

	private void toggleIncognito(MenuItem item) {
		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The stored value is the opposite of the item's current check, and the item shows it;
		// onPrepareOptionsMenu also reads this preference to set the check mark.
		boolean checked = !item.isChecked();
		// The key must match the one read in onPrepareOptionsMenu exactly; commit writes it
		// synchronously.
		preferences.edit().putBoolean("icognito",
				checked).commit();
		item.setChecked(checked);
	}

	/**
	 * Counts every history row; a null cursor counts as 0, and the finally block closes the cursor
	 * even on the early return.
	 */
	private int countHistory() {
		ContentResolver resolver = getActivity().getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(AlertContract.HISTORY_CONTENT_URI,
					null, null, null, null);
			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void showClearHistoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		clearDialog = builder.create();
		clearDialog.setTitle(R.string.delete_all_history);
		clearDialog.setMessage(getString(R.string.dialog_data_rest_message));
		clearDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(android.R.string.yes),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null selection deletes every history row; a result of 0 is only
						// logged.
						int count = getActivity().getApplicationContext().getContentResolver().
								delete(AlertContract.HISTORY_CONTENT_URI,
										null, null);
						if (count == 0) {
							Log.w(LOG_TAG, "delete failed: list empty?");
						}
						// Any exception from dismissing is printed, and the field is still cleared
						// afterwards.
						try {
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						clearDialog = null;
					}
				}
		);
		clearDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						clearDialog = null;
					}
				}
		);
		clearDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finishActivity();
			return true;
		} else if (itemId == R.id.menu_clear) {
			clearHistoryIfNotEmpty();
			return true;
		} else if (itemId == R.id.menu_incognito) {
			// This branch does not return, so the result comes from the superclass call below.
			toggleIncognito(item);

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Sets the check mark from the stored preference, which defaults to false, each time the
		// menu is prepared.
		MenuItem item = menu.findItem(R.id.menu_incognito);
		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean checked = preferences.getBoolean("icognito",
				false);
		item.setChecked(checked);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// On becoming visible the hint dialog shows only if the host, which must be a
		// BaseActivity, enables hints and the fragment was not restored from saved state.
		if (isVisibleToUser) {
			Log.i(LOG_TAG, "settings fragment visible");
			BaseActivity activity = (BaseActivity) getActivity();
			if (activity != null) {
				if (activity.areHintsEnabled()) {
					if (savedState == null) {
						activity.showHintDialog(getString(R.string.history),
								getString(R.string.history_hint));
					}
				}
			}
		} else if (!isVisibleToUser) {
			// Leaving view ends any contextual mode; its onDestroyActionMode also clears the
			// selection.
			if (actionMode != null) {
				actionMode.finish();
				actionMode = null;
			}
			Log.i(LOG_TAG, "settings fragment not visible");
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.i(LOG_TAG, "onLoadFinished(): refreshing" +
				" adapter");
		// swapCursor does not close the previous cursor; the loader owns and closes the cursors it
		// delivers.
		adapter.swapCursor(cursor);
		this.cursor = cursor;
		// If getListView() throws IllegalStateException because the content view does not exist yet, the
		// visibility update is skipped and only logged.
		try {
			// For example, a cursor with 0 rows hides the list and shows the no-history text.
			if (cursor != null && cursor.getCount() > 0) {
				getListView().setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			} else {
				getListView().setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		} catch (IllegalStateException e) {
			Log.w(LOG_TAG, "content not yet created: "
			);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(LOG_TAG, "onCreateLoader: Loading");
		// Queries all columns, sorted by date descending so the newest entry is first.
		return new CursorLoader(getActivity(), AlertContract.HISTORY_CONTENT_URI,
				null, null, null, "date DESC");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Detaches any adapter so the header spacer is added before the history adapter is
		// attached.
		setListAdapter(null);
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		actionBar = activity.getSupportActionBar();
		// Applies the title that onCreateOptionsMenu deferred because no action bar reference existed yet.
		if (pendingActionBarTitle) {
			actionBar.setTitle(R.string.history);
			pendingActionBarTitle = false;
		}
		// A transparent selector leaves row highlighting to the HistoryRow checked state.
		getListView().setSelector(android.R.color.transparent);
		// header spacing view
		getListView().addHeaderView(AppUtils.FooterViewBuilder
						.createSpacer(getActivity()),
				null, false);
		setListAdapter(adapter);
		// footer spacing view
		getListView().addFooterView(AppUtils.FooterViewBuilder
				.createSpacer(getActivity()), null, false);
		getListView().addFooterView(AppUtils.FooterViewBuilder.createFooter(getActivity(),
				R.string.history_delete), null, false);
		getListView().addFooterView(AppUtils.FooterViewBuilder
				.createSpacer(getActivity()), null, false);
		// The empty text starts visible and the list hidden until onLoadFinished delivers rows.
		emptyView = rootView.findViewById(android.R.id.empty);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setText(R.string.no_history);
		getListView().setVisibility(View.GONE);
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,
												   int position, long rowId) {
						// The tag is the _id set in bindView; a present id is removed and an
						// absent one added, and only key presence is read.
						Integer id = (Integer) view.getTag();
						if (adapter.selectedIds.containsKey(id)) {
							Integer value = adapter.selectedIds.remove(id);
							Log.i(LOG_TAG, "remove value: " + value);
						} else {
							adapter.selectedIds.put(id, 1);
						}
						adapter.notifyDataSetChanged();
						// The first long press starts the mode; the title then shows the count,
						// e.g. three selected ids format num_selected with 3. Deselecting the last
						// id leaves the mode open with a count of 0.
						if (actionMode == null) {
							actionMode = getActivity()
									.startActionMode(actionModeCallback);
						}
						String title = String.format(getString(R.string
								.num_selected), adapter.selectedIds.keySet().size());
						actionMode.setTitle(title);
						view.refreshDrawableState();
						return true;

					}
				});
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
				// Taps are ignored while a task is loading, when there are no rows, or when the
				// tapped id is no longer in the cursor.
				if (loadTask != null) {
					return; // Ignore
				} else if (cursor == null || cursor.getCount() == 0) {
					Logger.verbose(LOG_TAG, "Cannot open history item cursor is empty");
					return;
				} else if (!isItemInCursor((Integer) view.getTag())) {
					Logger.verbose(LOG_TAG, "Cannot open item removed " +
							"from history");
					return;
				}
				openSelectedItem();
			}

			// Moves the cursor onto the row with the given id, if it is still there
			private boolean isItemInCursor(int rowId) {
				// Position -1 makes the first moveToNext land on row 0; on a match the loop stops
				// with the cursor on that row, otherwise it ends past the last row.
				cursor.moveToPosition(-1);
				boolean inCursor = false;
				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					if (rowId == id) {
						inCursor = true;
						break;
					}
				}
				return inCursor;
			}

			private void openSelectedItem() {
				// A value of -1 or lower means no linked message, so a toast is shown instead of
				// opening anything.
				int notificationId = cursor.getInt(cursor.getColumnIndex(
						"notification_id"));
				if (notificationId > -1) {
					openItemById(notificationId);
				} else {
					ActivityLauncher.showToast(getActivity(), getString(R.string
							.no_history_detail), Toast
							.LENGTH_SHORT);
				}
			}

			private void openItemById(int notificationId) {
				if (notificationId > -1) {
					loadTask = new OpenHistoryItemTask(notificationId).
							execute();
				}
			}
		});
		// Registered with the activity's loader manager under LOADER_ID, so a recreated fragment
		// reconnects to the existing loader instead of starting a new one.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		Log.d(LOG_TAG, "onLoaderReset(): emptying adapter");
		// Dropping the cursor here keeps the adapter from reading a cursor the loader is about to
		// close.
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		adapter = new HistoryAdapter(getActivity());
		// Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_history, menu);
		if (actionBar != null) {
			actionBar.setTitle(R.string.history);
		} else {
			pendingActionBarTitle = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							   Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView()");
		// The layout must provide the list and the android.R.id.empty text view that
		// onActivityCreated looks up.
		rootView = inflater.inflate(R.layout.list, null);
		return rootView;
	}

	@Override
	public void onDestroy() {
		// The loader belongs to the activity's manager, so it is destroyed explicitly here under
		// the same id.
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
		super.onDestroy();
	}

	/**
	 * Queries the messages table for the notification id off the main thread, then chooses a
	 * viewer on the main thread from the row's type column.
	 */
	private class OpenHistoryItemTask extends AsyncTask<Void, Void, Void> {
		private final int notificationId;
		private Cursor cursor;

		public OpenHistoryItemTask(int notificationId) {
			this.notificationId = notificationId;
		}

		@Override
		protected Void doInBackground(Void... args) {
			try {
				// Any query exception is only logged; the cursor stays null and onPostExecute
				// falls to the toast.
				cursor = getActivity().getContentResolver().query(AlertContract.MESSAGES_URI,
						null, "_id=?",
						new String[]{Integer.toString(notificationId)}, null);
			} catch (Exception exp) {
				Logger.error(LOG_TAG, "Could not decode contact photo: " + exp.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Returning early when the host is gone still runs the finally block, which clears
				// loadTask and closes the cursor.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				// When the query found no row, moveToFirst is false and the type is -1, which
				// takes the default branch.
				int type = cursor != null && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("type")) : -1;
				// This type comes from the notifications row: 0 opens the email viewer, 1 the SMS
				// viewer, and any other value (or no row) shows a toast.
				switch (type) {
					case 0:
						AppUtils.openEmailViewer(getActivity(), notificationId, true);
						Logger.verbose(LOG_TAG, "Opening Email Viewer from history");
						break;
					case 1:
						Logger.verbose(LOG_TAG, "Opening SMS viewer from history");
						AppUtils.openSmsViewer(getActivity(),  notificationId);
						break;
					default:
						ActivityLauncher.showToast(getActivity(), getString(R.string
								.no_history_detail), Toast.LENGTH_SHORT);
						break;
				}
			} finally {
				loadTask = null;
				if (cursor != null) {
					cursor.close();
				}
			}

		}

	}

	/**
	 * Binds history rows; the selection table lives here because bindView reads it to set each
	 * row's checked state.
	 */
	public class HistoryAdapter extends CursorAdapter {
		public final Hashtable<Integer, Integer> selectedIds = new Hashtable<Integer, Integer>();
		private final PrettyTime prettyTime = new PrettyTime();

		public HistoryAdapter(Context context) {
			// Starts without a cursor and with flags 0, so no automatic requery happens; cursors
			// arrive through swapCursor.
			super(context, null, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// The row's _id goes into the view tag, where the click and long-click listeners read
			// it.
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			view.setTag(id);

			ImageView imgIcon = view
					.findViewById(R.id.img_icon);
			int iconRes = R.drawable.history_email;
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			// In the history table 256 marks an SMS entry; every other type gets the email icon.
			if (type == 256) {
				iconRes = R.drawable.history_sms;
			}
			imgIcon.setImageResource(iconRes);

			// Populate the row contents
			TextView txtName = view
					.findViewById(R.id.txt_sender);
			String sender = cursor.getString(cursor.getColumnIndex("sender"));
			txtName.setText(sender);
			TextView txtSubject = view
					.findViewById(R.id.txt_subject);
			txtSubject.setText(cursor.getString(cursor.getColumnIndex("subject")));
			TextView txtDate = view
					.findViewById(R.id.txt_date);
			long millis = cursor.getLong(cursor.getColumnIndex("date"));
			Date date = new Date(millis);
			// PrettyTime turns the stored epoch milliseconds into a phrase relative to now.
			txtDate.setText(prettyTime.format(date));
			boolean selected = selectedIds.containsKey(id);
			// The row layout's root must be a HistoryRow, or this cast fails.
			HistoryRow row = (HistoryRow) view;
			row.setChecked(selected);
			view.refreshDrawableState();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.row_history_layout,
					parent, false);
		}

	}

}
