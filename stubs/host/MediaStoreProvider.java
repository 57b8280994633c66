// Stand-in for the device's media store provider, which Robolectric lacks (see the class comment).
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for the host's media store (authority "media"): the audio files
 * (content://media/external/audio/media: _id, title, artist, album, _data) and the audio
 * playlists (content://media/external/audio/playlists: _id, name) of the device. Queries run as
 * given (projection, selection, arguments, order) on an in-memory SQLite database holding what
 * the run adds with {@link #add(String)}. Android hands an image capture's file:// output to the
 * "scan_file" call, which enters the file as an image (content://media/external/images/media/ID:
 * _id, _data); a camera writes its picture through that URI (openFile opens the file). Register it
 * with Robolectric.setupContentProvider.
 */
public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, _data TEXT)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)");
		return true;
	}

	/** Adds a song "title|artist|album|path" or a playlist "playlist|name". */
	public void add(String line) {
		String[] f = line.split("\\|", -1);
		ContentValues values = new ContentValues();
		if (f[0].equals("playlist")) {
			values.put("name", f[1]);
			db.insert("playlists", null, values);
		} else {
			values.put("title", f[0]);
			values.put("artist", f[1]);
			values.put("album", f[2]);
			values.put("_data", f[3]);
			db.insert("media", null, values);
		}
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) return null;
		ContentValues values = new ContentValues();
		values.put("_data", arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(Uri.parse("content://media/external/images/media"), db.insert("images", null, values)));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor row = db.query("images", new String[] {"_data"}, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null)) {
			if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
