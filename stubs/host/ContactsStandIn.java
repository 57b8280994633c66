// Stand-in for the device's contacts provider, which Robolectric lacks (see the class comment).
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Contacts, phones and e-mails the run supplies (add) are kept in an in-memory SQLite
 * database; a query on contacts, data/phones or data/emails runs its projection, selection,
 * arguments and sort order on the table of that name, with the columns the app reads (_id,
 * display_name, has_phone_number; _id, contact_id, data1, display_name).
 */
public class ContactsStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, kind TEXT, data1 TEXT)");
		db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, EXISTS (SELECT 1 FROM data WHERE contact_id = raw._id AND kind = 'phones') AS has_phone_number FROM raw");
		for (String kind : new String[] {"phones", "emails"}) {
			db.execSQL("CREATE VIEW " + kind + " AS SELECT data._id AS _id, contact_id, data1, display_name FROM data JOIN raw ON raw._id = contact_id WHERE kind = '" + kind + "'");
		}
		return true;
	}

	/** Adds a contact with its phone and e-mail (an empty one is left out); returns its id. */
	public long add(String name, String phone, String email) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		long id = db.insert("raw", null, contact);
		String[][] items = {{"phones", phone}, {"emails", email}};
		for (String[] item : items) {
			if (item[1] == null || item[1].isEmpty()) continue;
			ContentValues data = new ContentValues();
			data.put("contact_id", id);
			data.put("kind", item[0]);
			data.put("data1", item[1]);
			db.insert("data", null, data);
		}
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = uri.getLastPathSegment();
		if (!table.equals("contacts") && !table.equals("phones") && !table.equals("emails")) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The app does not write contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not delete contacts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not change contacts");
	}
}
