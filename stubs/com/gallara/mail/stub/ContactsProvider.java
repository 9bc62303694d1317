package com.gallara.mail.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for Android's contacts provider (ContactsContract, authority com.android.contacts),
 * which Robolectric does not have. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY) and insert
 * rows through the ContentResolver: contacts (display_name, has_phone_number) and data rows
 * (contact_id, mimetype, data1..data3). The Email and Phone URIs are the data rows of their
 * mimetype. Queries run the caller's selection, arguments and sort order in an in-memory SQLite
 * database; row ids start at 1.
 */
public class ContactsProvider extends ContentProvider
{
	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		return true;
	}

	/** The mimetype a URI's data rows are restricted to, or null for every row. */
	private static String mimetypeOf(Uri uri)
	{
		if (uri.getPath().startsWith("/data/emails"))
			return ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
		if (uri.getPath().startsWith("/data/phones"))
			return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
		return null;
	}

	private static String tableOf(Uri uri)
	{
		return uri.getPath().startsWith("/contacts") ? "contacts" : "data";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String mimetype = mimetypeOf(uri);
		if (mimetype != null)
		{
			selection = "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")");
			String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
			args[0] = mimetype;
			if (selectionArgs != null)
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			selectionArgs = args;
		}
		return db.query(tableOf(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		ContentValues row = new ContentValues(values);
		if (mimetypeOf(uri) != null)
			row.put("mimetype", mimetypeOf(uri));
		return ContentUris.withAppendedId(uri, db.insert(tableOf(uri), null, row));
	}

	/** Closes the database; tests call it when they are done. */
	@Override
	public void shutdown()
	{
		db.close();
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}
}
