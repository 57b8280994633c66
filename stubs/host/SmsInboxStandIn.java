// Stand-in for the device's SMS provider, which Robolectric lacks (see the class comment).
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.Arrays;

/**
 * Stands for the device's SMS provider (authority sms), which Robolectric lacks: the inbox,
 * content://sms/inbox, and the sent box, content://sms/sent (its address is the recipient).
 * Messages are kept in an in-memory SQLite table with the columns of the device's sms table in
 * their order (the app reads a null projection by position: 2 address, 3 person, 12 body). A
 * query runs its projection, selection, arguments and sort order (newest first when none is
 * given) on the rows of its box; an insert (the run's messages and the app's own) adds a row to
 * its box, dated now when no date is given.
 */
public class SmsInboxStandIn extends ContentProvider {

	private static final String[] BOXES = {"", "inbox", "sent"}; // by the sms type column
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
				+ " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
				+ " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
				+ " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
				+ " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)");
		return true;
	}

	private int box(Uri uri) {
		int type = Arrays.asList(BOXES).indexOf(uri.getLastPathSegment());
		if (type < 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("sms");
		builder.appendWhere("type = " + box(uri));
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder != null ? sortOrder : "date DESC, _id DESC");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("type", box(uri));
		if (!row.containsKey("date")) {
			row.put("date", System.currentTimeMillis());
		}
		return ContentUris.withAppendedId(uri, db.insert("sms", null, row));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not delete messages");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not change messages");
	}
}
