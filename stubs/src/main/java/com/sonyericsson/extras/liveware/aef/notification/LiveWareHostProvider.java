// Stand-in for the Sony LiveWare host app's provider (no host or watch is here): the extension, source
// and event tables in SQLite; register it for Notification.AUTHORITY (Robolectric.setupContentProvider).
package com.sonyericsson.extras.liveware.aef.notification;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class LiveWareHostProvider extends ContentProvider {

    /** The registered extensions, one row per extension key. */
    public static final Uri EXTENSION_URI = Uri.parse("content://" + Notification.AUTHORITY + "/extension");

    private static final List<String> TABLES = Arrays.asList("extension", "source", "event");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "liveware_host.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE extension (_id INTEGER PRIMARY KEY AUTOINCREMENT, extension_key TEXT,"
                        + " packageName TEXT, name TEXT, configurationActivity TEXT, configurationText TEXT,"
                        + " extensionIconUri TEXT, iconLargeUri TEXT, notificationApiVersion INTEGER)");
                db.execSQL("CREATE TABLE source (_id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT,"
                        + " extension_specific_id TEXT, name TEXT, enabled INTEGER, iconUri1 TEXT, iconUri2 TEXT,"
                        + " iconUriBlackWhite TEXT, updateTime INTEGER, textToSpeech TEXT, action_1 TEXT,"
                        + " action_2 TEXT, action_3 TEXT)");
                db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, sourceId INTEGER,"
                        + " display_name TEXT, message TEXT, personal INTEGER, publishedTime INTEGER,"
                        + " readStatus INTEGER, friend_key TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        if (id == -1) {
            throw new SQLException("Cannot insert into " + uri);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
