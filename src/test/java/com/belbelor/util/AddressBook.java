/*
 * Fake contacts provider registered under the ContactsContract authority before the application's
 * own onCreate runs, so the app reads this table as the phone's address book. App fills the static
 * contacts table with fresh numbers on every start. query answers two URIs: the contact list and
 * one contact's phone number; every other URI gets null.
 */
package com.belbelor.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.host.Backend;

import org.robolectric.Robolectric;

/**
 * Test fixture: the phone's address book (ContactsContract provider) as the app finds it when it starts.
 * Contacts: {name, phone, in visible group}.
 */
public class AddressBook extends ContentProvider {

	/**
	 * Rows of {display name, phone number, "1" or "0" for the visible group}; row i has contact id
	 * i + 1. It is static because the provider instance is created apart from App.
	 */
	static String[][] contacts;

	/** The app with this address book on the phone. */
	public static class App extends MyApplication {
		@Override
		public void onCreate() {
			// The table holds a number with a country prefix and a space, a hidden contact and a
			// four-digit number.
			contacts = new String[][] { { "张老师", "+86 " + Backend.newMobile(), "1" }, { "李老师", Backend.newMobile(), "1" },
					{ "隐藏的人", Backend.newMobile(), "0" }, { "短号", "1234", "1" } };
			ProviderInfo info = new ProviderInfo();
			info.authority = ContactsContract.AUTHORITY;
			// Registered before super.onCreate, so the provider already exists when the app's
			// startup runs.
			Robolectric.buildContentProvider(AddressBook.class).create(info);
			super.onCreate();
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.PHOTO_ID });
			for (int i = 0; i < contacts.length; i++) {
				// Only a selection equal to the visible-group filter, once spaces are removed,
				// hides contacts whose flag is not "1"; any other selection lists them all. The
				// selection must not be null.
				if (!selection.replace(" ", "").equals(ContactsContract.Contacts.IN_VISIBLE_GROUP + "='1'") || contacts[i][2].equals("1")) {
					c.addRow(new Object[] { i + 1, contacts[i][0], 0 });
				}
			}
			return c;
		}
		if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER });
			// The contact id is all the digits of the selection joined together: "contact_id = 3"
			// gives 3, which reads contacts[2].
			int id = Integer.parseInt(selection.replaceAll("\\D", ""));
			c.addRow(new Object[] { id, contacts[id - 1][1] });
			return c;
		}
		// Any other URI has no data.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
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
