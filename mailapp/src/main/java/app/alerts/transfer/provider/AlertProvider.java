/*
 * Serves the alert tables to other components through the ContentProvider calls. Every call first
 * builds a Target from its URI, which picks the table and folds any row id or message type into
 * the selection, and unknown URIs fail with IllegalArgumentException. Reads and writes go to the
 * AlertDatabase made in onCreate. Each write that changed rows notifies the table's URI, which is
 * where query registers its cursors, so open cursors see the change.
 */
package app.alerts.transfer.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.List;

import app.alerts.transfer.AppConfig;

/**
 * The content provider of every AlertContract URI. content://authority/table addresses a whole
 * table, .../table/id one row, and .../alerts/type/n the alerts of message type n. Cursors are
 * registered on, and changes notified to, the table's URI, so loaders of any of its URIs refresh.
 */
public class AlertProvider extends ContentProvider {

    private AlertDatabase database;

    /** The manifest's authority is the one the contract uses: each app declares its own. */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Set before super.attachInfo, because the platform's attachInfo calls onCreate, so the
        // contract's URIs carry this authority from the provider's first call onward.
        AlertContract.setAuthority(info.authority);
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        AppConfig.init(getContext());
        // Every later call asks this object for a readable or writable database; returning true
        // reports the provider as loaded.
        database = new AlertDatabase(getContext());
        return true;
    }

    /** The table of a URI, its selection narrowed to the row or message type the URI names. */
    private static final class Target {
        final String table;
        final String selection;
        final String[] args;

        Target(Uri uri, String selection, String[] args) {
            List<String> segments = uri.getPathSegments();
            table = segments.isEmpty() ? "" : segments.get(0);
            // Two segments name a row by _id, and three of the form table/type/n name a message
            // type; any other shape gives no column. Example: .../alerts/type/4 gives table alerts
            // and column messageType, while .../alerts/x/4 or a URI with four segments gives null.
            String column = segments.size() == 2 ? "_id"
                    : segments.size() == 3 && "type".equals(segments.get(1)) ? "messageType" : null;
            // A URI without a column is valid only as the bare table, so a bad shape throws just
            // like an unknown table.
            if (!AlertDatabase.hasTable(table) || (column == null && segments.size() != 1)) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            if (column == null) {
                this.selection = selection;
                this.args = args;
            } else {
                // The caller's selection is kept and ANDed with the URI's condition, and the URI's
                // value is appended as the last argument: selection "read=?" with args {"0"} on
                // .../alerts/7 becomes "(read=?) AND (_id=?)" with {"0", "7"}.
                this.selection = DatabaseUtils.concatenateWhere(selection, column + "=?");
                this.args = DatabaseUtils.appendSelectionArgs(args, new String[] { uri.getLastPathSegment() });
            }
        }
    }

    private void notifyChange(String table) {
        getContext().getContentResolver().notifyChange(AlertContract.tableUri(table), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target target = new Target(uri, selection, selectionArgs);
        Cursor cursor = database.getReadableDatabase().query(target.table, projection, target.selection,
                target.args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), AlertContract.tableUri(target.table));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Target target = new Target(uri, null, null);
        // Only the two-segment row URI is an item; the table URI and the message-type URI are
        // lists. Target is built here only to check the URI and get its table.
        return (uri.getPathSegments().size() == 2 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + AlertContract.AUTHORITY + "." + target.table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table is used, so inserting at a row or message-type URI still adds a new row
        // to that table, with a fresh id.
        Target target = new Target(uri, null, null);
        long id = database.getWritableDatabase().insert(target.table, null, values);
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets null and no change is
        // notified.
        if (id == -1) {
            return null;
        }
        notifyChange(target.table);
        return ContentUris.withAppendedId(AlertContract.tableUri(target.table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = new Target(uri, selection, selectionArgs);
        int count = database.getWritableDatabase().update(target.table, values, target.selection, target.args);
        // Nothing is notified when no row matched, so observers don't reload for nothing.
        if (count > 0) {
            notifyChange(target.table);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = new Target(uri, selection, selectionArgs);
        // "1" rather than null, so that deleting a whole table returns its row count
        int count = database.getWritableDatabase().delete(target.table,
                target.selection == null ? "1" : target.selection, target.args);
        if (count > 0) {
            notifyChange(target.table);
        }
        return count;
    }
}
