/*
 * Shows the contacts from MyApplication.mContactSyncManager as a multiple-choice list and, on OK,
 * returns the ticked strings in list order. If that manager is null the list is empty and OK
 * returns an empty list. Leaving by back sets no result, so the caller gets RESULT_CANCELED.
 */
package com.belbelor.util.view;

import java.util.ArrayList;

import com.belbelor.flowerkindergarten.MyApplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Lets the user tick address-book contacts. Returns RESULT_OK with the String list "GET_CONTACT",
 * each item "phone\nname" as loaded by ContactSyncManager.
 */
public class CopyContactsListMultiple extends Activity {

	private ListView listView;
	private ArrayList<String> contacts = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (MyApplication.mContactSyncManager != null) {
			// The strings are copied into this activity's own list, so positions stay fixed while
			// the screen is open.
			contacts.addAll(MyApplication.mContactSyncManager.getContactsList());
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, contacts));
		layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		Button okButton = new Button(this);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> result = new ArrayList<String>();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				// List positions equal indices in contacts because the adapter shows that same
				// list; get(i) is tested because unticked rows can be stored as false.
				for (int i = 0; i < contacts.size(); i++) {
					if (checked != null && checked.get(i)) {
						result.add(contacts.get(i));
					}
				}
				Intent data = new Intent();
				// The caller must read the result under this same key.
				data.putStringArrayListExtra("GET_CONTACT", result);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.addView(okButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}
}
