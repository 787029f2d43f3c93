/*
 * Serves a single row per query, built from the URI itself. row encodes a name and a number as
 * path segments, and query reads them back for each requested column, so a test can hand the URI
 * to an activity as a picked contact. Insert, delete and update change nothing.
 */
package com.dorvenor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The device's phone book for tests: content://com.android.contacts/data/NAME/NUMBER answers one
 * row with that display name and number, as the contacts provider does for a picked phone.
 */
public class PhoneBookProvider extends ContentProvider {

    /**
     * appendPath encodes each segment, so a number with a plus or a space survives, and
     * getPathSegments decodes it back.
     */
    public static Uri row(String name, String number) {
        return Uri.parse("content://com.android.contacts/data").buildUpon().appendPath(name).appendPath(number).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // The path segments of .../data/NAME/NUMBER are [data, NAME, NUMBER]. The NUMBER
            // column gets segment 2, and every other requested column, the display name included,
            // gets segment 1.
            values[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    ? uri.getPathSegments().get(2) : uri.getPathSegments().get(1);
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the phone item type, matching the picked-phone row that query returns.
        return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
