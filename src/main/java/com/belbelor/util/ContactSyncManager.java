/*
 * Loads the device's visible contacts with their phone numbers on a background thread and
 * announces completion by broadcast. initData clears the shared list and starts a GetContacts run.
 * That run appends one entry per phone number, then posts UPDATE_LIST to the handler, which sends
 * the package's RECEIVER broadcast with type contacts_loadad. getContactsList hands back that same
 * list object, so its contents are complete once the broadcast arrives.
 */
package com.belbelor.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContactSyncManager {
	
	private ArrayList<String> contactsList;
	private Context mContext = null;
	private Thread getcontacts;
	
	private final int UPDATE_LIST = 0x01;
	
	public ContactSyncManager(Context context) {
		mContext = context;
		
		contactsList = new ArrayList<String>();		
		// Loading begins as soon as the manager is built. The handler field is already set here
		// because field initializers run before this constructor body.
		initData();
	}
	
	public void initData() {
		contactsList.clear();
		
		getcontacts = new Thread(new GetContacts());
		getcontacts.start();
	}
	
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * builds the manager, and the broadcast is sent from that thread rather than from the worker.
	 */
	Handler updateListHandler = new Handler(){   
        @Override  
        public void handleMessage(Message msg) {
            switch(msg.what) {  
                case UPDATE_LIST:
                	Intent notifyIntent = new Intent(mContext.getPackageName() + ".RECEIVER");
                	notifyIntent.putExtra("notificationType", "contacts_loadad");
                	mContext.sendBroadcast(notifyIntent);
                    break;  
            }  
        }  
    };
    
    public ArrayList<String> getContactsList() {
    	return contactsList;
    }
	
	class GetContacts implements Runnable {
		public void run() {
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			String[] projection = new String[]{
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.PHOTO_ID
			};
			// Only contacts in a visible group are read, ordered by display name using the
			// locale's collation.
			String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" + "1'";
			String[] selectionArgs = null;
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			Cursor cursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
			
			if (cursor != null) {
	            while (cursor.moveToNext()) {
	            	int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);  
	                String name = cursor.getString(nameFieldColumnIndex); 
	                
	                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	      
	                // One phone query runs per contact, matched on its ID; a contact with no
	                // numbers adds nothing to the list.
	                Cursor phonecur = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
	                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);                                
	      
	                if (phonecur != null) {  
	                    while (phonecur.moveToNext()) {  
	                        String strPhoneNumber = phonecur.getString(phonecur.getColumnIndex("data1"));
	                        // Numbers of four characters or fewer are skipped. Each kept entry is
	                        // the number, a newline, then the display name, as in "5550123\n"
	                        // followed by the name.
	                        if(strPhoneNumber.length() > 4) {
	                        	contactsList.add(strPhoneNumber + "\n" + name);
	                        }
	                    }
	                    
	                    if (!phonecur.isClosed()) {
	                        phonecur.close();
	                    } 
	                }
	            }
	            if (!cursor.isClosed()) {
	                cursor.close();
	            }
	        }
			
			// Sent even when the contacts query returned null, so listeners always learn that
			// loading ended.
			Message msg = new Message();
            msg.what = UPDATE_LIST;
            updateListHandler.sendMessage(msg);
		}
	}
}
