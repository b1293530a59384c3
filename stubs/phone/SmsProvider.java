// Stand-in for the phone's SMS store (content://sms), which these machines lack: an SQLite table
// that runs the app's queries as they come. The start and the tests register it under "sms".
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Holds SMS rows in an in-memory SQLite database, so they vanish with the process, unlike the
 * phone's store; the last path segment picks the message type that each query, update and delete
 * is narrowed to.
 */
public class SmsProvider extends ContentProvider {
    private static final Uri ROOT = Uri.parse("content://sms");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " date INTEGER, read INTEGER, type INTEGER, body TEXT)");
        // An address keeps its thread id, even after its messages are deleted
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
        return true;
    }

    // content://sms/inbox is type 1, content://sms/sent type 2, content://sms all types
    private static int typeOf(Uri uri) {
        String box = uri.getLastPathSegment();
        return "inbox".equals(box) ? 1 : "sent".equals(box) ? 2 : 0;
    }

    private static String where(Uri uri, String selection) {
        int type = typeOf(uri);
        String byType = type == 0 ? null : "type = " + type;
        if (selection == null || selection.isEmpty()) {
            return byType;
        }
        return byType == null ? selection : byType + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("sms", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (typeOf(uri) != 0) {
            row.put("type", typeOf(uri));
        }
        if (!row.containsKey("type")) {
            row.put("type", 1);
        }
        if (!row.containsKey("date")) {
            row.put("date", System.currentTimeMillis());
        }
        if (!row.containsKey("read")) {
            row.put("read", row.getAsInteger("type") == 1 ? 0 : 1);
        }
        if (!row.containsKey("thread_id")) {
            ContentValues thread = new ContentValues();
            thread.put("address", row.getAsString("address"));
            db.insertWithOnConflict("threads", null, thread, SQLiteDatabase.CONFLICT_IGNORE);
            Cursor c = db.rawQuery("SELECT _id FROM threads WHERE address = ?", new String[]{row.getAsString("address")});
            c.moveToFirst();
            row.put("thread_id", c.getLong(0));
            c.close();
        }
        long id = db.insert("sms", null, row);
        changed();
        return Uri.withAppendedPath(ROOT, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("sms", values, where(uri, selection), selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("sms", where(uri, selection), selectionArgs);
        changed();
        return count;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ROOT, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
