/*
 * Maps two content URIs onto two SQLite tables through one static helper that the provider and
 * static callers share. db() lazily creates that helper, and its first use opens the database,
 * which runs onCreate and then onOpen. Each query, insert, update and delete resolves the URI to a
 * table name through the matcher and runs on the main database. The attached event table is
 * reachable only by SQL that names filedb.
 */
package com.Evtatro.tvservice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

/**
 * The tuner's store: the channels it found (srv_table) and the EPG events it received (evt_table).
 * A second database, attached as filedb, keeps the events that DVBClient.syncDatabase copies there.
 */
public class DVBDataProvider extends ContentProvider {
	private static final String TAG = "DVBDataProvider";
	public static final String AUTHORITY = "com.Evtatro.tvservice.DVBDataProvider";
	public static final String DB_TABLE_EVENT = "evt_table";
	private static final String DB_TABLE_SERVICE = "srv_table";
	private static final String DB_NAME = "dvb.db";
	private static final String DB_FILE_NAME = "dvb_file.db";
	private static final int DB_VERSION = 1;

	/**
	 * Both the main evt_table and filedb.evt_table are built from this one column list, so the two
	 * keep the same schema; tables that already exist keep their old columns.
	 */
	private static final String EVENT_COLUMNS = "(db_id integer primary key autoincrement, db_ts_id integer, network_id integer,"
			+ " db_srv_id integer, event_id integer, name text, start integer, end integer, descr text, ext_descr text,"
			+ " rrt_ratings text, sub_flag integer default 0)";
	private static final String SERVICE_COLUMNS = "(db_id integer primary key autoincrement, db_ts_id integer, network_id integer,"
			+ " service_id integer, pmt_pid integer, name text, freq integer, vid_pid integer, aud_pids text, aud_langs text,"
			+ " scrambled integer, screen_mode integer default 0)";

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, DB_TABLE_EVENT, 0);
		sMatcher.addURI(AUTHORITY, DB_TABLE_SERVICE, 1);
	}

	/**
	 * One helper for the whole process, read and replaced only through the synchronized static
	 * methods.
	 */
	private static DVBDatabase mDatabase;

	public static class DVBDatabase extends SQLiteOpenHelper {
		private final String mFileDbPath;

		DVBDatabase(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			mFileDbPath = context.getDatabasePath(DB_FILE_NAME).getPath();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + DB_TABLE_EVENT + EVENT_COLUMNS);
			db.execSQL("create table " + DB_TABLE_SERVICE + SERVICE_COLUMNS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// An attachment lasts only for the open connection, so it is redone on every open; "if
			// not exists" keeps events already in the file.
			db.execSQL("attach database '" + mFileDbPath + "' as filedb");
			db.execSQL("create table if not exists filedb." + DB_TABLE_EVENT + EVENT_COLUMNS);
		}

		/** The handle by which the tuner library reaches this database. */
		public int getNativeHandle() {
			// The value is the identity hash of the Java database object and opens the database if
			// needed; a helper made again after closeDatabase may give a different value.
			return System.identityHashCode(getWritableDatabase());
		}
	}

	/**
	 * Only the first call builds the helper; the application context is kept, and contexts passed
	 * later are ignored.
	 */
	public static synchronized void openDatabase(Context context) {
		if (mDatabase == null) {
			mDatabase = new DVBDatabase(context.getApplicationContext());
		}
	}

	public static synchronized void closeDatabase() {
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	public static synchronized DVBDatabase getDatabase() {
		return mDatabase;
	}

	/**
	 * Reopens through openDatabase because closeDatabase may have cleared the helper since the
	 * last call.
	 */
	private SQLiteDatabase db() {
		openDatabase(getContext());
		return getDatabase().getWritableDatabase();
	}

	private static String table(Uri uri) {
		switch (sMatcher.match(uri)) {
		case 0:
			return DB_TABLE_EVENT;
		case 1:
			return DB_TABLE_SERVICE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		// No work at start: the database opens on the first query, insert, update or delete.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// For example, the evt_table URI gives "vnd.android.cursor.dir/evt_table".
		return "vnd.android.cursor.dir/" + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db().insert(table(uri), null, values);
		Log.d(TAG, "insert " + uri + " id=" + id);
		// SQLiteDatabase.insert returns -1 on failure, which gives null here; id 7 gives the
		// request URI with "/7" appended.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db().update(table(uri), values, selection, selectionArgs);
	}
}
