// Stand-in for the phone's contacts store (com.android.contacts), which these machines lack: one
// SQLite table of phone rows, answering the phone lookup by number, the phone list and the photo
// query (no contact has a photo). The start and the tests register it and insert into
// CommonDataKinds.Phone.CONTENT_URI.
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    // A number with its separators removed, as the lookup compares numbers
    private static final String PLAIN_NUMBER =
            "replace(replace(replace(replace(replace(data1, ' ', ''), '-', ''), '(', ''), ')', ''), '+', '')";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " display_name TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 0 && segments.get(segments.size() - 1).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            return new MatrixCursor(projection);
        }
        String table;
        List<String> args = new ArrayList<>();
        if (segments.size() == 2 && segments.get(0).equals("phone_lookup")) {
            table = "(SELECT contact_id AS _id, display_name, data1 AS number FROM phone WHERE " + PLAIN_NUMBER + " = ?)";
            args.add(uri.getLastPathSegment().replaceAll("[ ()+-]", ""));
        } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            table = "phone";
        } else {
            return null;
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return db.query(table, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
    }

    /**
     * Adds a phone row (display_name, data1 and optionally contact_id; a new contact id otherwise).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("contact_id")) {
            row.put("contact_id", db.compileStatement("SELECT ifnull(max(contact_id), 0) + 1 FROM phone").simpleQueryForLong());
        }
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("phone", null, row)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
