// Stand-in for the device's calendar provider (authority com.android.calendar), which the host (Robolectric) lacks:
// one calendar owned by the device's user, returned to a query when its columns match the selection, and the
// events and reminders inserted, kept in memory. Only what ArticleFragment.addCalendar calls.
package jp.selmetia.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarProvider extends ContentProvider {

    private final Map<String, List<ContentValues>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "マイカレンダー");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        return true;
    }

    /** The rows of the table, by the last segment of its content URI (calendars, events, reminders). */
    public List<ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri.getLastPathSegment(), name -> new ArrayList<>());
    }

    /** The rows whose columns equal the arguments, for a selection of the form "a=? and b=?". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = selection.split("=\\?(\\s+and\\s+)?");
        MatrixCursor cursor = new MatrixCursor(projection);
        rows:
        for (ContentValues row : table(uri)) {
            for (int i = 0; i < columns.length; i++) {
                if (!selectionArgs[i].equals(row.getAsString(columns[i]))) continue rows;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Keeps the row under a new _id and answers its content URI. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = table(uri);
        ContentValues row = new ContentValues(values);
        row.put(BaseColumns._ID, rows.size() + 1);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
